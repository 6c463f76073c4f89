/*
 * Runs SteamShared1AnimationTerrain.restore on base, ZIP, plan and output paths, where the fifth
 * argument is either pass or the exact IOException message expected. A failure with the expected
 * message passes only if an output that was absent beforehand is still absent. In every case the
 * .evsanor-shared1-anim- entries in the output directory must match before and after, so no
 * temporary file survives.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Test driver for the SharedAssets1 animation terrain phase. */
public final class SteamShared1AnimationTerrainCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 5)
            throw new IllegalArgumentException(
                    "base steam plan output expected");
        final File output = new File(args[3]);
        final File directory = output.getAbsoluteFile().getParentFile();
        final String prefix = ".evsanor-shared1-anim-";
        final String[] before = directory.list((parent, name) -> name.startsWith(prefix));
        if (before == null) throw new IOException("missing output directory");
        Arrays.sort(before);
        final boolean existed = output.exists();
        try {
            SteamShared1AnimationTerrain.restore(new File(args[0]), new File(args[1]),
                    new File(args[2]), output);
            if (!args[4].equals("pass")) throw new AssertionError("invalid input accepted");
        } catch (IOException expected) {
            // A failure when success was expected, or one with a different message, is rethrown
            // unchanged.
            if (args[4].equals("pass") || !args[4].equals(expected.getMessage())) throw expected;
            if (!existed && output.exists()) throw new AssertionError("partial output published");
        }
        final String[] after = directory.list((parent, name) -> name.startsWith(prefix));
        if (after == null) throw new IOException("missing output directory");
        Arrays.sort(after);
        if (!Arrays.equals(before, after)) throw new AssertionError("temporary file leaked");
        System.out.println("PASS: " + args[4]);
    }
}
