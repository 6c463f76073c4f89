/*
 * Command-line check for assemble, taking partial, bundles, plan, output and an expectation that
 * is either pass or the exact IOException message the call must fail with. Temp-file names in the
 * output directory are snapshotted before and after, so either outcome must leave them unchanged,
 * and a failure must not create the output.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipFile;

public final class SteamLocalizationDiagnosticObbCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 5)
            throw new IllegalArgumentException("partial bundles plan output expected");
        File output = new File(arguments[3]),
            parent = output.getAbsoluteFile().getParentFile();
        String[] before = parent.list((directory, name) -> name.startsWith(".evsanor-locale-obb-"));
        if (before == null)
            throw new IOException("missing directory");
        Arrays.sort(before);
        boolean existed = output.exists();
        try {
            SteamLocalizationDiagnosticObb.assemble(new File(arguments[0]), new File(arguments[1]), new File(arguments[2]), output);
            // Success when a failure was expected is an error; on success the archive must hold
            // 1081 entries and have INCOMPLETE in its comment.
            if (!arguments[4].equals("pass"))
                throw new AssertionError("invalid input accepted");
            try (ZipFile archive = new ZipFile(output)) {
                if (archive.size() != 1081
                    || !archive.getComment().contains("INCOMPLETE"))
                    throw new AssertionError("invalid diagnostic archive");
            }
        } catch (IOException e) {
            // An IOException is rethrown unless its message is exactly the expected one.
            if (arguments[4].equals("pass") || !arguments[4].equals(e.getMessage()))
                throw e;
            if (!existed && output.exists())
                throw new AssertionError("partial output published");
        }
        String[] after = parent.list((directory, name) -> name.startsWith(".evsanor-locale-obb-"));
        if (after == null)
            throw new IOException("missing directory");
        Arrays.sort(after);
        // The sorted lists are equal only if no .evsanor-locale-obb- file was left behind or
        // removed.
        if (!Arrays.equals(before, after))
            throw new AssertionError("temporary file leaked");
        System.out.println("PASS: " + arguments[4]);
    }
}
