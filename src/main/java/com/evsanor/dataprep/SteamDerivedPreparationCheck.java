/*
 * Loads a native library and checks three runs of prepareWithDerivedTextures. The first run passes
 * privateExtra and must fail with an IOException without creating "invalid" under parent. The next
 * two runs prepare the same inputs from the Linux and Windows ZIPs into sibling "linux" and
 * "windows" directories. The check then compares each file in eight subdirectories of the Linux
 * output byte for byte with the same-named Windows file. It requires exactly 339 matches and no
 * ".evsanor-preparation-" entries left in parent.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class SteamDerivedPreparationCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 13) {
            throw new IllegalArgumentException("library base linux windows scene audio mesh exact animation converted extra privateExtra parent");
        }
        System.load(args[0]);
        File base = new File(args[1]);
        File linuxZip = new File(args[2]);
        File windowsZip = new File(args[3]);
        File scene = new File(args[4]);
        File audio = new File(args[5]);
        File mesh = new File(args[6]);
        File exact = new File(args[7]);
        File animation = new File(args[8]);
        File converted = new File(args[9]);
        File extra = new File(args[10]);
        File privateExtra = new File(args[11]);
        File parent = new File(args[12]);
        File rejected = new File(parent, "invalid");
        File linuxOutput = new File(parent, "linux");
        File windowsOutput = new File(parent, "windows");

        // Uses the Windows ZIP with privateExtra in place of extra; reaching the next line means
        // the plan was accepted, which fails the check.
        try {
            SteamPreparationPrototype.prepareWithDerivedTextures(
                    base, windowsZip, scene, audio, mesh, exact, animation, converted,
                    privateExtra, rejected);
            throw new AssertionError("private plan accepted");
        } catch (IOException expected) {
            if (rejected.exists()) throw new AssertionError("partial output");
            System.out.println("rejected private plan: " + expected.getMessage());
        }

        SteamPreparationPrototype.prepareWithDerivedTextures(
                base, linuxZip, scene, audio, mesh, exact, animation, converted, extra, linuxOutput);
        SteamPreparationPrototype.prepareWithDerivedTextures(
                base, windowsZip, scene, audio, mesh, exact, animation, converted, extra, windowsOutput);
        String[] directories = {"scenes", "audio", "meshes", "textures", "animations",
                "converted-textures", "derived-extra-textures", "video"};
        // Counts every Linux-side entry that matched, summed over all eight subdirectories, for
        // the fixed total below.
        int count = 0;
        for (String directory : directories) {
            File sourceRoot = new File(linuxOutput, directory);
            File[] children = sourceRoot.listFiles();
            // listFiles returns null when the path is absent or not a directory, so each of the
            // eight names must exist as a directory in the Linux output.
            if (children == null) throw new AssertionError("missing " + directory);
            for (File child : children) {
                // The peer must be a regular file. A child that is itself a directory therefore
                // fails, because listFiles is not recursive.
                File peer = new File(new File(windowsOutput, directory), child.getName());
                // Used here only as array equality on the two whole files read into memory.
                if (!peer.isFile() || !MessageDigest.isEqual(
                        Files.readAllBytes(child.toPath()),
                        Files.readAllBytes(peer.toPath()))) {
                    throw new AssertionError("platform differs: " + child);
                }
                count++;
            }
        }
        if (count != 339) throw new AssertionError("unexpected count: " + count);
        File[] leaked = parent.listFiles((owner, name) ->
                name.startsWith(".evsanor-preparation-"));
        // A null listing, meaning parent could not be read, also fails rather than passing as
        // empty.
        if (leaked == null || leaked.length != 0) throw new AssertionError("temporary output left behind");
        System.out.println("PASS: 339 derived diagnostic assets match across Linux and Windows");
    }
}
