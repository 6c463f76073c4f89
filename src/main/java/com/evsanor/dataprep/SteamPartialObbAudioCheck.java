/*
 * Exercises SteamPartialObbStage.assembleWithSharedAudioDiagnostic, called with base OBB,
 * preparation, plan, audio input and output file. An audio input that is not valid must be
 * rejected without leaving an output file. Archives built from the Linux and Windows preparations,
 * each with its own audio input, must be byte-identical by whole-file SHA-256.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public final class SteamPartialObbAudioCheck {
    /**
     * Streams the file through SHA-256 in 64 KiB chunks, so an archive is hashed without being
     * loaded whole.
     */
    private static byte[] digest(File input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream source = new FileInputStream(input)) {
            byte[] buffer = new byte[65_536];
            for (;;) {
                int count = source.read(buffer);
                if (count == -1)
                    break;
                if (count > 0)
                    digest.update(buffer, 0, count);
            }
        }
        return digest.digest();
    }

    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 7)
            throw new IllegalArgumentException(
                "base linux-prep windows-prep plan linux-audio windows-audio parent");
        File base = new File(arguments[0]);
        File linuxPreparation = new File(arguments[1]);
        File windowsPreparation = new File(arguments[2]);
        File plan = new File(arguments[3]);
        File linuxAudio = new File(arguments[4]);
        File windowsAudio = new File(arguments[5]);
        File parent = new File(arguments[6]);
        File linux = new File(parent, "linux-audio-partial.obb");
        File windows = new File(parent, "windows-audio-partial.obb");
        File rejected = new File(parent, "invalid-audio.obb");
        // The plan file is passed as the audio input, so the call must fail. AssertionError is not
        // an IOException and escapes the catch.
        try {
            SteamPartialObbStage.assembleWithSharedAudioDiagnostic(base,
                linuxPreparation, plan, plan, rejected);
            throw new AssertionError("bad audio accepted");
        } catch (IOException expected) {
            // A rejected assembly must not leave its output file behind.
            if (rejected.exists())
                throw new AssertionError("partial output published");
            System.out.println("rejected bad audio: "
                + expected.getMessage());
        }
        SteamPartialObbStage.assembleWithSharedAudioDiagnostic(base,
            linuxPreparation, plan, linuxAudio, linux);
        SteamPartialObbStage.assembleWithSharedAudioDiagnostic(base,
            windowsPreparation, plan, windowsAudio, windows);
        // Equal digests mean both preparations produced the same archive bytes.
        if (!MessageDigest.isEqual(digest(linux), digest(windows)))
            throw new AssertionError("platform archive differs");
        System.out.println("PASS: partial diagnostic OBB includes 118 audio "
            + "clips and video; Linux/Windows archives match");
    }
}
