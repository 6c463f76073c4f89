/*
 * Rebuilds a full asset from a base copy whose shader ranges are zeroed, a ZIP of 55 shader
 * entries and a binary plan that describes each range. restore checks the plan against a fixed
 * hash, parses its header and rows, and checks the base and pack. It then copies the base into a
 * temporary file and overwrites each range with the pack entry merged with the bytes kept from the
 * base. The whole file is verified against the plan's target hash and is moved to the output only
 * after every check passes; otherwise it is deleted.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restores the shared1 shader resources from an exact base asset, a shader
 * pack and a shader plan.
 */
public final class SteamShared1Shaders {

    /**
     * Expected hash of the whole plan file; because the plan is fixed, the header hashes it
     * carries are fixed too.
     */
    private static final String PLAN =
            "673f1003a80d65b951c96dcb09fa6401fe72d9c6c2f9cffb55658a6da34bd9d1";
    /**
     * Exact byte length of the base and of the rebuilt file; the plan header must repeat it.
     */
    private static final int LENGTH = 122379840;

    /**
     * SHA-256 is required on every Java platform, so a missing algorithm is treated as impossible.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * One plan row: dst is the file offset of a range of size bytes, and lo..hi is the span kept
     * from the base; sourceHash checks the pack entry, referenceHash the kept span and targetHash
     * the merged range.
     */
    private static final class Row {
        int dst;
        int size;
        int lo;
        int hi;
        byte[] sourceHash;
        byte[] targetHash;
        byte[] referenceHash;
    }

    /**
     * Seeks to 0 first, so the hash covers the whole file regardless of the current position.
     */
    private static byte[] fileHash(RandomAccessFile file) throws IOException {
        MessageDigest d = digest();
        byte[] b = new byte[65536];
        file.seek(0);
        for (int n; (n = file.read(b)) != -1;) {
            if (n > 0) {
                d.update(b, 0, n);
            }
        }
        return d.digest();
    }

    public static void restore(File base, File pack, File plan,
            File output) throws IOException {
        // Read with a 16 KiB cap; the fixed layout takes 8 + 4 + 4 + 3 * 32 + 55 * 112 = 6272
        // bytes.
        byte[] planBytes = SteamExactTextures.file(plan, 16 << 10);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
            throw new IOException("incompatible shader plan");
        }
        Path out = output.toPath().toAbsolutePath();
        Path parent = out.getParent();
        if (parent == null || !Files.isDirectory(parent)
                || Files.exists(out, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        List<Row> rows = new ArrayList<>();
        long blank;
        byte[] baseHash;
        byte[] targetHash;
        byte[] packHash;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(planBytes))) {
            // The header is an 8-byte magic, the length, the row count 55, then 32-byte base,
            // target and pack hashes.
            if (!Arrays.equals(SteamExactTextures.bytes(in, 8), new byte[] {
                    'O', 'B', 'S', '1', 'S', '0', '0', '1'
                    })
                    || in.readInt() != LENGTH || in.readInt() != 55) {
                throw new IOException("invalid shader plan");
            }
            baseHash = SteamExactTextures.bytes(in, 32);
            targetHash = SteamExactTextures.bytes(in, 32);
            packHash = SteamExactTextures.bytes(in, 32);
            int next = 0;
            blank = 0;
            for (int i = 0; i < 55; ++i) {
                Row row = new Row();
                // Each row is four big-endian ints followed by three 32-byte hashes, 112 bytes in
                // all.
                row.dst = in.readInt();
                row.size = in.readInt();
                row.lo = in.readInt();
                row.hi = in.readInt();
                row.sourceHash = SteamExactTextures.bytes(in, 32);
                row.targetHash = SteamExactTextures.bytes(in, 32);
                row.referenceHash = SteamExactTextures.bytes(in, 32);
                // Rows must be sorted and disjoint: after dst 100 with size 50, next is 150, and
                // the following row may not start before it; dst > LENGTH - size avoids overflow,
                // and lo <= hi <= size keeps the kept span inside its range.
                if (row.dst < next || row.size <= 0 || row.size > (2 << 20)
                        || row.dst > LENGTH - row.size || row.lo < 0
                        || row.hi < row.lo || row.hi > row.size) {
                    throw new IOException("invalid shader range");
                }
                next = row.dst + row.size;
                blank += row.size;
                rows.add(row);
            }
            // Trailing bytes after the last row are refused, and the ranges together may cover at
            // most 8 MiB.
            if (in.read() != -1 || blank > (8 << 20)) {
                throw new IOException("invalid shader data");
            }
        }

