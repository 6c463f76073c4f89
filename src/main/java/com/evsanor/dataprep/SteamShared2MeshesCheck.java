/*
 * Restores the mesh/material asset from a Linux and a Windows Steam source with the same plan and
 * requires byte-identical results. It then checks that an altered source and a foreign plan are
 * both rejected with IOException, and only then writes the Linux result.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public final class SteamShared2MeshesCheck {
    public static void main(String[] arguments) throws Exception {
        // The six arguments are, in order: base, Linux source, Windows source, altered source,
        // plan and output.
        if (arguments.length != 6) {
            throw new IllegalArgumentException("base linux windows corrupt plan output");
        }
        File base = new File(arguments[0]);
        File plan = new File(arguments[4]);
        byte[] linux = SteamShared2Meshes.restorePartial(base, new File(arguments[1]), plan);
        byte[] windows = SteamShared2Meshes.restorePartial(base, new File(arguments[2]), plan);
        // The two restorations are compared over their whole contents, so any platform-specific
        // byte fails the check.
        if (!MessageDigest.isEqual(linux, windows)) {
            throw new AssertionError("platform assets differ");
        }
        try {
            SteamShared2Meshes.restorePartial(base, new File(arguments[3]), plan);
            throw new AssertionError("bad source accepted");
        } catch (IOException expected) {
            System.out.println("rejected altered source: " + expected.getMessage());
        }
        try {
            // The base file is passed where the plan belongs, and restorePartial must reject it as
            // a plan.
            SteamShared2Meshes.restorePartial(base, new File(arguments[1]), base);
            throw new AssertionError("foreign plan accepted");
        } catch (IOException expected) {
            System.out.println("rejected foreign plan: " + expected.getMessage());
        }
        // CREATE_NEW makes the write fail if the output already exists. The write runs only after
        // all three checks have passed.
        Files.write(Paths.get(arguments[5]), linux, StandardOpenOption.CREATE_NEW);
        System.out.println("PASS: mesh/material plan matches between Linux and Windows; intermediate asset remains incomplete");
    }
}
