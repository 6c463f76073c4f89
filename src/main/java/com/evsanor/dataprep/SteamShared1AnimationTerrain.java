/*
 * Rebuilds a fixed-length asset file by copying a base file into a temporary file and overwriting
 * thirteen destination ranges with bytes taken from one entry of a Steam ZIP and patched by
 * single-byte edits. restore validates the plan's digest and layout, copies and hashes the base,
 * picks the Linux or Windows source layout from the ZIP entry's size, then streams that entry
 * once. Each range buffers its bytes and calls restoreRange the moment it is full. restoreRange
 * checks source and target digests and refuses to alter non-zero bytes already present. Only a
 * fully verified, synced temporary file is moved to the new output path.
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
 * Restores thirteen byte-addressed SharedAssets1 metadata ranges from the
 * Linux or Windows Steam asset.  The plan holds the exact byte replacements
 * for either side; it is checked before either input is opened.
 */
public final class SteamShared1AnimationTerrain {
    private static final String PLAN = "7da8e6a43ca0d9a3a1738c79ce707b3072d1b3d3ca721e51f34b6b827b1ff4da";
    /**
     * LENGTH is the exact size of both the base and the output, COUNT the number of ranges the
     * plan must hold, WINDOW the largest permitted range size, and EDITS the most byte edits
     * allowed per range and side.
     */
    private static final int LENGTH = 122379840, COUNT = 13, WINDOW = 12582912, EDITS = 12000;

    private static final class Edit { int offset, value; }
    /**
     * One destination range: dst and size place it in the output, and linux and windows are its
     * start in each source layout. Index 0 of sourceHash and edits belongs to Linux and index 1 to
     * Windows. data collects source bytes while streaming, filled counts how many have arrived,
     * and data is set back to null once the range is written.
     */
    private static final class Range {
        int dst, size;
        long linux, windows;
        byte[][] sourceHash = new byte[2][];
        byte[] targetHash;
        List<Edit>[] edits;
        byte[] data;
        int filled;
    }

    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    /**
     * Hashes the whole file from offset 0 with SHA-256, leaving the file pointer at its end;
     * restore uses it on the finished output, so the check covers every byte and not just the
     * written ranges.
     */
    private static byte[] fileHash(RandomAccessFile file) throws IOException {
        MessageDigest digest = digest();
        byte[] data = new byte[65536];
        file.seek(0);
        for (int read; (read = file.read(data)) != -1;)
            if (read > 0) digest.update(data, 0, read);
        return digest.digest();
    }

    /**
     * Called once per range, when all size source bytes are buffered; the buffer must match the
     * chosen side's source digest, and the edited buffer must match targetHash before the output
     * is touched.
     */
    private static void restoreRange(Range range, boolean windows, RandomAccessFile out)
            throws IOException {
        if (!MessageDigest.isEqual(SteamExactTextures.hash(range.data),
                range.sourceHash[windows ? 1 : 0]))
            throw new IOException("animation terrain source differs");
        for (Edit edit : range.edits[windows ? 1 : 0]) {
            // An edit that would write the value already present is rejected, so every edit in the
            // plan must change a byte.
            if ((range.data[edit.offset] & 0xff) == edit.value)
                throw new IOException("reference edit is redundant");
            range.data[edit.offset] = (byte) edit.value;
        }
        if (!MessageDigest.isEqual(SteamExactTextures.hash(range.data), range.targetHash))
            throw new IOException("metadata reconstruction differs");
        // The output already holds the base copy at this point, and it is read back in chunks of
        // at most 65536 bytes starting at dst.
        out.seek(range.dst);
        byte[] old = new byte[65536];
        // non-zero bytes already in the output must match the reconstruction
        for (int offset = 0; offset < range.size; ) {
            int length = Math.min(65536, range.size - offset);
            out.readFully(old, 0, length);
            for (int index = 0; index < length; index++) {
                int value = old[index] & 0xff;
                if (value != 0 && value != (range.data[offset + index] & 0xff))
                    throw new IOException("retained metadata differs");
            }
            offset += length;
        }
        out.seek(range.dst);
        out.write(range.data);
        // Dropping the buffer frees its memory and marks the range as written; restore later
        // requires data to be null for every range.
        range.data = null;
    }

