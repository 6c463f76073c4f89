/*
 * Runs SteamShared1TextureChain.restore once with command-line files and compares the outcome with
 * the expected verdict in the last argument. That verdict is either a clean return for "pass" or
 * an IOException with exactly the given message. The names of the chain's temporary directories in
 * the output's parent are recorded before and after the call, and any new leftover fails the
 * check. On a rejection, an output that did not exist beforehand must still be absent.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Test harness. Arguments are the native library, seed, steam, 18 plans, output, and either "pass"
 * or the exact rejection message expected.
 */
public final class SteamShared1TextureChainCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 23) {
            throw new IllegalArgumentException(
                    "library base steam 18-plans output expected");
        }
        System.load(args[0]);
        File[] plans = new File[18];
        for (int index = 0; index < 18; index++) {
            // Plans fill arguments 3 to 20, which leaves args[21] as the output and args[22] as
            // the verdict.
            plans[index] = new File(args[index + 3]);
        }
        File output = new File(args[21]);
        File parent = output.getAbsoluteFile().getParentFile();
        String[] beforeNames = parent.list((file, name)
                -> name.startsWith(".evsanor-shared1-chain-"));
        // File.list returns null when the parent is not a directory or cannot be read, so the
        // snapshot cannot be taken.
        if (beforeNames == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(beforeNames);
        // The flag is captured before the call, so an output that was already present is not
        // reported as partial output after restore rejects it.
        boolean existed = output.exists();
        try {
            SteamShared1TextureChain.restore(new File(args[1]),
                    new File(args[2]), plans, output);
            if (!args[22].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
        } catch (IOException rejection) {
            // An IOException is rethrown when success was expected or its message differs, so only
            // the exact expected rejection is tolerated.
            if (args[22].equals("pass") || !args[22].equals(rejection.getMessage())) {
                throw rejection;
            }
            if (!existed && output.exists()) {
                throw new AssertionError("partial output published");
            }
        }
        String[] afterNames = parent.list((file, name)
                -> name.startsWith(".evsanor-shared1-chain-"));
        if (afterNames == null) {
            throw new IOException("missing output directory");
        }
        Arrays.sort(afterNames);
        // Both name lists are sorted because File.list gives no order guarantee, and equal arrays
        // mean no temporary directory was added.
        if (!Arrays.equals(beforeNames, afterNames)) {
            throw new AssertionError("temporary files leaked");
        }
        System.out.println("PASS: " + args[22]);
    }
}
