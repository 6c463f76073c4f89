/*
 * Copies a ZIP from a stream into a temporary file under a byte limit, checks it with the ZIP
 * validator, runs a generator that turns it into an OBB, checks that output, and passes both files
 * to LauncherDataBundle.installPrepared. Both temporary files sit in the given directory, and the
 * finally block deletes them whether installation succeeds or throws.
 */
package com.dorritia.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;

final class LauncherPreparedSteamImport {
    interface Generator { void prepare(File zip, File output) throws IOException; }
    interface RejectionReason { String explain(File zip); }

    /**
     * Passes a null RejectionReason, so a ZIP that fails validation is always reported as
     * "incompatible ZIP".
     */
    static void install(InputStream source, File directory, File target, File previous,
            SplitFileRecovery.Validator zipValidator, SplitFileRecovery.Validator obbValidator,
            long zipLimit, Generator generator) throws IOException {
        install(source, directory, target, previous, zipValidator, obbValidator, zipLimit,
                generator, null);
    }

    static void install(InputStream source, File directory, File target, File previous,
            SplitFileRecovery.Validator zipValidator, SplitFileRecovery.Validator obbValidator,
            long zipLimit, Generator generator, RejectionReason reason) throws IOException {
        // The directory must be a real directory and not a symbolic link, because both temporary
        // files are created inside it.
        if (source == null || generator == null || zipLimit <= 0
                || Files.isSymbolicLink(directory.toPath())
                || !Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS))
            throw new IOException("invalid preparation input");
        File zip = File.createTempFile("evsanor-steam-import-", ".zip", directory);
        File generated = null;
        try {
            try (FileOutputStream output = new FileOutputStream(zip)) {
                long copied = 0;
                for (byte[] buffer = new byte[65536];;) {
                    int read = source.read(buffer);
                    if (read < 0) break;
                    // Comparing against zipLimit - copied avoids overflow in copied + read; with
                    // limit 100, copied 90 and read 20, 20 > 10 throws before anything is written.
                    if (read > zipLimit - copied) throw new IOException("ZIP too large");
                    output.write(buffer, 0, read);
                    copied += read;
                }
                if (copied == 0) throw new IOException("empty ZIP");
                // Forces the bytes to storage before the validator and generator reopen the file
                // by path.
                output.getFD().sync();
            }
            if (!zipValidator.valid(zip)) {
                // The reason callback is optional, and a null explanation also falls back to the
                // default message.
                String explanation = reason == null ? null : reason.explain(zip);
                throw new IOException(explanation != null ? explanation : "incompatible ZIP");
            }
            // createTempFile reserves a unique name, and deleting it leaves that path free for the
            // generator to create; a failed delete aborts.
            generated = File.createTempFile("evsanor-generated-obb-", ".tmp", directory);
            if (!generated.delete()) throw new IOException("cannot reserve output");
            try {
                generator.prepare(zip, generated);
            } catch (LinkageError e) {
                throw new IOException("native converter unavailable", e);
            }
            if (!obbValidator.valid(generated)) throw new IOException("generated OBB differs");
            // The generated OBB is passed first and the ZIP second, with the validators in the
            // matching order.
            LauncherDataBundle.installPrepared(generated, zip, target, previous,
                    obbValidator, zipValidator);
        } finally {
            if (generated != null) generated.delete();
            zip.delete();
        }
    }

    private LauncherPreparedSteamImport() {}
}
