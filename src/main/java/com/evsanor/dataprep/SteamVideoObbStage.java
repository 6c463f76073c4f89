/*
 * Builds a new OBB archive from a source OBB that must match a fixed SHA-256 digest, copying it
 * entry by entry into a temporary ZIP next to the requested output. During the copy one split
 * asset entry gets an 8-byte patch at a fixed offset, and the stored resource entry gets the clip
 * bytes from SteamBufferingClip.extract appended. Stored entries receive a padded extra field so
 * their data starts on a 4-byte boundary, which needs CountingOutput's running byte count. The
 * result is published only after the input is re-hashed, both changed entries are re-hashed inside
 * the written archive, and the whole output matches OUTPUT_HASH; the temporary file is deleted on
 * every path.
 */
package com.evsanor.dataprep;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class SteamVideoObbStage {
    private static final String RESOURCE =
            "assets/bin/Data/sharedassets1.resource";

    private static final String SPLIT =
            "assets/bin/Data/sharedassets1.assets.split113";

    /**
     * SHA-256 digests in the lowercase hex form produced by hex: SOURCE_HASH is checked against
     * the whole input OBB, and OUTPUT_HASH against the whole finished archive.
     */
    private static final String SOURCE_HASH =
            "a72a758d8e47b7103ffda6870b5ded543d645d0ef2b9708939af90114b031991";

    private static final String OUTPUT_HASH =
            "e845f267cfa96d70299fbb3c9516c5906db36ba94f85515b4bc731929361efe3";

    private static final String SOURCE_SPLIT =
            "90d72c1dad43ac6c32dce829f470b9354b644f670c20f8e4d83082435c427aea";

    private static final String TARGET_SPLIT =
            "a5993f3a9c84321393f197e64496109855b29dfac02d4dcd6d5acf08b171d62f";

    private static final String TARGET_RESOURCE =
            "28f275bd17593fbffc218edb0b66e1458b13d887456c200074a70b2927c2d9f6";

    /**
     * Index inside the split entry where OLD_OFFSET must be found and NEW_OFFSET is written, so
     * bytes 685796 through 685803 are touched.
     */
    private static final int PATCH_OFFSET = 685796;

    private static final byte[] OLD_OFFSET = {
            0x60, 0x26, (byte) 0xb0, 0x01,
            0x00, 0x00, 0x00, 0x00
    };

    private static final byte[] NEW_OFFSET = {
            (byte) 0xa0, (byte) 0xc1, 0x07, 0x03,
            0x00, 0x00, 0x00, 0x00
    };

    private SteamVideoObbStage() {
    }

    /**
     * SHA-256 must be available on every Java platform, so the checked exception is turned into an
     * AssertionError instead of being declared.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Each byte becomes two characters, high nibble first; for the byte -91, value is 165, 165 >>>
     * 4 is 10 giving 'a', and 165 & 0x0f is 5 giving '5'. The & 0xff mask stops sign extension
     * from producing a negative index.
     */
    private static String hex(byte[] bytes) {
        final char[] alphabet = "0123456789abcdef".toCharArray();
        char[] text = new char[bytes.length * 2];

        for (int index = 0; index < bytes.length; ++index) {
            int value = bytes[index] & 0xff;
            text[index * 2] = alphabet[value >>> 4];
            text[index * 2 + 1] = alphabet[value & 0x0f];
        }

        return new String(text);
    }

    private static String hashFile(File file) throws IOException {
        MessageDigest hash = digest();
        byte[] buffer = new byte[1 << 16];

        try (InputStream source = new FileInputStream(file)) {
            for (;;) {
                int count = source.read(buffer);

                if (count == -1) {
                    break;
                }

                if (count > 0) {
                    hash.update(buffer, 0, count);
                }
            }
        }

        return hex(hash.digest());
    }

    /**
     * Rejects a missing entry, an unknown size (-1) or a size above limit before allocating, which
     * also keeps the int cast in range.
     */
    private static byte[] readSmall(ZipFile zip, ZipEntry entry, int limit)
            throws IOException {
        if (entry == null
                || entry.getSize() < 0
                || entry.getSize() > limit) {
            throw new IOException("invalid split size");
        }

        ByteArrayOutputStream destination = new ByteArrayOutputStream((int) entry.getSize());
        copy(zip, entry, destination);

        return destination.toByteArray();
    }

    /**
     * Refuses any byte beyond the declared size, then requires the total and CRC-32 to equal the
     * entry's recorded values. With an unknown size of -1, the first non-empty read fails, because
     * count >= 1 exceeds -1 - 0.
     */
    private static void copy(ZipFile zip, ZipEntry entry, OutputStream destination)
            throws IOException {
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[1 << 16];
        long total = 0;

        try (InputStream source = zip.getInputStream(entry)) {
            for (;;) {
                int count = source.read(buffer);

                if (count == -1) {
                    break;
                }

                if (count == 0) {
                    continue;
                }

                if (count > entry.getSize() - total) {
                    throw new IOException("entry exceeds size");
                }

                destination.write(buffer, 0, count);
                crc.update(buffer, 0, count);
                total += count;
            }
        }

        if (total != entry.getSize() || crc.getValue() != entry.getCrc()) {
            throw new IOException("entry checksum differs: " + entry.getName());
        }
    }

    /**
     * Hashes the uncompressed bytes of an entry while still applying copy's size and CRC checks.
     */
    private static String entryHash(ZipFile zip, ZipEntry entry) throws IOException {
        MessageDigest hash = digest();

        copy(zip, entry, new OutputStream() {
            @Override
            public void write(int value) {
                hash.update((byte) value);
            }

            @Override
            public void write(byte[] bytes, int offset, int count) {
                hash.update(bytes, offset, count);
            }
        });

        return hex(hash.digest());
    }

    /**
     * Stored entries need size, compressed size and CRC before putNextEntry, because
     * ZipOutputStream writes them into the local header; deflated entries leave these for the
     * writer to compute.
     */
    private static ZipEntry newEntry(ZipEntry source) throws IOException {
        ZipEntry destination = new ZipEntry(source.getName());

        destination.setMethod(source.getMethod());

        // getTime returns -1 when no time is recorded, so in that case the new entry keeps its
        // default.
        if (source.getTime() >= 0) {
            destination.setTime(source.getTime());
        }

        if (source.getComment() != null) {
            destination.setComment(source.getComment());
        }

        if (source.getMethod() == ZipEntry.STORED) {
            destination.setSize(source.getSize());
            destination.setCompressedSize(source.getSize());
            destination.setCrc(source.getCrc());
        } else if (source.getMethod() != ZipEntry.DEFLATED) {
            throw new IOException("unsupported compression");
        }

        return destination;
    }

    public static void restore(File obb, File bufferingClip, File output)
            throws IOException {
        if (!obb.isFile() || !hashFile(obb).equals(SOURCE_HASH)) {
            throw new IOException("incompatible input OBB");
        }

        // The clip is extracted before the output checks, so a bad clip fails before any temporary
        // file exists.
        byte[] videoBytes = SteamBufferingClip.extract(bufferingClip);
        // Making the path absolute gives relative names a parent; getParent is null only for a
        // root.
        Path requestedOutput = output.toPath().toAbsolutePath();
        Path parent = requestedOutput.getParent();

        if (parent == null
                || !Files.isDirectory(parent)
                || Files.exists(requestedOutput)) {
            throw new IOException("output must be new");
        }

        // Creating the temporary file in the output's own directory keeps the final move inside
        // that directory.
        Path temporary = Files.createTempFile(parent, ".evsanor-video-", ".partial");

        // The partial file is always removed; after a successful move it is already gone.
        try {
            // Resources close in reverse order, so the ZipOutputStream writes its central
            // directory and flushes before the hashes after this block read the file.
            try (ZipFile source = new ZipFile(obb);
                 CountingOutput staged = new CountingOutput(
                         new BufferedOutputStream(Files.newOutputStream(temporary)));
                 ZipOutputStream destination = new ZipOutputStream(staged)) {
                // The archive comment is part of the bytes covered by OUTPUT_HASH.
                destination.setComment("0000007a");

                ZipEntry splitEntry = source.getEntry(SPLIT);
                ZipEntry resourceEntry = source.getEntry(RESOURCE);

                // The resource must be stored at this exact size, so its bytes and the appended
                // clip can be written raw with sizes known in advance.
                if (splitEntry == null
                        || resourceEntry == null
                        || resourceEntry.getMethod() != ZipEntry.STORED
                        || resourceEntry.getSize() != 50839968) {
                    throw new IOException("unexpected OBB layout");
                }

                byte[] split = readSmall(source, splitEntry, 1 << 20);
                MessageDigest splitHash = digest();
                splitHash.update(split);

                if (!hex(splitHash.digest()).equals(SOURCE_SPLIT)) {
                    throw new IOException("unexpected split");
                }

                // The old bytes are confirmed before being overwritten, and the patched array is
                // then re-hashed against TARGET_SPLIT.
                for (int index = 0; index < OLD_OFFSET.length; ++index) {
                    if (split[PATCH_OFFSET + index] != OLD_OFFSET[index]) {
                        throw new IOException("unexpected video offset");
                    }
                }

                System.arraycopy(NEW_OFFSET, 0, split, PATCH_OFFSET, NEW_OFFSET.length);
                splitHash = digest();
                splitHash.update(split);

                if (!hex(splitHash.digest()).equals(TARGET_SPLIT)) {
                    throw new IOException("bad modified split");
                }

                // A stored entry needs its CRC before its data is written, so the resource is read
                // once here only to compute the CRC of resource plus clip, and read again later
                // for the copy.
                CRC32 resourceCrc = new CRC32();
                copy(source, resourceEntry, new OutputStream() {
                    @Override
                    public void write(int value) {
                        resourceCrc.update(value);
                    }

                    @Override
                    public void write(byte[] bytes, int offset, int count) {
                        resourceCrc.update(bytes, offset, count);
                    }
                });
                resourceCrc.update(videoBytes);

                // Rejects repeated names and stops once more than 20000 entries have been seen.
                HashSet<String> names = new HashSet<>();
                Enumeration<? extends ZipEntry> entries = source.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry sourceEntry = entries.nextElement();

                    if (!names.add(sourceEntry.getName()) || names.size() > 20000) {
                        throw new IOException("duplicate OBB entry");
                    }

                    ZipEntry destinationEntry = newEntry(sourceEntry);

                    if (sourceEntry.getName().equals(RESOURCE)) {
                        long resourceSize = sourceEntry.getSize();

                        // The compressed size equals the full size because the resource is stored;
                        // both grow by the clip length.
                        destinationEntry.setSize(resourceSize + videoBytes.length);
                        destinationEntry.setCompressedSize(sourceEntry.getSize() + videoBytes.length);
                        destinationEntry.setCrc(resourceCrc.getValue());
                    }

                    if (sourceEntry.getMethod() == ZipEntry.STORED) {
                        // Pad the extra field so stored data starts on a 4-byte boundary.
                        int nameBytes = sourceEntry.getName()
                                .getBytes(StandardCharsets.UTF_8)
                                .length;
                        long headerSize = 30 + nameBytes;
                        long alignment = 4;
                        long padding = (alignment
                                - ((staged.count + headerSize + 4) % alignment))
                                % alignment;
                        byte[] extra = new byte[4 + (int) padding];

                        // Per the ZIP extra-field layout, bytes 0–1 are an identifier and bytes
                        // 2–3 a little-endian length of the data that follows, here the zero
                        // padding bytes.
                        extra[0] = 0x35;
                        extra[1] = (byte) 0xd9;
                        extra[2] = (byte) padding;
                        destinationEntry.setExtra(extra);
                    }

                    destination.putNextEntry(destinationEntry);

                    // The split is written from the patched array instead of the source entry.
                    if (sourceEntry.getName().equals(SPLIT)) {
                        destination.write(split);
                    } else {
                        copy(source, sourceEntry, destination);

                        if (sourceEntry.getName().equals(RESOURCE)) {
                            // Append the extracted clip after the original resource data.
                            destination.write(videoBytes);
                        }
                    }

                    // For stored entries ZipOutputStream checks the written bytes against the
                    // declared size and CRC here, so the precomputed resource CRC must cover
                    // exactly the resource plus clip.
                    destination.closeEntry();
                }
            }

            // The input is re-hashed after reading to detect changes made while the archive was
            // built.
            if (!hashFile(obb).equals(SOURCE_HASH)) {
                throw new IOException("input OBB changed during processing");
            }

            // Reading the temporary archive back through copy checks the CRCs and sizes as
            // written, as well as the two expected digests.
            try (ZipFile check = new ZipFile(temporary.toFile())) {
                if (!entryHash(check, check.getEntry(SPLIT)).equals(TARGET_SPLIT)
                        || !entryHash(check, check.getEntry(RESOURCE))
                        .equals(TARGET_RESOURCE)) {
                    throw new IOException("restored entries differ");
                }
            }

            // Any difference in how the ZIP writer laid out headers, padding or compression fails
            // this whole-file check.
            if (!hashFile(temporary.toFile()).equals(OUTPUT_HASH)) {
                throw new IOException("ZIP writer produced an incompatible OBB");
            }

            // Without REPLACE_EXISTING, the move fails if the output appeared after the earlier
            // existence check.
            Files.move(temporary, requestedOutput);
        } finally {
            // After a successful move the temporary path no longer exists, so this does nothing.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Counts every byte passed down, so restore can read count as the current offset in the
     * archive; the array write is overridden to forward in one call instead of
     * FilterOutputStream's byte-by-byte default.
     */
    private static final class CountingOutput extends FilterOutputStream {
        long count;

        CountingOutput(OutputStream destination) {
            super(destination);
        }

        @Override
        public void write(int value) throws IOException {
            out.write(value);
            ++count;
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            out.write(bytes, offset, length);
            count += length;
        }
    }
}
