/*
 * Rebuilds the partial sharedassets2 asset in six stages. It checks the base ZIP's digest and
 * identifies one of seven plan formats by digest. It parses the plan: a header, sorted payload
 * ranges, and optional audio, flag, streamed-length and generated-name sections, each enabled by
 * the plan version. It finds six Steam files in the Steam ZIP and gathers payloads through
 * SteamExactTextures.collect. It reassembles the base asset from 22 split entries and verifies it.
 * It then drops payloads and patches into ranges that must still be zero, and accepts the result
 * only if it matches the plan's partial target digest.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Rebuilds the partial sharedassets2 asset from the base split files,
 *  a Steam ZIP and a mesh plan. */
public final class SteamShared2Meshes {
    /**
     * Digest of the base ZIP, as computed by SteamExactTextures over at most 16 << 20 bytes; one
     * of two values compatibleBaseHash accepts.
     */
    private static final String BASE =
            "ca36181d234fe22d0d565bd2bc199d7fab1be4e880e3276083b43c071f66716d";
    /**
     * Each plan digest selects an entry count, a marker digit and which optional sections the plan
     * contains.
     */
    private static final String PLAN =
            "c68c6d012d869cdb18c66e6459785ea22ebe3aad0868d53dd7d088c070bb26e3";
    private static final String PLAN2 =
            "3b9cc7da7ea192105c5d3ae314359502b0fdb18c539316a76a3fd7f336b8bd27";
    private static final String PLAN3 =
            "fd12c1106e6d57e4f8d975ea1e1ece9e05a2ebc71d8aa6dbc4cc4ce1537fa216";
    private static final String PLAN4 =
            "e7c5414a3d8a28440c7f1438170e92faa62a2cd743db400101e32af882eefae7";
    private static final String PLAN5 =
            "cef8c12884ba52eb430a2f4c86ffc8b20843b777a8db358ba56f7a636e4b958e";
    private static final String PLAN6 =
            "d16e57e7a0d55a207107e60c3e17143f3cb2a17f332760ad8112278cc95c2e9e";
    private static final String PLAN7 =
            "cc51021757ac84bdae29a34af3b3583c6eb0aa39ad2be18529c2a353d591d69b";
    /**
     * The index into this array is shared with LINUX, WINDOWS, the per-file plan hashes and each
     * record's linuxFile and windowsFile.
     */
    private static final String[] NAMES = {"sharedassets2.assets",
            "sharedassets2.assets.resS", "level1", "level1.resS",
            "level2", "level2.resS"};
    /**
     * Expected byte sizes per NAMES index. Only index 0 differs from WINDOWS, so the size of
     * sharedassets2.assets alone decides which variant is used.
     */
    private static final long[] LINUX = {5824160, 10434976, 2101944,
            116112, 10417064, 74576};
    private static final long[] WINDOWS = {5503192, 10434976, 2101944,
            116112, 10417064, 74576};

    /**
     * Accepts BASE or one second digest; any other base is rejected.
     */
    private static boolean compatibleBaseHash(String hash) {
        return hash.equals(BASE)
                || hash.equals(
                        "f0bb1f860804e25687085bca64a4554fc292bd03129eb0bb2303a277da52e003");
    }

