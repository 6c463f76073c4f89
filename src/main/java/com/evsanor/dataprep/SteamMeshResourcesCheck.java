/*
 * Runs restore and restoreToDirectory on inputs named on the command line and throws
 * AssertionError on any unexpected outcome. Two source ZIPs must yield the same 50 meshes byte for
 * byte, and a corrupt ZIP and a bad plan must both be rejected. A rejected publish must leave no
 * output directory, a successful publish must match the in-memory result, and publishing onto an
 * existing directory must be refused.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

public final class SteamMeshResourcesCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 7)
            throw new IllegalArgumentException(
                "base, Linux ZIP, Windows ZIP, corrupt ZIP, bad plan, plan, output");
        File base = new File(arguments[0]);
        File plan = new File(arguments[5]);
        Map<String, byte[]> linux = SteamMeshResources.restore(
            base, new File(arguments[1]), plan);
        Map<String, byte[]> windows = SteamMeshResources.restore(
            base, new File(arguments[2]), plan);
        if (linux.size() != 50 || !linux.keySet().equals(windows.keySet()))
            throw new AssertionError("missing meshes");
        // Sums the mesh lengths for the final report only.
        long bytes = 0;
        for (String name : linux.keySet()) {
            if (!MessageDigest.isEqual(linux.get(name),
                    windows.get(name)))
                throw new AssertionError("platform output differs: "
                    + name);
            bytes += linux.get(name).length;
        }
        // AssertionError is not an IOException, so an accepted corrupt input escapes the catch and
        // fails the run.
        try {
            SteamMeshResources.restore(
                base, new File(arguments[3]), plan);
            throw new AssertionError("corrupt source accepted");
        } catch (IOException expected) {
            System.out.println("Rejected corrupt source: "
                + expected.getMessage());
        }
        try {
            SteamMeshResources.restore(
                base, new File(arguments[2]),
                new File(arguments[4]));
            throw new AssertionError("bad plan accepted");
        } catch (IOException expected) {
            System.out.println("Rejected bad plan: "
                + expected.getMessage());
        }
        File output = new File(arguments[6]);
        // A sibling path named after the output plus "-bad". It must not exist beforehand, so its
        // presence afterwards can only come from a partial publish.
        File failedOutput = new File(output.getParentFile(),
            output.getName() + "-bad");
        if (failedOutput.exists())
            throw new IOException("bad-output test path exists");
        try {
            SteamMeshResources.restoreToDirectory(base,
                new File(arguments[3]), plan, failedOutput);
            throw new AssertionError("corrupt source published");
        } catch (IOException expected) {
            if (failedOutput.exists())
                throw new AssertionError("partial mesh output published");
        }
        SteamMeshResources.restoreToDirectory(base,
            new File(arguments[2]), plan, output);
        for (String name : windows.keySet()) {
            if (!MessageDigest.isEqual(windows.get(name),
                    Files.readAllBytes(new File(output, name).toPath())))
                throw new AssertionError("published mesh differs");
        }
        // The output now exists, so this publish must throw; the PASS line is printed only in that
        // catch.
        try {
            SteamMeshResources.restoreToDirectory(base,
                new File(arguments[2]), plan, output);
            throw new AssertionError("existing output replaced");
        } catch (IOException expected) {
            System.out.println("PASS: 50 meshes, " + bytes
                + " bytes; publication and rollback");
        }
    }
}
