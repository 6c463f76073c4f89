/*
 * Rebuilds an asset file by copying a fixed-length base file into a temporary file next to the
 * output, then writing rebuilt mesh ranges into zeroed spots of that copy. restore first checks
 * the whole plan against a fixed SHA-256, then parses a header and two rows from it. It checks the
 * base copy's hash, finds the single sharedassets1.assets entry in a ZIP, and picks one of two
 * known variants by its size. That entry is streamed once to collect each row's source bytes. Each
 * row goes through vertices, which widens the vertex block from 32 to 44 bytes per vertex, then
 * gets byte edits and a target-hash check before being written. The finished file must match the
 * plan's output hash before it is synced and moved into place; on any failure the temporary file
 * is deleted.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SteamShared1OutlineMeshes {
    /**
     * Exact byte length required of the base file and the finished output; the plan header must
     * repeat it.
     */
    private static final int LENGTH = 122379840;
    /**
     * Hex SHA-256 that the whole plan file must match, so only one plan content is accepted before
     * any of its fields are parsed.
     */
    private static final String PLAN = "4b6814d25440663f1d57700806db6781df8061d2f97aaacb1dc66ead4838cb08";

    /**
     * Grouping key for vertex positions; it stores raw float bits, so equals and hashCode compare
     * exact bit patterns rather than approximate values.
     */
    private static final class Key {
        final int x;
        final int y;
        final int z;

        Key(float ax, float ay, float az) {
            // Because -0f == 0f is true, negative zero is mapped to positive zero and both group
            // together; other values keep their exact bits, so 1.0 and the next float above it
            // stay separate keys.
            x = Float.floatToIntBits(ax == 0f ? 0f : ax);
            y = Float.floatToIntBits(ay == 0f ? 0f : ay);
            z = Float.floatToIntBits(az == 0f ? 0f : az);
        }

        @Override
        public boolean equals(Object value) {
            return value instanceof Key
                    && x == ((Key) value).x
                    && y == ((Key) value).y
                    && z == ((Key) value).z;
        }

        @Override
        public int hashCode() {
            return (x * 31 + y) * 31 + z;
        }
    }

    /**
     * One byte to force into a rebuilt mesh at offset; value is 0..255 because it comes from
     * readUnsignedByte.
     */
    private static final class Edit {
        int offset;
        int value;
    }

    /**
     * One plan entry: dst and size locate the target range in the output, sourceOffset and
     * sourceSize locate the source range in each Steam variant, vertex is the byte offset of the
     * vertex block in the source, and count is the number of vertices; data is filled while
     * streaming and filled counts the bytes copied so far.
     */
    private static final class Row {
        int dst;
        int size;
        int sourceSize;
        int vertex;
        int count;
        final long[] sourceOffset = new long[2];
        final byte[][] sourceHash = new byte[2][];
        byte[] targetHash;
        List<Edit>[] edits;
        byte[] data;
        int filled;
    }

    /**
     * Running sum of normals, and count of vertices, for one shared position.
     */
    private static final class Norm {
        float x;
        float y;
        float z;
        int count;
    }

    /**
     * SHA-256 is required on every Java platform, so a missing algorithm is treated as impossible
     * rather than as an I/O failure.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }
    /**
     * Hashes from offset 0 to the end whatever the current pointer is, and leaves the pointer at
     * the end of the file.
     */
    private static byte[] fileHash(RandomAccessFile input) throws IOException {
        MessageDigest hash = digest();
        byte[] block = new byte[65536];
        input.seek(0L);
        for (;;) {
            int count = input.read(block);
            if (count == -1) return hash.digest();
            if (count > 0) {
                hash.update(block, 0, count);
            }
        }
    }
    // Expands 32-byte vertices to 44 bytes, appending a normal averaged over
    // all vertices that share the same position.
    private static byte[] vertices(byte[] source, int offset, int count) throws IOException {
        ByteBuffer input = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
        Map<Key, Norm> sums = new HashMap<>();
        Key[] keys = new Key[count];
        for (int index = 0; index < count; index++) {
            // Each source vertex is 32 bytes: position floats at 0, 4, 8 and normal floats at 12,
            // 16, 20; the last 8 bytes are copied unchanged.
            int start = offset + index * 32;
            float x = input.getFloat(start);
            float y = input.getFloat(start + 4);
            float z = input.getFloat(start + 8);
            float nx = input.getFloat(start + 12);
            float ny = input.getFloat(start + 16);
            float nz = input.getFloat(start + 20);
            // Rejected before summing, since one NaN or infinity would spoil the shared average
            // for every vertex at that position.
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)
                    || !Float.isFinite(nx) || !Float.isFinite(ny) || !Float.isFinite(nz)) {
                throw new IOException("nonfinite mesh vertex");
            }
            Key key = new Key(x, y, z);
            keys[index] = key;
            Norm norm = sums.get(key);
            if (norm == null) sums.put(key, norm = new Norm());
            ++norm.count;
            norm.x += nx;
            norm.y += ny;
            norm.z += nz;
        }
        // Each output vertex keeps its original 32 bytes and appends 12 bytes of normal, so the
        // block grows by count*12, matching the plan rule size == sourceSize + count*12.
        byte[] rebuilt = new byte[count * 44];
        ByteBuffer output = ByteBuffer.wrap(rebuilt).order(ByteOrder.LITTLE_ENDIAN);
        for (int index = 0; index < count; index++) {
            int start = offset + index * 32;
            int position = index * 44;
            System.arraycopy(source, start, rebuilt, position, 32);
            Norm norm = sums.get(keys[index]);
            float nx;
            float ny;
            float nz;
            // A position used once keeps its own normal as stored, without normalizing it.
            if (norm.count == 1) {
                nx = input.getFloat(start + 12);
                ny = input.getFloat(start + 16);
                nz = input.getFloat(start + 20);
            } else {
                // For example, normals (1,0,0) and (0,1,0) at one position sum to (1,1,0) with
                // length about 1.41421, giving about (0.70711, 0.70711, 0).
                float length = (float) Math.sqrt(
                        norm.x * norm.x + norm.y * norm.y + norm.z * norm.z);
                // Opposite normals cancel, for example (0,0,1) and (0,0,-1); a near-zero sum is
                // written as a zero vector instead of being divided.
                if (length > 0.00001f) {
                    nx = norm.x / length;
                    ny = norm.y / length;
                    nz = norm.z / length;
                } else {
                    nx = 0f;
                    ny = 0f;
                    nz = 0f;
                }
            }
            output.putFloat(position + 32, nx);
            output.putFloat(position + 36, ny);
            output.putFloat(position + 40, nz);
        }
        return rebuilt;
    }

    public static void restore(File current, File archive, File plan, File output)
            throws IOException {
        // The plan bytes are hashed before any field is read, so the parsing below only ever sees
        // the one accepted plan.
        byte[] planBytes = SteamExactTextures.file(plan, 8192);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
            throw new IOException("incompatible outline plan");
        }
        Path path = output.toPath().toAbsolutePath();
        Path parent = path.getParent();
        // The output must not exist yet, and NOFOLLOW_LINKS makes even a dangling symbolic link
        // count as existing; its parent directory also receives the temporary file.
        if (parent == null || !Files.isDirectory(parent)
                || Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        DataInputStream planInput = new DataInputStream(new ByteArrayInputStream(planBytes));
        try {
            // Header: 8-byte tag, an int equal to LENGTH, and a row count of 2. DataInputStream
            // reads big-endian, while the mesh floats are little-endian.
            if (!Arrays.equals(SteamExactTextures.bytes(planInput, 8),
                    new byte[]{'O', 'B', 'S', '1', 'O', '0', '0', '1'})
                    || planInput.readInt() != LENGTH || planInput.readInt() != 2) {
                throw new IOException("invalid outline plan");
            }
            byte[] baseHash = SteamExactTextures.bytes(planInput, 32);
            byte[] outputHash = SteamExactTextures.bytes(planInput, 32);
            // Two accepted variants of the Steam asset, each with a total length and a SHA-256;
            // the index is chosen later from the ZIP entry's size.
            long[] expectedLength = new long[2];
            byte[][] expectedHash = new byte[2][];
            for (int index = 0; index < 2; index++) {
                expectedLength[index] = planInput.readLong();
                expectedHash[index] = SteamExactTextures.bytes(planInput, 32);
            }
            List<Row> rows = new ArrayList<>();
            long previous = 0L;
            for (int index = 0; index < 2; index++) {
                Row row = new Row();
                row.dst = planInput.readInt();
                row.size = planInput.readInt();
                row.sourceSize = planInput.readInt();
                row.vertex = planInput.readInt();
                row.count = planInput.readInt();
                row.sourceOffset[0] = planInput.readLong();
                row.sourceOffset[1] = planInput.readLong();
                row.sourceHash[0] = SteamExactTextures.bytes(planInput, 32);
                row.sourceHash[1] = SteamExactTextures.bytes(planInput, 32);
                row.targetHash = SteamExactTextures.bytes(planInput, 32);
                // Rows must be in order without overlap, lie inside LENGTH, hold the vertex block
                // inside the source, grow by exactly 12 bytes per vertex, and fit inside both
                // variants. Limits of 10000 vertices and 2 MiB keep count*44 and the sums inside
                // int. For example, count 100 needs 3200 source bytes and sets size = sourceSize +
                // 1200.
                if (row.dst < previous || row.size <= 0 || row.size > 2097152
                        || row.dst > LENGTH - row.size || row.count <= 0
                        || row.count > 10000 || row.vertex < 0
                        || row.sourceSize <= 0
                        || row.vertex > row.sourceSize - row.count * 32
                        || row.size != row.sourceSize + row.count * 12
                        || row.sourceOffset[0] < 0 || row.sourceOffset[1] < 0
                        || row.sourceOffset[0] > expectedLength[0] - row.sourceSize
                        || row.sourceOffset[1] > expectedLength[1] - row.sourceSize) {
                    throw new IOException("invalid outline range");
                }
                // End of this row, so the next row's dst must be at or past it.
                previous = (long) row.dst + row.size;
                row.edits = new List[2];
                for (int pass = 0; pass < 2; pass++) {
                    int edits = planInput.readInt();
                    // Each variant may carry 0 to 8 edits.
                    if (edits < 0 || edits > 8) {
                        throw new IOException("invalid outline edits");
                    }
                    row.edits[pass] = new ArrayList<>();
                    int last = -1;
                    for (int editIndex = 0; editIndex < edits; editIndex++) {
                        Edit edit = new Edit();
                        edit.offset = planInput.readInt();
                        edit.value = planInput.readUnsignedByte();
                        // Offsets must strictly increase, which rules out duplicates, stay inside
                        // the mesh, and avoid the rebuilt block [vertex, vertex+count*44); &&
                        // binds tighter than ||, so the last two tests form one range check.
                        if (edit.offset <= last || edit.offset >= row.size
                                || edit.offset >= row.vertex
                                && edit.offset < row.vertex + row.count * 44) {
                            throw new IOException("invalid outline edit");
                        }
                        last = edit.offset;
                        row.edits[pass].add(edit);
                    }
                }
                row.data = new byte[row.sourceSize];
                rows.add(row);
            }
            // The plan must end exactly after the last edit.
            if (planInput.read() != -1) throw new IOException("trailing outline plan");
            // The length is checked here and again while copying, because the file could change in
            // between.
            if (Files.isSymbolicLink(current.toPath())
                    || !Files.isRegularFile(current.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || current.length() != LENGTH) {
                throw new IOException("invalid base asset");
            }
            // Created in the output's own directory, so the final move stays on one file system.
            Path temporary = Files.createTempFile(
                    parent, ".evsanor-shared1-outline-", ".tmp");
            // Stays false until the move succeeds; the finally block deletes the temporary file in
            // every other case.
            boolean promoted = false;
            try (RandomAccessFile file = new RandomAccessFile(temporary.toFile(), "rw");
                    InputStream source = Files.newInputStream(current.toPath());
                    ZipFile zip = new ZipFile(archive)) {
                byte[]  block = new byte[65536];
                MessageDigest baseDigest = digest();
                long copied = 0L;
                for (;;) {
                    int count = source.read(block);
                    if (count == -1) break;
                    if (count == 0) continue;
                    // Stops copying as soon as the base would exceed LENGTH.
                    if (count > LENGTH - copied) throw new IOException("base too large");
                    file.write(block, 0, count);
                    baseDigest.update(block, 0, count);
                    copied += count;
                }
                if (copied != LENGTH || !MessageDigest.isEqual(baseDigest.digest(), baseHash)) {
                    throw new IOException("base asset differs");
                }
                Set<String> names = new HashSet<>();
                ZipEntry shared = null;
                Enumeration<? extends ZipEntry> zipEntries = zip.entries();
                while (zipEntries.hasMoreElements()) {
                    ZipEntry entry = zipEntries.nextElement();
                    String name = entry.getName();
                    // Rejects more than 20000 entries, absolute names, backslashes, colons, and
                    // repeated names. The size test runs before add, so the 20001st entry fails.
                    if (names.size() >= 20000
                            || name.startsWith("/")
                            || name.indexOf('\\') >= 0
                            || name.indexOf(':') >= 0
                            || !names.add(name)) {
                        throw new IOException("unsafe Steam ZIP");
                    }
                    // String.split drops trailing empty strings, so a directory name like "a/"
                    // passes, while "a//b" fails on its empty segment.
                    for (String part : name.split("/")) {
                        if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                            throw new IOException("unsafe Steam path");
                        }
                    }
                    // Only one entry may match rootFor for sharedassets1.assets; a second match
                    // fails.
                    if (SteamExactTextures.rootFor(name, "sharedassets1.assets") != null) {
                        if (shared != null) throw new IOException("duplicate Steam asset");
                        shared = entry;
                    }
                }
                if (shared == null || shared.isDirectory()) throw new IOException("missing Steam asset");
                // The variant is chosen from the declared entry size; the bytes actually streamed
                // are checked against the same length afterwards.
                int variant = shared.getSize() == expectedLength[0] ? 0
                        : shared.getSize() == expectedLength[1] ? 1 : -1;
                if (variant < 0) throw new IOException("unsupported Steam asset");
                MessageDigest sourceDigest = digest();
                long sourceCopied = 0L;
                try (InputStream input = zip.getInputStream(shared)) {
                    for (;;) {
                        int count = input.read(block);
                        if (count == -1) break;
                        if (count == 0) continue;
                        // Stops as soon as the stream would run past the chosen variant's length.
                        if (count > expectedLength[variant] - sourceCopied) {
                            throw new IOException("Steam asset too large");
                        }
                        sourceDigest.update(block, 0, count);
                        // Collect the bytes of each row's source range as the stream passes it.
                        for (Row row : rows) {
                            long offset = row.sourceOffset[variant];
                            // Overlap of this block with the row range. For example, sourceCopied
                            // 65536, count 65536, offset 100000, sourceSize 50000 gives start
                            // 100000 and end 131072, so 31072 bytes are copied from block index
                            // 34464 into row.data at 0.
                            long start = Math.max(sourceCopied, offset);
                            long end = Math.min(
                                    sourceCopied + count, offset + row.sourceSize);
                            if (start < end) {
                                int length = (int) (end - start);
                                System.arraycopy(block, (int) (start - sourceCopied),
                                        row.data, (int) (start - offset), length);
                                row.filled += length;
                            }
                        }
                        sourceCopied += count;
                    }
                }
                if (sourceCopied != expectedLength[variant]
                        || !MessageDigest.isEqual(sourceDigest.digest(),
                        expectedHash[variant])) {
                    throw new IOException("Steam asset differs");
                }
                for (Row row : rows) {
                    // filled equal to sourceSize shows the whole range was seen before its hash is
                    // checked.
                    if (row.filled != row.sourceSize
                            || !MessageDigest.isEqual(
                            SteamExactTextures.hash(row.data), row.sourceHash[variant])) {
                        throw new IOException("outline source differs");
                    }
                    // The mesh is the prefix before the vertex block, the rebuilt block, and the
                    // suffix. For example, sourceSize 5000, vertex 200, count 100 gives remaining
                    // 1600 placed at 4600, for a total of 6200, which equals size.
                    byte[] repaired = vertices(row.data, row.vertex, row.count);
                    byte[] mesh = new byte[row.size];
                    System.arraycopy(row.data, 0, mesh, 0, row.vertex);
                    System.arraycopy(repaired, 0, mesh, row.vertex, repaired.length);
                    int remaining = row.sourceSize - row.vertex - row.count * 32;
                    System.arraycopy(row.data, row.vertex + row.count * 32,
                            mesh, row.vertex + repaired.length, remaining);
                    for (Edit edit : row.edits[variant]) {
                        // Each edit must actually change its byte; an edit that would leave the
                        // byte unchanged fails the run.
                        if ((mesh[edit.offset] & 0xff) == edit.value) {
                            throw new IOException("redundant outline edit");
                        }
                        mesh[edit.offset] = (byte) edit.value;
                    }
                    if (!MessageDigest.isEqual(
                            SteamExactTextures.hash(mesh), row.targetHash)) {
                        throw new IOException("outline mesh differs");
                    }
                    // The target range in the copied base must still be all zeros.
                    file.seek(row.dst);
                    // Reads the target range in 64 KiB blocks and checks every byte.
                    for (int left = row.size; left > 0; ) {
                        int length = Math.min(left, block.length);
                        file.readFully(block, 0, length);
                        for (int index = 0; index < length; index++) {
                            if (block[index] != 0) throw new IOException("outline target not blank");
                        }
                        left -= length;
                    }
                    // Seeks again because readFully advanced the pointer past the range just
                    // checked.
                    file.seek(row.dst);
                    file.write(mesh);
                }
                // outputHash from the plan header is the expected hash of the whole finished file.
                // fileHash moves the file pointer, so this runs after all rows are written.
                if (file.length() != LENGTH || !MessageDigest.isEqual(
                        fileHash(file), outputHash)) {
                    throw new IOException("partial shared1 asset differs");
                }
                // Syncing before close and move puts the data on disk before the file appears
                // under its final name.
                file.getFD().sync();
                file.close();
                // Without options, Files.move fails if the output path has appeared since the
                // earlier check.
                Files.move(temporary, path);
                promoted = true;
            } finally {
                if (!promoted) Files.deleteIfExists(temporary);
            }
        } finally {
            planInput.close();
        }
    }

    /**
     * Only the static restore method is used, so the class has no instances.
     */
    private SteamShared1OutlineMeshes() {
    }
}
