/*
 * Runs SteamShared1Complete.restore from 29 arguments: a native library path loaded first, then
 * the base, Steam ZIP and shader pack, 23 plan paths at indices 4 to 26, the output, and an
 * expectation that is either pass or the exact expected IOException message. An expected failure
 * must not publish an output that was absent before, and the .evsanor-shared1-complete- entries in
 * the output directory must be unchanged.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Test driver for the complete SharedAssets1 publication. */
public final class SteamShared1CompleteCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 29)
            throw new IllegalArgumentException(
                    "library base steam shader-pack 23-plans output expected");
        // System.load requires an absolute path and fails the run before any restore if the
        // library cannot be loaded.
        System.load(args[0]);
        final File[] plans = new File[23];
        // Plan i comes from argument i + 4, so plans[0] is args[4] and plans[22] is args[26].
        for (int index = 0; index < plans.length; index++)
            plans[index] = new File(args[index + 4]);
        final File output = new File(args[27]);
        final File directory = output.getAbsoluteFile().getParentFile();
        final String prefix = ".evsanor-shared1-complete-";
        final String[] before = directory.list((parent, name) -> name.startsWith(prefix));
        if (before == null) throw new IOException("missing output directory");
        Arrays.sort(before);
        final boolean existed = output.exists();
        try {
            SteamShared1Complete.restore(new File(args[1]), new File(args[2]),
                    plans, new File(args[3]), output);
            if (!args[28].equals("pass")) throw new AssertionError("invalid input accepted");
        } catch (IOException expected) {
            if (args[28].equals("pass") || !args[28].equals(expected.getMessage())) throw expected;
            if (!existed && output.exists()) throw new AssertionError("partial output published");
        }
        final String[] after = directory.list((parent, name) -> name.startsWith(prefix));
        if (after == null) throw new IOException("missing output directory");
        Arrays.sort(after);
        if (!Arrays.equals(before, after)) throw new AssertionError("temporary files leaked");
        System.out.println("PASS: " + args[28]);
    }
}