    /**
     * Requires that the output does not exist yet and that its parent directory does; each failure
     * throws an IOException with a fixed message, and no temporary file is left behind.
     */
    public static void restore(File base, File zip, File plan, File output) throws IOException {
        byte[] planData = SteamExactTextures.file(plan, 262144);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(planData)).equals(PLAN))
            throw new IOException("incompatible animation terrain plan");
        Path target = output.toPath().toAbsolutePath(), parent = target.getParent();
        if (parent == null || !Files.isDirectory(parent) || Files.exists(target,
                LinkOption.NOFOLLOW_LINKS)) throw new IOException("output must be new");
        // The plan is read big-endian as DataInputStream reads it: an eight-byte magic, LENGTH and
        // COUNT, the digests required of the base and of the finished file, each source layout's
        // length and whole-entry digest, then COUNT range records.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(planData))) {
            if (!Arrays.equals(SteamExactTextures.bytes(in, 8),
                        new byte[] {'O','B','S','1','R','0','0','1'}) ||
                    in.readInt() != LENGTH || in.readInt() != COUNT)
                throw new IOException("invalid metadata plan");
            byte[] linuxAsset = SteamExactTextures.bytes(in, 32),
                    windowsAsset = SteamExactTextures.bytes(in, 32);
            long linuxLength = in.readLong();
            byte[] linuxArchive = SteamExactTextures.bytes(in, 32);
            long windowsLength = in.readLong();
            byte[] windowsArchive = SteamExactTextures.bytes(in, 32);
            List<Range> ranges = new ArrayList<Range>();
            int previous = 0;
            for (int index = 0; index < COUNT; index++) {
                Range range = new Range();
                range.dst = in.readInt(); range.size = in.readInt();
                range.linux = in.readLong(); range.windows = in.readLong();
                range.sourceHash[0] = SteamExactTextures.bytes(in, 32);
                range.sourceHash[1] = SteamExactTextures.bytes(in, 32);
                range.targetHash = SteamExactTextures.bytes(in, 32);
                // Ranges must come in ascending, non-overlapping destination order and fit inside
                // the output and both source lengths; the limits are written as subtractions so
                // the int sums cannot overflow. For example dst 1000 with size 500 sets previous
                // to 1500, so the next dst must be at least 1500. Source starts need not be
                // ordered.
                if (range.size <= 0 || range.size > WINDOW || range.dst < previous ||
                        range.dst > LENGTH - range.size || range.linux < 0 ||
                        range.windows < 0 ||
                        range.linux > linuxLength - range.size ||
                        range.windows > windowsLength - range.size)
                    throw new IOException("invalid metadata range");
                previous = range.dst + range.size;
                @SuppressWarnings("unchecked")
                List<Edit>[] edits = new List[]{ new ArrayList<Edit>(),
                    new ArrayList<Edit>() };
                range.edits = edits;
                for (int side = 0; side < 2; side++) {
                    int count = in.readInt();
                    if (count < 0 || count > EDITS)
                        throw new IOException("invalid edit count");
                    int prior = -1;
                    for (int edit = 0; edit < count; edit++) {
                        Edit value = new Edit();
                        value.offset = in.readInt(); value.value = in.readUnsignedByte();
                        // Edit offsets must rise strictly and stay below size, so no byte is
                        // edited twice on one side.
                        if (value.offset <= prior || value.offset >= range.size)
                            throw new IOException("invalid edit offset");
                        prior = value.offset; edits[side].add(value);
                    }
                }
                ranges.add(range);
            }
            // The plan must end exactly after the last range record.
            if (in.read() != -1) throw new IOException("trailing metadata plan");
            if (Files.isSymbolicLink(base.toPath()) || !Files.isRegularFile(base.toPath(),
                    LinkOption.NOFOLLOW_LINKS) || base.length() != LENGTH)
                throw new IOException("invalid base asset");
            Path work = Files.createTempFile(parent, ".evsanor-shared1-anim-", ".tmp");
            boolean moved = false;
            try (RandomAccessFile out = new RandomAccessFile(work.toFile(), "rw");
                    InputStream baseIn = Files.newInputStream(base.toPath());
                    ZipFile archive = new ZipFile(zip)) {
                MessageDigest baseHash = digest();
                byte[] data = new byte[65536];
                long position = 0;
                // Copies the base into the temporary file while hashing it; the size test stops a
                // base that has grown since the length check before more than LENGTH bytes are
                // written.
                for (int read; (read = baseIn.read(data)) != -1;) {
                    if (read == 0) continue;
                    if (read > LENGTH - position) throw new IOException("base too large");
                    out.write(data, 0, read); baseHash.update(data, 0, read);
                    position += read;
                }
                if (position != LENGTH || !MessageDigest.isEqual(baseHash.digest(),
                        linuxAsset)) throw new IOException("base asset differs");
                Set<String> names = new HashSet<String>(); ZipEntry asset = null;
                // Every entry name is screened, not only the asset: at most 20000 distinct names,
                // with no leading slash, backslash, colon or empty, '.' or '..' segment. Exactly
                // one entry may be accepted by rootFor for sharedassets1.assets.
                for (Enumeration<? extends ZipEntry> entries = archive.entries();
                        entries.hasMoreElements();) {
                    ZipEntry current = entries.nextElement(); String name = current.getName();
                    if (names.size() >= 20000 || name.startsWith("/") || name.indexOf('\\') >= 0
                            || name.indexOf(':') >= 0 || !names.add(name))
                        throw new IOException("unsafe Steam ZIP");
                    for (String part : name.split("/"))
                        if (part.isEmpty() || part.equals(".") || part.equals(".."))
                            throw new IOException("unsafe Steam path");
                    if (SteamExactTextures.rootFor(name, "sharedassets1.assets") != null) {
                        if (asset != null) throw new IOException("duplicate Steam asset");
                        asset = current;
                    }
                }
                if (asset == null || asset.isDirectory()) throw new IOException("missing Steam asset");
                // Any size other than linuxLength selects the Windows layout, which then must
                // equal windowsLength; if both lengths were equal, the Linux layout would always
                // be chosen.
                boolean windows = asset.getSize() != linuxLength;
                if (windows && asset.getSize() != windowsLength)
                    throw new IOException("unsupported Steam asset");
                long expected = windows ? windowsLength : linuxLength;
                MessageDigest sourceHash = digest(); long offset = 0;
                try (InputStream source = archive.getInputStream(asset)) {
                    for (int read; (read = source.read(data)) != -1;) {
                        if (read == 0) continue;
                        if (read > expected - offset) throw new IOException("Steam asset too large");
                        sourceHash.update(data, 0, read);
                        // Each chunk covers source bytes offset to offset + read, and its overlap
                        // with a range's source window is copied into that range's buffer. For
                        // example offset 65536, read 65536, begin 100000 and size 50000 give part
                        // 100000 and end 131072, so 31072 bytes go from data index 34464 to range
                        // index 0.
                        for (Range range : ranges) {
                            long begin = windows ? range.windows : range.linux;
                            long part = Math.max(offset, begin);
                            long end = Math.min(offset + read, begin + range.size);
                            if (part < end) {
                                if (range.data == null) range.data = new byte[range.size];
                                int length = (int) (end - part);
                                System.arraycopy(data, (int) (part - offset), range.data,
                                        (int) (part - begin), length);
                                range.filled += length;
                                // Restoring as soon as a range fills lets its buffer be released
                                // mid-stream instead of holding all ranges until the end.
                                if (range.filled == range.size)
                                    restoreRange(range, windows, out);
                            }
                        }
                        offset += read;
                    }
                }
                // Ranges have already been written by now, so a length or digest mismatch here
                // still fails the run, and the finally block deletes the temporary file.
                if (offset != expected || !MessageDigest.isEqual(sourceHash.digest(),
                        windows ? windowsArchive : linuxArchive))
                    throw new IOException("Steam asset differs");
                // Every range must have been both filled and written.
                for (Range range : ranges)
                    if (range.filled != range.size || range.data != null)
                        throw new IOException("incomplete metadata");
                // The whole output must match the plan's second asset digest, not just the
                // restored ranges.
                if (out.length() != LENGTH || !MessageDigest.isEqual(fileHash(out),
                        windowsAsset)) throw new IOException("reconstructed asset differs");
                // Syncing and closing before the move means the published file's contents are
                // already on disk; Files.move without options fails if the target has appeared in
                // the meantime.
                out.getFD().sync();
                out.close();
                Files.move(work, target);
                moved = true;
            } finally {
                // Removes the temporary file on every failure path; after a successful move it is
                // left alone.
                if (!moved) Files.deleteIfExists(work);
            }
        }
    }

    private SteamShared1AnimationTerrain() {}
}
