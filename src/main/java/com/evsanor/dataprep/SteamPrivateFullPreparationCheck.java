/*
 * Acceptance driver for the extended private diagnostic. It loads a native library named by the
 * first argument, then expects a bad extra-texture plan to be rejected without creating the
 * target. Next it prepares from both platform ZIPs and requires the Linux and Windows trees to
 * match byte for byte across eight folders, 422 files in total. It also requires that no staging
 * directory remains in the output parent.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class SteamPrivateFullPreparationCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 13) {
            throw new IllegalArgumentException("library base linux windows scene audio mesh exact privateAnimation converted privateExtra badExtra parent");
        }
        // System.load takes an absolute file path and loads that native library into this JVM
        // before any preparation runs.
        System.load(arguments[0]);
        final File base = new File(arguments[1]);
        final File linux = new File(arguments[2]);
        final File windows = new File(arguments[3]);
        final File scenes = new File(arguments[4]);
        final File audio = new File(arguments[5]);
        final File meshes = new File(arguments[6]);
        final File exactTextures = new File(arguments[7]);
        final File privateAnimations = new File(arguments[8]);
        final File converted = new File(arguments[9]);
        final File privateExtras = new File(arguments[10]);
        final File bad = new File(arguments[11]);
        final File parent = new File(arguments[12]);
        final File invalid = new File(parent, "invalid");
        final File linuxOutput = new File(parent, "linux");
        final File windowsOutput = new File(parent, "windows");
        // Only the extra-texture plan is bad in this call; every other input is the valid Windows
        // set used later.
        try {
            SteamPreparationPrototype.preparePrivateExtendedDiagnostic(
                    base, windows, scenes, audio, meshes, exactTextures, privateAnimations,
                    converted, bad, invalid);
            throw new AssertionError("bad plan accepted");
        } catch (IOException expected) {
            if (invalid.exists()) {
                throw new AssertionError("partial output published");
            }
            System.out.println("rejected bad extra plan: " + expected.getMessage());
        }
        // Both platforms get identical plans, so the two outputs can be compared file by file.
        SteamPreparationPrototype.preparePrivateExtendedDiagnostic(
                base, linux, scenes, audio, meshes, exactTextures, privateAnimations,
                converted, privateExtras, linuxOutput);
        SteamPreparationPrototype.preparePrivateExtendedDiagnostic(
                base, windows, scenes, audio, meshes, exactTextures, privateAnimations,
                converted, privateExtras, windowsOutput);
        // 422 is 3 scenes, 126 audio, 50 meshes, 56 exact textures, 108 animations, 53 converted
        // textures, 25 private extras and 1 video; this entry point writes extras to
        // private-extra-textures, not derived-extra-textures.
        int compared = 0;
        for (String category : new String[]{
            "scenes", "audio", "meshes", "textures", "animations",
            "converted-textures", "private-extra-textures", "video"
        }) {
            final File[] values = new File(linuxOutput, category).listFiles();
            if (values == null) {
                throw new AssertionError("missing " + category);
            }
            for (File linuxValue : values) {
                final File windowsValue = new File(
                        new File(windowsOutput, category), linuxValue.getName());
                if (!windowsValue.isFile() || !MessageDigest.isEqual(
                        Files.readAllBytes(linuxValue.toPath()),
                        Files.readAllBytes(windowsValue.toPath()))) {
                    throw new AssertionError("platform differs: " + linuxValue);
                }
                compared++;
            }
        }
        if (compared != 422) {
            throw new AssertionError("unexpected count: " + compared);
        }
        // The prefix matches the one prepareInternal passes to createTempDirectory.
        final File[] staging = parent.listFiles(
                (directory, name) -> name.startsWith(".evsanor-preparation-"));
        if (staging == null || staging.length != 0) {
            throw new AssertionError("temporary output left behind");
        }
        System.out.println("PASS: 422 private diagnostic assets match across Linux and Windows");
    }
}
