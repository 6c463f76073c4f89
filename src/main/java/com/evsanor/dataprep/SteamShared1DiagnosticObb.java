/*
 * Builds a new ZIP archive from a partial archive and one raw asset file. Both inputs must first
 * match fixed lengths, SHA-256 digests and entry counts. Every non-split entry of the partial
 * archive is then copied byte for byte, its old sharedassets1 split entries are dropped, and the
 * asset is cut into 117 fresh split entries. The result is written to a temporary file beside the
 * output, reopened and checked, and only then moved into place.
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

public final class SteamShared1DiagnosticObb {

    /**
     * Expected SHA-256 hex digest of the raw asset. It is checked before assembly, while the split
     * entries are written, and again over the finished archive.
     */
    private static final String ASSET =
        "fc3172d095c9a900af40d7a4a9edd4529743c1556ad0c267fb8bb675f0eb1e84";
    /**
     * Digest of the partial-archive variant that holds 1,072 entries; the other accepted digest is
     * written inline in assemble and marks the 1,069-entry variant.
     */
    private static final String PARTIAL =
        "c5bbe5b8dc92e6ddaa7f3a31895fa516b1c328fdaf787ff6302f1cb440ab14d4";
    private static final String COMMENT =
        "EVSANOR INCOMPLETE DIAGNOSTIC - NOT PLAYABLE";

    /**
     * Exact asset size in bytes. With 1 MiB splits this gives 117 entries: 116 full ones totalling
     * 121,634,816 bytes, plus a last one of 745,024 bytes.
     */
    private static final int LENGTH = 122_379_840;
    private static final int SPLIT = 1 << 20;

    /**
     * Every Java platform must provide SHA-256, so the AssertionError marks an impossible state,
     * not bad input.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Streams the whole file through SHA-256 in 64 KiB reads and returns the digest as hex text,
     * for comparison against the expected constants.
     */
    private static String hashFile(File file) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[1 << 16];
        int read;
        try (InputStream in = new FileInputStream(file)) {
            while ((read = in.read(buffer)) != -1) {
                if (read != 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        return SteamExactTextures.hex(digest.digest());
    }

    /**
     * Requires an existing parent directory and nothing, not even a link, at the output path.
     * Failures surface as IOException, the temporary file is deleted on any exception, and the
     * output appears only after the archive has passed verification.
     */
    public static void assemble(File partial, File asset, File output) throws IOException {
        Path target = output.toPath().toAbsolutePath();
        Path parent = target.getParent();
        if (parent == null || !Files.isDirectory(parent)
                || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        // The asset is hashed in full here and again while it is copied, so a change between the
        // two reads is caught at the end.
        if (!partial.isFile() || !asset.isFile()
                || asset.length() != LENGTH || !hashFile(asset).equals(ASSET)) {
            throw new IOException("incompatible diagnostic input");
        }
        String partialHash = hashFile(partial);
        boolean partialFull;
        if (partialHash.equals("f82077dbd6acd804fa02bbbed295bee7a0637499de3191f939f5277969ccccbc")) {
            partialFull = true;
        } else if (partialHash.equals(PARTIAL)) {
            partialFull = false;
        } else {
            throw new IOException("incompatible diagnostic input");
        }
        // Each accepted partial holds 108 old split entries, so this count also fixes how many
        // other entries must be copied.
        int sourceCount = partialFull ? 1_069 : 1_072;

        // The temporary file lives in the target's own directory, so the final move stays within
        // one directory.
        Path temp = Files.createTempFile(parent, ".evsanor-shared1-obb-", ".tmp");
        boolean published = false;
        // Counted sits between the ZIP writer and the buffer, so its count is the archive's byte
        // offset so far, whatever has reached disk.
        try (ZipFile old = new ZipFile(partial);
                InputStream assetIn = new FileInputStream(asset);
                Counted out = new Counted(new BufferedOutputStream(Files.newOutputStream(temp)));
                ZipOutputStream zip = new SteamStableZipOutputStream(out)) {
            if (old.size() != sourceCount || !COMMENT.equals(old.getComment())) {
                throw new IOException("invalid partial archive");
            }
            zip.setComment(COMMENT);
            Set<String> names = new HashSet<>();
            Set<String> partialSplits = new HashSet<>();
            byte[] buffer = new byte[1 << 16];
            Enumeration<? extends ZipEntry> entries = old.entries();
            while (entries.hasMoreElements()) {
                ZipEntry source = entries.nextElement();
                String name = source.getName();
                // Entries with unknown size or above 64 MiB (1 << 26) are rejected, so each copied
                // entry has a known length to check against.
                if (source.isDirectory() || source.getSize() < 0 || source.getSize() > (1 << 26)) {
                    throw new IOException("invalid partial entry");
                }
                // Old split entries are only collected for the count and index checks below; none
                // of their bytes is copied.
                if (name.startsWith("assets/bin/Data/sharedassets1.assets.split")) {
                    if (!partialSplits.add(name)) {
                        throw new IOException("duplicate old split");
                    }
                    continue;
                }
                if (!names.add(name)) {
                    throw new IOException("duplicate partial entry");
                }
                // Each copy gets a fresh descriptor with the timestamp from SteamZipTime.fixed();
                // only the method carries over, plus size and CRC for stored entries.
                ZipEntry copyDescriptor = new ZipEntry(name);
                copyDescriptor.setTime(SteamZipTime.fixed());
                copyDescriptor.setMethod(source.getMethod());
                if (source.getMethod() == ZipEntry.STORED) {
                    copyDescriptor.setSize(source.getSize());
                    copyDescriptor.setCompressedSize(source.getSize());
                    copyDescriptor.setCrc(source.getCrc());
                    int nameBytes = name.getBytes(StandardCharsets.UTF_8).length;
                    // Pad the extra field so the stored data starts on a 4-byte boundary.
                    long extraDataStart = out.count + 30L + nameBytes + 4L;
                    // The local header is 30 fixed bytes, then the name, then this field's 4-byte
                    // header, then the padding. Example: with a count of 100 and a 21-byte name,
                    // data would start at 155; 155 % 4 is 3, so padding is 1 and data starts at
                    // 156. This assumes the header begins exactly at the current count.
                    int padding = (int) ((4L - (extraDataStart % 4L)) % 4L);
                    byte[] extra = new byte[4 + padding];
                    // Bytes 0-1 hold field ID 0xD935 in little-endian order. Bytes 2-3 hold the
                    // data length, which is the padding count; it is below 4, so the high byte
                    // stays zero.
                    extra[0] = 0x35;
                    extra[1] = (byte) 0xd9;
                    extra[2] = (byte) padding;
                    copyDescriptor.setExtra(extra);
                } else if (source.getMethod() != ZipEntry.DEFLATED) {
                    throw new IOException("unsupported ZIP method");
                }
                zip.putNextEntry(copyDescriptor);
                // The copy is read decompressed and its length and CRC are checked against the
                // source's declared values. Reading past the declared size fails at once rather
                // than after the loop.
                CRC32 crc = new CRC32();
                long copied = 0;
                try (InputStream sourceIn = old.getInputStream(source)) {
                    int read;
                    while ((read = sourceIn.read(buffer)) != -1) {
                        if (read != 0) {
                            if (read > source.getSize() - copied) {
                                throw new IOException("partial entry too large");
                            }
                            zip.write(buffer, 0, read);
                            crc.update(buffer, 0, read);
                            copied += read;
                        }
                    }
                }
                if (copied != source.getSize() || crc.getValue() != source.getCrc()) {
                    throw new IOException("partial entry differs");
                }
                zip.closeEntry();
            }
            // Besides the copied entries, an accepted partial must hold exactly 108 distinct split
            // entries, numbered 0 through 107.
            if (names.size() != sourceCount - 108 || partialSplits.size() != 108) {
                throw new IOException("partial entry count differs");
            }
            for (int index = 0; index < 108; index++) {
                if (!partialSplits.contains("assets/bin/Data/sharedassets1.assets.split" + index)) {
                    throw new IOException("missing old split");
                }
            }

            // The asset is written as split0 to split116, each filled completely. assetRead drives
            // each split's size; for example, split116 starts at 121,634,816 and gets 745,024
            // bytes.
            long assetRead = 0;
            MessageDigest assetDigest = digest();
            for (int index = 0; index < 117; index++) {
                String name = "assets/bin/Data/sharedassets1.assets.split" + index;
                if (!names.add(name)) {
                    throw new IOException("duplicate asset split");
                }
                ZipEntry split = new ZipEntry(name);
                split.setTime(SteamZipTime.fixed());
                split.setMethod(ZipEntry.DEFLATED);
                zip.putNextEntry(split);
                long expected = Math.min(SPLIT, LENGTH - assetRead);
                int remaining = (int) expected;
                while (remaining > 0) {
                    int read = assetIn.read(buffer, 0, Math.min(buffer.length, remaining));
                    if (read < 0) {
                        throw new IOException("asset truncated");
                    }
                    if (read != 0) {
                        zip.write(buffer, 0, read);
                        assetDigest.update(buffer, 0, read);
                        assetRead += read;
                        remaining -= read;
                    }
                }
                zip.closeEntry();
            }
            // Bytes past 122,379,840, or a digest unlike the one from the pre-check, both mean the
            // asset changed after it was first hashed.
            if (assetIn.read() != -1
                    || !SteamExactTextures.hex(assetDigest.digest()).equals(ASSET)) {
                throw new IOException("asset changed during assembly");
            }
            // Closing explicitly finishes the central directory and flushes the file before it is
            // reopened and moved; the try statement closes the streams again on exit.
            zip.close();
            out.close();
            assetIn.close();
            old.close();

            try (ZipFile check = new ZipFile(temp.toFile())) {
                // The finished archive must hold sourceCount - 108 copied entries plus 117 splits,
                // i.e. sourceCount + 9: 1,078 or 1,081.
                if (check.size() != sourceCount + 9
                        || !COMMENT.equals(check.getComment())) {
                    throw new IOException("diagnostic verification failed");
                }
                MessageDigest digest = digest();
                // Hashing the decompressed splits in index order must reproduce the asset digest,
                // which shows that the pieces rejoin to the original bytes.
                for (int index = 0; index < 117; index++) {
                    ZipEntry split = check.getEntry(
                        "assets/bin/Data/sharedassets1.assets.split" + index);
                    // The cast to long comes before the multiply, so the expected size matches the
                    // one used when writing.
                    long expected = Math.min(SPLIT, LENGTH - (long) index * SPLIT);
                    if (split == null || split.getSize() != expected) {
                        throw new IOException("missing asset split");
                    }
                    long read = 0;
                    try (InputStream in = check.getInputStream(split)) {
                        int count;
                        while ((count = in.read(buffer)) != -1) {
                            if (count != 0) {
                                digest.update(buffer, 0, count);
                                read += count;
                            }
                        }
                    }
                    if (read != expected) {
                        throw new IOException("split size differs");
                    }
                }
                if (!SteamExactTextures.hex(digest.digest()).equals(ASSET)) {
                    throw new IOException("asset verification failed");
                }
            }
            // Without REPLACE_EXISTING, the move fails if something appeared at the target in the
            // meantime; published is set only after the move succeeds.
            Files.move(temp, target);
            published = true;
        } finally {
            if (!published) {
                Files.deleteIfExists(temp);
            }
        }
    }

    private SteamShared1DiagnosticObb() {
    }

    /**
     * Counts the bytes passed to the wrapped stream. Both write overloads add to count, so it
     * tracks the archive's length whichever overload the ZIP writer calls.
     */
    private static final class Counted extends FilterOutputStream {
        long count;

        Counted(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int value) throws IOException {
            out.write(value);
            count++;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            count += length;
        }
    }
}
