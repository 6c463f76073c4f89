/*
 * Command-line check that runs restore once and asserts its outcome: args[5] is "pass" for
 * expected success, or else the exact IOException message expected. It first loads a native
 * library, then compares the temporary-prefixed files in the output directory before and after. It
 * fails if one is left behind, or if a failing run published an output that did not exist before.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;

public final class SteamShared0FinalTexturesCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            throw new IllegalArgumentException(
                    "library base steam plan output expected");
        }
        // System.load takes an absolute library path.
        System.load(args[0]);
        File destination = new File(args[4]);
        File directory = destination.getAbsoluteFile().getParentFile();
        String prefix = ".evsanor-final-textures-";
        FilenameFilter filter = (ignored, name) -> name.startsWith(prefix);
        // list returns null when the path is not a readable directory.
        String[] before = directory.list(filter);
        if (before == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(before);
        // Recorded so a failing case only complains about output created during this run.
        boolean existed = destination.exists();
        try {
            SteamShared0FinalTextures.restore(new File(args[1]), new File(args[2]),
                    new File(args[3]), destination);
            if (!args[5].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
        } catch (IOException error) {
            // Any failure in pass mode, or a message other than the expected one, is rethrown.
            if (args[5].equals("pass") || !args[5].equals(error.getMessage())) {
                throw error;
            }
            if (!existed && destination.exists()) {
                throw new AssertionError("partial output published");
            }
        }
        String[] after = directory.list(filter);
        if (after == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(after);
        // Sorted listings must be identical, so any temporary file added by restore fails the
        // check.
        if (!Arrays.equals(before, after)) {
            throw new AssertionError("temporary file leaked");
        }
        System.out.println("PASS: " + args[5]);
    }
}
