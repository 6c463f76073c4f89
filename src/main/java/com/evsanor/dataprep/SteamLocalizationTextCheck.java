/*
 * Runs SteamLocalizationText.restore with the Steam archive, plan and output paths from the
 * command line. It checks the result against a fourth argument, which is either "pass" or the
 * exact IOException message expected. An optional fifth argument gives how many .bundle files a
 * passing run must produce, defaulting to 17. A failing run must not leave behind a newly created
 * output, and the ".evsanor-locale-" names in the output's parent must be the same before and
 * after the call.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class SteamLocalizationTextCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 4 && arguments.length != 5) {
            throw new IllegalArgumentException("steam plan output expected [count]");
        }
        // A plan whose digest selects 18 locales needs 18 passed here, since restore takes the
        // count from the plan rather than from this argument.
        int expectedCount = arguments.length == 5 ? Integer.parseInt(arguments[4]) : 17;
        File output = new File(arguments[2]);
        File outputParent = output.getAbsoluteFile().getParentFile();
        String[] beforeTemporaryFiles = outputParent.list(
                (directory, name) -> name.startsWith(".evsanor-locale-")
        );

        if (beforeTemporaryFiles == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(beforeTemporaryFiles);

        boolean existed = output.exists();
        try {
            SteamLocalizationText.restore(
                    new File(arguments[0]), new File(arguments[1]), output
            );
            // Success is an error unless a pass was expected; this AssertionError is not caught by
            // the IOException handler below.
            if (!arguments[3].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }

            // Counts only names ending in .bundle inside the published directory; list returns
            // null if the output is not a directory.
            String[] bundles = output.list(
                    (directory, name) -> name.endsWith(".bundle")
            );
            if (bundles == null || bundles.length != expectedCount) {
                throw new AssertionError("missing locales");
            }
        } catch (IOException error) {
            // Only an IOException whose message equals the expectation is tolerated; any other
            // failure propagates.
            if (
                    arguments[3].equals("pass") ||
                            !arguments[3].equals(error.getMessage())
            ) {
                throw error;
            }
            // Compares against the existence recorded before the call, so an output that already
            // existed is not reported as published.
            if (!existed && output.exists()) {
                throw new AssertionError("partial output published");
            }
        }

        String[] afterTemporaryFiles = outputParent.list(
                (directory, name) -> name.startsWith(".evsanor-locale-")
        );

        if (afterTemporaryFiles == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(afterTemporaryFiles);
        // The sorted listings must match, so a temporary directory left behind or removed by the
        // run fails the check.
        if (
                !Arrays.equals(
                        beforeTemporaryFiles,
                        afterTemporaryFiles
                )
        ) {
            throw new AssertionError("temporary files leaked");
        }

        System.out.println("PASS: " + arguments[3]);
    }
}
