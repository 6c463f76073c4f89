/*
 * Rebuilds three scene files by filling blank ranges of templates with byte ranges copied from a
 * scene in a second ZIP, driven by a binary plan file. The templates are stored as 1 MiB fragments
 * inside a base archive. restore checks the base and the plan against fixed SHA-256 values, then
 * lists the source ZIP to find each scene under one shared root. It then reads the plan in order,
 * scene by scene: header hashes and counts, then range groups applied by ranges, rehashing the
 * whole template after each group. restoreToDirectory writes the finished map into a fresh sibling
 * temp directory and moves it to the output path only after every scene has been written and
 * reread.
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
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SteamSceneValues {
    private static final String BASE_SHA =
            "ca36181d234fe22d0d565bd2bc199d7fab1be4e880e3276083b43c071f66716d";
    private static final String PLAN_SHA =
            "bccd34ac5e257e622e2214e5a970a9da0edf22a39c4ffe334ab1e3d1483b22e3";
    private static final String FULL_PLAN_SHA =
            "d64baaedbddc6a9dd1d0fd27e5986aabaa8dd3d4390fd43f9a5d875b51448d1b";
    /**
     * Upper bound for each scene's source, template and staged reread: 32 << 20 is 33,554,432
     * bytes.
     */
    private static final int LIMIT = 32 << 20;

    /**
     * Accepts the base archive only when its lowercase hex digest equals BASE_SHA or one other
     * fixed digest exactly.
     */
    private static boolean compatibleBaseHash(String value) {
        return value.equals(BASE_SHA) || value.equals("f0bb1f860804e25687085bca64a4554fc292bd03129eb0bb2303a277da52e003");
    }

    /**
     * A new MessageDigest per call keeps callers from sharing digest state; SHA-256 is required on
     * every Java platform, so the catch is not expected to run.
     */
    private static MessageDigest digest() { try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); } }
    private static byte[] hash(byte[] value) { return digest().digest(value); }
    /**
     * Lowercase hex with the high nibble first: byte -91 becomes 165 after & 255, giving
     * alphabet[10] 'a' and alphabet[5] '5', so "a5"; the mask stops sign extension of negative
     * bytes.
     */
    private static String hex(byte[] value) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] result = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            result[i * 2] = alphabet[(value[i] & 255) >>> 4];
            result[i * 2 + 1] = alphabet[value[i] & 15];
        }
        return new String(result);
    }
    /**
     * Reads to end of stream and fails once the running total would pass limit; writing n > limit
     * - total avoids the int overflow total + n could hit. With limit 1 << 20, exactly 1,048,576
     * bytes pass and one more byte fails.
     */
    private static byte[] read(InputStream source, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[65536]; int n, total = 0;
        while ((n = source.read(b)) != -1) {
            if (n == 0) continue;
            if (n > limit - total) throw new IOException("input too large");
            out.write(b, 0, n); total += n;
        }
        return out.toByteArray();
    }
    private static byte[] file(File f, int limit) throws IOException { try (InputStream in = new FileInputStream(f)) { return read(in, limit); } }
    /**
     * Rejects a null entry, a directory, or an entry whose declared size is unknown (-1) or above
     * limit, then requires the decompressed length to equal the declared size, so a short entry
     * fails instead of returning partial data.
     */
    private static byte[] entry(ZipFile z, ZipEntry e, int limit) throws IOException {
        if (e == null || e.isDirectory() || e.getSize() < 0 || e.getSize() > limit) throw new IOException("invalid ZIP entry");
        try (InputStream in = z.getInputStream(e)) { byte[] value = read(in, limit); if (value.length != e.getSize()) throw new IOException("truncated ZIP entry"); return value; }
    }
    /**
     * A null result means the entry is not this scene; the caller treats any non-null result,
     * including "", as a match and as that entry's root.
     */
    private static String rootFor(String entryName, String sceneName) {
        if (entryName.equals(sceneName)) return "";
        // Returns the prefix ending in the data directory, e.g. "Game/Dorritia_Data/level1" gives
        // "Game/Dorritia_Data/"; a bare top-level scene gives "".
        if (entryName.equals("Dorritia_Data/" + sceneName) || entryName.endsWith("/Dorritia_Data/" + sceneName)) {
            return entryName.substring(0, entryName.length() - sceneName.length());
        }
        return null;
    }
    private static byte[] bytes(DataInputStream in, int length) throws IOException { byte[] value = new byte[length]; in.readFully(value); return value; }

    // Copies each planned source range into a blank, not yet claimed region of the template.
    private static void ranges(DataInputStream in, byte[] template, byte[] source, int count,
            boolean fromWindowsSource, BitSet occupied) throws IOException {
        // Each range is 16 plan bytes, four big-endian ints: target offset, Linux source offset,
        // Windows source offset and length; a group holds at most 50,000 ranges.
        if (count < 0 || count > 50000) throw new IOException("invalid plan count");
        for (int i = 0; i < count; i++) {
            int targetOffset = in.readInt();
            int linuxOffset = in.readInt();
            int windowsOffset = in.readInt();
            int length = in.readInt();
            // Only the offset for the detected platform is used; the other is read just to keep
            // the plan stream aligned.
            int sourceOffset = fromWindowsSource ? windowsOffset : linuxOffset;
            // Bounds are written as offset > array.length - length so they cannot overflow: with a
            // 100-byte template and length 10, target 90 passes and target 91 fails.
            if (targetOffset < 0 || sourceOffset < 0 || length <= 0
                    || targetOffset > template.length - length || sourceOffset > source.length - length) {
                throw new IOException("invalid or overlapping plan range");
            }
            // The first claimed byte at or after targetOffset reveals any overlap with ranges
            // applied earlier for this scene, including those from earlier groups.
            int overlap = occupied.nextSetBit(targetOffset);
            if (overlap >= 0 && overlap < targetOffset + length) throw new IOException("invalid or overlapping plan range");
            // The target must still be all zero bytes, so a plan can fill blanks but never
            // overwrite template content.
            for (int cursor = targetOffset; cursor < targetOffset + length; cursor++) {
                if (template[cursor] != 0) throw new IOException("target range not blank");
            }
            System.arraycopy(source, sourceOffset, template, targetOffset, length);
            occupied.set(targetOffset, targetOffset + length);
        }
    }

    /**
     * Base and plan are validated before either ZIP is opened, and each scene's template and
     * groups are hash-checked before the next scene's header is read. Any failure throws
     * IOException and returns no map. The returned map keeps the order level1, level2, level4.
     */
    public static Map<String, byte[]> restore(File base, File steamZip, File planFile) throws IOException {
        // The base is read whole, up to 16 MiB, only to hash it; it is opened again as a ZIP
        // below.
        if (!base.isFile() || base.length() > (16 << 20) || !compatibleBaseHash(hex(hash(file(base, 16 << 20))))) {
            throw new IOException("incompatible base OBB");
        }
        byte[] planBytes = file(planFile, 1 << 20);
        String planHash = hex(hash(planBytes));
        // The plan digest selects the format: FULL_PLAN_SHA adds component and full-range groups
        // and their header fields, PLAN_SHA the shorter form; any other plan is rejected.
        boolean fullPlan = planHash.equals(FULL_PLAN_SHA);
        if (!fullPlan && !planHash.equals(PLAN_SHA)) throw new IOException("incompatible scene plan");
        if (!steamZip.isFile() || steamZip.length() <= 0 || steamZip.length() > (1 << 30)) {
            throw new IOException("invalid Steam ZIP size");
        }
        try (ZipFile baseZip = new ZipFile(base); ZipFile source = new ZipFile(steamZip)) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(planBytes));
            try {
                // The last magic byte is '2' for the full plan and '1' otherwise, and the scene
                // count that follows must be 3.
                if (!Arrays.equals(bytes(in, 8), new byte[]{79, 66, 83, 67, 78, 48, 48, (byte) (fullPlan ? '2' : '1')})
                        || in.readInt() != 3) {
                    throw new IOException("invalid scene plan");
                }
                String[] sharedScenes = {"level1", "level2", "level4"};
                Map<String, ZipEntry> entries = new HashMap<>();
                Set<String> names = new HashSet<>();
                String root = null;
                Enumeration<? extends ZipEntry> listed = source.entries();
                while (listed.hasMoreElements()) {
                    ZipEntry e = listed.nextElement();
                    String n = e.getName();
                    // An absolute name, a backslash or colon, a repeated name, or a listing past
                    // 20,000 entries aborts the whole restore.
                    if (names.size() >= 20000 || n.startsWith("/") || n.indexOf('\\') >= 0
                            || n.indexOf(':') >= 0 || !names.add(n)) {
                        throw new IOException("unsafe or duplicate ZIP entry");
                    }
                    // Empty parts catch names like "a//b"; split drops trailing empty strings, so
                    // a directory name such as "dir/" still passes.
                    for (String part : n.split("/")) {
                        if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("unsafe ZIP path");
                    }
                    // Each scene may appear once, and the first match fixes root. A ZIP with
                    // level1 at top level and level2 under a data directory fails, because "" and
                    // that prefix differ.
                    for (String scene : sharedScenes) {
                        String nextRoot = rootFor(n, scene);
                        if (nextRoot != null) {
                            if (entries.put(scene, e) != null || (root != null && !root.equals(nextRoot))) {
                                throw new IOException("conflicting Steam roots");
                            }
                            root = nextRoot;
                        }
                    }
                }
                // windowsPlatform stays null until the first scene is classified, then must stay
                // the same for the rest.
                Boolean windowsPlatform = null; Map<String, byte[]> result = new LinkedHashMap<>();
                for (int sceneIndex = 0; sceneIndex < sharedScenes.length; sceneIndex++) {
                    String scene = sharedScenes[sceneIndex];
                    // Plan scene names are zero-padded to 8 ASCII bytes, so "level1" is six bytes
                    // plus two zeros, and they must follow sharedScenes order.
                    byte[] nameBytes = new byte[8]; byte[] nameSource = scene.getBytes("US-ASCII");
                    System.arraycopy(nameSource, 0, nameBytes, 0, nameSource.length);
                    if (!Arrays.equals(bytes(in, 8), nameBytes)) throw new IOException("scene order mismatch");
                    byte[] linuxSourceHash = bytes(in, 32), windowsSourceHash = bytes(in, 32);
                    byte[] templateHash = bytes(in, 32), afterGameObjectsHash = bytes(in, 32), afterTransformsHash = bytes(in, 32);
                    byte[] finalComponentHash = fullPlan ? bytes(in, 32) : null;
                    byte[] finalSceneHash = fullPlan ? bytes(in, 32) : null;
                    int linuxLength = in.readInt(), windowsLength = in.readInt(), templateLength = in.readInt();
                    int gameObjectCount = in.readInt(), transformCount = in.readInt();
                    int componentCount = fullPlan ? in.readInt() : 0, fullRangeCount = fullPlan ? in.readInt() : 0;
                    if (linuxLength <= 0 || linuxLength > LIMIT
                            || windowsLength <= 0 || windowsLength > LIMIT
                            || templateLength <= 0 || templateLength > LIMIT) {
                        throw new IOException("scene exceeds limit");
                    }

                    // A scene missing from the source ZIP leaves entries.get null, which entry
                    // rejects as invalid.
                    byte[] sourceScene = entry(source, entries.get(scene), LIMIT), sourceHash = hash(sourceScene);
                    // The source counts as Linux only when both length and digest match the Linux
                    // values; otherwise it must match the Windows pair exactly.
                    boolean windows = !(sourceScene.length == linuxLength
                            && MessageDigest.isEqual(sourceHash, linuxSourceHash));
                    if (windows && (sourceScene.length != windowsLength
                            || !MessageDigest.isEqual(sourceHash, windowsSourceHash))) {
                        throw new IOException("unsupported Steam scene: " + scene);
                    }
                    if (windowsPlatform != null && windowsPlatform != windows) throw new IOException("mixed Steam platforms");
                    windowsPlatform = windows;

                    ByteArrayOutputStream sceneStream = new ByteArrayOutputStream(templateLength);
                    String prefix = "assets/bin/Data/" + scene + ".split";
                    // Ceiling division into 1 MiB fragments: 2,500,000 bytes gives (2,500,000 +
                    // 1,048,575) / 1,048,576 = 3 fragments, split0 to split2, and only the last
                    // may be short.
                    int fragments = (templateLength + (1 << 20) - 1) / (1 << 20);
                    for (int i = 0; i < fragments; i++) {
                        byte[] split = entry(baseZip, baseZip.getEntry(prefix + i), 1 << 20);
                        if (i < fragments - 1 && split.length != (1 << 20)) throw new IOException("invalid scene fragment");
                        sceneStream.write(split);
                    }
                    // A fragment one past the expected count means the stored template is longer
                    // than the plan says.
                    if (baseZip.getEntry(prefix + fragments) != null) throw new IOException("extra scene fragment");
                    byte[] sceneData = sceneStream.toByteArray();
                    if (sceneData.length != templateLength || !MessageDigest.isEqual(hash(sceneData), templateHash)) {
                        throw new IOException("incompatible scene template");
                    }

                    // occupied is shared by every group of this scene, so a range in a later group
                    // cannot overlap an earlier one.
                    BitSet occupied = new BitSet(templateLength);
                    ranges(in, sceneData, sourceScene, gameObjectCount, windows, occupied);
                    // Rehashing the whole template after each group makes a wrong range fail at
                    // the group that applied it.
                    if (!MessageDigest.isEqual(hash(sceneData), afterGameObjectsHash)) {
                        throw new IOException("game object reconstruction differs");
                    }
                    ranges(in, sceneData, sourceScene, transformCount, windows, occupied);
                    if (!MessageDigest.isEqual(hash(sceneData), afterTransformsHash)) {
                        throw new IOException("transform reconstruction differs");
                    }
                    if (fullPlan) {
                        ranges(in, sceneData, sourceScene, componentCount, windows, occupied);
                        if (!MessageDigest.isEqual(hash(sceneData), finalComponentHash)) {
                            throw new IOException("component reconstruction differs");
                        }
                        ranges(in, sceneData, sourceScene, fullRangeCount, windows, occupied);
                        if (!MessageDigest.isEqual(hash(sceneData), finalSceneHash)) {
                            throw new IOException("complete scene reconstruction differs");
                        }
                    }
                    result.put(scene, sceneData);
                }
                // Every plan byte must be consumed after the last scene.
                if (in.read() != -1) throw new IOException("trailing plan data");
                return result;
            } finally { in.close(); }
        }
    }

    // Restoration completes detection and reconstruction before staging or publication begins.
    public static void restoreToDirectory(File baseObb, File steamZip, File planFile, File outputFile) throws IOException {
        // The output must not exist yet, not even as a dangling link, and its parent must already
        // be a directory.
        Path output = outputFile.toPath().toAbsolutePath(), parent = output.getParent();
        if (parent == null || !Files.isDirectory(parent) || Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be a new directory");
        }
        Map<String, byte[]> scenes = restore(baseObb, steamZip, planFile);
        // The stage sits in the output's parent and is the only place files are written before the
        // move.
        Path stage = Files.createTempDirectory(parent, ".evsanor-scenes-");
        try {
            for (Map.Entry<String, byte[]> entry : scenes.entrySet()) {
                Path scenePath = stage.resolve(entry.getKey());
                // CREATE_NEW fails if the stage already holds a file of that name.
                Files.write(scenePath, entry.getValue(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                // Each scene is reread from disk, capped at LIMIT, and its digest is compared with
                // the in-memory bytes before anything is published.
                if (!MessageDigest.isEqual(hash(file(scenePath.toFile(), LIMIT)), hash(entry.getValue()))) {
                    throw new IOException("staged scene differs");
                }
            }
            // After a successful move the stage path is gone and the cleanup skips. On any earlier
            // failure it deletes the staged scene files and the stage, so no output is created.
            Files.move(stage, output);
        } finally {
            if (Files.exists(stage, LinkOption.NOFOLLOW_LINKS)) {
                for (String scene : scenes.keySet()) Files.deleteIfExists(stage.resolve(scene));
                Files.deleteIfExists(stage);
            }
        }
    }
    /**
     * No instances; all methods are static.
     */
    private SteamSceneValues() { }
}
