/*
 * Streams a ZIP into a staged file under a byte limit, validates it, runs SplitFileRecovery on the
 * cache, and then moves the staged file into the cache location. An existing cache is renamed to
 * its backup path first and deleted only after the new file is in place. Any IOException or
 * RuntimeException deletes the staged file and is rethrown.
 */
package com.dorritia.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class LauncherSteamZipInstaller {
    private LauncherSteamZipInstaller() {}

    static void install(InputStream input, File staged, File cache,
            File previous, SplitFileRecovery.Validator validator,
            long limit) throws IOException {
        var backup = SplitFileRecovery.backupFor(cache);
        try {
            // A leftover staged file is removed first, and a failed delete aborts before any
            // writing.
            if (staged.exists() && !staged.delete())
                throw new IOException("temporary file unavailable");
            try (var output = new FileOutputStream(staged)) {
                var total = 0L;
                for (var buffer = new byte[64 * 1024];;) {
                    var read = input.read(buffer);
                    if (read < 0) break;
                    // total is updated before the check, so limit is the maximum byte count; with
                    // limit 100, total 90 and read 20, 110 > 100 throws before the write.
                    total += read;
                    if (total > limit) throw new IOException("ZIP too large");
                    output.write(buffer, 0, read);
                }
                output.getFD().sync();
            }
            if (!validator.valid(staged))
                throw new IOException("incompatible ZIP");
            // Recovery is run on the cache and then with previous, both before the backup check
            // and the swap.
            SplitFileRecovery.recover(cache, validator);
            SplitFileRecovery.recover(cache, previous, validator);
            // An existing backup aborts the install instead of being overwritten.
            if (backup.exists())
                throw new IOException("previous ZIP backup exists");
            var replacing = cache.exists();
            if (replacing && !cache.renameTo(backup))
                throw new IOException("cannot preserve previous ZIP");
            if (!staged.renameTo(cache)) {
                // Tries to restore the old cache from the backup, ignoring whether that rename
                // succeeds, before reporting the failure.
                if (replacing) backup.renameTo(cache);
                throw new IOException("cannot prepare ZIP");
            }
            if (replacing) backup.delete();
        } catch (IOException | RuntimeException e) {
            staged.delete();
            throw e;
        }
    }
}
