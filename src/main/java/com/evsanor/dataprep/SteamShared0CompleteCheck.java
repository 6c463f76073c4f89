/*
 * Runs SteamShared0Complete.restore once against six input files and checks that the outcome
 * matches the last argument: either "pass" or the exact IOException message expected. It first
 * loads the native library named by the first argument. It lists files starting with
 * ".evsanor-shared0-chain-" in the output's directory before and after the run, and fails if that
 * sorted list changed. When a failure is expected, it also fails if an output file that did not
 * exist before now exists.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class SteamShared0CompleteCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 9) {
            throw new IllegalArgumentException("library apk steam font-plan atlas-plan metadata-plan texture-plan output expected");
        }
        System.load(arguments[0]);
        File output = new File(arguments[7]);
        File directory = output.getAbsoluteFile().getParentFile();
        // A null result means the parent is not a readable directory, so the leak comparison below
        // would be impossible.
        String[] before = directory.list((folder, name) -> name.startsWith(".evsanor-shared0-chain-"));
        if (before == null) {
            throw new IOException("missing output directory");
        }
        // Both listings are sorted because File.list gives no order guarantee, and Arrays.equals
        // compares element by element.
        Arrays.sort(before);
        boolean existed = output.exists();
        try {
            SteamShared0Complete.restore(new File(arguments[1]), new File(arguments[2]), new File(arguments[3]), new File(arguments[4]), new File(arguments[5]), new File(arguments[6]), output);
            if (!arguments[8].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
        } catch (IOException error) {
            // Rethrows when success was expected, or when the message differs from the expected
            // text, so only an exact message match counts as the expected failure; non-IO
            // exceptions always propagate.
            if (arguments[8].equals("pass") || !arguments[8].equals(error.getMessage())) {
                throw error;
            }
            // Only a newly created output is detected; if the file existed beforehand this check
            // cannot tell whether it was overwritten.
            if (!existed && output.exists()) {
                throw new AssertionError("partial output published");
            }
        }
        String[] after = directory.list((folder, name) -> name.startsWith(".evsanor-shared0-chain-"));
        if (after == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(after);
        if (!Arrays.equals(before, after)) {
            throw new AssertionError("intermediate files leaked");
        }
        System.out.println("PASS: " + arguments[8]);
    }
}
