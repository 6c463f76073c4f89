/*
 * Command-line driver that runs one preparation and checks its outcome against an expectation:
 * "pass" requires success, and any other value must equal the exact IOException message. It also
 * verifies that a failed run publishes no output that was absent before, and that no new staging
 * directory is left in the output parent.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class SteamFullDiagnosticPreparationCheck {
    /**
     * Seven arguments: native library, base APK, base OBB, Steam ZIP, plan directory, output and
     * expectation.
     */
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 7) {
            throw new IllegalArgumentException("library base-apk base-obb steam plan-dir output expected");
        }
        System.load(arguments[0]);
        File output = new File(arguments[5]);
        File parent = output.getAbsoluteFile().getParentFile();
        // Both listings are sorted before comparison, so leftovers from earlier runs do not fail
        // the test; only new ones do.
        String[] before = parent.list((directory, name) -> name.startsWith(".evsanor-full-diagnostic-"));
        if (before == null) {
            throw new IOException("missing output parent");
        }
        Arrays.sort(before);
        boolean existed = output.exists();
        try {
            SteamFullDiagnosticPreparation.prepare(
                    new File(arguments[1]), new File(arguments[2]), new File(arguments[3]),
                    new File(arguments[4]), output,
                    stage -> System.out.println("STAGE: " + stage));
            if (!arguments[6].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
        } catch (IOException failure) {
            // A failure on a pass run, or one with a different message, is rethrown unchanged.
            if (arguments[6].equals("pass") || !arguments[6].equals(failure.getMessage())) {
                throw failure;
            }
            if (!existed && output.exists()) {
                throw new AssertionError("partial output published");
            }
        }
        String[] after = parent.list((directory, name) -> name.startsWith(".evsanor-full-diagnostic-"));
        if (after == null) {
            throw new IOException("missing output parent");
        }
        Arrays.sort(after);
        if (!Arrays.equals(before, after)) {
            throw new AssertionError("temporary files leaked");
        }
        System.out.println("PASS: " + arguments[6]);
    }
}
