/*
 * Runs SteamShared2Animations.restorePartial with one base asset and one plan against three ZIPs.
 * The two platform ZIPs must give byte-identical results, while the altered ZIP and the base file
 * passed as a plan must both be refused. Afterwards the base array must be unmodified, and the
 * Linux result is written to a new file.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public final class SteamShared2AnimationsCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            throw new IllegalArgumentException(
                    "base-asset linux windows corrupt plan output");
        }
        byte[] base = Files.readAllBytes(Paths.get(args[0]));
        // This digest is taken before any call and compared at the end to detect writes into the
        // caller's array.
        byte[] baseHash = MessageDigest.getInstance("SHA-256").digest(base);
        File plan = new File(args[4]);
        byte[] linux = SteamShared2Animations.restorePartial(base,
                new File(args[1]), plan);
        byte[] windows = SteamShared2Animations.restorePartial(base,
                new File(args[2]), plan);
        if (!MessageDigest.isEqual(linux, windows)) {
            throw new AssertionError("platform outputs differ");
        }
        try {
            // Any IOException counts as the expected rejection, and its message is printed rather
            // than checked.
            SteamShared2Animations.restorePartial(base, new File(args[3]), plan);
            throw new AssertionError("altered source accepted");
        } catch (IOException expected) {
            System.out.println("rejected altered source: " + expected.getMessage());
        }
        try {
            // The base asset stands in as a plan file here, which must end in an IOException.
            SteamShared2Animations.restorePartial(base, new File(args[1]),
                    new File(args[0]));
            throw new AssertionError("foreign plan accepted");
        } catch (IOException expected) {
            System.out.println("rejected foreign plan: " + expected.getMessage());
        }
        if (!MessageDigest.isEqual(baseHash, MessageDigest.getInstance("SHA-256")
                .digest(base))) {
            throw new AssertionError("base mutated");
        }
        // CREATE_NEW makes the write fail if the output already exists, so an earlier result is
        // kept.
        Files.write(Paths.get(args[5]), linux, StandardOpenOption.CREATE_NEW);
        System.out.println(
                "PASS: both animation objects restored from Steam; asset remains incomplete");
    }
}
