/*
 * Command-line check that runs SteamShared1Shaders.restore and compares the result with the fifth
 * argument: pass, or the exact IOException message expected. It lists the temporary files with the
 * restore prefix before and after the call and fails if the sorted lists differ. On a rejection it
 * also fails if an output appeared.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/** Tests only the shader reconstruction boundary. */
public final class SteamShared1ShadersCheck {

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            throw new IllegalArgumentException("base pack plan output expected");
        }
        File output = new File(args[3]);
        File parent = output.getAbsoluteFile().getParentFile();
        // list returns null when the parent is not a directory or cannot be read, which stops the
        // check before restore runs.
        String[] before = parent.list((d, n) ->
                n.startsWith(".evsanor-shared1-shaders-"));
        if (before == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(before);
        boolean existed = output.exists();
        try {
            SteamShared1Shaders.restore(new File(args[0]), new File(args[1]),
                    new File(args[2]), output);
            if (!args[4].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
        } catch (IOException rejected) {
            // A rejection counts only when its message equals the expectation, for example "shader
            // count differs".
            if (args[4].equals("pass") || !args[4].equals(rejected.getMessage())) {
                throw rejected;
            }
            // An output that already existed before the run is not counted as published.
            if (!existed && output.exists()) {
                throw new AssertionError("partial output published");
            }
        }
        String[] after = parent.list((d, n) ->
                n.startsWith(".evsanor-shared1-shaders-"));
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
