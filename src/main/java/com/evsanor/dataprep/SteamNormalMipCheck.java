/*
 * Loads a native library from the given path and converts a 32×32 source image twice through
 * SteamConvertedTextures.convertNormalMip, with format codes 4 and 34. It then checks both output
 * lengths and writes the results to new files.
 */
package com.evsanor.dataprep;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class SteamNormalMipCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 4)
            throw new IllegalArgumentException(
                "library source rgba etc1");
        System.load(arguments[0]);
        byte[] source = Files.readAllBytes(Paths.get(arguments[1]));
        byte[] rgba = SteamConvertedTextures.convertNormalMip(
            source, 32, 32, 4);
        byte[] etc1 = SteamConvertedTextures.convertNormalMip(
            source, 32, 32, 34);
        // Expected sizes are 32 × 32 × 4 = 4,096 bytes for the first call and (1,024 + 1) / 2 =
        // 512, half a byte per pixel rounded up, for the second.
        if (rgba == null || rgba.length != 32 * 32 * 4
            || etc1 == null || etc1.length != (32 * 32 + 1) / 2)
            throw new AssertionError("normal conversion failed");
        // CREATE_NEW makes the run fail if an output file already exists.
        Files.write(Paths.get(arguments[2]), rgba,
            StandardOpenOption.CREATE_NEW);
        Files.write(Paths.get(arguments[3]), etc1,
            StandardOpenOption.CREATE_NEW);
        System.out.println("PASS: normal probe completed");
    }
}
