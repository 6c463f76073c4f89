/*
 * Rebuilds one output file by passing eighteen plan files through a fixed chain of restore steps.
 * Each step reads the previous step's file and writes the next one inside a temporary directory
 * created beside the output. Plan 0 goes to SteamShared1Layout with the seed, and plan 1 to
 * SteamShared1MaterialAudio. Plans 2 to 5 go to SteamShared1Meshes and plans 6 to 17 to
 * SteamShared1ExactTextures, whose last call writes straight to the output path. Each stage file
 * is deleted once its successor exists, and the directory is emptied and removed whether the chain
 * finishes or throws.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class SteamShared1TextureChain {
    public static void restore(File seed, File steam, File[] plans, File out) throws IOException {
        if (plans == null || plans.length != 18) {
            throw new IOException("expected 18 preparation plans");
        }
        Path output = out.toPath().toAbsolutePath();
        Path parent = output.getParent();
        // The chain starts only when the output's directory exists and nothing occupies the output
        // path, not even a dangling symbolic link, because NOFOLLOW_LINKS tests the link itself.
        if (parent == null || !Files.isDirectory(parent) || Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        Path work = Files.createTempDirectory(parent, ".evsanor-shared1-chain-");
        try {
            Path first = work.resolve("stage-0");
            SteamShared1Layout.restore(seed, plans[0], first.toFile());
            Path current = work.resolve("stage-1");
            SteamShared1MaterialAudio.restore(first.toFile(), steam, plans[1], current.toFile());
            Files.delete(first);
            for (int index = 2; index < 6; index++) {
                Path next = work.resolve("stage-" + index);
                SteamShared1Meshes.restore(current.toFile(), steam, plans[index], next.toFile());
                Files.delete(current);
                current = next;
            }
            for (int index = 6; index < 18; index++) {
                // Only index 17 targets the real output. Earlier indices write stage files, so
                // index 6 reads stage-5 and writes stage-6.
                Path next = index == 17 ? output : work.resolve("stage-" + index);
                SteamShared1ExactTextures.restore(current.toFile(), steam, plans[index], next.toFile());
                Files.delete(current);
                current = next;
            }
        } finally {
            // This loop removes whatever a failed step left behind. After a full run it finds
            // nothing, because every stage file was deleted and the final result lives outside the
            // work directory.
            try (DirectoryStream<Path> entries = Files.newDirectoryStream(work)) {
                for (Path entry : entries) {
                    Files.deleteIfExists(entry);
                }
            }
            Files.deleteIfExists(work);
        }
    }

    private SteamShared1TextureChain() {
    }
}
