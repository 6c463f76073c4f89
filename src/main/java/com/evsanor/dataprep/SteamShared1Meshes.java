/*
 * Rebuilds one asset file by copying a base asset into a temporary file and patching it with byte
 * ranges taken from files inside a ZIP, as listed by a plan file whose digest must match one of
 * four known plans. restore parses and bounds-checks the whole plan first, then copies and hashes
 * the base and finds the four named files in the ZIP. It streams each of those files once,
 * collecting each range's bytes into a Range buffer that commit writes into the copy as soon as
 * the range is complete. Flag bytes and vertex sizes from the plan are written afterwards. The
 * result is moved to the output path only if its digest matches the plan's target hash.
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
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restores mesh data from the Steam runtime assets in a ZIP into a new copy
 * of the base asset, following a verified plan.
 */
public final class SteamShared1Meshes {
    /**
     * Exact byte length required of the base asset, of the plan's declared length and of the
     * finished output; every output offset the plan gives is bounded by it.
     */
    private static final int LENGTH = 122379840;
    /**
     * Entry names looked up in the ZIP; an index in this array is the file number that the plan's
     * lengths, hashes and range sources refer to, and index 0 also decides the platform.
     */
    private static final String[] NAMES = {
            "sharedassets1.assets",
            "sharedassets1.assets.resS",
            "level1",
            "level1.resS"
    };
    /**
     * Hex digests of the four accepted plan files; the match picks the variant, which fixes the
     * range count, the header letter and whether a flag or vertex-size section follows.
     */
    private static final String PLAN =
            "7ac1084c785c3a015821b3a155aa9e4f39bee48b3a10911e91c05b5df304d0c5";
    private static final String FLAG_PLAN =
            "ff751ce7421ef240f6a5a3909646942f735e7c642a0243e995e89e36c711ed8d";
    private static final String STREAM_PLAN =
            "fa485e91f9bd394392c7e7ec0aeefa341b924c3a7cb6e74e4180c4b15d442400";
    private static final String METADATA_PLAN =
            "f61b4d6fdf91bcf99a3b786f5b89470f04944433be4a455c1895f4199a763068";

    private SteamShared1Meshes() {
    }

