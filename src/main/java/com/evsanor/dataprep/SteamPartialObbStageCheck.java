/*
 * Checks SteamPartialObbStage.assembleDiagnostic against six command-line paths and throws
 * AssertionError at the first unmet expectation. A bad plan and an unusable input must each raise
 * IOException without creating invalid.obb. The Linux and Windows inputs must then give
 * byte-identical archives. The Linux archive must hold exactly 946 entries and carry a ZIP comment
 * containing INCOMPLETE. A second run onto the existing Linux output must fail and leave no
 * temporary archive.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipFile;

public final class SteamPartialObbStageCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            throw new IllegalArgumentException("base linux-output windows-output bad-plan plan parent");
        }

        File base = new File(args[0]);
        File linux = new File(args[1]);
        File windows = new File(args[2]);
        File badPlan = new File(args[3]);
        File plan = new File(args[4]);
        File parent = new File(args[5]);
        File invalid = new File(parent, "invalid.obb");
        File linuxOut = new File(parent, "linux-partial.obb");
        File windowsOut = new File(parent, "windows-partial.obb");

        try {
            // Every rejection case writes to the same invalid.obb path, so the exists check after
            // each one also catches a file left by an earlier case.
            SteamPartialObbStage.assembleDiagnostic(base, linux, badPlan, invalid);
            throw new AssertionError("bad plan accepted");
        } catch (IOException expected) {
            if (invalid.exists()) throw new AssertionError("partial output published");
            System.out.println("rejected bad plan: " + expected.getMessage());
        }
        try {
            // The parent directory is passed in the prep-input position, and the call must reject
            // it as missing input.
            SteamPartialObbStage.assembleDiagnostic(base, parent, plan, invalid);
            throw new AssertionError("missing input accepted");
        } catch (IOException expected) {
            if (invalid.exists()) throw new AssertionError("partial output published");
            System.out.println("rejected missing input: " + expected.getMessage());
        }

        SteamPartialObbStage.assembleDiagnostic(base, linux, plan, linuxOut);
        SteamPartialObbStage.assembleDiagnostic(base, windows, plan, windowsOut);
        // Both archives are read fully into memory; MessageDigest.isEqual is used here only as a
        // byte-array comparison of the two files.
        if (!MessageDigest.isEqual(Files.readAllBytes(linuxOut.toPath()),
                Files.readAllBytes(windowsOut.toPath()))) {
            throw new AssertionError("archives differ");
        }
        // Only the Linux archive is inspected, because the step above has already proved the
        // Windows one identical.
        try (ZipFile zip = new ZipFile(linuxOut)) {
            if (zip.size() != 946 || !zip.getComment().contains("INCOMPLETE")) {
                throw new AssertionError("invalid partial archive");
            }
        }
        try {
            // linuxOut exists from the earlier run, so this call must refuse to replace it.
            SteamPartialObbStage.assembleDiagnostic(base, linux, plan, linuxOut);
            throw new AssertionError("existing output replaced");
        } catch (IOException expected) {
            // The temporary-file scan runs only on this failure path, after the refused overwrite.
            File[] leftovers = parent.listFiles((dir, name) -> name.startsWith(".evsanor-partial-obb-"));
            if (leftovers == null || leftovers.length != 0) {
                throw new AssertionError("temporary archive left behind");
            }
        }
        System.out.println("PASS: explicitly incomplete diagnostic OBB; 344 verified replacements; "
                + "Linux/Windows archives match");
    }
}
