/*
 * Command-line check for SteamAnimationDiagnosticObb.assemble. It passes args[0] to args[4] as the
 * five paths and treats args[5] as the expected outcome: either "pass" or the exact IOException
 * message. It also lists the output directory's ".evsanor-animation-obb-" temporary names before
 * and after the call and fails if the lists differ.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipFile;

public final class SteamAnimationDiagnosticObbCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            throw new IllegalArgumentException(
                "partial base steam plan output expected"
            );
        }
        File output = new File(args[4]);
        File parent = output.getAbsoluteFile().getParentFile();
        java.util.function.Supplier<String[]> temporary = () -> parent.list(
            (File directory, String name) ->
                name.startsWith(".evsanor-animation-obb-")
        );
        String[] before = temporary.get();
        if (before == null) throw new IOException("missing directory");
        // Sorted so the later comparison ignores listing order.
        Arrays.sort(before);
        // Recorded so that, after a rejection, an output file counts as leaked only if it did not
        // exist before.
        boolean existed = output.exists();
        try {
            SteamAnimationDiagnosticObb.assemble(
                new File(args[0]),
                new File(args[1]),
                new File(args[2]),
                new File(args[3]),
                output
            );
            // Success with any expectation other than "pass" means bad input got through.
            if (!args[5].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
            try (ZipFile written = new ZipFile(output)) {
                // A passing output must hold 1081 entries and a comment containing INCOMPLETE.
                if (
                    written.size() != 1081 ||
                    !written.getComment().contains("INCOMPLETE")
                ) {
                    throw new AssertionError("incorrect diagnostic OBB");
                }
            }
        } catch (IOException rejected) {
            // The original exception is rethrown when success was expected or when the message
            // differs from args[5].
            if (args[5].equals("pass") || !args[5].equals(rejected.getMessage())) {
                throw rejected;
            }
            if (!existed && output.exists()) {
                throw new AssertionError("partial output published");
            }
        }
        String[] after = temporary.get();
        if (after == null) throw new IOException("missing directory");
        Arrays.sort(after);
        if (!Arrays.equals(before, after)) {
            throw new AssertionError("temporary files leaked");
        }
        System.out.println("PASS: " + args[5]);
    }
}
