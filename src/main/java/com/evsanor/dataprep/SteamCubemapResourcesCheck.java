/*
 * Loads a native library from the first argument and runs one cubemap restore with the next four
 * paths, then checks the outcome against the last argument. The label "pass" requires success. Any
 * other label must equal the thrown IOException's message exactly, and an output that did not
 * exist before must still be absent. The sorted set of hidden ".evsanor-shared1-cubemap-" names in
 * the output's directory must be the same before and after the restore.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class SteamCubemapResourcesCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            throw new IllegalArgumentException("library base steam plan output expected");
        }
        System.load(args[0]);
        File output = new File(args[4]);
        File directory = output.getAbsoluteFile().getParentFile();
        String[] before = directory.list((owner, name) -> name.startsWith(".evsanor-shared1-cubemap-"));
        if (before == null) throw new IOException("missing output directory");
        Arrays.sort(before);
        // Recorded before the call so that a file already present is not mistaken for output
        // published by a failed restore.
        boolean existed = output.exists();
        try {
            SteamCubemapResources.restore(new File(args[1]), new File(args[2]), new File(args[3]), output);
            if (!args[5].equals("pass")) throw new AssertionError("invalid input accepted");
        } catch (IOException e) {
            // Any other failure is rethrown unchanged, including every IOException when success
            // was expected.
            if (args[5].equals("pass") || !args[5].equals(e.getMessage())) throw e;
            if (!existed && output.exists()) throw new AssertionError("partial output published");
        }
        String[] after = directory.list((owner, name) -> name.startsWith(".evsanor-shared1-cubemap-"));
        if (after == null) throw new IOException("missing output directory");
        Arrays.sort(after);
        if (!Arrays.equals(before, after)) throw new AssertionError("temporary file leaked");
        System.out.println("PASS: " + args[5]);
    }
}
