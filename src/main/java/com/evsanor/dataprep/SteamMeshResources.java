/*
 * Rebuilds 50 mesh files. It takes template entries from a base OBB and fills zero-filled byte
 * ranges in them with bytes cut from two entries of a source ZIP, following a binary plan. restore
 * checks the base OBB and the plan against fixed SHA-256 digests, then parses the plan into Mesh
 * and Range records. It then finds the asset and resource entries in the ZIP and streams each once
 * through collect to fill every Range buffer. Finally it patches each template and checks the
 * result digest. restoreToDirectory runs restore first, writes the meshes into a staging directory
 * and moves that directory into place. Any mismatch or exceeded limit ends in an IOException.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SteamMeshResources {
    /**
     * Each mesh is patched from exactly this many ranges; the plan format carries no per-mesh
     * range count.
     */
    private static final int RANGES = 2;
    /**
     * The plan's mesh count field must equal this value exactly.
     */
    private static final int MESHES = 50;
    /**
     * Exact byte length required of the resource entry, and the upper bound for the end of any
     * range read from it.
     */
    private static final long STREAM_SIZE = 113_115_008L;
    private static final int MAX_SOURCE_ZIP_BYTES = 1_073_741_824;
    private static final int MAX_BASE_BYTES = 16_777_216;
    private static final int MAX_ZIP_ENTRIES = 20_000;
    /**
     * Caps a single range and also a template read from the base OBB.
     */
    private static final int MAX_MESH_BYTES = 8_388_608;
    /**
     * Caps the sum of all range sizes, which bounds the buffers allocated while the plan is
     * parsed.
     */
    private static final int MAX_TOTAL_MESH_BYTES = 16_777_216;

    /**
     * Eight-byte header the plan must start with.
     */
    private static final byte[] MAGIC = {
        'O', 'B', 'S', 'M',
        'E', '0', '0', '1'
    };
    /**
     * Lowercase hex SHA-256 digests, compared with hex() of the whole base OBB file and the whole
     * plan file.
     */
    private static final String BASE_SHA =
        "ca36181d234fe22d0d565bd2bc199d7fab1be4e880e3276083b43c071f66716d";
    private static final String PLAN_SHA =
        "f9f08f2a77b87a9c99e0f3e52d205f3a7bdef80d94b91bede0dd2aba07875cba";

    /**
     * One slice to copy: size bytes from a source file (code 0 for the asset entry, 1 for the
     * resource entry) at a per-variant offset, written at target in the mesh template. hash covers
     * the slice; data and filled are the buffer and the byte count that collect fills.
     */
    private static final class Range {
        int target;
        int size;
        int linuxFile;
        long linuxOffset;
        int windowsFile;
        long windowsOffset;
        byte[] hash;

        byte[] data;
        int filled;
    }

    /**
     * Plan record naming a base OBB entry by a 32-character hex name, with the digests of that
     * template before and after patching.
     */
    private static final class Mesh {
        String name;
        byte[] templateHash;
        byte[] resultHash;
        Range[] ranges;
    }

    /**
     * Accepts either of two whole-file digests of the base OBB.
     */
    private static boolean compatibleBaseHash(String actualHash) {
        return BASE_SHA.equals(actualHash)
            || "f0bb1f860804e25687085bca64a4554fc292bd03129eb0bb2303a277da52e003".equals(
                actualHash);
    }

    /**
     * STREAM_FILE and ASSET_FILE are the only valid values of Range.linuxFile and
     * Range.windowsFile.
     */
    private static final int STREAM_FILE = 1;

    private static final int ASSET_FILE = 0;

    /**
     * ASSET1 and ASSET2 are the two accepted lengths of the asset entry. The length found decides
     * which offset set and which digest are used.
     */
    private static final long ASSET1 = 50_251_684L;

    private static final long ASSET2 = 56_239_204L;
    /**
     * Every Java platform must support SHA-256, so the checked exception is rethrown as an error.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }
    private static byte[] hash(byte[] data) {
        return digest().digest(data);
    }
    /**
     * Two lowercase digits per byte, high nibble first; for example, byte 0xA5 gives "a5".
     */
    private static String hex(byte[] data) {
        final char[] DIGITS = "0123456789abcdef".toCharArray();
        char[] value = new char[data.length * 2];
        for (int index = 0; index < data.length; ++index) {
            value[index * 2] = DIGITS[(data[index] & 0xFF) >>> 4];
            value[index * 2 + 1] = DIGITS[data[index] & 0x0F];
        }
        return new String(value);
    }
    /**
     * Reads to end of stream and fails as soon as more than limit bytes arrive. Comparing count
     * with limit - total, rather than total + count with limit, keeps the check free of int
     * overflow.
     */
    private static byte[] read(InputStream input, int limit)
    throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65_536];
        int total = 0;
        for (;;) {
            int count = input.read(buffer);
            if (count == -1)
                return output.toByteArray();
            // A zero-length read is not end of stream, so the loop just reads again.
            if (count == 0)
                continue;
            if (count > limit - total)
                throw new IOException("input too large");
            output.write(buffer, 0, count);
            total += count;
        }
    }
    private static byte[] file(File input, int limit)
    throws IOException {
        try (InputStream stream = new FileInputStream(input)) {
            return read(stream, limit);
        }
    }
    /**
     * The entry must declare its size in advance, within limit, and then deliver exactly that many
     * bytes, so a header that disagrees with the data is rejected.
     */
    private static byte[] entry(ZipFile zip, ZipEntry value, int limit)
    throws IOException {
        if (value == null || value.isDirectory()
            || value.getSize() < 0 || value.getSize() > limit)
            throw new IOException("invalid ZIP entry");
        try (InputStream input = zip.getInputStream(value)) {
            byte[] result = read(input, limit);
            if (result.length != value.getSize())
                throw new IOException("truncated ZIP entry");
            return result;
        }
    }
    private static byte[] bytes(DataInputStream input, int count)
    throws IOException {
        byte[] result = new byte[count];
        input.readFully(result);
        return result;
    }
    /**
     * Returns the prefix of the directory holding asset, or null when path is not that asset. The
     * bare asset name gives an empty prefix. A path ending in the data directory plus asset gives
     * everything before the asset name, trailing slash included.
     */
    private static String rootFor(String path, String asset) {
        if (path.equals(asset))
            return "";
        String data = "Dorritia_Data/" + asset;
        if (path.equals(data) || path.endsWith("/" + data))
            return path.substring(0, path.length() - asset.length());
        return null;
    }
    // Streams the source entry once, hashing it and copying every planned
    // range that lives in this source file into its mesh buffer.
    private static void collect(ZipFile zip, ZipEntry value, long size,
    byte[] expected, int wantedFile, boolean asset1, List<Mesh> meshes)
    throws IOException {
        // The declared size must match the expected length before any data is read.
        if (value == null || value.isDirectory()
            || value.getSize() != size)
            throw new IOException("invalid mesh source");
        MessageDigest check = digest();
        byte[] buffer = new byte[65_536];
        long position = 0;
        try (InputStream input = zip.getInputStream(value)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (count == 0)
                    continue;
                // Extra bytes fail at once instead of only at the final size check.
                if (count > size - position)
                    throw new IOException("mesh source too large");
                check.update(buffer, 0, count);
                for (Mesh mesh : meshes) {
                    for (Range item : mesh.ranges) {
                        // asset1 selects the windows file code and offset, otherwise the linux
                        // ones. Ranges that name the other source file are skipped here and filled
                        // by the other collect call.
                        int file = asset1 ? item.windowsFile : item.linuxFile;
                        if (file != wantedFile)
                            continue;
                        long offset = asset1
                            ? item.windowsOffset : item.linuxOffset;
                        // Intersects the range [offset, offset + size) with the chunk [position,
                        // position + count). For example, a 50-byte range at offset 100 and a
                        // chunk starting at position 120 copy 30 bytes from buffer index 0 into
                        // data index 20.
                        long overlapStart = Math.max(offset, position);
                        long overlapEnd = Math.min(offset + item.size,
                            position + count);
                        if (overlapStart < overlapEnd) {
                            int length = (int) (overlapEnd - overlapStart);
                            System.arraycopy(buffer,
                                (int) (overlapStart - position),
                                item.data, (int) (overlapStart - offset),
                                length);
                            // Each source byte is seen once, so filled reaches size only when the
                            // whole range was covered; restore checks this.
                            item.filled += length;
                        }
                    }
                }
                position += count;
            }
        }
        // A position below size means the stream ended early; the digest is compared with the
        // plan's value using MessageDigest.isEqual.
        if (position != size
            || !MessageDigest.isEqual(check.digest(), expected))
            throw new IOException("mesh source checksum differs");
    }
    public static Map<String, byte[]> restore(File baseObb, File steamZip,
    File planFile)
    throws IOException {
        // The whole base OBB, up to 16 MiB, is read only to hash it, before any other input is
        // touched.
        if (!baseObb.isFile() || baseObb.length() > MAX_BASE_BYTES
            || !compatibleBaseHash(hex(hash(file(baseObb, MAX_BASE_BYTES)))))
            throw new IOException("incompatible base OBB");
        // The plan is capped at 1 MiB and must hash to PLAN_SHA before it is parsed.
        byte[] planBytes = file(planFile, 1_048_576);
        if (!hex(hash(planBytes)).equals(PLAN_SHA))
            throw new IOException("incompatible mesh plan");
        if (!steamZip.isFile() || steamZip.length() <= 0
            || steamZip.length() > MAX_SOURCE_ZIP_BYTES)
            throw new IOException("invalid Steam ZIP size");
        try (ZipFile obb = new ZipFile(baseObb);
             ZipFile steam = new ZipFile(steamZip);
             DataInputStream input = new DataInputStream(
                 new ByteArrayInputStream(planBytes))) {
            // Plan layout, big-endian as DataInputStream reads it: 8-byte magic, int mesh count,
            // and 32-byte digests of the two asset variants and of the resource entry. Then, per
            // mesh, a 32-byte ASCII name, template and result digests, and two 64-byte range
            // records. That totals 108 + 50 × 224 = 11,308 bytes, which the trailing-data check
            // enforces.
            if (!Arrays.equals(bytes(input, MAGIC.length), MAGIC)
                || input.readInt() != MESHES)
                throw new IOException("invalid mesh plan");
            byte[] asset1Hash = bytes(input, 32);
            byte[] asset2Hash = bytes(input, 32);
            byte[] streamHash = bytes(input, 32);
            List<Mesh> meshes = new ArrayList<>();
            Set<String> names = new HashSet<>();
            int total = 0;
            for (int index = 0; index < MESHES; ++index) {
                Mesh mesh = new Mesh();
                mesh.name = new String(bytes(input, 32), "US-ASCII");
                mesh.templateHash = bytes(input, 32);
                mesh.resultHash = bytes(input, 32);
                mesh.ranges = new Range[RANGES];
                // Lowercase hex only, so the name stays one path component when appended to the
                // OBB path and resolved under the staging directory. Duplicate names are rejected.
                if (!mesh.name.matches("[0-9a-f]{32}")
                    || !names.add(mesh.name))
                    throw new IOException("invalid mesh name");
                for (int item = 0; item < RANGES; ++item) {
                    Range range = new Range();
                    range.target = input.readInt();
                    range.size = input.readInt();
                    range.linuxFile = input.readInt();
                    range.linuxOffset = input.readLong();
                    range.windowsFile = input.readInt();
                    range.windowsOffset = input.readLong();
                    range.hash = bytes(input, 32);
                    // Each offset must leave room for size bytes in its source. An asset-file
                    // offset is bounded by ASSET2 for linux and by ASSET1 for windows, and a
                    // resource offset by STREAM_SIZE; a 100-byte resource range may start at most
                    // at STREAM_SIZE - 100. target is checked against the template length later.
                    if (range.target < 0 || range.size <= 0
                        || range.size > MAX_MESH_BYTES
                        || range.linuxFile < ASSET_FILE
                        || range.linuxFile > STREAM_FILE
                        || range.windowsFile < ASSET_FILE
                        || range.windowsFile > STREAM_FILE
                        || range.linuxOffset < 0 || range.windowsOffset < 0
                        || range.linuxOffset
                            > (range.linuxFile == ASSET_FILE ? ASSET2 : STREAM_SIZE) - range.size
                        || range.windowsOffset
                            > (range.windowsFile == ASSET_FILE ? ASSET1 : STREAM_SIZE) - range.size)
                        throw new IOException("invalid mesh range");
                    // With each size at most 8 MiB, the int sum cannot overflow before this check
                    // stops it.
                    total += range.size;
                    if (total > MAX_TOTAL_MESH_BYTES)
                        throw new IOException("mesh limit exceeded");
                    range.data = new byte[range.size];
                    mesh.ranges[item] = range;
                }
                meshes.add(mesh);
            }
            // Any byte after the last range record rejects the plan.
            if (input.read() != -1)
                throw new IOException("trailing mesh plan data");

            Set<String> steamNames = new HashSet<>();
            ZipEntry asset = null;
            ZipEntry stream = null;
            String assetRoot = null;
            String streamRoot = null;

            for (Enumeration<? extends ZipEntry> pairs =
                steam.entries();
                 pairs.hasMoreElements(); ) {
                ZipEntry candidate = pairs.nextElement();
                String name = candidate.getName();
                // At most MAX_ZIP_ENTRIES names are accepted. A name is rejected if it starts with
                // a slash, contains a backslash or colon, or repeats an earlier name.
                if (steamNames.size() >= MAX_ZIP_ENTRIES
                    || name.startsWith("/") || name.indexOf('\\') >= 0
                    || name.indexOf(':') >= 0
                    || !steamNames.add(name))
                    throw new IOException("unsafe or duplicate ZIP entry");
                // Empty, "." and ".." components are rejected. A directory entry's trailing slash
                // yields no empty component because split drops trailing empty strings.
                for (String component : name.split("/")) {
                    if (component.isEmpty() || component.equals(".")
                        || component.equals(".."))
                        throw new IOException("unsafe ZIP path");
                }
                // A second match for either file name fails rather than choosing one.
                String first = rootFor(name, "sharedassets1.assets");
                if (first != null) {
                    if (asset != null)
                        throw new IOException("multiple asset roots");
                    assetRoot = first;
                    asset = candidate;
                }
                String resource = rootFor(name,
                    "sharedassets1.assets.resS");
                if (resource != null) {
                    if (stream != null)
                        throw new IOException("multiple stream roots");
                    streamRoot = resource;
                    stream = candidate;
                }
            }
            // Both entries must exist and sit under the same root prefix.
            if (asset == null || stream == null
                || !assetRoot.equals(streamRoot))
                throw new IOException("missing or conflicting Steam data");

            // The asset entry's size picks the variant, which in turn picks the offsets and the
            // digest below.
            boolean asset1;
            if (asset.getSize() == ASSET1)
                asset1 = true;
            else if (asset.getSize() == ASSET2)
                asset1 = false;
            else
                throw new IOException("unsupported Steam asset");

            // The asset entry is streamed first and the resource entry second; between the two
            // calls every range is filled from the file it names.
            collect(steam, asset, asset.getSize(),
                asset1 ? asset1Hash : asset2Hash,
                ASSET_FILE, asset1, meshes);
            collect(steam, stream, STREAM_SIZE, streamHash,
                STREAM_FILE, asset1, meshes);

            Map<String, byte[]> result = new LinkedHashMap<>();
            // Templates come from assets/bin/Data/ in the OBB and must match their planned digest
            // before patching.
            for (Mesh mesh : meshes) {
                byte[] source = entry(obb,
                    obb.getEntry("assets/bin/Data/" + mesh.name),
                    MAX_MESH_BYTES);
                if (!MessageDigest.isEqual(hash(source), mesh.templateHash))
                    throw new IOException("mesh template differs");
                // Marks template bytes already patched for this mesh.
                BitSet sourceCoverage = new BitSet(source.length);
                for (Range range : mesh.ranges) {
                    // A range must be fully collected, match its digest and fit inside the
                    // template. The fit condition target + size ≤ length is written as a
                    // subtraction to avoid overflow.
                    if (range.filled != range.size
                        || !MessageDigest.isEqual(hash(range.data), range.hash)
                        || range.target > source.length - range.size)
                        throw new IOException("mesh range differs");
                    // Any marked byte at or after target inside the new span means overlap. For
                    // example, with 10..19 patched, a range at 15 of size 10 finds bit 15, which
                    // is below 25, and is rejected.
                    int previousCoverage = sourceCoverage.nextSetBit(range.target);
                    if (previousCoverage >= 0
                        && previousCoverage < range.target + range.size)
                        throw new IOException("overlapping mesh ranges");
                    // Only zero-filled template bytes may be overwritten.
                    for (int scan = range.target;
                         scan < range.target + range.size; ++scan) {
                        if (source[scan] != 0)
                            throw new IOException("mesh target not blank");
                    }
                    System.arraycopy(range.data, 0,
                        source, range.target, range.size);
                    sourceCoverage.set(range.target, range.target + range.size);
                }
                // The result digest ties the template, both ranges and their placement together.
                if (!MessageDigest.isEqual(hash(source), mesh.resultHash))
                    throw new IOException("mesh result differs");
                // LinkedHashMap keeps plan order, which restoreToDirectory writes in.
                result.put(mesh.name, source);
            }
            return result;
        }
    }
    public static void restoreToDirectory(File baseObb, File steamZip,
    File planFile, File output)
    throws IOException {
        // The output path must not exist yet, and a link there counts as existing. Its parent must
        // be a directory.
        Path target = output.toPath().toAbsolutePath();
        Path parent = target.getParent();
        if (parent == null || !Files.isDirectory(parent)
            || Files.exists(target, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("output must be a new directory");
        // Restoring runs before anything is created on disk, so rejected input leaves no staging
        // directory.
        Map<String, byte[]> result = restore(baseObb, steamZip, planFile);
        // Staging sits in the output's parent, so publishing is a move within one directory.
        Path staging = Files.createTempDirectory(parent, ".evsanor-mesh-");
        try {
            for (Map.Entry<String, byte[]> mesh : result.entrySet()) {
                Path value = staging.resolve(mesh.getKey());
                // CREATE_NEW fails on an existing file. Each written file is read back and
                // compared by digest before publication.
                Files.write(value, mesh.getValue(),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
                if (!MessageDigest.isEqual(hash(file(value.toFile(), MAX_MESH_BYTES)),
                    hash(mesh.getValue())))
                    throw new IOException("staged mesh differs");
            }
            // The whole directory is published in one move; until then the target path does not
            // exist.
            Files.move(staging, target);
        } finally {
            // After a successful move the staging path is gone, so cleanup runs only when
            // publishing did not happen. It deletes just the names this call wrote, then the
            // directory itself.
            if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
                for (String name : result.keySet())
                    Files.deleteIfExists(staging.resolve(name));
                Files.deleteIfExists(staging);
            }
        }
    }
    private SteamMeshResources() {
    }
}