    /**
     * Returns baseSize bytes. Every mismatch in the plan, the ZIPs or the rebuilt bytes throws
     * IOException, so no partly patched array is ever returned.
     */
    public static byte[] restorePartial(File base, File zip, File plan)
            throws IOException {
        if (!base.isFile() || !compatibleBaseHash(
                SteamExactTextures.hex(SteamExactTextures.hash(
                        SteamExactTextures.file(base, 16 << 20)))))
            throw new IOException("incompatible base");
        byte[] planBytes = SteamExactTextures.file(plan, 1 << 20);
        String planHash = SteamExactTextures.hex(
                SteamExactTextures.hash(planBytes));
        // The flags cascade. PLAN7 sets p7 through p3, and PLAN5 sets p5, p4 and p3, giving count
        // 1625, marker digit '5', and the audio and flag sections but no streamed or name
        // sections. PLAN2 sets only p2 and PLAN sets none, so neither reads an optional section.
        boolean p7 = planHash.equals(PLAN7);
        boolean p6 = p7 || planHash.equals(PLAN6);
        boolean p5 = p6 || planHash.equals(PLAN5);
        boolean p4 = p5 || planHash.equals(PLAN4);
        boolean p3 = p4 || planHash.equals(PLAN3);
        boolean p2 = planHash.equals(PLAN2);
        if (!p3 && !p2 && !planHash.equals(PLAN))
            throw new IOException("incompatible mesh plan");
        // The Steam ZIP must be a non-empty regular file of at most 1 GiB.
        if (!zip.isFile() || zip.length() <= 0 || zip.length() > (1L << 30))
            throw new IOException("invalid Steam ZIP");
        try (ZipFile baseZip = new ZipFile(base); ZipFile steam =
                new ZipFile(zip); DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(planBytes))) {
            int count = p7 ? 1949 : p6 ? 1792 : p5 ? 1625 : p4 ? 821
                    : p3 ? 728 : p2 ? 604 : 502;
            // The header is the 8-byte marker ending in the version digit, followed by the entry
            // count. DataInputStream reads plan integers big-endian, while patches into result
            // below are little-endian.
            byte[] head = SteamExactTextures.bytes(in, 8);
            byte[] marker = {'O','B','S','M','2','0','0',(byte) (p7 ? '7' :
                    p6 ? '6' : p5 ? '5' : p4 ? '4' :
                    p3 ? '3' : p2 ? '2' : '1')};
            if (!Arrays.equals(head, marker) || in.readInt() != count)
                throw new IOException("invalid mesh plan");
            // Six 32-byte digests for the Linux files, then six for the Windows files, in NAMES
            // order.
            byte[][] linuxHashes = new byte[6][], windowsHashes =
                    new byte[6][];
            for (int i = 0; i < 6; i++) linuxHashes[i] =
                    SteamExactTextures.bytes(in, 32);
            for (int i = 0; i < 6; i++) windowsHashes[i] =
                    SteamExactTextures.bytes(in, 32);
            int baseSize = in.readInt();
            byte[] baseHash = SteamExactTextures.bytes(in, 32);
            byte[] partialTarget = SteamExactTextures.bytes(in, 32);
            byte[] nextTarget = SteamExactTextures.bytes(in, 32);
            // The plan must describe a 22278296-byte base, and its partial and next targets must
            // differ.
            if (baseSize != 22278296
                    || MessageDigest.isEqual(partialTarget, nextTarget))
                throw new IOException("unexpected partial asset");
            List<SteamExactTextures.Texture> textures = new ArrayList<>();
            long previous = 0, total = 0;
            // Each record is 64 bytes: target, size, linuxFile, linuxOffset, windowsFile,
            // windowsOffset, then a 32-byte payload digest.
            for (int i = 0; i < count; i++) {
                SteamExactTextures.Texture t =
                        new SteamExactTextures.Texture();
                t.target = in.readInt(); t.size = in.readInt();
                t.linuxFile = in.readInt(); t.linuxOffset = in.readLong();
                t.windowsFile = in.readInt(); t.windowsOffset = in.readLong();
                t.payloadHash = SteamExactTextures.bytes(in, 32);
                // Targets must be ascending and non-overlapping. A record at 100 of size 50 ends
                // at 150, so the next target must be at least 150. Comparing against baseSize -
                // size, not target + size, avoids int overflow. Source offsets must leave size
                // bytes within the chosen file's known length.
                if (t.target < previous || t.size <= 0 || t.size >
                        (8 << 20) || t.target >
                        baseSize - t.size || t.linuxFile < 0 ||
                        t.linuxFile >= 6 ||
                        t.windowsFile < 0 || t.windowsFile >= 6 ||
                        t.linuxOffset < 0 || t.windowsOffset < 0 ||
                        t.linuxOffset > LINUX[t.linuxFile] - t.size ||
                        t.windowsOffset > WINDOWS[t.windowsFile] - t.size)
                    throw new IOException("invalid mesh range");
                previous = (long) t.target + t.size;
                total += t.size;
                // The running total caps all payload buffers together at 16 MiB.
                if (total > (16L << 20))
                    throw new IOException("mesh data limit exceeded");
                // The buffer starts empty and is filled during collection; t.filled is later
                // compared with t.size.
                t.data = new byte[t.size];
                textures.add(t);
            }
            List<long[]> audio = new ArrayList<>();
            // 124 audio records, each two ints and four longs. A clipSize of at least 80 keeps the
            // marker byte at clipSize - 50 inside the clip. The new range must end by 5365152.
            if (p3) {
                if (in.readInt() != 124) throw new IOException(
                        "invalid audio metadata count");
                for (int i = 0; i < 124; i++) {
                    int clipTarget = in.readInt(), clipSize = in.readInt();
                    long oldOffset = in.readLong(), oldSize = in.readLong();
                    long newOffset = in.readLong(),
                            newSize = in.readLong();
                    if (clipTarget < 0 || clipSize < 80
                            || clipTarget > baseSize - clipSize
                            || oldOffset < 0 || oldSize <= 0
                            || newOffset < 0 || newSize <= 0
                            || newOffset > 5365152L - newSize)
                        throw new IOException("invalid audio metadata");
                    audio.add(new long[] { clipTarget, clipSize, oldOffset,
                            oldSize, newOffset, newSize });
                }
            }
            List<Integer> normalFlags = new ArrayList<>();
            // Up to 502 distinct byte offsets inside the base, each set to 1 later.
            if (p5) {
                int count5 = in.readInt();
                if (count5 < 0 || count5 > 502)
                    throw new IOException("invalid mesh flag count");
                Set<Integer> seen = new HashSet<>();
                for (int i = 0; i < count5; i++) {
                    int flag = in.readInt();
                    if (flag < 0 || flag >= baseSize || !seen.add(flag))
                        throw new IOException("invalid mesh flag");
                    normalFlags.add(flag);
                }
            }
            List<int[]> streamedMeshes = new ArrayList<>();
            // Exactly 24 distinct int positions, each later given a little-endian length.
            if (p6) {
                int count6 = in.readInt();
                if (count6 != 24)
                    throw new IOException("invalid streamed mesh count");
                Set<Integer> seen = new HashSet<>();
                for (int i = 0; i < count6; i++) {
                    int streamTarget = in.readInt();
                    int streamSize = in.readInt();
                    // The upper bound leaves room for the 4-byte length written at streamTarget.
                    if (streamTarget < 0 || streamTarget > baseSize - 4
                            || streamSize <= 0
                            || streamSize > (8 << 20)
                            || !seen.add(streamTarget))
                        throw new IOException("invalid streamed mesh size");
                    streamedMeshes.add(new int[] { streamTarget, streamSize });
                }
            }
            List<int[]> generatedMeshNames = new ArrayList<>();
            // Exactly 42 distinct name slots. Up to 32 bytes from nameTarget are reserved: a
            // 4-byte length plus at most 24 name bytes, padded.
            if (p7) {
                int count7 = in.readInt();
                if (count7 != 42)
                    throw new IOException("invalid generated mesh name count");
                Set<Integer> seen = new HashSet<>();
                for (int i = 0; i < count7; i++) {
                    int nameTarget = in.readInt(), number = in.readInt();
                    if (nameTarget < 0 || nameTarget > baseSize - 32
                            || !seen.add(nameTarget))
                        throw new IOException("invalid generated mesh name");
                    generatedMeshNames.add(new int[] { nameTarget, number });
                }
            }
            // The plan must be consumed exactly; any extra byte rejects it.
            if (in.read() != -1)
                throw new IOException("trailing mesh plan data");

            ZipEntry[] found = new ZipEntry[6];
            String root = null;
            Set<String> names = new HashSet<>();
            Enumeration<? extends ZipEntry> en = steam.entries();
            while (en.hasMoreElements()) {
                ZipEntry e = en.nextElement();
                String n = e.getName();
                // The scan stops at 20000 names. It rejects leading slashes, backslashes, colons,
                // duplicate names and empty, "." or ".." path segments.
                if (names.size() >= 20000 || n.startsWith("/") ||
                        n.indexOf('\\') >= 0 || n.indexOf(':') >= 0 ||
                        !names.add(n))
                    throw new IOException("unsafe ZIP entry");
                for (String part : n.split("/"))
                    if (part.isEmpty() || part.equals(".") || part.equals(".."))
                        throw new IOException("unsafe ZIP path");
                // Each of the six names may match only once, and all matches must share one root.
                for (int i = 0; i < 6; i++) {
                    String r = SteamExactTextures.rootFor(n, NAMES[i]);
                    if (r != null) {
                        if (found[i] != null || root != null &&
                                !root.equals(r))
                            throw new IOException("conflicting roots");
                        found[i] = e; root = r;
                    }
                }
            }
            // Only sharedassets2.assets must be present here; the other slots go to collect as
            // found.
            if (found[0] == null) throw new IOException("missing Steam asset");
            boolean useWindows = found[0].getSize() == WINDOWS[0];
            if (!useWindows && found[0].getSize() != LINUX[0])
                throw new IOException("unsupported Steam asset");
            // Each Steam file is read with its platform size and digest, and payloads are gathered
            // into textures.
            for (int i = 0; i < 6; i++)
                SteamExactTextures.collect(steam, found[i],
                        useWindows ? WINDOWS[i] : LINUX[i],
                        useWindows ? windowsHashes[i] : linuxHashes[i], i,
                        useWindows, textures);

            // Java zero-fills result. The 22 splits are concatenated in order, each non-empty and
            // within the remaining space, and the total must equal baseSize and hash to baseHash.
            byte[] result = new byte[baseSize];
            int copied = 0;
            for (int i = 0; i < 22; i++) {
                byte[] chunk = SteamExactTextures.entry(baseZip,
                        baseZip.getEntry("assets/bin/Data/sharedassets2.assets.split" + i),
                        1 << 20);
                if (chunk.length == 0 || chunk.length > baseSize - copied)
                    throw new IOException("invalid asset split");
                System.arraycopy(chunk, 0, result, copied, chunk.length);
                copied += chunk.length;
            }
            if (copied != baseSize || !MessageDigest.isEqual(
                    SteamExactTextures.hash(result), baseHash))
                throw new IOException("base asset differs");
            // Each payload must be fully filled and hash correctly, and its target range must
            // still be zero in the base, so payloads only fill blank holes.
            for (SteamExactTextures.Texture t : textures) {
                if (t.filled != t.size || !MessageDigest.isEqual(
                        SteamExactTextures.hash(t.data), t.payloadHash))
                    throw new IOException("mesh payload differs");
                for (int i = t.target; i < t.target + t.size; i++)
                    if (result[i] != 0)
                        throw new IOException("mesh target not blank");
                System.arraycopy(t.data, 0, result, t.target, t.size);
            }
            // A little-endian view over result; its puts write straight into result.
            ByteBuffer dataBytes = ByteBuffer.wrap(result)
                    .order(ByteOrder.LITTLE_ENDIAN);
            // Swap the expected audio resource offset/size for the new ones
            // and clear the marker byte that precedes them.
            for (long[] item : audio) {
                int clipTarget = (int) item[0], clipSize = (int) item[1];
                // For a clip at 1000 of size 200, the marker is byte 1150 and must be 1. The old
                // offset long is at 1180 and the old size long at 1188, and these must equal the
                // plan's old values before the new ones replace them.
                if (result[clipTarget + clipSize - 50] != 1
                        || dataBytes.getLong(clipTarget + clipSize - 20)
                                != item[2]
                        || dataBytes.getLong(clipTarget + clipSize - 12)
                                != item[3])
                    throw new IOException("audio metadata differs");
                result[clipTarget + clipSize - 50] = 0;
                dataBytes.putLong(clipTarget + clipSize - 20, item[4]);
                dataBytes.putLong(clipTarget + clipSize - 12, item[5]);
            }
            // Each flag byte must be zero before it is set to 1, so a duplicate or overlapping
            // patch is caught.
            for (int flag : normalFlags) {
                if (result[flag] != 0)
                    throw new IOException("mesh flag not blank");
                result[flag] = 1;
            }
            // Each 4-byte slot must still be zero before the length is written.
            for (int[] item : streamedMeshes) {
                if (dataBytes.getInt(item[0]) != 0)
                    throw new IOException("mesh vertex length not blank");
                dataBytes.putInt(item[0], item[1]);
            }
            for (int[] item : generatedMeshNames) {
                byte[] name = ("pb_Mesh" + item[1]).getBytes(StandardCharsets.US_ASCII);
                // The slot rounds the name length up to a multiple of 4. For number 12,
                // "pb_Mesh12" is 9 bytes, so the slot is 12 and 16 bytes must be zero. The length
                // 9 goes at the target and the name follows, with the padding left zero.
                int slot = ((name.length + 3) & -4);
                if (name.length > 24)
                    throw new IOException("mesh name too long");
                for (int i = 0; i < 4 + slot; i++)
                    if (result[item[0] + i] != 0)
                        throw new IOException("mesh name not blank");
                dataBytes.putInt(item[0], name.length);
                System.arraycopy(name, 0, result, item[0] + 4, name.length);
            }
            // All patches must produce exactly the plan's partial target.
            if (!MessageDigest.isEqual(SteamExactTextures.hash(result),
                    partialTarget))
                throw new IOException("partial mesh asset differs");
            return result;
        }
    }

    /**
     * The private constructor prevents instantiation; only the static method is used.
     */
    private SteamShared2Meshes() {
    }
}
