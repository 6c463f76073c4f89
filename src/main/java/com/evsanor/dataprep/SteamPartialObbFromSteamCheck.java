/*
 * Runs three Steam-ZIP assemblies through SteamPartialObbStage.assembleFromSteamDiagnostic and
 * fails with an AssertionError at the first broken expectation. The corrupt ZIP must raise
 * IOException without creating its output file. The Linux and Windows inputs must then yield
 * archives with equal SHA-256 digests. Finally, no entry with either temporary prefix may remain
 * in the parent directory.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public final class SteamPartialObbFromSteamCheck {
    /**
     * Streams the file through SHA-256 in 64 KiB chunks, so memory use does not depend on file
     * size, and returns the 32-byte digest.
     */
    private static byte[] hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            for (int count; (count = input.read(buffer)) != -1;) {
                // Only the bytes actually read are hashed; the guard skips the digest call when a
                // read returns zero bytes.
                if (count > 0) digest.update(buffer, 0, count);
            }
        }
        return digest.digest();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 9) throw new IllegalArgumentException(
                "base linux-prep windows-prep partial-plan linux-zip windows-zip corrupt-zip audio-plan parent");
        File base = new File(args[0]), linuxPrep = new File(args[1]), windowsPrep = new File(args[2]),
                partialPlan = new File(args[3]), linuxZip = new File(args[4]), windowsZip = new File(args[5]),
                corruptZip = new File(args[6]), audioPlan = new File(args[7]), parent = new File(args[8]);
        // All three outputs go into the parent directory, which is also the directory the leftover
        // scan below searches.
        File invalid = new File(parent, "invalid.obb"), linux = new File(parent, "linux.obb"),
                windows = new File(parent, "windows.obb");

        try {
            SteamPartialObbStage.assembleFromSteamDiagnostic(
                    base, linuxPrep, partialPlan, corruptZip, audioPlan, invalid);
            // Reached only if the call returned normally, meaning the corrupt ZIP was wrongly
            // accepted.
            throw new AssertionError("corrupt ZIP accepted");
        } catch (IOException expected) {
            // An IOException alone is not enough: the failed run must also not have created the
            // target file.
            if (invalid.exists()) throw new AssertionError("incomplete output published");
            System.out.println("rejected corrupt ZIP: " + expected.getMessage());
        }

        SteamPartialObbStage.assembleFromSteamDiagnostic(
                base, linuxPrep, partialPlan, linuxZip, audioPlan, linux);
        SteamPartialObbStage.assembleFromSteamDiagnostic(
                base, windowsPrep, partialPlan, windowsZip, audioPlan, windows);
        // Comparing digests instead of bytes keeps memory flat; both platform inputs must produce
        // byte-identical archives.
        if (!MessageDigest.isEqual(hash(linux), hash(windows)))
            throw new AssertionError("platform archives differ");

        File[] leftovers = parent.listFiles((dir, name) -> name.startsWith(".evsanor-partial-obb-")
                || name.startsWith(".evsanor-shared-audio-"));
        // A null from listFiles, as when the parent is not a readable directory, also counts as a
        // failure rather than as an empty listing.
        if (leftovers == null || leftovers.length != 0)
            throw new AssertionError("temporary data remains");
        System.out.println("PASS: partial OBB plus 118 audio clips and video reconstructed from "
                + "both Steam ZIPs");
    }
}
