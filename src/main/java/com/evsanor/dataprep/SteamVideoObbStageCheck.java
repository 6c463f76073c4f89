/*
 * Exercises SteamVideoObbStage.restore from the command line: two clip archives must produce
 * outputs, a corrupt one must be rejected without leaving its output file, and a repeat run into
 * an existing output must fail. Any broken expectation ends in an AssertionError, and a single
 * PASS line is printed at the end.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;

public final class SteamVideoObbStageCheck {
    public static void main(String[] arguments) throws Exception {
        // Expected order: base OBB, Windows clip, Linux clip, corrupt clip, existing output
        // directory.
        if (arguments.length != 5) {
            throw new IllegalArgumentException(
                    "base OBB, Windows ZIP, Linux ZIP, corrupt ZIP, output directory required");
        }

        File obb = new File(arguments[0]);
        File output = new File(arguments[4]);
        File windows = new File(output, "windows-video.obb");
        File linux = new File(output, "linux-video.obb");
        File failed = new File(output, "failed.obb");

        SteamVideoObbStage.restore(obb, new File(arguments[1]), windows);
        SteamVideoObbStage.restore(obb, new File(arguments[2]), linux);

        // Only IOException is caught, so the AssertionError below and any other exception type
        // escape and fail the run.
        try {
            SteamVideoObbStage.restore(obb, new File(arguments[3]), failed);
            throw new AssertionError("bad Steam ZIP accepted");
        } catch (IOException expected) {
            if (failed.exists()) {
                throw new AssertionError("failed output published");
            }
        }

        // windows already exists from the first restore, so this call must end in the "output must
        // be new" IOException.
        try {
            SteamVideoObbStage.restore(obb, new File(arguments[1]), windows);
            throw new AssertionError("existing output replaced");
        } catch (IOException ignored) {
            System.out.println(
                    "PASS: Android video OBB stage, invalid source and existing output protection");
        }
    }
}
