/*
 * Reconciles a file with a sibling backup, named by appending ".previous" to the file's name,
 * using a caller-supplied Validator to decide which copy survives.
 */
package com.dorritia.launcher;

import java.io.File;
import java.io.IOException;

final class SplitFileRecovery {
    interface Validator {
        boolean valid(File file);
    }

    static void recover(File current, Validator validator) throws IOException {
        recover(current, backupFor(current), validator);
    }

    /**
     * getParentFile returns null for a bare name, and the File(File, String) constructor then
     * resolves the child name on its own.
     */
    static File backupFor(File current) {
        return new File(current.getParentFile(), current.getName() + ".previous");
    }

    /**
     * No backup means nothing to do. A backup with no current file is validated and renamed into
     * place. When both exist, a valid current file wins and the backup is deleted. Any failed
     * check, rename or delete raises IOException instead of returning.
     */
    static void recover(File current, File backup, Validator validator) throws IOException {
        if (!backup.exists()) {
            return;
        }
        if (!current.exists()) {
            if (!validator.valid(backup) || !backup.renameTo(current)) {
                throw new IOException("Could not restore the previous file");
            }
            return;
        }
        if (!validator.valid(current)) {
            throw new IOException("Both the current file and its backup need attention");
        }
        if (!backup.delete()) {
            throw new IOException("Could not clear the previous file backup");
        }
    }
}
