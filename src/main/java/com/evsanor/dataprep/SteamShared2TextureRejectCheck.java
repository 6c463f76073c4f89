/*
 * Standalone check that SteamShared2Textures.restorePartial refuses bad input and leaves the
 * caller's base array untouched. After loading the native library named by the first argument, it
 * makes two calls that must each end in IOException: one with an altered ZIP and the real plan,
 * and one with a valid ZIP and the base asset file passed as the plan. A normal return from either
 * call fails the check with AssertionError.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

public final class SteamShared2TextureRejectCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            throw new IllegalArgumentException("library base-asset corrupt-zip valid-zip plan");
        }
        System.load(args[0]);
        byte[] base = Files.readAllBytes(Paths.get(args[1]));
        // The digest is taken before the calls and compared at the end, so any in-place write to
        // base by either rejected call is caught even though both calls threw.
        byte[] before = MessageDigest.getInstance("SHA-256").digest(base);
        try {
            SteamShared2Textures.restorePartial(base, new File(args[2]), new File(args[4]));
            throw new AssertionError("altered ZIP accepted");
        } catch (IOException expected) {
            System.out.println("rejected altered ZIP: " + expected.getMessage());
        }
        try {
            // The base asset file itself serves as the plan here, so a plan file that does not
            // match the expected plan hash is exercised.
            SteamShared2Textures.restorePartial(base, new File(args[3]), new File(args[1]));
            throw new AssertionError("foreign plan accepted");
        } catch (IOException expected) {
            System.out.println("rejected foreign plan: " + expected.getMessage());
        }
        if (!MessageDigest.isEqual(before, MessageDigest.getInstance("SHA-256").digest(base))) {
            throw new AssertionError("base mutated");
        }
        System.out.println("PASS: rejected invalid inputs without modifying base");
    }
}
