/*
 * Finds exportable profile folders under Saves/CloudDir and packs one of them into a ZIP. A folder
 * qualifies only if its name is numeric, it is a real directory directly under the root, and it
 * holds both progression.json and stats.json. stage first re-checks the account through accounts,
 * then records each file's size and modification time, reads both files into memory, and confirms
 * nothing changed. It then writes both files as root entries of the output ZIP. Finally it runs
 * LauncherProfileZipValidator on the result and deletes the output if validation fails.
 */
package com.dorritia.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class LauncherProfileExport {
    /**
     * Per-file cap of 8 MiB, the same as the validator's per-entry limit.
     */
    private static final long FILE_LIMIT = 8L * 1024L * 1024L;

    private LauncherProfileExport() {}

    /**
     * Returns an empty list when files is null or CloudDir is missing or a symbolic link, and
     * throws only when the directory cannot be listed.
     */
    static ArrayList<String> accounts(File files) throws IOException {
        var list = new ArrayList<String>();
        if (files == null) return list;
        var root = new File(files, "Saves/CloudDir");
        if (!root.isDirectory() || Files.isSymbolicLink(root.toPath())) return list;
        var children = root.listFiles();
        if (children == null) throw new IOException("cannot list profiles");
        // listFiles gives no defined order, so sorting by name keeps the result stable.
        Arrays.sort(children, (left, right) -> left.getName().compareTo(right.getName()));
        for (var child : children) {
            var name = child.getName();
            // Names must be 1 to 20 digits, and the canonical parent check skips any child whose
            // resolved location is outside the root.
            if (!name.matches("[0-9]{1,20}") || Files.isSymbolicLink(child.toPath())
                    || !child.isDirectory()
                    || !child.getCanonicalFile().getParentFile().equals(
                            root.getCanonicalFile())
                    || !new File(child, "progression.json").isFile()
                    || !new File(child, "stats.json").isFile()) continue;
            list.add(name);
        }
        return list;
    }

    static void stage(File files, String account, File output) throws IOException {
        // Requiring membership in accounts means the account has passed the digit-only name check
        // before it is joined into a path.
        if (!accounts(files).contains(account)) throw new IOException("profile unavailable");
        var directory = new File(files, "Saves/CloudDir/" + account);
        var sources = new File[]{new File(directory, "progression.json"),
                new File(directory, "stats.json")};
        var snapshots = new byte[sources.length][];
        var dates = new long[sources.length];
        var sizes = new long[sources.length];
        // The first pass records size and modification time before any reading, and each size must
        // be between 1 byte and FILE_LIMIT.
        for (var i = 0; i < sources.length; i++) {
            var source = sources[i];
            if (Files.isSymbolicLink(source.toPath()) || !source.getCanonicalFile()
                    .getParentFile().equals(directory.getCanonicalFile()))
                throw new IOException("invalid profile path");
            sizes[i] = source.length();
            dates[i] = source.lastModified();
            if (sizes[i] <= 0 || sizes[i] > FILE_LIMIT)
                throw new IOException("invalid profile size");
        }
        for (var i = 0; i < sources.length; i++) {
            var buffer = new ByteArrayOutputStream();
            try (var input = new FileInputStream(sources[i])) {
                long read = 0;
                for (var block = new byte[64 * 1024];;) {
                    var amount = input.read(block);
                    if (amount < 0) break;
                    // A zero-length read carries no data and is skipped rather than treated as end
                    // of stream.
                    if (amount == 0) continue;
                    read += amount;
                    // The cap is enforced again while reading, because the file can grow after its
                    // size was recorded.
                    if (read > FILE_LIMIT) throw new IOException("profile too large");
                    buffer.write(block, 0, amount);
                }
            }
            snapshots[i] = buffer.toByteArray();
        }
        // Reject the export if a file was modified while it was being read.
        for (var i = 0; i < snapshots.length; i++)
            if (snapshots[i].length != sizes[i] || sources[i].length() != sizes[i]
                    || sources[i].lastModified() != dates[i])
                throw new IOException("profile changed during export");
        try (var file = new FileOutputStream(output);
                var zip = new ZipOutputStream(file)) {
            for (var i = 0; i < sources.length; i++) {
                // Bare file names put both entries at the ZIP root, which gives the validator an
                // empty folder prefix.
                zip.putNextEntry(new ZipEntry(sources[i].getName()));
                zip.write(snapshots[i]);
                zip.closeEntry();
            }
            zip.finish();
            // Syncs before the validator reopens the file by path.
            file.getFD().sync();
        }
        if (!LauncherProfileZipValidator.valid(output)) {
            output.delete();
            throw new IOException("profile did not pass validation");
        }
    }
}