        // The base must be a regular file, not a link, of exactly LENGTH bytes; its content is
        // hashed later while it is copied.
        if (Files.isSymbolicLink(base.toPath()) || !Files.isRegularFile(base.toPath(),
                LinkOption.NOFOLLOW_LINKS) || base.length() != LENGTH) {
            throw new IOException("invalid base asset");
        }
        // The pack is hashed in full, within an 8 MiB cap, before it is opened as a ZIP.
        if (!pack.isFile() || pack.length() > (8 << 20)
                || !MessageDigest.isEqual(SteamExactTextures.hash(
                        SteamExactTextures.file(pack, 8 << 20)), packHash)) {
            throw new IOException("shader pack differs");
        }
        Path tmp = Files.createTempFile(parent, ".evsanor-shared1-shaders-", ".tmp");
        boolean ok = false;
        try (RandomAccessFile rw = new RandomAccessFile(tmp.toFile(), "rw");
                InputStream in = Files.newInputStream(base.toPath());
                ZipFile zip = new ZipFile(pack)) {
            MessageDigest d = digest();
            byte[] b = new byte[65536];
            long copied = 0;
            // Copies the base into the temporary file while hashing it; n > LENGTH - copied stops
            // a file that grew after its length was checked.
            for (int n; (n = in.read(b)) != -1;) {
                if (n == 0) {
                    continue;
                }
                if (n > LENGTH - copied) {
                    throw new IOException("base too large");
                }
                rw.write(b, 0, n);
                d.update(b, 0, n);
                copied += n;
            }
            if (copied != LENGTH || !MessageDigest.isEqual(d.digest(), baseHash)) {
                throw new IOException("base asset differs");
            }
            Set<String> names = new HashSet<>();
            // Names must be unique and number exactly 55, one per plan row.
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                if (!names.add(e.nextElement().getName())) {
                    throw new IOException("duplicate shader entry");
                }
            }
            if (names.size() != 55) {
                throw new IOException("shader count differs");
            }
            for (int i = 0; i < rows.size(); ++i) {
                Row row = rows.get(i);
                // Row i reads the entry named with i padded to three digits, such as
                // shader-007.bin; Locale.ROOT keeps the digits ASCII.
                byte[] src = SteamExactTextures.entry(zip, zip.getEntry(String.format(Locale.ROOT,
                        "shader-%03d.bin", i)), 2 << 20);
                if (src.length != row.size || !MessageDigest.isEqual(SteamExactTextures.hash(src),
                        row.sourceHash)) {
                    throw new IOException("generated shader differs");
                }
                byte[] current = new byte[row.size];
                rw.seek(row.dst);
                rw.readFully(current);
                // Outside lo..hi the base range must be all zeros, so the span lo..hi holds the
                // only bytes kept from the base.
                for (int j = 0; j < row.lo; ++j) {
                    if (current[j] != 0) {
                        throw new IOException("shader target not blank");
                    }
                }
                for (int j = row.hi; j < row.size; ++j) {
                    if (current[j] != 0) {
                        throw new IOException("shader target not blank");
                    }
                }
                byte[] refs = Arrays.copyOfRange(current, row.lo, row.hi);
                if (!MessageDigest.isEqual(SteamExactTextures.hash(refs), row.referenceHash)) {
                    throw new IOException("shader references differ");
                }
                // The kept base bytes overwrite the same span of the pack entry, and the merged
                // range must match targetHash before it is written.
                System.arraycopy(refs, 0, src, row.lo, refs.length);
                if (!MessageDigest.isEqual(SteamExactTextures.hash(src), row.targetHash)) {
                    throw new IOException("reconstructed shader differs");
                }
                rw.seek(row.dst);
                rw.write(src);
            }
            // The whole temporary file is hashed again at the end, which catches an error in any
            // row write.
            if (rw.length() != LENGTH || !MessageDigest.isEqual(fileHash(rw), targetHash)) {
                throw new IOException("partial shared1 asset differs");
            }
            // The file is synced and closed before the move, so the output path appears only once
            // the verified content is on disk.
            rw.getFD().sync();
            rw.close();
            Files.move(tmp, out);
            ok = true;
        } finally {
            // On any failure, including an exception, ok stays false and the temporary file is
            // removed.
            if (!ok) {
                Files.deleteIfExists(tmp);
            }
        }
    }

    private SteamShared1Shaders() {
    }
}
