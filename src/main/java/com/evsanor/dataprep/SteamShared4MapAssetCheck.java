/*
 * Self-test for restore driven by command-line paths. Both platform ZIPs must yield the same two
 * splits, and a corrupt ZIP and a bad plan must each be rejected with an IOException. The Linux
 * result is then written into a newly created output directory.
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

public final class SteamShared4MapAssetCheck {
    /**
     * Argument order: native library, base, Linux ZIP, Windows ZIP, corrupt ZIP, bad plan, plan,
     * output directory.
     */
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 8) {
            throw new IllegalArgumentException(
                "library base linux windows corrupt badplan plan output");
        }
        // Loads the native library by path before any restore call runs.
        System.load(arguments[0]);
        File base = new File(arguments[1]);
        File plan = new File(arguments[6]);
        Map<String, byte[]> linux = SteamShared4MapAsset.restore(
            base, new File(arguments[2]), plan);
        Map<String, byte[]> windows = SteamShared4MapAsset.restore(
            base, new File(arguments[3]), plan);
        // Both results must have exactly the same two split names, and each split must be
        // byte-identical.
        if (linux.size() != 2 || !linux.keySet().equals(windows.keySet())) {
            throw new AssertionError("missing splits");
        }
        for (String name : linux.keySet()) {
            if (!MessageDigest.isEqual(linux.get(name), windows.get(name))) {
                throw new AssertionError("platform differs");
            }
        }
        try {
            SteamShared4MapAsset.restore(base, new File(arguments[4]), plan);
            // The AssertionError is not an IOException, so it escapes the catch and fails the run.
            throw new AssertionError("bad ZIP accepted");
        } catch (IOException exception) {
            System.out.println("rejected bad ZIP: " + exception.getMessage());
        }
        try {
            SteamShared4MapAsset.restore(base, new File(arguments[2]),
                new File(arguments[5]));
            throw new AssertionError("bad plan accepted");
        } catch (IOException exception) {
            System.out.println("rejected bad plan: " + exception.getMessage());
        }
        Path output = Paths.get(arguments[7]);
        // createDirectory fails if the path already exists, and CREATE_NEW refuses to overwrite
        // files.
        Files.createDirectory(output);
        for (Map.Entry<String, byte[]> value : linux.entrySet()) {
            Files.write(output.resolve(value.getKey()), value.getValue(),
                StandardOpenOption.CREATE_NEW);
        }
        System.out.println("PASS: final-map shared asset reconstructed from Linux and Windows Steam ZIPs");
    }
}
