/*
 * Runs SteamLocalizationObbPreparation.prepare on four input paths and an output path from the
 * command line. It then checks the outcome against a sixth argument, which is either "pass" or the
 * exact IOException message expected. A passing run must produce a ZIP with exactly 1081 entries
 * whose comment contains "INCOMPLETE". A failing run must raise the named message and must not
 * leave behind an output that was absent before. In both cases the ".evsanor-locale-prep-" names
 * in the output's parent directory must be identical before and after the call, so the preparation
 * step may not leave temporary files behind.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipFile;

public final class SteamLocalizationObbPreparationCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 6) {
            throw new IllegalArgumentException(
                    "partial steam locale-plan obb-plan output expected"
            );
        }

        File output = new File(arguments[4]);
        File outputParent = output.getAbsoluteFile().getParentFile();
        String prefix = ".evsanor-locale-prep-";
        String[] beforeTemporaryFiles = outputParent.list(
                (directory, name) -> name.startsWith(prefix)
        );

        // File.list returns null when the parent is not a readable directory, so the check stops
        // instead of comparing against nothing.
        if (beforeTemporaryFiles == null) {
            throw new IOException("missing directory");
        }
        // Sorted so that the later comparison with the post-run listing does not depend on
        // directory order.
        Arrays.sort(beforeTemporaryFiles);

        // Recorded before the call so that an output that already existed is not mistaken for one
        // published by a failing run.
        boolean existed = output.exists();
        try {
            SteamLocalizationObbPreparation.prepare(
                    new File(arguments[0]),
                    new File(arguments[1]),
                    new File(arguments[2]),
                    new File(arguments[3]),
                    output
            );

            // Reaching here means prepare accepted its inputs, which is an error unless a pass was
            // expected; this AssertionError is not caught by the IOException handler below.
            if (!arguments[5].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }

            try (ZipFile validation = new ZipFile(output)) {
                if (
                        validation.size() != 1081 ||
                                !validation.getComment().contains("INCOMPLETE")
                ) {
                    throw new AssertionError(
                            "incorrect diagnostic OBB"
                    );
                }
            }
        } catch (IOException failure) {
            // An IOException is tolerated only when the expectation names exactly its message; any
            // other failure, including one from opening the ZIP on a pass run, propagates
            // unchanged.
            if (
                    arguments[5].equals("pass") ||
                            !arguments[5].equals(failure.getMessage())
            ) {
                throw failure;
            }
            if (!existed && output.exists()) {
                throw new AssertionError("partial output published");
            }
        }

        String[] afterTemporaryFiles = outputParent.list(
                (directory, name) ->
                        name.startsWith(prefix)
        );

        if (afterTemporaryFiles == null) {
            throw new IOException("missing directory");
        }
        Arrays.sort(afterTemporaryFiles);
        if (
                !Arrays.equals(
                        beforeTemporaryFiles,
                        afterTemporaryFiles
                )
        ) {
            throw new AssertionError("temporary files leaked");
        }

        System.out.println("PASS: " + arguments[5]);
    }
}
