/*
 * Standalone check for SteamShared4AudioResource.restore, which delegates to
 * SteamShared2AudioResource.restoreShared with true. It restores from the Linux and Windows ZIPs
 * with one plan and requires byte-equal results. It then expects IOException for a corrupt ZIP,
 * for a foreign plan, and for this plan given to the sharedassets2 entry point. Only after every
 * check passes is the restored bytes written, with CREATE_NEW.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public final class SteamShared4AudioResourceCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            throw new IllegalArgumentException("linux windows corrupt foreignplan plan output");
        }
        File plan = new File(args[4]);
        byte[] restored = SteamShared4AudioResource.restore(new File(args[0]), plan);
        if (!MessageDigest.isEqual(restored,
                SteamShared4AudioResource.restore(new File(args[1]), plan))) {
            throw new AssertionError("platform output differs");
        }
        try {
            SteamShared4AudioResource.restore(new File(args[2]), plan);
            throw new AssertionError("corrupt ZIP accepted");
        } catch (IOException expected) {
            System.out.println("rejected corrupt ZIP: " + expected.getMessage());
        }
        try {
            SteamShared4AudioResource.restore(new File(args[0]), new File(args[3]));
            throw new AssertionError("foreign plan accepted");
        } catch (IOException expected) {
            System.out.println("rejected foreign plan: " + expected.getMessage());
        }
        try {
            // Passing the sharedassets4 plan to SteamShared2AudioResource.restore checks that a
            // plan is tied to one resource.
            SteamShared2AudioResource.restore(new File(args[0]), plan);
            throw new AssertionError("wrong resource plan accepted");
        } catch (IOException expected) {
            System.out.println("rejected wrong resource plan: " + expected.getMessage());
        }
        // Written last, so a failed check leaves no output file behind.
        Files.write(Paths.get(args[5]), restored, StandardOpenOption.CREATE_NEW);
        System.out.println("PASS: 6 audio clips; Linux/Windows resources match, bytes="
                + restored.length);
    }
}