    /**
     * SHA-256 is required on every Java platform, so a missing algorithm is treated as impossible
     * rather than as an I/O failure.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * Hashes the whole file from offset 0 no matter where the file pointer was left, so it can run
     * after patching; the pointer ends at end of file.
     */
    private static byte[] hash(final RandomAccessFile input) throws IOException {
        MessageDigest hash = digest();
        byte[] buffer = new byte[64 * 1024];
        input.seek(0);
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (read > 0) {
                hash.update(buffer, 0, read);
            }
        }
        return hash.digest();
    }

    /**
     * One plan range: size bytes read from a source file at the platform's offset, checked against
     * hash and written at dst in the output.
     */
    private static final class Range {
        int dst;
        int size;
        /**
         * Index into NAMES and byte offset within that file for platform 0; the windows pair
         * serves platform 1 the same way.
         */
        int linuxFile;
        long linux;
        int windowsFile;
        long windows;
        byte[] hash;
        /**
         * Allocated on the first chunk overlapping the range and set back to null by commit, so at
         * most the plan's 64 MiB total is held at once; filled counts bytes copied so far.
         */
        byte[] data;
        int filled;
    }

    /**
     * Writes a fully collected range: its bytes must match the range hash and the destination must
     * still be all zeros, so a non-blank base area or a spot already written is refused rather
     * than overwritten.
     */
    private static void commit(
            final Range range,
            final RandomAccessFile output) throws IOException {
        if (!MessageDigest.isEqual(
                SteamExactTextures.hash(range.data),
                range.hash)) {
            throw new IOException("mesh source differs");
        }
        // The zero check reads in 64 KiB pieces; a 150000-byte range takes two full pieces and one
        // of 18928 bytes.
        output.seek(range.dst);
        byte[] blank = new byte[64 * 1024];
        for (int remaining = range.size, size; remaining > 0;
                remaining -= size) {
            size = Math.min(remaining, blank.length);
            output.readFully(blank, 0, size);
            for (int index = 0; index < size; index++) {
                if (blank[index] != 0) {
                    throw new IOException("mesh target not blank");
                }
            }
        }
        // readFully moved the pointer past the range, so it is reset before writing.
        output.seek(range.dst);
        output.write(range.data);
        // Releasing the buffer marks the range as committed for the completeness check after all
        // sources are read.
        range.data = null;
    }

    /**
     * The whole plan is validated before any file is touched, the output directory is checked
     * before a temp file is made there, and the output appears only through the final move.
     */
    public static void restore(
            final File base,
            final File zip,
            final File plan,
            final File output) throws IOException {
        byte[] bytes = SteamExactTextures.file(plan, 128 * 1024);
        String planDigest = SteamExactTextures.hex(
                SteamExactTextures.hash(bytes));
        // The plan is accepted only when its whole-file digest is one of the four constants,
        // before any parsing.
        boolean metadata = planDigest.equals(METADATA_PLAN);
        boolean flags = planDigest.equals(FLAG_PLAN);
        boolean stream = planDigest.equals(STREAM_PLAN);
        if (!metadata && !flags && !stream && !planDigest.equals(PLAN)) {
            throw new IOException("incompatible mesh plan");
        }
        // The output needs an existing parent directory and nothing at the path yet;
        // NOFOLLOW_LINKS makes even a dangling link count as existing.
        Path out = output.toPath().toAbsolutePath();
        Path parent = out.getParent();
        if (parent == null || !Files.isDirectory(parent)
                || Files.exists(out, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        DataInputStream source = new DataInputStream(
                new ByteArrayInputStream(bytes));
        // Range count per variant; the same choice sets the fifth header byte, so the header and
        // counts must agree with the variant the digest picked.
        int ranges = stream ? 168 : flags ? 158 : metadata ? 1012 : 840;
        try {
            if (!Arrays.equals(SteamExactTextures.bytes(source, 8),
                    new byte[] {'O', 'B', 'S', '1',
                            (byte) (stream ? 'K' : flags ? 'J'
                                    : metadata ? 'H' : 'G'),
                            '0', '0', '1'})
                    || source.readInt() != LENGTH
                    || source.readInt() != ranges) {
                throw new IOException("invalid mesh plan");
            }
            byte[] baseHash = SteamExactTextures.bytes(source, 32);
            byte[] targetHash = SteamExactTextures.bytes(source, 32);
            // Indexed [platform][file], with platform 0 using the linux offsets and 1 the windows
            // offsets.
            long[][] length = new long[2][4];
            byte[][][] sourceHash = new byte[2][4][];
            for (int platform = 0; platform < 2; platform++) {
                for (int file = 0; file < 4; file++) {
                    length[platform][file] = source.readLong();
                    sourceHash[platform][file] =
                            SteamExactTextures.bytes(source, 32);
                }
            }
            List<Range> valueRanges = new ArrayList<>();
            long previous = 0;
            long total = 0;
            for (int range = 0; range < ranges; range++) {
                Range item = new Range();
                item.dst = source.readInt();
                item.size = source.readInt();
                item.linuxFile = source.readInt();
                item.linux = source.readLong();
                item.windowsFile = source.readInt();
                item.windows = source.readLong();
                item.hash = SteamExactTextures.bytes(source, 32);
                // Ranges must ascend by dst without overlapping, hold 1 byte to 8 MiB, and fit in
                // both the output and their source file. The fits are written as dst > LENGTH -
                // size so int sums cannot overflow; for size 1000 the largest allowed dst is
                // LENGTH - 1000.
                if (item.dst < previous || item.size <= 0
                        || item.size > 8 * 1024 * 1024
                        || item.dst > LENGTH - item.size
                        || item.linuxFile < 0 || item.linuxFile >= 4
                        || item.windowsFile < 0 || item.windowsFile >= 4
                        || item.linux < 0 || item.windows < 0
                        || item.linux > length[0][item.linuxFile]
                                - item.size
                        || item.windows > length[1][item.windowsFile]
                                - item.size) {
                    throw new IOException("invalid mesh range");
                }
                // Computed as long so the end of a range cannot wrap.
                previous = (long) item.dst + item.size;
                total += item.size;
                valueRanges.add(item);
            }
            int flagCount = flags ? 158 : 0;
            int[] flagOffsets = new int[flagCount];
            if (flags) {
                if (source.readInt() != flagCount) {
                    throw new IOException("invalid mesh flag count");
                }
                // Flag offsets must be strictly ascending, which also rules out duplicates, and
                // lie inside the output.
                previous = -1;
                for (int index = 0; index < flagCount; index++) {
                    int offset = source.readInt();
                    flagOffsets[index] = offset;
                    if (offset <= previous || offset >= LENGTH) {
                        throw new IOException("invalid mesh flag");
                    }
                    previous = offset;
                }
            }
            int vertexSizeCount = stream ? 84 : 0;
            int[] vertexSizeOffsets = new int[vertexSizeCount];
            int[] vertexSizeValues = new int[vertexSizeCount];
            if (stream) {
                if (source.readInt() != vertexSizeCount) {
                    throw new IOException("invalid vertex size count");
                }
                previous = -1;
                for (int index = 0; index < vertexSizeCount; index++) {
                    vertexSizeOffsets[index] = source.readInt();
                    vertexSizeValues[index] = source.readInt();
                    // Each offset leaves room for four bytes, so it is at most LENGTH - 4, and
                    // values are limited like range sizes.
                    if (vertexSizeOffsets[index] <= previous
                            || vertexSizeOffsets[index] > LENGTH - 4
                            || vertexSizeValues[index] <= 0
                            || vertexSizeValues[index]
                                    > 8 * 1024 * 1024) {
                        throw new IOException("invalid vertex size");
                    }
                    previous = vertexSizeOffsets[index];
                }
            }
            // The plan must end exactly after its last section, and the summed range sizes cap the
            // memory the range buffers can take at 64 MiB.
            if (source.read() != -1 || total > 64 * 1024 * 1024L) {
                throw new IOException("invalid mesh data");
            }
            if (Files.isSymbolicLink(base.toPath())
                    || !Files.isRegularFile(base.toPath(),
                    LinkOption.NOFOLLOW_LINKS)
                    || base.length() != LENGTH) {
                throw new IOException("invalid base asset");
            }
            // Creating the temp file in the output's own directory keeps the final move within
            // that directory.
            Path temp = Files.createTempFile(parent,
                    ".evsanor-shared1-mesh-", ".tmp");
            boolean completed = false;
            try (RandomAccessFile dst = new RandomAccessFile(temp.toFile(),
                    "rw");
                    InputStream baseIn = Files.newInputStream(base.toPath());
                    ZipFile zipFile = new ZipFile(zip)) {
                MessageDigest baseDigest = digest();
                byte[] buffer = new byte[64 * 1024];
                long copied = 0;
                int read;
                while ((read = baseIn.read(buffer)) != -1) {
                    if (read == 0) {
                        continue;
                    }
                    // Written as a subtraction so a base that grew after the length check is
                    // stopped before the copy exceeds LENGTH.
                    if (read > LENGTH - copied) {
                        throw new IOException("base too large");
                    }
                    dst.write(buffer, 0, read);
                    baseDigest.update(buffer, 0, read);
                    copied += read;
                }
                if (copied != LENGTH
                        || !MessageDigest.isEqual(baseDigest.digest(),
                        baseHash)) {
                    throw new IOException("base asset differs");
                }
                ZipEntry[] roots = new ZipEntry[4];
                Set<String> entries = new HashSet<>();
                String selected = null;
                for (Enumeration<? extends ZipEntry> zipEntries =
                        zipFile.entries(); zipEntries.hasMoreElements();) {
                    ZipEntry entry = zipEntries.nextElement();
                    String entryName = entry.getName();
                    // The entry limit is checked before adding, so the 20001st entry fails;
                    // absolute names, backslashes, colons and repeated names are refused outright.
                    if (entries.size() >= 20_000 || entryName.startsWith("/")
                            || entryName.indexOf('\\') >= 0
                            || entryName.indexOf(':') >= 0
                            || !entries.add(entryName)) {
                        throw new IOException("unsafe Steam ZIP");
                    }
                    for (String component : entryName.split("/")) {
                        if (component.isEmpty() || component.equals(".")
                                || component.equals("..")) {
                            throw new IOException("unsafe Steam path");
                        }
                    }
                    // Each of the four names may match one entry only, and all matches must share
                    // the root returned by SteamExactTextures.rootFor.
                    for (int file = 0; file < 4; file++) {
                        String root = SteamExactTextures.rootFor(entryName,
                                NAMES[file]);
                        if (root != null) {
                            if (roots[file] != null
                                    || selected != null
                                            && !selected.equals(root)) {
                                throw new IOException("conflicting Steam roots");
                            }
                            roots[file] = entry;
                            selected = root;
                        }
                    }
                }
                // The size of the first asset tells the Linux build from the Windows one.
                int platform;
                if (roots[0] == null) {
                    throw new IOException("missing Steam asset");
                } else if (roots[0].getSize() == length[0][0]) {
                    platform = 0;
                } else if (roots[0].getSize() == length[1][0]) {
                    platform = 1;
                } else {
                    throw new IOException("unsupported Steam asset");
                }
                // Each source file is read once, in index order, hashing it while copying the
                // parts that ranges need.
                for (int file = 0; file < 4; file++) {
                    ZipEntry entry = roots[file];
                    if (entry == null || entry.isDirectory()
                            || entry.getSize() != length[platform][file]) {
                        throw new IOException("invalid mesh source file");
                    }
                    MessageDigest sourceDigest = digest();
                    long start = 0;
                    try (InputStream input =
                            zipFile.getInputStream(entry)) {
                        while ((read = input.read(buffer)) != -1) {
                            if (read == 0) {
                                continue;
                            }
                            // Rejects an entry whose stream yields more bytes than its declared
                            // length.
                            if (read > length[platform][file] - start) {
                                throw new IOException("mesh source too large");
                            }
                            sourceDigest.update(buffer, 0, read);
                            // Each chunk covers source offsets start to start + read and is
                            // intersected with every range from this file. For example, start
                            // 65536 and read 65536 against a range at 100000 of size 50000 overlap
                            // from 100000 to 131072: 31072 bytes from buffer index 34464 into
                            // range index 0.
                            for (Range range : valueRanges) {
                                int sourceFile = platform == 0
                                        ? range.linuxFile
                                        : range.windowsFile;
                                if (sourceFile != file) {
                                    continue;
                                }
                                long sourceStart = platform == 0
                                        ? range.linux : range.windows;
                                long overlapStart = Math.max(start,
                                        sourceStart);
                                long overlapEnd = Math.min(start + read,
                                        sourceStart + range.size);
                                if (overlapStart < overlapEnd) {
                                    if (range.data == null) {
                                        range.data = new byte[range.size];
                                    }
                                    int overlap = (int) (
                                            overlapEnd - overlapStart);
                                    System.arraycopy(buffer,
                                            (int) (overlapStart - start),
                                            range.data,
                                            (int) (overlapStart - sourceStart),
                                            overlap);
                                    range.filled += overlap;
                                    // Chunks of one entry never overlap, so filled reaches size
                                    // exactly when every byte has arrived, and the range is
                                    // committed then, before the rest of the file is read.
                                    if (range.filled == range.size) {
                                        commit(range, dst);
                                    }
                                }
                            }
                            start += read;
                        }
                    }
                    // Checked once the stream ends, so a source whose other content differs is
                    // caught even if every range hash matched.
                    if (start != length[platform][file]
                            || !MessageDigest.isEqual(
                                    sourceDigest.digest(),
                                    sourceHash[platform][file])) {
                        throw new IOException("mesh source file differs");
                    }
                }
                // A range left unfilled or uncommitted means its bytes never arrived from its
                // source.
                for (Range range : valueRanges) {
                    if (range.filled != range.size || range.data != null) {
                        throw new IOException("incomplete mesh range");
                    }
                }
                // Flags and vertex sizes are written after all ranges, and each target must still
                // be zero, so a spot already written by a range or a flag is refused.
                for (int offset : flagOffsets) {
                    dst.seek(offset);
                    if (dst.readUnsignedByte() != 0) {
                        throw new IOException("mesh flag not blank");
                    }
                    dst.seek(offset);
                    dst.write(1);
                }
                for (int index = 0; index < vertexSizeOffsets.length;
                        index++) {
                    dst.seek(vertexSizeOffsets[index]);
                    // readInt is zero only when all four bytes are zero, so byte order does not
                    // matter for this check.
                    if (dst.readInt() != 0) {
                        throw new IOException("vertex size not blank");
                    }
                    dst.seek(vertexSizeOffsets[index]);
                    // Vertex sizes are stored little-endian.
                    int value = vertexSizeValues[index];
                    // For example 0x00012345 is written as the bytes 45 23 01 00.
                    dst.write(value & 0xff);
                    dst.write((value >>> 8) & 0xff);
                    dst.write((value >>> 16) & 0xff);
                    dst.write((value >>> 24) & 0xff);
                }
                // Final check of the whole patched file against the plan's target hash.
                if (dst.length() != LENGTH
                        || !MessageDigest.isEqual(hash(dst), targetHash)) {
                    throw new IOException("partial shared1 asset differs");
                }
                // Data is synced and the file closed before the move, so the output path only ever
                // shows complete content; Files.move without options fails if something has
                // appeared at the output since the earlier check.
                dst.getFD().sync();
                dst.close();
                Files.move(temp, out);
                completed = true;
            } finally {
                // Any exception leaves completed false, so the temp file is removed.
                if (!completed) {
                    Files.deleteIfExists(temp);
                }
            }
        } finally {
            source.close();
        }
    }
}
