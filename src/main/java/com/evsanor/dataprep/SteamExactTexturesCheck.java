/*
 * Runs restore on a Linux and a Windows source ZIP with the same plan and requires 56 identical
 * outputs. It then checks that a corrupt source, a bad plan and an optional foreign plan are each
 * refused with an IOException. Finally it checks that a failed publication leaves no output
 * directory, that a good publication writes the expected files, and that publishing again over an
 * existing output is refused.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

/** Verifies and publishes the exact Steam texture restoration input. */
public final class SteamExactTexturesCheck {
    /** Runs the platform, corrupt-source, bad-plan and publication checks. */
    public static void main(String[] args) throws Exception {
        if (args.length != 7 && args.length != 8) {
            throw new IllegalArgumentException(
                "base, Linux ZIP, Windows ZIP, corrupt ZIP, bad plan, plan, output, optional foreign plan");
        }
        File base = new File(args[0]);
        File plan = new File(args[5]);
        Map<String, byte[]> expected =
            SteamExactTextures.restore(base, new File(args[1]), plan);
        Map<String, byte[]> windows =
            SteamExactTextures.restore(base, new File(args[2]), plan);
        // 56 matches the record count of a mode-0 plan.
        if (expected.size() != 56 || !expected.keySet().equals(windows.keySet())) {
            throw new AssertionError("missing textures");
        }
        long total = 0;
        for (String name : expected.keySet()) {
            if (!MessageDigest.isEqual(expected.get(name), windows.get(name))) {
                throw new AssertionError("platform output differs: " + name);
            }
            total += expected.get(name).length;
        }
        // The AssertionError is not an IOException, so if restore succeeds it escapes the catch
        // and fails the run.
        try {
            SteamExactTextures.restore(base, new File(args[3]), plan);
            throw new AssertionError("corrupt source accepted");
        } catch (IOException intended) {
            System.out.println("Rejected corrupt source: " + intended.getMessage());
        }
        try {
            SteamExactTextures.restore(base, new File(args[2]), new File(args[4]));
            throw new AssertionError("bad plan accepted");
        } catch (IOException intended) {
            System.out.println("Rejected bad plan: " + intended.getMessage());
        }
        if (args.length == 8) {
            try {
                SteamExactTextures.restore(base, new File(args[2]), new File(args[7]));
                throw new AssertionError("foreign plan accepted");
            } catch (IOException intended) {
                System.out.println("Rejected foreign plan: " + intended.getMessage());
            }
        }
        File output = new File(args[6]);
        // A sibling path that must not exist beforehand, so its presence afterwards could only
        // come from the failed publication.
        File failed = new File(output.getParentFile(), output.getName() + "-bad");
        if (failed.exists()) throw new IOException("bad-output test path exists");
        try {
            SteamExactTextures.restoreToDirectory(base, new File(args[3]), plan, failed);
            throw new AssertionError("corrupt source published");
        } catch (IOException intended) {
            if (failed.exists()) throw new AssertionError("partial texture output published");
        }
        // The published files are compared with the in-memory Windows results.
        SteamExactTextures.restoreToDirectory(base, new File(args[2]), plan, output);
        for (String name : windows.keySet()) {
            if (!MessageDigest.isEqual(windows.get(name),
                Files.readAllBytes(new File(output, name).toPath()))) {
                throw new AssertionError("published texture differs");
            }
        }
        try {
            // The PASS line prints only when this second publication to the same path is refused.
            SteamExactTextures.restoreToDirectory(base, new File(args[2]), plan, output);
            throw new AssertionError("existing output replaced");
        } catch (IOException intended) {
            System.out.println("PASS: 56 exact textures, " + total
                + " bytes; publication and rollback");
        }
    }
}
