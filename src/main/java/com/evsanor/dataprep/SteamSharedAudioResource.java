/*
 * Rebuilds a fixed-size shared resource by copying audio clip ranges and a trailing video block
 * out of a platform resource inside a ZIP, driven by a binary plan whose SHA-256 must equal PLAN.
 * restore parses and bounds-checks the plan, scans the ZIP for exactly one asset and one resource
 * under a single root, and picks the platform from the asset's size. It then streams the resource
 * once, scattering each overlapping chunk into Storage. Afterwards it patches Windows video bytes
 * and checks the video, each clip and the whole output against the plan's digests before
 * returning. Storage hides whether the output lives in a byte array or a temporary file.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Rebuilds sharedassets1.resource from a Linux or Windows Steam ZIP using a
 * digest-locked plan. The plan lists the audio clip ranges to copy out of the
 * platform's resource file; the last 8740 bytes of that file are copied as the
 * video block. The output goes to memory or to a temporary file.
 */
public final class SteamSharedAudioResource {
    /**
     * Hex SHA-256 of the only accepted plan; any other plan bytes are rejected before any field is
     * parsed.
     */
    private static final String PLAN = "57a8feb4f98d9eb6692c208dd32d9f92556d52b41cb682936b03324945bd9883";
    /**
     * Exact byte length the source resource entry must have on both platforms; clip source offsets
     * and the video source range are bounded by it.
     */
    private static final long RESOURCE_SIZE = 60_845_700L;

    private SteamSharedAudioResource() {}

    /**
     * One plan record: target is its offset in the output, linux and windows its offsets in each
     * platform's source, hash its expected SHA-256. filled counts bytes copied while streaming, so
     * restore can confirm the whole clip arrived.
     */
    private static final class Clip {
        long target;
        long linux;
        long windows;
        int size;
        byte[] hash;
        int filled;
    }

    /**
     * Fixed-length output sink: with no temp file it holds everything in memory, otherwise in a
     * RandomAccessFile, and exactly one of memory and file is non-null. Offsets are cast to int
     * for the array, which holds because length is an int.
     */
    private static final class Storage implements Closeable {
        final byte[] memory;
        final RandomAccessFile file;
        final int length;

        Storage(int length, File tempFile) throws IOException {
            this.length = length;
            if (tempFile == null) {
                memory = new byte[length];
                file = null;
                return;
            }
            var path = tempFile.toPath();
            // Symbolic links and non-regular files are refused without following links, so the
            // caller must create the temporary file beforehand.
            if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("invalid temporary audio file");
            memory = null;
            file = new RandomAccessFile(tempFile, "rw");
            // Truncating first drops any previous contents before the file is sized to the output
            // length.
            file.setLength(0);
            file.setLength(length);
        }

        void put(long offset, byte[] data, int from, int count) throws IOException {
            if (memory != null) System.arraycopy(data, from, memory, (int) offset, count);
            else {
                file.seek(offset);
                file.write(data, from, count);
            }
        }

        int get(long offset) throws IOException {
            if (memory != null) return memory[(int) offset] & 0xff;
            file.seek(offset);
            return file.readUnsignedByte();
        }

        void set(long offset, int value) throws IOException {
            if (memory != null) memory[(int) offset] = (byte) value;
            else {
                file.seek(offset);
                file.write(value);
            }
        }

        /**
         * SHA-256 of count bytes from offset; the file branch reads in 64 KiB chunks with
         * readFully, so a region running past the end throws rather than hashing fewer bytes.
         */
        byte[] checksum(long offset, int count) throws IOException {
            var digest = digest();
            if (memory != null) digest.update(memory, (int) offset, count);
            else {
                file.seek(offset);
                byte[] buffer = new byte[65536];
                while (count > 0) {
                    var read = Math.min(count, buffer.length);
                    file.readFully(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    count -= read;
                }
            }
            return digest.digest();
        }

        @Override public void close() throws IOException {
            if (file != null) file.close();
        }
    }

    /**
     * Returns the rebuilt resource as an in-memory array.
     */
    public static byte[] restore(File steamZip, File planFile) throws IOException {
        return restore(steamZip, planFile, null);
    }

    /**
     * Writes the rebuilt resource into tempFile; restore returns null in this mode because Storage
     * then has no memory array, so the result is dropped.
     */
    public static void restoreToFile(File steamZip, File planFile, File tempFile)
            throws IOException {
        if (tempFile == null) throw new IOException("missing temporary audio file");
        restore(steamZip, planFile, tempFile);
    }

    private static byte[] restore(File steamZip, File planFile, File tempFile) throws IOException {
        // The plan's digest is compared with PLAN before any of its fields are trusted.
        var planBytes = SteamExactTextures.file(planFile, 1 << 20);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN))
            throw new IOException("incompatible shared audio plan");
        // The ZIP must be a non-empty regular file no larger than 1 GiB.
        if (!steamZip.isFile() || steamZip.length() <= 0L || steamZip.length() > (1L << 30))
            throw new IOException("invalid Steam ZIP");

