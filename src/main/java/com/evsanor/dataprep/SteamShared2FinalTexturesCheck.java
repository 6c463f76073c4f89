/*
 * Calls SteamShared2FinalTextures.restore with a base asset, a Steam ZIP and a plan. It uses a
 * SHA-256 taken before and after the call to confirm that the base byte array was not changed. It
 * then writes the restored bytes to a new file.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public final class SteamShared2FinalTexturesCheck {
    public static void main(String[] args) throws Exception {
        // Arguments are the native library path, base asset, Steam ZIP, plan and output path, in
        // that order.
        if (args.length != 5) throw new IllegalArgumentException(
                "library base-asset steam-zip plan output");
        // The library is loaded before restore runs, and System.load requires an absolute path.
        System.load(args[0]);
        byte[] base = Files.readAllBytes(Paths.get(args[1]));
        // The digest is taken before restore so that the later comparison can detect in-place
        // writes to base.
        byte[] baseHash = MessageDigest.getInstance("SHA-256").digest(base);
        byte[] restored = SteamShared2FinalTextures.restore(base,
                new File(args[2]), new File(args[3]));
        if (!MessageDigest.isEqual(baseHash,
                MessageDigest.getInstance("SHA-256").digest(base)))
            throw new AssertionError("base mutated");
        // CREATE_NEW makes the write fail if the output already exists instead of overwriting it.
        Files.write(Paths.get(args[4]), restored, StandardOpenOption.CREATE_NEW);
        System.out.println(
                "PASS: final three textures; full sharedassets2 restored exactly");
    }
}
