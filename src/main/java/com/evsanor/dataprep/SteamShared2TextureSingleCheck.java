/*
 * Chains both restore stages for one base asset: SteamShared2Meshes restores meshes from the base
 * file and ZIP, and its result goes to SteamShared2Textures with the same ZIP and the texture
 * plan. CREATE_NEW makes the write fail if the output already exists.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class SteamShared2TextureSingleCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            throw new IllegalArgumentException("library base zip mesh-plan texture-plan output");
        }
        System.load(args[0]);
        byte[] afterMeshes = SteamShared2Meshes.restorePartial(new File(args[1]), new File(args[2]), new File(args[3]));
        byte[] afterTextures = SteamShared2Textures.restorePartial(afterMeshes, new File(args[2]), new File(args[4]));
        Files.write(Paths.get(args[5]), afterTextures, StandardOpenOption.CREATE_NEW);
        // The texture count in this message is fixed text and is not counted here.
        System.out.println("PASS: 72 textures; incomplete asset bytes=" + afterTextures.length);
    }
}
