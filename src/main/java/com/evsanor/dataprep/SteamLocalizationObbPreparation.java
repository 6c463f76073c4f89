/*
 * Restores localization bundles into a temporary directory beside the output, assembles the OBB
 * from them, and removes that directory whether or not either step failed.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public final class SteamLocalizationObbPreparation {
    public static void prepare(File partial, File archive, File key, File plan, File output) throws IOException {
        Path target = output.toPath().toAbsolutePath(),
            parent = target.getParent();
        if (parent == null
            || !Files.isDirectory(parent)
            || Files.exists(target, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("output must be new");
        // work is created next to the output; bundles is passed to restore as the target
        // directory.
        Path work = Files.createTempDirectory(parent, ".evsanor-locale-prep-"),
            bundles = work.resolve("bundles");
        try {
            SteamLocalizationText.restore(archive, key, bundles.toFile());
            SteamLocalizationDiagnosticObb.assemble(partial, bundles.toFile(), plan, target.toFile());
        } finally {
            // Entries directly inside bundles are deleted first, since a directory must be empty
            // to be removed, and work goes last.
            if (Files.isDirectory(bundles, LinkOption.NOFOLLOW_LINKS)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(bundles)) {
                    for (Path path : stream)
                        Files.deleteIfExists(path);
                }
                Files.deleteIfExists(bundles);
            }
            Files.deleteIfExists(work);
        }
    }

    private SteamLocalizationObbPreparation() {
    }
}
