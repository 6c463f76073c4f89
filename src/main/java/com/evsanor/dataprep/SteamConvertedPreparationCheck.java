/*
 * Checks SteamPreparationPrototype.prepareWithConvertedTextures end to end. It loads a native
 * library, confirms that a bad plan is rejected without publishing output, then prepares the Linux
 * and Windows inputs into sibling directories. Every file in seven output groups is compared byte
 * for byte across the two directories, and the total must be 314. Finally, it confirms that
 * preparing into an existing directory fails and leaves no temporary entries behind.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class SteamConvertedPreparationCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 12) {
            throw new IllegalArgumentException(
                "native base linux windows scenes audio mesh exact animations "
                    + "converted badplan parent");
        }
        // System.load needs the library's absolute path and must run before any preparation call.
        System.load(args[0]);
        File base = new File(args[1]);
        File linux = new File(args[2]);
        File windows = new File(args[3]);
        File scenes = new File(args[4]);
        File audio = new File(args[5]);
        File mesh = new File(args[6]);
        File exact = new File(args[7]);
        File animation = new File(args[8]);
        File converted = new File(args[9]);
        File badplan = new File(args[10]);
        File parent = new File(args[11]);
        File invalid = new File(parent, "invalid");
        File linuxOut = new File(parent, "linux");
        File windowsOut = new File(parent, "windows");
        // The bad-plan run uses the Windows input and must throw IOException without creating the
        // invalid directory.
        try {
            SteamPreparationPrototype.prepareWithConvertedTextures(base, windows, scenes,
                audio, mesh, exact, animation, badplan, invalid);
            throw new AssertionError("bad plan accepted");
        } catch (IOException expected) {
            if (invalid.exists()) throw new AssertionError("partial output published");
            System.out.println("rejected bad plan: " + expected.getMessage());
        }
        SteamPreparationPrototype.prepareWithConvertedTextures(base, linux, scenes,
            audio, mesh, exact, animation, converted, linuxOut);
        SteamPreparationPrototype.prepareWithConvertedTextures(base, windows, scenes,
            audio, mesh, exact, animation, converted, windowsOut);
        // Both platforms must yield byte-identical outputs.
        int seen = 0;
        for (String group : new String[] {"scenes", "audio", "meshes", "textures",
            "animations", "converted-textures", "video"}) {
            // The Linux listing drives the comparison. Each file there needs a same-named regular
            // file on the Windows side with identical bytes.
            File[] files = new File(linuxOut, group).listFiles();
            if (files == null) throw new AssertionError("missing output: " + group);
            for (File left : files) {
                File right = new File(new File(windowsOut, group), left.getName());
                if (!right.isFile() || !MessageDigest.isEqual(
                    Files.readAllBytes(left.toPath()), Files.readAllBytes(right.toPath()))) {
                    throw new AssertionError("output differs: " + left);
                }
                seen++;
            }
        }
        // The count covers every file compared across all seven groups.
        if (seen != 314) throw new AssertionError("unexpected output count: " + seen);
        // Preparing into an existing output must fail and must leave no ".evsanor-preparation-"
        // temporary entries in parent.
        try {
            SteamPreparationPrototype.prepareWithConvertedTextures(base, windows, scenes,
                audio, mesh, exact, animation, converted, windowsOut);
            throw new AssertionError("output replaced");
        } catch (IOException expected) {
            // A null listing means the parent directory could not be read, and that also fails the
            // check.
            File[] temporary = parent.listFiles(
                (dir, name) -> name.startsWith(".evsanor-preparation-"));
            if (temporary == null || temporary.length != 0) {
                throw new AssertionError("temporary output left behind");
            }
        }
        System.out.println(
            "PASS: 314 scene/audio/mesh/texture/animation/video outputs match across Steam platforms");
    }
}
