/*
 * Chains six restore phases through a fresh temporary directory beside the output: the texture
 * chain uses plans 0 to 17, shaders uses plan 18 with the shader file, then animation terrain uses
 * plan 19, cubemaps 20 and outline meshes 21, and the final objects phase uses plan 22 to write
 * the real output. Each phase reads the previous phase's file, which is deleted as soon as the
 * next one exists, so only the current phase's input and output are kept.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;

/** Runs the SharedAssets1 preparation phases in order through a temporary directory. */
public final class SteamShared1Complete {
    public static void restore(File base, File zip, File[] plans, File shader,
            File output) throws IOException {
        // The array must hold exactly 23 plans, because the phases below take them by fixed
        // position.
        if (plans == null || plans.length != 23)
            throw new IOException("expected 23 preparation plans");
        // Checking the output up front makes a taken name fail before any phase runs.
        final Path target = output.toPath().toAbsolutePath();
        final Path parent = target.getParent();
        if (parent == null || !Files.isDirectory(parent) ||
                Files.exists(target, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("output must be new");
        final Path directory = Files.createTempDirectory(parent,
                ".evsanor-shared1-complete-");
        try {
            final Path textures = directory.resolve("textures");
            SteamShared1TextureChain.restore(base, zip,
                    Arrays.copyOfRange(plans, 0, 18), textures.toFile());
            final Path shaders = directory.resolve("shaders");
            SteamShared1Shaders.restore(textures.toFile(), shader, plans[18],
                    shaders.toFile());
            Files.delete(textures);
            final Path animation = directory.resolve("animation");
            SteamShared1AnimationTerrain.restore(shaders.toFile(), zip, plans[19],
                    animation.toFile());
            Files.delete(shaders);
            final Path cubemap = directory.resolve("cubemaps");
            SteamCubemapResources.restore(animation.toFile(), zip, plans[20],
                    cubemap.toFile());
            Files.delete(animation);
            final Path outline = directory.resolve("outline");
            SteamShared1OutlineMeshes.restore(cubemap.toFile(), zip, plans[21],
                    outline.toFile());
            Files.delete(cubemap);
            SteamShared1FinalObjects.restore(outline.toFile(), zip, plans[22],
                    target.toFile());
        } finally {
            try (DirectoryStream<Path> files = Files.newDirectoryStream(directory)) {
                for (Path file : files) Files.deleteIfExists(file);
            }
            Files.deleteIfExists(directory);
        }
    }

    private SteamShared1Complete() {}
}
