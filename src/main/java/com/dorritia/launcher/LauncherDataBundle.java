/*
 * Installs a pair of data files, an OBB and a Steam ZIP, so that both are replaced together or
 * neither is. The files come either from a two-entry ZIP bundle or from two prepared files. Each
 * input is first written and fsynced to a .bundle.partial stage beside its target and then checked
 * by caller-supplied validators. commitStages writes a transaction marker recording which targets
 * already existed, moves any originals to SplitFileRecovery backups, renames the stages into place
 * and finally deletes the marker. recoverTransaction reads that marker to roll both targets back
 * after a failure, and it also runs before each install so that an interrupted earlier commit is
 * undone first.
 */
package com.dorritia.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class LauncherDataBundle {

    /**
     * Exact entry name required inside a bundle; install rejects every other name.
     */
    static final String OBB = "evsanor-data.obb";

    static final String STEAM = "steam-data.zip";

    /**
     * Cap of 512 << 20 = 536,870,912 bytes on the OBB, applied to a ZIP entry's declared size and
     * to a prepared file's measured size.
     */
    private static final long OBB_LIMIT = 512L << 20;

    /**
     * Cap of 1024 << 20 = 1,073,741,824 bytes for the Steam ZIP, used the same way.
     */
    private static final long STEAM_LIMIT = 1024L << 20;

    /**
     * The marker is derived from the Steam target alone, so begin and recovery agree on it; a
     * target named x.zip gives x.zip.bundle.transaction.
     */
    private static File transaction(File steam) {
        return new File(
                steam.getParentFile(),
                steam.getName() + ".bundle.transaction");
    }

    /**
     * A missing marker means nothing is pending, so no file is touched. The marker is deleted only
     * after both rollbacks succeed, so a failure leaves it in place for a later retry.
     */
    static void recoverTransaction(File obb, File steam) throws IOException {
        File marker = transaction(steam);
        if (!marker.exists()) return;
        int steamBackup;
        int obbBackup;
        // The marker holds two bytes ('0' or '1'): whether the OBB and the
        // Steam ZIP had a previous file when the transaction started.
        try (InputStream in = new FileInputStream(marker)) {
            // Read order must match begin's write order: the OBB flag first, then the Steam flag.
            obbBackup = in.read();
            steamBackup = in.read();
            // Any value other than '0' or '1', including -1 from a truncated marker, or a third
            // byte, is rejected before any file changes.
            if ((steamBackup != '0' && steamBackup != '1')
                    || (obbBackup != '0' && obbBackup != '1')
                    || in.read() != -1) {
                throw new IOException(
                        "invalid data bundle transaction marker");
            }
        }
        rollback(obb, obbBackup == '1');
        rollback(steam, steamBackup == '1');
        if (!marker.delete()) {
            throw new IOException("cannot clear data bundle transaction");
        }
    }

    /**
     * Returns one target to its pre-transaction state. If a backup exists, the original had been
     * moved aside, so the backup replaces whatever file now sits at the target. If there was no
     * original, any installed file is deleted. Otherwise the original was never moved and must
     * still be at the target.
     */
    private static void rollback(
            File target,
            boolean hadOriginal) throws IOException {
        File backup = SplitFileRecovery.backupFor(target);
        if (backup.exists()) {
            // A backup with no recorded original, or a backup that is not a regular file, does not
            // match the marker, so the method refuses to guess.
            if (!hadOriginal || !backup.isFile()) {
                throw new IOException("invalid data bundle backup");
            }
            if (target.exists() && (!target.isFile() || !target.delete())) {
                throw new IOException("cannot remove uncommitted data");
            }
            if (!backup.renameTo(target)) {
                throw new IOException("cannot restore previous data");
            }
            return;
        }
        if (!hadOriginal) {
            if (target.exists() && (!target.isFile() || !target.delete())) {
                throw new IOException("cannot remove uncommitted data");
            }
            return;
        }
        // An original existed but no backup exists, so the rename to backup never happened and the
        // original must still be in place.
        if (!target.isFile()) {
            throw new IOException("previous data is missing");
        }
    }

    /**
     * The marker is written atomically: two bytes go to a .partial file, are fsynced, and the file
     * is then renamed to the marker name, so recovery never sees half a marker. An existing marker
     * aborts here because recoverTransaction should already have cleared it.
     */
    private static void begin(
            File steam,
            boolean obbHadOriginal,
            boolean steamHadOriginal) throws IOException {
        File marker = transaction(steam);
        File stage = new File(
                marker.getParentFile(),
                marker.getName() + ".partial");
        if (marker.exists()) {
            throw new IOException("previous data bundle transaction exists");
        }
        clearStage(stage);
        try {
            try (FileOutputStream out = new FileOutputStream(stage)) {
                out.write(obbHadOriginal ? '1' : '0');
                out.write(steamHadOriginal ? '1' : '0');
                out.getFD().sync();
            }
            if (!stage.renameTo(marker)) {
                throw new IOException(
                        "cannot start data bundle transaction");
            }
        } finally {
            // After a successful rename the stage file is gone, so this delete matters only on
            // failure.
            stage.delete();
        }
    }

    /**
     * True if either expected name is present; an unreadable or non-ZIP file gives false instead
     * of an exception. install is stricter and needs exactly both entries.
     */
    static boolean looksLikeBundle(File source) {
        try (ZipFile bundle = new ZipFile(source)) {
            return bundle.getEntry(OBB) != null
                    || bundle.getEntry(STEAM) != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * obb may be null, in which case its two stage names are skipped; steam and directory must be
     * given.
     */
    static void cleanupPartials(File obb, File directory, File steam) throws IOException {
        if (obb != null) {
            clearStage(new File(
                    obb.getParentFile(),
                    obb.getName() + ".partial"));
            clearStage(new File(
                    obb.getParentFile(),
                    obb.getName() + ".bundle.partial"));
        }
        clearStage(new File(
                steam.getParentFile(),
                steam.getName() + ".bundle.partial"));
        clearStage(new File(
                steam.getParentFile(),
                steam.getName() + ".bundle.transaction.partial"));
        clearStage(new File(directory, "dorritia-original-texts.partial"));
        clearStage(new File(directory, "dorritia-profile.partial"));
        clearAbandonedPreparations(directory);
    }

    private static void clearAbandonedPreparations(File directory)
            throws IOException {
        // listFiles returns null for a missing or unreadable directory, and that is treated as an
        // error rather than as an empty directory.
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("cannot inspect "
                + "preparation cache");
        for (File child : children) {
            String name = child.getName();
            // Matching children are removed recursively: files as they are visited, and each
            // directory after its contents.
            if (name.startsWith("evsanor-steam-import-")
                    || name.startsWith("evsanor-generated-obb-")
                    || name.startsWith(".evsanor-full-diagnostic-")) {
                Files.walkFileTree(
                        child.toPath(),
                        new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(
                            Path file,
                            BasicFileAttributes attributes)
                            throws IOException {
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(
                            Path folder,
                            IOException failure)
                            throws IOException {
                        // A failure while listing a folder is rethrown instead of trying to delete
                        // a directory that may not be empty.
                        if (failure != null) throw failure;
                        Files.delete(folder);
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
        }
    }

    /**
     * On an IOException it runs recovery and rethrows the original error, with any recovery error
     * attached as suppressed.
     */
    static void install(
            File source,
            File obb,
            File steam,
            SplitFileRecovery.Validator obbValidator,
            SplitFileRecovery.Validator steamValidator) throws IOException {
        File obbStage = new File(
                obb.getParentFile(),
                obb.getName() + ".bundle.partial");
        File steamStage = new File(
                steam.getParentFile(),
                steam.getName() + ".bundle.partial");
        try {
            // Finishes any interrupted earlier commit before the stage names are reused.
            recoverTransaction(obb, steam);
            clearStage(obbStage);
            clearStage(steamStage);
            try (ZipFile bundle = new ZipFile(source)) {
                Map<String, ZipEntry> entries = new HashMap<>();
                Enumeration<? extends ZipEntry> content =
                        bundle.entries();
                while (content.hasMoreElements()) {
                    ZipEntry entry = content.nextElement();
                    // Rejects directories, unknown names and repeated names, since put returns the
                    // earlier entry; a ZIP with two evsanor-data.obb entries fails here.
                    if (entry.isDirectory()
                            || (!OBB.equals(entry.getName())
                            && !STEAM.equals(entry.getName()))
                            || entries.put(entry.getName(), entry) != null) {
                        throw new IOException(
                                "invalid data bundle entries");
                    }
                }
                // With only allowed, unrepeated names, a size of 2 means both entries are present;
                // an empty ZIP or one with a single entry fails.
                if (entries.size() != 2) {
                    throw new IOException("incomplete data bundle");
                }
                copy(bundle, entries.get(OBB), obbStage, OBB_LIMIT);
                copy(bundle, entries.get(STEAM), steamStage, STEAM_LIMIT);
            }
            commitStages(
                    obb,
                    steam,
                    obbStage,
                    steamStage,
                    obbValidator,
                    steamValidator);
        } catch (IOException installationFailure) {
            try {
                recoverTransaction(obb, steam);
            } catch (IOException recoveryFailure) {
                installationFailure.addSuppressed(recoveryFailure);
            }
            throw installationFailure;
        } finally {
            // After a commit the stages have already been renamed away, so these deletes do
            // nothing on that path.
            obbStage.delete();
            steamStage.delete();
        }
    }

    /**
     * Does the same commit as install, but the two inputs are copied rather than moved, so they
     * remain. It also catches RuntimeException, so a validator throwing one still triggers
     * recovery.
     */
    static void installPrepared(
            File preparedObb,
            File preparedSteam,
            File obb,
            File steam,
            SplitFileRecovery.Validator obbValidator,
            SplitFileRecovery.Validator steamValidator) throws IOException {
        File obbStage = new File(
                obb.getParentFile(),
                obb.getName() + ".bundle.partial");
        File steamStage = new File(
                steam.getParentFile(),
                steam.getName() + ".bundle.partial");
        File obbBackup = SplitFileRecovery.backupFor(obb);
        File steamBackup = SplitFileRecovery.backupFor(steam);
        File transaction = transaction(steam);
        // Canonical paths resolve symlinks and relative parts, so the checks below catch aliases
        // of the same file.
        File preparedObbPath = preparedObb.getCanonicalFile();
        File preparedSteamPath = preparedSteam.getCanonicalFile();
        if (preparedObbPath.equals(preparedSteamPath)) {
            throw new IOException("prepared inputs must be separate");
        }
        // A prepared input that is also a target, stage, backup or the marker would be truncated
        // or renamed during the commit, so any overlap aborts before files change.
        for (File destination : new File[]{
                obb,
                steam,
                obbStage,
                steamStage,
                obbBackup,
                steamBackup,
                transaction}) {
            if (preparedObbPath.equals(destination.getCanonicalFile())
                    || preparedSteamPath.equals(
                            destination.getCanonicalFile())) {
                throw new IOException(
                        "prepared inputs overlap destination");
            }
        }
        try {
            recoverTransaction(obb, steam);
            clearStage(obbStage);
            clearStage(steamStage);
            copyFile(preparedObb, obbStage, OBB_LIMIT);
            copyFile(preparedSteam, steamStage, STEAM_LIMIT);
            commitStages(
                    obb,
                    steam,
                    obbStage,
                    steamStage,
                    obbValidator,
                    steamValidator);
        } catch (IOException | RuntimeException installationFailure) {
            try {
                recoverTransaction(obb, steam);
            } catch (IOException recoveryFailure) {
                installationFailure.addSuppressed(recoveryFailure);
            }
            throw installationFailure;
        } finally {
            obbStage.delete();
            steamStage.delete();
        }
    }

    private static void commitStages(
            File obb,
            File steam,
            File obbStage,
            File steamStage,
            SplitFileRecovery.Validator obbValidator,
            SplitFileRecovery.Validator steamValidator) throws IOException {
        // Validation runs before any target is touched, so a bad input fails with the existing
        // files intact.
        if (!obbValidator.valid(obbStage)
                || !steamValidator.valid(steamStage)) {
            throw new IOException(
                    "incompatible or damaged data bundle");
        }
        if (obb.exists() && !obb.isFile()
                || steam.exists() && !steam.isFile()) {
            throw new IOException("data destination is not a file");
        }
        // Any backup still present after these calls blocks the commit, because rollback would
        // treat it as this transaction's backup.
        SplitFileRecovery.recover(obb, obbValidator);
        SplitFileRecovery.recover(steam, steamValidator);
        File obbBackup = SplitFileRecovery.backupFor(obb);
        File steamBackup = SplitFileRecovery.backupFor(steam);
        if (obbBackup.exists() || steamBackup.exists()) {
            throw new IOException("previous data backup exists");
        }
        boolean obbHadOriginal = obb.exists();
        boolean steamHadOriginal = steam.exists();
        // The marker is durable before the first rename, so recoverTransaction can undo a crash at
        // any later step.
        begin(steam, obbHadOriginal, steamHadOriginal);
        if (obbHadOriginal && !obb.renameTo(obbBackup)) {
            throw new IOException("cannot preserve previous data");
        }
        if (steamHadOriginal && !steam.renameTo(steamBackup)) {
            throw new IOException("cannot preserve previous ZIP");
        }
        // Once both stages are in place, deleting the marker is the commit point; after it,
        // recovery leaves the new files alone.
        if (!obbStage.renameTo(obb)) {
            throw new IOException("cannot install data");
        }
        if (!steamStage.renameTo(steam)) {
            throw new IOException("cannot install ZIP");
        }
        if (!transaction(steam).delete()) {
            throw new IOException("cannot commit data bundle");
        }
        // The results of these backup deletes are not checked.
        if (obbHadOriginal) obbBackup.delete();
        if (steamHadOriginal) steamBackup.delete();
    }

    /**
     * Accepts only a regular non-symlink file from 1 byte up to limit. It fails if the bytes read
     * differ from the size measured beforehand; for example, a 100-byte file that grows during the
     * copy fails once read exceeds 100 - copied.
     */
    private static void copyFile(
            File source,
            File target,
            long limit) throws IOException {
        if (Files.isSymbolicLink(source.toPath())
                || !Files.isRegularFile(
                        source.toPath(),
                        LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("invalid prepared file");
        }
        long size = Files.size(source.toPath());
        if (size <= 0 || size > limit) {
            throw new IOException("invalid prepared file size");
        }
        try (InputStream in = new FileInputStream(source);
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] chunk = new byte[65536];
            long copied = 0;
            int read;
            while ((read = in.read(chunk)) != -1) {
                // This check comes before the write, so no byte beyond the measured size reaches
                // the stage.
                if (read > size - copied) {
                    throw new IOException("prepared file changed");
                }
                out.write(chunk, 0, read);
                copied += read;
            }
            if (copied != size) {
                throw new IOException("prepared file changed");
            }
            // The data reaches the disk before the stage can be renamed into place.
            out.getFD().sync();
        }
    }

    /**
     * A missing file is fine; a directory at that path is an error rather than being removed.
     */
    private static void clearStage(File file) throws IOException {
        if (file.exists() && (!file.isFile() || !file.delete())) {
            throw new IOException("cannot clear temporary data");
        }
    }

    /**
     * Entries with an unknown size (-1) or zero size are rejected, and the declared size must not
     * exceed limit.
     */
    private static void copy(
            ZipFile bundle,
            ZipEntry entry,
            File target,
            long limit) throws IOException {
        long declared = entry.getSize();
        if (declared <= 0 || declared > limit) {
            throw new IOException("invalid data bundle size");
        }
        try (InputStream in = bundle.getInputStream(entry);
             FileOutputStream out = new FileOutputStream(target)) {
            byte[] chunk = new byte[65536];
            long copied = 0;
            int read;
            while ((read = in.read(chunk)) != -1) {
                copied += read;
                // Counted before the write, so an entry declaring 10 bytes but yielding 70,000
                // fails on its first 65,536-byte chunk without writing it.
                if (copied > declared || copied > limit) {
                    throw new IOException(
                            "oversized data bundle entry");
                }
                out.write(chunk, 0, read);
            }
            // A stream shorter than its declared size is rejected too.
            if (copied != declared) {
                throw new IOException("incomplete data bundle entry");
            }
            out.getFD().sync();
        }
    }

    /**
     * Static helpers only; the class is never instantiated.
     */
    private LauncherDataBundle() {
    }
}
