/*
 * Runs four restore steps in order: fonts, atlases, metadata and final textures. Each step reads
 * the previous step's output together with the same ZIP and its own plan. Intermediate files sit
 * in a temporary directory beside the output, and the last step writes straight to output. The
 * finally block removes any intermediates and then the directory.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class SteamShared0Complete {
    private SteamShared0Complete() {
    }

    public static void restore(
        File base,
        File steamZip,
        File fonts,
        File atlases,
        File metadata,
        File finalTextures,
        File output
    ) throws IOException {
        // The same new-output check as in each step, done before the work directory is created.
        Path target = output.toPath().toAbsolutePath();
        Path parent = target.getParent();
        if (parent == null || !Files.isDirectory(parent)
            || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        Path work = Files.createTempDirectory(
            parent,
            ".evsanor-shared0-chain-"
        );
        Path fontOutput = work.resolve("fonts");
        Path atlasOutput = work.resolve("atlases");
        Path metadataOutput = work.resolve("metadata");
        try {
            SteamShared0Fonts.restore(base, steamZip, fonts, fontOutput.toFile());
            SteamShared0Atlases.restore(
                fontOutput.toFile(),
                steamZip,
                atlases,
                atlasOutput.toFile()
            );
            // Each intermediate is deleted once the next step has consumed it, so at most two
            // exist at any time.
            Files.delete(fontOutput);
            SteamShared0Metadata.restore(
                atlasOutput.toFile(),
                steamZip,
                metadata,
                metadataOutput.toFile()
            );
            Files.delete(atlasOutput);
            SteamShared0FinalTextures.restore(
                metadataOutput.toFile(),
                steamZip,
                finalTextures,
                output
            );
        } finally {
            Files.deleteIfExists(fontOutput);
            Files.deleteIfExists(atlasOutput);
            Files.deleteIfExists(metadataOutput);
            Files.deleteIfExists(work);
        }
    }
}
