/*
 * Runs an end-to-end check of the texture restore. It restores from a Linux and a Windows Steam
 * ZIP with the same base and plan, and requires 53 identical textures. It then confirms that a bad
 * plan and a corrupt ZIP are both rejected, and writes the Linux results to a new directory.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Map;

public final class SteamConvertedTexturesCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 8) {
            throw new IllegalArgumentException(
                    "library base linux windows badplan plan output corruptzip");
        }
        // The first argument is the native library path. It must load before restore reaches
        // convertMip.
        System.load(args[0]);
        File base = new File(args[1]);
        File plan = new File(args[5]);
        Map<String, byte[]> linux = SteamConvertedTextures.restore(
                base, new File(args[2]), plan);
        Map<String, byte[]> windows = SteamConvertedTextures.restore(
                base, new File(args[3]), plan);
        // The key sets must match, and each texture must be byte-identical across the two
        // platforms.
        if (linux.size() != 53 || !linux.keySet().equals(windows.keySet())) {
            throw new AssertionError("inventory differs");
        }
        for (String name : linux.keySet()) {
            if (!MessageDigest.isEqual(linux.get(name), windows.get(name))) {
                throw new AssertionError("platform differs: " + name);
            }
        }
        // Reaching the AssertionError means the bad input was accepted. Only an IOException counts
        // as the expected rejection.
        try {
            SteamConvertedTextures.restore(base, new File(args[2]), new File(args[4]));
            throw new AssertionError("bad plan accepted");
        } catch (IOException expected) {
            System.out.println("rejected bad plan: " + expected.getMessage());
        }
        try {
            SteamConvertedTextures.restore(base, new File(args[7]), plan);
            throw new AssertionError("bad ZIP accepted");
        } catch (IOException expected) {
            System.out.println("rejected bad ZIP: " + expected.getMessage());
        }
        Path output = Paths.get(args[6]);
        // createDirectory and CREATE_NEW both fail if the output already exists, so files are
        // never overwritten.
        Files.createDirectory(output);
        for (Map.Entry<String, byte[]> entry : linux.entrySet()) {
            Files.write(output.resolve(entry.getKey()), entry.getValue(),
                    StandardOpenOption.CREATE_NEW);
        }
        System.out.println("PASS: 53 converted textures match across Linux and Windows");
    }
}
