/*
 * Builds a new ZIP at a fresh path by copying every entry of a partial archive and appending one
 * asset file cut into 126 deflated entries. Both inputs are first matched against fixed SHA-256
 * digests. The partial archive's digest selects whether it must hold 943 or 946 entries. The
 * archive is written to a temporary file in the output directory, the asset bytes are re-hashed
 * while written, and the result is reopened and verified. Only then is it moved into place; any
 * failure deletes the temporary file.
 */
package com.evsanor.dataprep;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class SteamShared0DiagnosticObb {
    /**
     * Asset size in bytes; split into SPLIT-sized pieces this gives 125 full pieces of 1,048,576
     * bytes (131,072,000) plus a last piece of 956,896 bytes.
     */
    private static final int LENGTH = 132_028_896;
    private static final int SPLIT = 1_048_576;
    private static final String ASSET = "ff3b5e27ca87d1a9186c485ab90e599fa02fb442347fb42c6ff214e14306933c";
    private static final String PARTIAL = "29d82e0ae3391a5c6402c17fac6e8d78aeea11875d52d05527439ee944e8150a";
    private static final String COMMENT = "EVSANOR INCOMPLETE DIAGNOSTIC - NOT PLAYABLE";

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Streams the file through a 64 KiB buffer into SHA-256 and returns SteamExactTextures.hex of
     * the digest, the same form the ASSET and PARTIAL constants are compared in.
     */
    private static String hashFile(File file) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[65_536];
        try (InputStream input = new FileInputStream(file)) {
            for (int count; (count = input.read(buffer)) != -1; ) if (count > 0) digest.update(buffer, 0, count);
        }
        return SteamExactTextures.hex(digest.digest());
    }

    public static void assemble(File partial, File asset, File output) throws IOException {
        Path destination = output.toPath().toAbsolutePath();
        Path directory = destination.getParent();
        // NOFOLLOW_LINKS makes even a dangling symbolic link at the destination count as existing,
        // so nothing already present is ever replaced.
        if (directory == null || !Files.isDirectory(directory) || Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        if (!partial.isFile() || !asset.isFile() || asset.length() != LENGTH || !hashFile(asset).equals(ASSET)) {
            throw new IOException("incompatible diagnostic input");
        }
        String partialHash = hashFile(partial);
        boolean variant943 = partialHash.equals("e5bbcd2850557add611638a2df68265943a5f60ff06c975bf121bab2a496f661");
        if (!variant943 && !partialHash.equals(PARTIAL)) {
            throw new IOException("incompatible diagnostic input");
        }
        // Any other partial digest was rejected above, so exactly two entry counts are possible.
        int partialEntries = variant943 ? 943 : 946;
        // Creating the temporary file beside the destination keeps the final Files.move within one
        // directory.
        Path temp = Files.createTempFile(directory, ".evsanor-shared0-obb-", ".tmp");
        try {
            // Resources close in reverse order, so the ZIP stream writes its central directory
            // before the counting, buffered and file streams are closed.
            try (ZipFile source = new ZipFile(partial);
                 InputStream split = new FileInputStream(asset);
                 OutputStream raw = Files.newOutputStream(temp);
                 Counted counted = new Counted(new BufferedOutputStream(raw));
                 ZipOutputStream target = new SteamStableZipOutputStream(counted)) {
                if (source.size() != partialEntries || !COMMENT.equals(source.getComment())) {
                    throw new IOException("invalid partial archive");
                }
                target.setComment(COMMENT);
                Set<String> names = new HashSet<>();
                byte[] buffer = new byte[65_536];
                for (Enumeration<? extends ZipEntry> entries = source.entries(); entries.hasMoreElements(); ) {
                    ZipEntry old = entries.nextElement();
                    String name = old.getName();
                    // Rejects duplicate names, directories, unknown or over-64 MiB sizes, and any
                    // name already using the split prefix, so the split entries added later cannot
                    // collide.
                    if (!names.add(name) || old.isDirectory() || old.getSize() < 0 || old.getSize() > 64 * 1024 * 1024 || name.startsWith("assets/bin/Data/sharedassets0.assets.split")) {
                        throw new IOException("invalid partial entry");
                    }
                    ZipEntry entry = new ZipEntry(name);
                    // A fixed timestamp keeps the output identical across runs for the same
                    // inputs.
                    entry.setTime(SteamZipTime.fixed());
                    entry.setMethod(old.getMethod());
                    // ZipOutputStream requires size, compressed size and CRC before putNextEntry
                    // for STORED entries.
                    if (old.getMethod() == ZipEntry.STORED) {
                        entry.setSize(old.getSize());
                        entry.setCompressedSize(old.getSize());
                        entry.setCrc(old.getCrc());
                        int nameLength = name.getBytes(StandardCharsets.UTF_8).length;
                        // Local header is 30 bytes plus the name plus the 4-byte header of the
                        // extra field built below.
                        int dataOffset = 30 + nameLength + 4;
                        // Pads so stored data starts on a 4-byte boundary, e.g. count 100, name 20
                        // bytes: dataOffset 54, 154 % 4 = 2, padding 2, data begins at 156.
                        int padding = (int) ((4 - ((counted.count + dataOffset) % 4)) % 4);
                        byte[] extra = new byte[4 + padding];
                        extra[0] = 0x35;
                        extra[1] = (byte) 0xd9;
                        // The extra field's data-length bytes are 2 and 3; byte 3 stays zero, so
                        // the length equals the padding bytes that follow.
                        extra[2] = (byte) padding;
                        entry.setExtra(extra);
                    } else if (old.getMethod() != ZipEntry.DEFLATED) throw new IOException("unsupported ZIP method");
                    target.putNextEntry(entry);
                    CRC32 checksum = new CRC32();
                    long copied = 0;
                    // ZipFile yields uncompressed bytes; the target recompresses them according to
                    // the method copied above.
                    try (InputStream data = source.getInputStream(old)) {
                        for (int count; (count = data.read(buffer)) != -1; ) {
                            if (count == 0) continue;
                            // Stops before writing more than the entry's declared size.
                            if (count > old.getSize() - copied) throw new IOException("partial entry too large");
                            target.write(buffer, 0, count);
                            checksum.update(buffer, 0, count);
                            copied += count;
                        }
                    }
                    // The copy must match the source's declared size and CRC exactly.
                    if (copied != old.getSize() || checksum.getValue() != old.getCrc()) throw new IOException("partial entry differs");
                    target.closeEntry();
                }
                if (names.size() != partialEntries) throw new IOException("partial entry count differs");
                MessageDigest verifiedAsset = digest();
                for (int index = 0; index < 126; index++) {
                    String name = "assets/bin/Data/sharedassets0.assets.split" + index;
                    if (!names.add(name)) throw new IOException("duplicate asset split");
                    ZipEntry entry = new ZipEntry(name);
                    entry.setTime(SteamZipTime.fixed());
                    entry.setMethod(ZipEntry.DEFLATED);
                    target.putNextEntry(entry);
                    // For index 125 this is 132,028,896 - 131,072,000 = 956,896; every earlier
                    // index gets a full SPLIT.
                    int remaining = Math.min(SPLIT, LENGTH - index * SPLIT);
                    while (remaining > 0) {
                        int count = split.read(buffer, 0, Math.min(buffer.length, remaining));
                        // The asset shrank after hashing, so the split would be short.
                        if (count < 0) throw new IOException("asset truncated");
                        if (count == 0) continue;
                        target.write(buffer, 0, count);
                        verifiedAsset.update(buffer, 0, count);
                        remaining -= count;
                    }
                    target.closeEntry();
                }
                // The asset must end exactly after the last split and its streamed digest must
                // still equal ASSET, catching changes since the initial hash.
                if (split.read() != -1 || !SteamExactTextures.hex(verifiedAsset.digest()).equals(ASSET)) throw new IOException("asset changed during assembly");
            }
            // Validate the just-written archive before making it discoverable.
            try (ZipFile generated = new ZipFile(temp.toFile())) {
                // Expects 1,072 or 1,069 entries, i.e. the partial count plus 126 splits.
                if (generated.size() != partialEntries + 126 || !COMMENT.equals(generated.getComment())) throw new IOException("diagnostic verification failed");
                MessageDigest verifiedAsset = digest();
                byte[] buffer = new byte[65_536];
                for (int index = 0; index < 126; index++) {
                    // Splits are read back in index order, so their concatenated digest must equal
                    // the original asset's.
                    ZipEntry entry = generated.getEntry("assets/bin/Data/sharedassets0.assets.split" + index);
                    int expected = Math.min(SPLIT, LENGTH - index * SPLIT);
                    if (entry == null || entry.getSize() != expected) throw new IOException("missing asset split");
                    long read = 0;
                    try (InputStream data = generated.getInputStream(entry)) {
                        for (int count; (count = data.read(buffer)) != -1; ) {
                            if (count == 0) continue;
                            verifiedAsset.update(buffer, 0, count);
                            read += count;
                        }
                    }
                    if (read != expected) throw new IOException("split size differs");
                }
                if (!SteamExactTextures.hex(verifiedAsset.digest()).equals(ASSET)) throw new IOException("asset verification failed");
            }
            // Without REPLACE_EXISTING the move fails if the destination appeared after the
            // earlier check.
            Files.move(temp, destination);
        } catch (Throwable error) {
            // Never leave the temporary archive behind on failure.
            Files.deleteIfExists(temp);
            throw error;
        }
    }

    private SteamShared0DiagnosticObb() {}

    /**
     * Tracks how many bytes the ZIP stream has emitted so the STORED-entry padding can be computed
     * from the current file offset.
     */
    private static final class Counted extends FilterOutputStream {
        long count;
        Counted(OutputStream output) { super(output); }
        @Override public void write(int value) throws IOException { out.write(value); count++; }
        /**
         * The count rises only after the delegate write returns, so a failed write is not counted.
         */
        @Override public void write(byte[] data, int offset, int length) throws IOException { out.write(data, offset, length); count += length; }
    }
}
