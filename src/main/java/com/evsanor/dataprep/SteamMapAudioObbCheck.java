/*
 * Checks that map-and-audio OBB assembly gives the same result on both Steam platforms and cleans
 * up after itself. It loads the native library named by the first of thirteen arguments and first
 * runs `SteamPartialObbStage.assembleMapAndAudioDiagnostic` with the wrong map plan, which must
 * throw an `IOException` and leave no `invalid.obb`. It then assembles once from the Linux inputs
 * and once from the Windows inputs, with the same plan, audio files and map. The two outputs must
 * have equal SHA-256 digests. Finally, `parent` must hold no files with the stage's temporary
 * prefixes.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public final class SteamMapAudioObbCheck {
    /**
     * Streams the file through SHA-256 in 64 KiB blocks, so a large archive is never held in
     * memory whole, and returns the 32-byte digest.
     */
    private static byte[] hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int size; (size = input.read(buffer)) != -1; )
                if (size > 0) digest.update(buffer, 0, size);
        }
        return digest.digest();
    }

    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 13) {
            throw new IllegalArgumentException(
                "library base linux-prep windows-prep "
                    + "partial-plan linux-zip windows-zip "
                    + "audio1 audio2 audio4 map foreign-plan parent");
        }
        // `System.load` takes an absolute path to the library file, not a library name; it runs
        // before any stage call.
        System.load(arguments[0]);
        File base = new File(arguments[1]);
        File linux = new File(arguments[2]);
        File windows = new File(arguments[3]);
        File plan = new File(arguments[4]);
        File linuxZip = new File(arguments[5]);
        File windowsZip = new File(arguments[6]);
        File audio1 = new File(arguments[7]);
        File audio2 = new File(arguments[8]);
        File audio4 = new File(arguments[9]);
        File map = new File(arguments[10]);
        File wrongPlan = new File(arguments[11]);
        File parent = new File(arguments[12]);
        // All three outputs sit in `parent`, the same directory later scanned for leftover
        // temporary files.
        File invalid = new File(parent, "invalid.obb");
        File linuxObb = new File(parent, "linux.obb");
        File windowsObb = new File(parent, "windows.obb");
        try {
            // Here `wrongPlan` takes the place of the map argument, so the stage must refuse it.
            SteamPartialObbStage.assembleMapAndAudioDiagnostic(
                base, linux, plan, linuxZip,
                audio1, audio2, audio4, wrongPlan, invalid);
            throw new AssertionError("bad map plan accepted");
        } catch (IOException expected) {
            // A refused run counts as a pass only if nothing was published under the target name.
            if (invalid.exists()) {
                throw new AssertionError("incomplete output published");
            }
            System.out.println(
                "rejected bad map plan: " + expected.getMessage());
        }
        SteamPartialObbStage.assembleMapAndAudioDiagnostic(
            base, linux, plan, linuxZip,
            audio1, audio2, audio4, map, linuxObb);
        // Same as the Linux call except for the prep directory, the ZIP and the output name, so
        // any digest difference comes from the platform inputs alone.
        SteamPartialObbStage.assembleMapAndAudioDiagnostic(
            base, windows, plan, windowsZip,
            audio1, audio2, audio4, map, windowsObb);
        if (!MessageDigest.isEqual(hash(linuxObb), hash(windowsObb))) {
            throw new AssertionError("platform archives differ");
        }
        // `listFiles` returns null when `parent` is not a readable directory, and that is treated
        // as a failure too.
        File[] leftovers = parent.listFiles((directory, name) ->
            name.startsWith(".evsanor-partial-obb-")
                || name.startsWith(".evsanor-shared-audio-"));
        if (leftovers == null || leftovers.length != 0) {
            throw new AssertionError("temporary data remains");
        }
        System.out.println("PASS: partial OBB with final-map asset "
            + "and three audio resources matches across Steam platforms");
    }
}
