/*
 * Runs the atlas restore as a command-line check: it loads a native library, calls restore, and
 * compares the outcome with the sixth argument, which is either "pass" or the exact IOException
 * message expected. It also fails if a rejected run created the output or if the set of temporary
 * files with restore's prefix has changed.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class SteamShared0AtlasesCheck {
    public static void main(String[] arguments) throws Exception {
        // Arguments are library, base, ZIP, plan and output, and then the expected outcome.
        if (arguments.length != 6) {
            throw new IllegalArgumentException(
                "library base steam plan output expected"
            );
        }
        System.load(arguments[0]);
        File output = new File(arguments[4]);
        File parent = output.getAbsoluteFile().getParentFile();
        // Sorted so that the comparison at the end ignores listing order.
        String[] before = parent.list(
            (directory, name) -> name.startsWith(".evsanor-atlas-")
        );
        if (before == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(before);
        boolean existed = output.exists();
        try {
            SteamShared0Atlases.restore(
                new File(arguments[1]),
                new File(arguments[2]),
                new File(arguments[3]),
                output
            );
            if (!arguments[5].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
        } catch (IOException exception) {
            // Rethrows when success was expected or when the message differs from the expected
            // one.
            if (arguments[5].equals("pass")
                || !arguments[5].equals(exception.getMessage())) {
                throw exception;
            }
            if (!existed && output.exists()) {
                throw new AssertionError("partial output published");
            }
        }
        String[] after = parent.list(
            (directory, name) -> name.startsWith(".evsanor-atlas-")
        );
        if (after == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(after);
        if (!Arrays.equals(before, after)) {
            throw new AssertionError("temporary file leaked");
        }
        System.out.println("PASS: " + arguments[5]);
    }
}