        try (var zip = new ZipFile(steamZip); var input = new DataInputStream(new ByteArrayInputStream(planBytes))) {
            // Header is an 8-byte magic followed by the clip count, which must be 118 to match the
            // loop below.
            if (!Arrays.equals(SteamExactTextures.bytes(input, 8),
                    new byte[] {'O', 'B', 'S', 'S', 'A', '0', '0', '1'}) ||
                    input.readInt() != 118)
                throw new IOException("invalid shared audio plan");
            byte[] linuxAsset = SteamExactTextures.bytes(input, 32);
            byte[] linuxResource = SteamExactTextures.bytes(input, 32);
            byte[] windowsAsset = SteamExactTextures.bytes(input, 32);
            byte[] windowsResource = SteamExactTextures.bytes(input, 32);
            int resourceSize = input.readInt();
            int videoOffset = input.readInt();
            byte[] resourceHash = SteamExactTextures.bytes(input, 32);
            byte[] videoHash = SteamExactTextures.bytes(input, 32);
            // The video sits at the end: 50,848,708 − 50,839,968 = 8,740 bytes, the same length as
            // the source's trailing block.
            if (resourceSize != 50_848_708 || videoOffset != 50_839_968 ||
                    resourceSize - videoOffset != 8740) throw new IOException("invalid audio resource size");

            var clips = new ArrayList<Clip>();
            long previous = 0L;
            for (int i = 0; i < 118; i++) {
                var clip = new Clip();
                clip.target = input.readLong();
                clip.linux = input.readLong();
                clip.windows = input.readLong();
                clip.size = input.readInt();
                clip.hash = SteamExactTextures.bytes(input, 32);
                // Per clip: size from 1 byte to 8 MiB; targets ascending, starting less than 32
                // bytes after the previous clip's end; the clip ends at or before videoOffset;
                // both source ranges fit inside RESOURCE_SIZE.
                if (clip.size <= 0 || clip.size > 8 << 20 || clip.target < previous ||
                        clip.target - previous >= 32 || clip.target > videoOffset - clip.size ||
                        clip.linux < 0 || clip.windows < 0 ||
                        clip.linux > RESOURCE_SIZE - clip.size ||
                        clip.windows > RESOURCE_SIZE - clip.size) throw new IOException("invalid audio range");
                // previous becomes the clip's end, e.g. target 100 with size 50 gives 150, so the
                // next clip must start between 150 and 181.
                previous = clip.target + clip.size;
                clips.add(clip);
            }
            // Clips must end exactly where the video begins, and the plan must have no trailing
            // bytes.
            if (previous != videoOffset || input.read() != -1) throw new IOException("invalid audio layout");

            String root = null;
            ZipEntry stdAsset = null, stdResource = null;
            var names = new HashSet<String>();
            for (var entries = zip.entries(); entries.hasMoreElements(); ) {
                var entry = entries.nextElement();
                var name = entry.getName();
                // Rejects absolute names, backslashes, colons, repeated names and more than 20,000
                // entries; empty, "." and ".." path segments are rejected just below.
                if (names.size() >= 20000 || name.startsWith("/") ||
                        name.indexOf('\\') >= 0 || name.indexOf(':') >= 0 || !names.add(name))
                    throw new IOException("unsafe ZIP entry");
                for (var part : name.split("/"))
                    if (part.isEmpty() || part.equals(".") || part.equals(".."))
                        throw new IOException("unsafe ZIP path");
                var assetRoot = SteamExactTextures.rootFor(name, "sharedassets1.assets");
                var resourceRoot = SteamExactTextures.rootFor(name, "sharedassets1.resource");
                // An asset match takes priority when choosing the root, and both files must share
                // that one root or the ZIP is rejected.
                resourceRoot = assetRoot != null ? assetRoot : resourceRoot;
                if (resourceRoot == null) continue;
                if (root != null && !root.equals(resourceRoot))
                    throw new IOException("conflicting roots");
                if (assetRoot != null) {
                    if (stdAsset != null) throw new IOException("duplicate asset");
                    stdAsset = entry;
                } else {
                    if (stdResource != null) throw new IOException("duplicate resource");
                    stdResource = entry;
                }
                root = resourceRoot;
            }
            if (stdAsset == null || stdResource == null) throw new IOException("missing Steam source");

            boolean windows;
            // The platform is inferred from the asset's declared size; any other size is
            // unsupported.
            if (stdAsset.getSize() == 50_251_684L) windows = true;
            else if (stdAsset.getSize() == 56_239_204L) windows = false;
            else throw new IOException("unsupported Steam asset");
            // The asset's digest must match the plan's digest for the detected platform before the
            // resource is read.
            if (!MessageDigest.isEqual(hashEntry(zip, stdAsset, stdAsset.getSize()),
                    windows ? windowsAsset : linuxAsset) || stdResource.isDirectory() ||
                    stdResource.getSize() != RESOURCE_SIZE)
                throw new IOException("Steam asset differs");

            try (var storage = new Storage(resourceSize, tempFile)) {
                var resourceDigest = digest();
                byte[] buffer = new byte[65536];
                long offset = 0L;
                int videoWritten = 0;
                try (var stream = zip.getInputStream(stdResource)) {
                    // Each chunk covers source bytes [offset, offset+read), and every clip's
                    // source range is intersected with it. The overlap [lo, hi) goes to target +
                    // (lo − from). Example: offset 65,536, read 65,536, clip from 100,000 size
                    // 50,000 gives lo 100,000 and hi 131,072, so 31,072 bytes from buffer index
                    // 34,464 land at target + 0.
                    for (int read; (read = stream.read(buffer)) != -1; ) {
                        if (read == 0) continue;
                        // Stops reading once the entry would inflate past its expected size.
                        if (read > RESOURCE_SIZE - offset) throw new IOException("resource too large");
                        resourceDigest.update(buffer, 0, read);
                        for (var clip : clips) {
                            long from = windows ? clip.windows : clip.linux;
                            long lo = Math.max(offset, from);
                            long hi = Math.min(offset + read, from + clip.size);
                            if (lo < hi) {
                                storage.put(clip.target + lo - from, buffer, (int) (lo - offset), (int) (hi - lo));
                                clip.filled += (int) (hi - lo);
                            }
                        }
                        // The video block is the last 8740 bytes of the Steam resource.
                        long videoFrom = RESOURCE_SIZE - 8740;
                        // The video range is mapped the same way, onto videoOffset + (lo −
                        // videoFrom).
                        long lo = Math.max(offset, videoFrom);
                        long hi = Math.min(offset + read, RESOURCE_SIZE);
                        if (lo < hi) {
                            storage.put(videoOffset + lo - videoFrom, buffer,
                                    (int) (lo - offset), (int) (hi - lo));
                            videoWritten += (int) (hi - lo);
                        }
                        offset += read;
                    }
                }
                // The whole source must have been read, the full video copied, and the source
                // digest must match the platform's expected digest.
                if (offset != RESOURCE_SIZE || videoWritten != 8740 ||
                        !MessageDigest.isEqual(resourceDigest.digest(), windows ? windowsResource : linuxResource))
                    throw new IOException("Steam resource differs");
                // The Windows copy has 0xb4 where the restored video expects 0x70.
                if (windows) for (int i = 0; i < 7; i++) {
                    // Patches bytes videoOffset + 252 through + 258, each of which must read 0xb4
                    // first.
                    long position = videoOffset + 252 + i;
                    if (storage.get(position) != 0xb4)
                        throw new IOException("unexpected video data");
                    storage.set(position, 0x70);
                }
                // The video is checked after the patch, so both platforms must produce identical
                // bytes here.
                if (!MessageDigest.isEqual(storage.checksum(videoOffset, 8740), videoHash))
                    throw new IOException("video differs");
                for (var clip : clips) {
                    // Each clip must be completely filled, start with the bytes "FSB5" and match
                    // its own digest.
                    if (clip.filled != clip.size || storage.get(clip.target) != 'F' ||
                            storage.get(clip.target + 1) != 'S' ||
                            storage.get(clip.target + 2) != 'B' ||
                            storage.get(clip.target + 3) != '5' ||
                            !MessageDigest.isEqual(storage.checksum(clip.target, clip.size), clip.hash))
                        throw new IOException("audio clip differs");
                }
                // Final digest over the whole output, which also covers the gap bytes between
                // clips that the copy loop never writes.
                if (!MessageDigest.isEqual(storage.checksum(0, resourceSize), resourceHash))
                    throw new IOException("reconstructed resource differs");
                // Null when the output was written to a temporary file.
                byte[] exact = storage.memory;
                // Closed explicitly before returning; the enclosing try blocks close them again.
                storage.close();
                input.close();
                zip.close();
                return exact;
            }
        }
    }

    /**
     * Streams the entry and returns its SHA-256, requiring both its declared size and the bytes
     * actually read to equal expectedSize; null and directory entries are rejected.
     */
    static byte[] hashEntry(ZipFile zip, ZipEntry entry, long expectedSize) throws IOException {
        if (entry == null || entry.isDirectory() || entry.getSize() != expectedSize)
            throw new IOException("invalid Steam asset");
        var messageDigest = digest();
        long read = 0; var buffer = new byte[65536];
        try (var input = zip.getInputStream(entry)) {
            for (int n; (n = input.read(buffer)) != -1; ) {
                if (n == 0) continue;
                if (n > expectedSize - read) throw new IOException("oversized source");
                messageDigest.update(buffer, 0, n); read += n;
            }
        }
        if (read != expectedSize) throw new IOException("truncated source");
        return messageDigest.digest();
    }

    /**
     * Every Java platform must support SHA-256, so a missing algorithm is treated as impossible.
     */
    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }
}
