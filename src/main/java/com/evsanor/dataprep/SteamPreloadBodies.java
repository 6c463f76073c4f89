/*
 * Rebuilds 68 template asset bodies by copying byte ranges out of the two sharedassets files of a
 * Steam ZIP. A fixed binary plan is first checked against the digest PLAN and then parsed into
 * Rows. Each Row owns its ranges, and those same Texture objects are also gathered into a single
 * work list. The Steam ZIP is scanned for both assets under one root, and its platform is chosen
 * by the size of the first asset. SteamExactTextures.collect is then given the whole work list.
 * Finally, each template entry is checked, its blank holes are patched, and the patched body is
 * checked against the plan's after digest.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SteamPreloadBodies {
    /**
     * Expected hex digest, computed by SteamExactTextures.hash, of the entire plan file; the
     * comparison runs before any field is parsed.
     */
    private static final String PLAN =
        "a3806e3c3881190075a2ae4c7b9f25fb97098cb3b4a7fe67dc7fa08999ad60c4";
    /**
     * Position in this array is the file index used by plan ranges and by the second dimension of
     * sizes and hashes.
     */
    private static final String[] NAMES =
        { "sharedassets1.assets", "sharedassets2.assets" };

    /**
     * One template entry: its 32-character name, its exact length, its digests before and after
     * patching, and its ranges in ascending, non-overlapping target order.
     */
    private static final class Row {
        String name; int length; byte[] before; byte[] after;
        List<SteamExactTextures.Texture> ranges = new ArrayList<>();
    }

    public static Map<String, byte[]> restore(File templateZip, File steamZip, File planFile)
            throws IOException {
        byte[] planBytes = SteamExactTextures.file(planFile, 1 << 20);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
            throw new IOException("incompatible preload plan");
        }
        try (DataInputStream plan = new DataInputStream(new ByteArrayInputStream(planBytes));
                ZipFile steam = new ZipFile(steamZip);
                ZipFile template = new ZipFile(templateZip)) {
            // The header is the 8-byte magic followed by a row count, which must be exactly 68.
            if (!Arrays.equals(SteamExactTextures.bytes(plan, 8), new byte[]
                { 'O', 'B', 'P', 'R', 'E', '0', '0', '1' })
                    || plan.readInt() != 68) throw new IOException("invalid preload plan");
            // Indexed [platform][file]: linuxOffset is checked against sizes[0] and windowsOffset
            // against sizes[1]. Each size must lie in 1..1 << 28, which is 268,435,456 bytes.
            long[][] sizes = new long[2][2];
            byte[][][] hashes = new byte[2][2][];
            // The plan stores four records, platform-major: platform 0 file 0, platform 0 file 1,
            // platform 1 file 0, platform 1 file 1. Each record is an 8-byte size followed by a
            // 32-byte hash.
            for (int i = 0; i < 2; i++) for (int a = 0; a < 2; a++) {
                sizes[i][a] = plan.readLong();
                hashes[i][a] = SteamExactTextures.bytes(plan, 32);
                if (sizes[i][a] <= 0 || sizes[i][a] > (1 << 28)) {
                    throw new IOException("invalid source size");
                }
            }
            List<Row> rows = new ArrayList<>();
            List<SteamExactTextures.Texture> work = new ArrayList<>();
            Set<String> names = new HashSet<>();
            int previous;
            long preloadBytes = 0;
            for (int i = 0; i < 68; i++) {
                Row row = new Row();
                row.name = new String(SteamExactTextures.bytes(plan, 32), StandardCharsets.US_ASCII);
                row.length = plan.readInt();
                int ranges = plan.readInt();
                row.before = SteamExactTextures.bytes(plan, 32);
                row.after = SteamExactTextures.bytes(plan, 32);
                // The name must be 32 lowercase hex characters and not repeat an earlier row. The
                // length is limited to 1 << 23, which is 8,388,608 bytes, and the range count to
                // 1..10,000.
                if (!row.name.matches("[0-9a-f]{32}") || !names.add(row.name)
                        || row.length <= 0 || row.length > (1 << 23)
                        || ranges <= 0 || ranges > 10_000) {
                    throw new IOException("invalid preload file");
                }
                previous = 0;
                for (int r = 0; r < ranges; r++) {
                    SteamExactTextures.Texture range = new SteamExactTextures.Texture();
                    range.target = plan.readInt();
                    range.size = plan.readInt();
                    // A range reads from the same file index on both platforms; only the offset
                    // differs.
                    range.linuxFile = range.windowsFile = plan.readInt();
                    range.linuxOffset = plan.readLong();
                    range.windowsOffset = plan.readLong();
                    range.payloadHash = SteamExactTextures.bytes(plan, 32);
                    // The bounds are written as subtractions so that target + size never has to be
                    // computed before validation. For example, after a range at target 100 with
                    // size 50, previous becomes 150, so a following range at target 140 is
                    // rejected as an overlap.
                    if (range.target < previous || range.size <= 0
                            || range.target > row.length - range.size
                            || range.linuxFile < 0 || range.linuxFile > 1
                            || range.linuxOffset < 0 || range.windowsOffset < 0
                            || range.linuxOffset > sizes[0][range.linuxFile] - range.size
                            || range.windowsOffset > sizes[1][range.windowsFile] - range.size) {
                        throw new IOException("invalid preload range");
                    }
                    previous = range.target + range.size;
                    preloadBytes += range.size;
                    // The total across all rows is capped at 1 << 24, which is 16,777,216 bytes,
                    // and this bounds the buffers allocated below.
                    if (preloadBytes > (1 << 24)) {
                        throw new IOException("preload data too large");
                    }
                    range.data = new byte[range.size];
                    // The same object goes into both lists, so whatever collect stores through
                    // work is visible through row.ranges later.
                    work.add(range); row.ranges.add(range);
                }
                rows.add(row);
            }
            // The plan must end exactly after the last range, and exactly 635 ranges must be
            // present.
            if (plan.read() != -1 || work.size() != 635) {
                throw new IOException("invalid preload inventory");
            }

            ZipEntry[] entries = new ZipEntry[2]; String root = null;
            Set<String> zipNames = new HashSet<>();
            Enumeration<? extends ZipEntry> it = steam.entries();
            while (it.hasMoreElements()) {
                ZipEntry e = it.nextElement(); String name = e.getName();
                // Up to 20,000 names are accepted, because the count is checked before each add.
                // Absolute paths, backslashes, colons and duplicate names are all refused.
                if (zipNames.size() >= 20_000 || name.startsWith("/")
                        || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0
                        || !zipNames.add(name)) {
                    throw new IOException("unsafe Steam ZIP");
                }
                // String.split drops trailing empty parts, so a directory entry such as a/b/
                // passes, while a//b, ./ or .. segments are refused.
                for (String p : name.split("/")) {
                    if (p.isEmpty() || p.equals(".") || p.equals("..")) {
                        throw new IOException("unsafe Steam path");
                    }
                }
                for (int i = 0; i < 2; i++) {
                    String r = SteamExactTextures.rootFor(name, NAMES[i]);
                    if (r != null) {
                        // Each asset may match only once, and every match must report the same
                        // root string as the other asset.
                        if (entries[i] != null || (root != null && !root.equals(r))) {
                            throw new IOException("conflicting Steam roots");
                        }
                        entries[i] = e; root = r;
                    }
                }
            }
            if (entries[0] == null || entries[1] == null) {
                throw new IOException("missing Steam asset");
            }
            // The size of the first asset tells which platform build the ZIP holds.
            int platform = 0;
            if (entries[0].getSize() != sizes[0][0]) {
                // If both platforms list the same first-asset size, the Linux layout is chosen
                // because it is tested first.
                if (entries[0].getSize() != sizes[1][0]) {
                    throw new IOException("unsupported Steam asset");
                }
                platform = 1;
            }
            for (int i = 0; i < 2; i++) {
                // The expected size and hash come from the detected platform's row of the plan
                // tables; the flag tells collect whether the Windows layout is in use.
                SteamExactTextures.collect(steam, entries[i], sizes[platform][i],
                    hashes[platform][i], i, platform == 1, work);
            }

            Map<String, byte[]> result = new LinkedHashMap<>();
            for (Row row : rows) {
                // The entry is read with a 1 << 23 bound, matching the largest allowed row length.
                byte[] old = SteamExactTextures.entry(template,
                    template.getEntry("assets/bin/Data/" + row.name), 1 << 23);
                if (old.length != row.length || !MessageDigest.isEqual(
                        SteamExactTextures.hash(old), row.before)) {
                    throw new IOException("preload template differs");
                }
                for (SteamExactTextures.Texture range : row.ranges) {
                    // Each range must be completely filled by collect, and its bytes must hash to
                    // the digest the plan gives for it.
                    if (range.filled != range.size || !MessageDigest.isEqual(
                            SteamExactTextures.hash(range.data), range.payloadHash)) {
                        throw new IOException("preload source differs");
                    }
                    for (int i = range.target; i < range.target + range.size; i++) {
                        // Patching only fills regions that are zero in the template; any nonzero
                        // byte means the template is not the expected blanked body.
                        if (old[i] != 0) throw new IOException("preload range not blank");
                    }
                    System.arraycopy(range.data, 0, old, range.target, range.size);
                }
                // The after digest covers the whole patched body, so correct ranges placed at the
                // wrong targets still fail here.
                if (!MessageDigest.isEqual(SteamExactTextures.hash(old), row.after)) {
                    throw new IOException("preload result differs");
                }
                // LinkedHashMap keeps the results in plan row order.
                result.put(row.name, old);
            }
            return result;
        }
    }

    /**
     * Private constructor: the class only exposes the static restore method.
     */
    private SteamPreloadBodies() {}
}
