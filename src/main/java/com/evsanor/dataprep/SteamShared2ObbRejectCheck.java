/*
 * Snapshots the sorted ".evsanor-" names in the output's directory, runs assembly, and requires an
 * IOException whose message equals argument 14. After the failure it takes the same snapshot again
 * and compares it with the first.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Runs assembly on inputs that must fail. It checks that the failure has exactly the expected
 * message, that no output was published and that no ".evsanor-" temporary files were left behind.
 */
public final class SteamShared2ObbRejectCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 15) {
            throw new IllegalArgumentException("library base prep partial steam audio1 audio2 audio4 map mesh texture animation final output expected-error");
        }
        System.load(arguments[0]);
        File output = new File(arguments[13]);
        // If the output existed beforehand, the later "nothing published" test would prove
        // nothing, so that case is refused up front.
        if (Files.exists(output.toPath())) {
            throw new IllegalArgumentException("output already exists");
        }
        // File.list returns null if the directory cannot be read, and that case is treated as an
        // I/O failure.
        String[] before = output.getAbsoluteFile().getParentFile().list((directory, name) -> name.startsWith(".evsanor-"));
        if (before == null) {
            throw new IOException("cannot inspect temporary directory");
        }
        // The listing order is unspecified, so both snapshots are sorted before Arrays.equals
        // compares them.
        Arrays.sort(before);
        try {
            SteamPartialObbStage.assembleShared2AndMapDiagnostic(new File(arguments[1]), new File(arguments[2]),
                    new File(arguments[3]), new File(arguments[4]), new File(arguments[5]), new File(arguments[6]),
                    new File(arguments[7]), new File(arguments[8]), new File(arguments[9]), new File(arguments[10]),
                    new File(arguments[11]), new File(arguments[12]), output);
            throw new AssertionError("invalid plan was accepted");
        } catch (IOException expected) {
            // A failure with any other message is rethrown unchanged, so the test does not pass on
            // an unrelated error.
            if (!arguments[14].equals(expected.getMessage())) {
                throw expected;
            }
            if (Files.exists(output.toPath())) {
                throw new AssertionError("partial output published");
            }
            String[] after = output.getAbsoluteFile().getParentFile().list((directory, name) -> name.startsWith(".evsanor-"));
            if (after == null) {
                throw new IOException("cannot inspect temporary directory");
            }
            Arrays.sort(after);
            if (!Arrays.equals(before, after)) {
                throw new AssertionError("temporary files leaked");
            }
            System.out.println("PASS: " + arguments[14] + "; no published output or leaked temporary files");
        }
    }
}
