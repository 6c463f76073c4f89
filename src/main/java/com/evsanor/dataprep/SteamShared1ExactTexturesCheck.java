/*
 * Runs SteamShared1ExactTextures.restore and checks its outcome and side effects. An optional
 * extra first argument names a native library to load; the other five are three inputs, the
 * output, and either pass or the exact IOException message expected. It compares the sorted
 * .evsanor-shared1-exact- names in the output directory before and after the call, so any leftover
 * temporary file fails the check.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class SteamShared1ExactTexturesCheck {

    public static void main(String[] args) throws Exception {
        if (args.length == 6) {
            System.load(args[0]);
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        if (args.length != 5) {
            throw new IllegalArgumentException("base steam plan output expected");
        }
        File output = new File(args[3]);
        File parent = output.getAbsoluteFile().getParentFile();
        String[] before = parent.list((dir, name) ->
            name.startsWith(".evsanor-shared1-exact-"));
        if (before == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(before);
        boolean existed = output.exists();
        try {
            SteamShared1ExactTextures.restore(
            new File(args[0]), new File(args[1]),
            new File(args[2]), output);
            if (!args[4].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
        } catch (IOException error) {
            // An IOException is accepted only when a failure was expected and its message matches
            // exactly; in that case an output absent beforehand must still be absent.
            if (args[4].equals("pass") || !args[4].equals(error.getMessage())) {
                throw error;
            }
            if (!existed && output.exists()) {
                throw new AssertionError("partial output published");
            }
        }
        String[] after = parent.list((dir, name) ->
            name.startsWith(".evsanor-shared1-exact-"));
        if (after == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(after);
        if (!Arrays.equals(before, after)) {
            throw new AssertionError("temporary file leaked");
        }
        System.out.println("PASS: " + args[4]);
    }
}
