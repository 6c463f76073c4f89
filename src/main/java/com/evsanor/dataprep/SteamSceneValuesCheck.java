/*
 * Runs restore and restoreToDirectory end to end from command-line paths: base, Linux ZIP, Windows
 * ZIP, mixed ZIP, bad plan, valid plan and an optional output directory. Both platform ZIPs must
 * yield the same three scenes byte for byte, and the mixed ZIP and the bad plan must each raise
 * IOException. With an output path, it also checks three things: a rejected restore publishes
 * nothing, a good one publishes matching files, and publishing again to the same path is refused.
 * Any failed expectation ends the run with AssertionError.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

public final class SteamSceneValuesCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 6 && args.length != 7) {
            throw new IllegalArgumentException("base, Linux ZIP, Windows ZIP, mixed ZIP, bad plan, plan, optional output directory");
        }
        File base = new File(args[0]), plan = new File(args[5]);
        Map<String, byte[]> linux = SteamSceneValues.restore(base, new File(args[1]), plan);
        Map<String, byte[]> windows = SteamSceneValues.restore(base, new File(args[2]), plan);
        if (linux.size() != 3 || !linux.keySet().equals(windows.keySet())) {
            throw new AssertionError("missing scenes");
        }
        long bytes = 0;
        for (String scene : linux.keySet()) {
            // MessageDigest.isEqual compares the whole scene arrays here, not digests.
            if (!MessageDigest.isEqual(linux.get(scene), windows.get(scene))) {
                throw new AssertionError("platform output differs: " + scene);
            }
            // Only one platform's bytes are summed, since both outputs are equal.
            bytes += linux.get(scene).length;
        }
        // The AssertionError thrown inside the try is not an IOException, so it escapes the catch
        // and fails the run.
        try { SteamSceneValues.restore(base, new File(args[3]), plan); throw new AssertionError("mixed sources accepted"); }
        catch (IOException expected) { System.out.println("Rejected mixed sources: " + expected.getMessage()); }
        try { SteamSceneValues.restore(base, new File(args[2]), new File(args[4])); throw new AssertionError("bad plan accepted"); }
        catch (IOException expected) { System.out.println("Rejected bad plan: " + expected.getMessage()); }
        if (args.length == 7) {
            // The bad path is output's name plus "-bad" in the same parent; it must not exist
            // beforehand, so its absence afterwards shows the rejected restore published nothing.
            File output = new File(args[6]), bad = new File(output.getParentFile(), output.getName() + "-bad");
            if (bad.exists()) throw new IOException("bad-output test path exists");
            try {
                SteamSceneValues.restoreToDirectory(base, new File(args[3]), plan, bad);
                throw new AssertionError("mixed source published");
            } catch (IOException expected) {
                if (bad.exists()) throw new AssertionError("partial scene set published");
                SteamSceneValues.restoreToDirectory(base, new File(args[2]), plan, output);
                for (String scene : windows.keySet()) {
                    if (!MessageDigest.isEqual(windows.get(scene), Files.readAllBytes(new File(output, scene).toPath()))) {
                        throw new AssertionError("published scene differs");
                    }
                }
                try {
                    // output now exists, so this call must fail its new-directory check before
                    // anything is restored.
                    SteamSceneValues.restoreToDirectory(base, new File(args[2]), plan, output);
                    throw new AssertionError("existing output replaced");
                } catch (IOException expectedExisting) {
                    System.out.println("PASS: complete scene set published; existing output preserved");
                }
            }
        }
        System.out.println("PASS: 3 scene value reconstructions; " + bytes + " bytes, Linux and Windows match");
    }
}
