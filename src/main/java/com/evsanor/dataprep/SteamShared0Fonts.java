/*
 * Reconstructs a fixed-length asset file. It first copies the numbered split entries of a base ZIP
 * into a temporary file, then overlays bytes taken from a second ZIP: a slice of a sky stream, a
 * patched block of font metadata, and seven byte ranges listed in a binary plan file. Every input
 * and every intermediate result is checked against a SHA-256 value, held either as a constant here
 * or read from the plan, and any mismatch raises an IOException. Whether the Linux or the Windows
 * source offsets are used depends on which plan size the origin asset's size matches. The result
 * reaches the target path only after the whole-file hash matches; otherwise the temporary file is
 * deleted.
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

// Builds only a complete, hash-gated patched shared0 file from Steam ZIPs.
public final class SteamShared0Fonts {
    /**
     * The splits tile the output: 126 splits of 1,048,576 bytes would give 132,120,576 bytes, so
     * the last split is shorter to make LENGTH exact.
     */
    private static final int SPLIT = 1_048_576;
    private static final int COUNT = 126;
    private static final int LENGTH = 132_028_896;
    private static final String SCRUBBED =
            "b244a5c73a1e9ed1ddbb3a4de9125c4ded769ef9cf9f60067b041ad2c3969418";
    private static final String PLAN =
            "c042ba2ce6c82430c4975ec04ba7256c7ef482cd426a500599466b812f250b07";
    /**
     * The target block ends exactly at the end of the output: 132,021,416 + 7,480 = 132,028,896,
     * which is LENGTH.
     */
    private static final int ALAGARD_TARGET = 132021416;
    private static final int ALAGARD_LINUX = 131473648;
    private static final int ALAGARD_WINDOWS = 131692136;
    private static final int ALAGARD_SIZE = 7_480;
    private static final String ALAGARD_LINUX_SHA =
            "4a26dc893b780dacfb9aea03d2daa590a995cad6ad0038e278bd50ebc4441e90";
    private static final String ALAGARD_WINDOWS_SHA =
            "dd0223fecbe92fc98980be04306da2505a1919d1049468f35aeaa7f4cefaec69";
    private static final String ALAGARD_TARGET_SHA =
            "822b721abc587cd2b463138007ea4f0ba162d92dc64c44ad52c8f83c242bb3c8";
    // Sky data copied from sharedassets0.assets.resS.
    private static final int SKY_STREAM_SIZE = 888_864;
    /**
     * The copied slice ends at 364,576 + 524,280 = 888,856, inside the 888,864-byte stream, and it
     * lands at SKY_TARGET in the output.
     */
    private static final int SKY_OFFSET = 364_576;
    private static final int SKY_SIZE = 524_280;
    private static final int SKY_TARGET = 98689760;
    private static final String SKY_STREAM =
            "374d7bd078c7428c9a1815d3ef3d942a26353c7e3af63258aa55dbb9837cee7b";
    private static final String SKY_HASH =
            "b7607c1b9a4cd75ca0c688665e68429c846abada785dc63c9d367f3759efefdf";

    /**
     * Holds one plan entry: where the bytes go in the output, how many there are, their start
     * offset in each platform's origin asset, and their expected hash. filled counts the bytes
     * written while the origin asset is streamed.
     */
    private static final class Range {
        long target;
        int size;
        long linux;
        long windows;
        byte[] hash;
        int filled;
    }

    /**
     * SHA-256 must be provided by every Java platform, so a missing algorithm is treated as
     * impossible rather than as an I/O failure.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exp) {
            throw new AssertionError(exp);
        }
    }

    /**
     * Hashes size bytes starting at offset in 64 KiB chunks; readFully throws EOFException if the
     * file ends early. The call moves the file pointer, so callers must seek before writing again.
     */
    private static byte[] checksum(RandomAccessFile file, long offset, int size) throws IOException {
        MessageDigest digest = digest();
        byte[] bytes = new byte[65_536];
        file.seek(offset);
        for (int left = size; left > 0;) {
            int read = Math.min(left, bytes.length);
            file.readFully(bytes, 0, read);
            digest.update(bytes, 0, read);
            left -= read;
        }
        return digest.digest();
    }

    // Reconstructs shared0 through exact-offset edits and moves it into place.
    public static void restore(File base, File origin, File planFile, File target) throws IOException {
        byte[] planBytes = SteamExactTextures.file(planFile, 4_096);
        // The plan's hash is pinned, so only one exact plan is accepted; the structural checks
        // below still guard the parsing.
        if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
            throw new IOException("incompatible font plan");
        }
        Path destination = target.toPath().toAbsolutePath();
        Path parent = destination.getParent();
        // The destination may not already exist, with links not followed, and its parent must be a
        // directory. The temporary file is created in that same parent so that the final move
        // stays inside one directory.
        if (parent == null || !Files.isDirectory(parent) || Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }

        List<Range> ranges = new ArrayList<>();
        byte[] imageHash;
        byte[] linuxHash;
        byte[] windowsHash;
        long linuxSize;
        long windowsSize;
        // The plan is 580 bytes: a 160-byte header (8 magic, two ints, four 32-byte hashes, two
        // longs) plus seven 60-byte ranges.
        try (DataInputStream plan = new DataInputStream(new ByteArrayInputStream(planBytes))) {
            // Checks the fixed magic, that the recorded length equals LENGTH, and that the range
            // count is 7.
            if (!Arrays.equals(SteamExactTextures.bytes(plan, 8), new byte[]{79, 66, 83, 48, 70, 48, 48, 49}) ||
                    plan.readInt() != LENGTH || plan.readInt() != 7) {
                throw new IOException("invalid font plan");
            }
            // These 32 bytes are read and discarded.
            SteamExactTextures.bytes(plan, 32);
            imageHash = SteamExactTextures.bytes(plan, 32);
            linuxSize = plan.readLong();
            linuxHash = SteamExactTextures.bytes(plan, 32);
            windowsSize = plan.readLong();
            windowsHash = SteamExactTextures.bytes(plan, 32);
            long previous = 0L;
            for (int index = 0; index < 7; index++) {
                Range range = new Range();
                range.target = plan.readLong();
                range.size = plan.readInt();
                range.linux = plan.readLong();
                range.windows = plan.readLong();
                range.hash = SteamExactTextures.bytes(plan, 32);
                // Ranges must be non-empty, ascending and non-overlapping in the output, and each
                // must fit inside LENGTH and inside both platform sizes. Writing the bounds as
                // offset > size limit minus length avoids overflowing the sum.
                if (range.size <= 0 || range.target < previous || range.target > LENGTH - range.size ||
                        range.linux < 0L || range.windows < 0L ||
                        range.linux > linuxSize - range.size || range.windows > windowsSize - range.size) {
                    throw new IOException("invalid font range");
                }
                previous = range.target + range.size;
                ranges.add(range);
            }
            // Any byte after the seventh range rejects the plan.
            if (plan.read() != -1) {
                throw new IOException("trailing font plan");
            }
        }

        Path temporary = Files.createTempFile(parent, ".evsanor-shared0-", ".tmp");
        boolean committed = false;
        try (RandomAccessFile output = new RandomAccessFile(temporary.toFile(), "rw");
                ZipFile baseZip = new ZipFile(base); ZipFile originZip = new ZipFile(origin)) {

            MessageDigest preliminary = digest();
            Set<String> seen = new HashSet<>();
            // Rejecting repeated names means the name lookups below can never choose between two
            // entries that share a name.
            for (Enumeration<? extends ZipEntry> entries = baseZip.entries(); entries.hasMoreElements();) {
                if (!seen.add(entries.nextElement().getName())) {
                    throw new IOException("duplicate APK entry");
                }
            }
            byte[] preliminaryBuffer = new byte[65_536];
            long preliminarySize = 0L;
            // Splits are written in index order from offset 0 of the new file, so split i occupies
            // bytes i*SPLIT onward and the file grows to exactly LENGTH.
            for (int index = 0; index < COUNT; index++) {
                ZipEntry split = baseZip.getEntry("assets/bin/Data/sharedassets0.assets.split" + index);
                // For index 125: 132,028,896 - 125*1,048,576 = 956,896 bytes; every earlier split
                // is a full 1,048,576.
                int splitLength = Math.min(SPLIT, LENGTH - (index * SPLIT));
                if (split == null || split.isDirectory() || split.getSize() != splitLength) {
                    throw new IOException("missing base asset split");
                }
                try (InputStream input = baseZip.getInputStream(split)) {
                    int copied = 0;
                    for (int read; (read = input.read(preliminaryBuffer)) != -1;) {
                        if (read == 0) {
                            continue;
                        }
                        // Checking before writing keeps an oversized entry from spilling into the
                        // next split's region.
                        if (read > splitLength - copied) {
                            throw new IOException("oversized base split");
                        }
                        output.write(preliminaryBuffer, 0, read);
                        preliminary.update(preliminaryBuffer, 0, read);
                        copied += read;
                    }
                    if (copied != splitLength) {
                        throw new IOException("truncated base split");
                    }
                }
                preliminarySize += splitLength;
            }
            // This hash covers the plain concatenated splits before any overlay is written.
            if (preliminarySize != LENGTH ||
                    !SteamExactTextures.hex(preliminary.digest()).equals(SCRUBBED)) {
                throw new IOException("base asset differs");
            }
            seen.clear();
            ZipEntry assets = null;
            String assetRoot = null;
            ZipEntry sky = null;
            String skyRoot = null;
            for (Enumeration<? extends ZipEntry> entries = originZip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // The origin ZIP's entry count is capped at 20,000. Absolute names, backslashes,
                // colons, duplicate names and empty, "." or ".." path components are refused.
                if (seen.size() >= 20_000 || name.startsWith("/") || name.indexOf('\\') >= 0 ||
                        name.indexOf(':') >= 0 || !seen.add(name)) {
                    throw new IOException("unsafe Steam ZIP");
                }
                for (String component : name.split("/")) {
                    if (component.isEmpty() || component.equals(".") || component.equals("..")) {
                        throw new IOException("unsafe Steam path");
                    }
                }
                // An entry counts as the asset when rootFor returns non-null. Both found entries
                // must later have equal root values, and a second match of either kind is
                // rejected.
                String root = SteamExactTextures.rootFor(name, "sharedassets0.assets");
                if (root != null) {
                    if (assets != null) {
                        throw new IOException("duplicate Steam asset");
                    }
                    assetRoot = root;
                    assets = entry;
                }
                root = SteamExactTextures.rootFor(name, "sharedassets0.assets.resS");
                if (root != null) {
                    if (sky != null) {
                        throw new IOException("duplicate sky stream");
                    }
                    skyRoot = root;
                    sky = entry;
                }
            }
            if (assets == null || assets.isDirectory()) {
                throw new IOException("missing Steam asset");
            }
            if (sky == null || sky.isDirectory() || sky.getSize() != SKY_STREAM_SIZE ||
                    !assetRoot.equals(skyRoot)) {
                throw new IOException("missing sky stream");
            }
            byte[] skyBytes = new byte[SKY_STREAM_SIZE];
            // The size was already checked against SKY_STREAM_SIZE, so readFully fails if the
            // stream is shorter; any extra byte also fails.
            try (DataInputStream input = new DataInputStream(originZip.getInputStream(sky))) {
                input.readFully(skyBytes);
                if (input.read() != -1) {
                    throw new IOException("oversized sky stream");
                }
            }
            // The whole stream and the copied slice are each hashed.
            if (!SteamExactTextures.hex(SteamExactTextures.hash(skyBytes)).equals(SKY_STREAM) ||
                    !SteamExactTextures.hex(SteamExactTextures.hash(Arrays.copyOfRange(skyBytes,
                            SKY_OFFSET, SKY_OFFSET + SKY_SIZE))).equals(SKY_HASH)) {
                throw new IOException("sky stream differs");
            }
            // This overlay and the ones below seek explicitly, so they overwrite bytes that the
            // split copy has already written.
            output.seek(SKY_TARGET);
            output.write(skyBytes, SKY_OFFSET, SKY_SIZE);

            boolean windows;
            long assetSize;
            // The platform is chosen by the uncompressed size alone; if both plan sizes were
            // equal, Linux would win.
            if (assets.getSize() == linuxSize) {
                windows = false;
                assetSize = linuxSize;
            } else if (assets.getSize() == windowsSize) {
                windows = true;
                assetSize = windowsSize;
            } else {
                throw new IOException("unsupported Steam asset");
            }

            byte[] alagard = new byte[ALAGARD_SIZE];
            long alagardSource = windows ? ALAGARD_WINDOWS : ALAGARD_LINUX;
            MessageDigest originDigest = digest();
            int alagardCopied = 0;
            byte[] originBuffer = new byte[65_536];
            long position = 0L;
            // A single pass hashes the whole origin asset and copies whatever overlaps the font
            // block or any range. For example, a read covering 131,465,216 to 131,530,752 on Linux
            // fully contains the font block 131,473,648 to 131,481,128, so 7,480 bytes are copied
            // from buffer offset 8,432.
            try (InputStream input = originZip.getInputStream(assets)) {
                for (int read; (read = input.read(originBuffer)) != -1;) {
                    if (read == 0) {
                        continue;
                    }
                    long read64 = read;
                    // Checked before hashing or copying, so no byte past the declared size is
                    // used.
                    if (read64 > assetSize - position) {
                        throw new IOException("oversized Steam asset");
                    }
                    originDigest.update(originBuffer, 0, read);
                    long overlapStart = Math.max(position, alagardSource);
                    long overlapEnd = Math.min(position + read64, alagardSource + ALAGARD_SIZE);
                    if (overlapStart < overlapEnd) {
                        int count = (int) (overlapEnd - overlapStart);
                        System.arraycopy(originBuffer, (int) (overlapStart - position), alagard,
                                (int) (overlapStart - alagardSource), count);
                        alagardCopied += count;
                    }
                    for (Range range : ranges) {
                        long source = windows ? range.windows : range.linux;
                        overlapStart = Math.max(position, source);
                        overlapEnd = Math.min(position + read64, source + range.size);
                        if (overlapStart < overlapEnd) {
                            int count = (int) (overlapEnd - overlapStart);
                            // Each piece goes to the range's target plus its distance from the
                            // range's source start, so a range split across several reads is
                            // reassembled contiguously.
                            output.seek(range.target + overlapStart - source);
                            output.write(originBuffer, (int) (overlapStart - position), count);
                            range.filled += count;
                        }
                    }
                    position += read64;
                }
            }
            // The stream length and the per-platform hash from the plan must both match.
            if (position != assetSize ||
                    !MessageDigest.isEqual(originDigest.digest(), windows ? windowsHash : linuxHash)) {
                throw new IOException("Steam asset differs");
            }
            // Positions only increase, so each font byte is counted at most once; the count
            // reaches 7,480 only if the whole block was seen.
            if (alagardCopied != ALAGARD_SIZE ||
                    !SteamExactTextures.hex(SteamExactTextures.hash(alagard)).equals(windows
                    ? ALAGARD_WINDOWS_SHA : ALAGARD_LINUX_SHA)) {
                throw new IOException("font metadata differs");
            }
            // Patch single bytes of the copied font metadata.
            int[] offsets = {20, 160, 376, 6_872, 6_884, 7_092};
            // Every offset is below ALAGARD_SIZE, and the result must hash to ALAGARD_TARGET_SHA
            // before it is written.
            int[] values = {56, 9, 126, 24, 114, 131};
            for (int index = 0; index < offsets.length; index++) {
                alagard[offsets[index]] = (byte) values[index];
            }
            if (!SteamExactTextures.hex(SteamExactTextures.hash(alagard)).equals(ALAGARD_TARGET_SHA)) {
                throw new IOException("font metadata reconstruction differs");
            }
            output.seek(ALAGARD_TARGET);
            output.write(alagard);

            // The ranges are checked by reading back from the output after all overlays are in
            // place, which catches both short copies and overwritten bytes.
            for (Range range : ranges) {
                if (range.filled != range.size || !MessageDigest.isEqual(checksum(output, range.target,
                        range.size), range.hash)) {
                    throw new IOException("font differs");
                }
            }

            // A final hash over all 132,028,896 bytes has to match the image hash from the plan.
            if (!MessageDigest.isEqual(checksum(output, 0L, LENGTH), imageHash)) {
                throw new IOException("reconstructed asset differs");
            }
            // The data is synced and the file closed before the move. Files.move without options
            // throws if the destination appeared in the meantime.
            output.getFD().sync();
            output.close();
            Files.move(temporary, destination);
            committed = true;
        } finally {
            // On any failure, including a failed move, the partial temporary file is removed.
            if (!committed) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Only the static restore is meant to be used, so no instances are created.
     */
    private SteamShared0Fonts() {
    }
}
