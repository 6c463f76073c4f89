/*
 * Rebuilds a fixed set of texture files by copying exact byte ranges out of four asset files
 * inside a source ZIP and inserting them into blank regions of template files from a base OBB ZIP.
 * restoreInternal checks the base OBB and the plan against known SHA-256 digests, parses the plan
 * into Texture records, and passes them to rebuild. rebuild locates the four sources and streams
 * each one through collect to fill every texture's data buffer. It then verifies the template,
 * payload, optional patch and result digests. Results stay in memory until restoreToDirectory
 * writes them to a staging directory and moves that directory to the output path.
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
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Restores selected Steam texture resources; all candidate bytes stay in memory. */
public final class SteamExactTextures {
    /**
     * Expected byte lengths of the four sources, indexed like SOURCE_NAMES; rebuild tells the two
     * layouts apart only by the length at index 0, since indexes 1 and 3 are equal in both tables.
     */
    static final long[] WINDOWS_SIZES = {50251684L, 113115008L, 5503192L, 10434976L};
    static final long[] LINUX_SIZES = {56239204L, 113115008L, 5824160L, 10434976L};
    /**
     * Index i here is the file number stored in plan records and passed to collect as wantedFile.
     */
    static final String[] SOURCE_NAMES = {"sharedassets1.assets", "sharedassets1.assets.resS", "sharedassets2.assets", "sharedassets2.assets.resS"};
    private static final String BASE_SHA = "ca36181d234fe22d0d565bd2bc199d7fab1be4e880e3276083b43c071f66716d";
    /**
     * Digest of the only plan that restore (mode 0) accepts.
     */
    private static final String PLAN_SHA = "052c62fc74526a35408e24ea1e32bcf9af7bd9b7f40bf47423bcdedee288b992";

    /**
     * Any of the seven direct-plan digests makes restoreInternal expect 108 records, each followed
     * by patch data.
     */
    private static final String PRIVATE_ANIMATION_PLAN_SHA =
        "c6344331782f79bcc2c26dfb10ecfc942ef435c6e31bd237a5bca49c9b8aeaec";
    private static final String BANDIT_DIRECT_ANIMATION_PLAN_SHA =
        "4c7f8b9ac3561896589ceae08e074a6e6a0f0216e9347fcfc8e05ef52d62da0a";
    private static final String KNIGHT_DIRECT_ANIMATION_PLAN_SHA =
        "5234be766f35adcef52b6b8114d0273f0be1f5a60d3e89d78e9e90a14e12ba89";
    private static final String BATCH_DIRECT_ANIMATION_PLAN_SHA =
        "4c31e0fa6c7c9b95bfbbccac7cc2786e6ed5e5d4d6faa59ddaf4b0a4f6528cfb";
    private static final String BATCH2_DIRECT_ANIMATION_PLAN_SHA =
        "c744c59fa5d60e6f73285e8277c7615db8fd38201298d6466ca7d4bde47a04a7";
    private static final String BATCH3_DIRECT_ANIMATION_PLAN_SHA =
        "857857af2a38b4452112d58c8e157f2448a5e8b58838159ef93b762676d64a33";
    private static final String SHARED_DIRECT_ANIMATION_PLAN_SHA =
        "72b2f5bbff0e255c2fa14af35d73b22a2c81f65bb5725cc92c00e09cffd3a975";
    private static final String ANIMATION_PLAN_SHA = "c44f6ec24a439fe9d2ab86cdeaf888f64024c95977764fef15a1d1353fc2d241";

    private static boolean compatibleBaseHash(String sha) {
        return sha.equals(BASE_SHA)
            || sha.equals("f0bb1f860804e25687085bca64a4554fc292bd03129eb0bb2303a277da52e003");
    }

    /**
     * One plan record plus its working state: data is allocated at size bytes and filled by
     * collect, filled counts the bytes copied so rebuild can detect gaps, and patch holds 5-byte
     * entries only for direct plans.
     */
    static final class Texture {
        String name; byte[] templateHash, resultHash, payloadHash; int target; int size;
        int linuxFile; long linuxOffset; int windowsFile; long windowsOffset;
        byte[] data; int filled; byte[] patch;
    }

    private static MessageDigest digest() {
        // SHA-256 is an algorithm every Java platform must provide, so the checked exception is
        // turned into an error instead of being declared.
        try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    static byte[] hash(byte[] data) { return digest().digest(data); }

    static String hex(byte[] data) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] value = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking keeps bytes 0x80 to 0xff non-negative so they can index the table; for
            // example 0xAF becomes 'a' then 'f'.
            int b = data[i] & 0xff;
            value[i * 2] = digits[b >>> 4];
            value[i * 2 + 1] = digits[b & 0x0f];
        }
        return new String(value);
    }

    private static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int used = 0, count;
        while ((count = input.read(buffer)) != -1) {
            if (count == 0) continue;
            // Rejects a chunk before writing it, so the output never exceeds limit; limit - used
            // stays non-negative because used only grows by accepted counts.
            if (count > limit - used) throw new IOException("input too large");
            output.write(buffer, 0, count);
            used += count;
        }
        return output.toByteArray();
    }

    static byte[] file(File file, int limit) throws IOException {
        try (InputStream input = new FileInputStream(file)) { return readLimited(input, limit); }
    }

    static byte[] entry(ZipFile zip, ZipEntry entry, int limit) throws IOException {
        // getSize returns -1 when the ZIP records no size, so entries of unknown length are
        // refused before reading.
        if (entry == null || entry.isDirectory() || entry.getSize() < 0 || entry.getSize() > limit) {
            throw new IOException("invalid ZIP entry");
        }
        try (InputStream input = zip.getInputStream(entry)) {
            byte[] data = readLimited(input, limit);
            // A stream shorter than the declared size is reported here instead of returning a
            // short array.
            if (data.length != entry.getSize()) throw new IOException("truncated ZIP entry");
            return data;
        }
    }

    static byte[] bytes(DataInputStream input, int count) throws IOException {
        byte[] value = new byte[count];
        // readFully throws EOFException when the plan runs out, which reaches callers as an
        // IOException.
        input.readFully(value);
        return value;
    }

    /**
     * Returns the prefix that ends in "Dorritia_Data/", for example "Game/Dorritia_Data/" for
     * "Game/Dorritia_Data/sharedassets1.assets". A bare suffix returns "", and anything else
     * returns null.
     */
    static String rootFor(String name, String suffix) {
        if (name.equals(suffix)) return "";
        String token = "Dorritia_Data/" + suffix;
        // Requiring a slash before the token stops a longer directory name that merely ends in the
        // same text from matching.
        if (name.equals(token) || name.endsWith("/" + token)) {
            return name.substring(0, name.length() - suffix.length());
        }
        return null;
    }

    /**
     * Streams one source entry once, hashing all of it while copying, into every texture whose
     * file index equals wantedFile, the part of that texture's range that falls inside the current
     * chunk. The entry must have exactly expectedSize bytes and the given digest; texture data
     * filled before a failure is left partial, but the exception stops the caller.
     */
    static void collect(ZipFile zip, ZipEntry entry, long expectedSize, byte[] expectedHash,
        int wantedFile, boolean windows, List<Texture> textures) throws IOException {
        if (entry == null || entry.isDirectory() || entry.getSize() != expectedSize) throw new IOException("invalid texture source");
        MessageDigest streamHash = digest();
        byte[] buffer = new byte[65536];
        long streamOffset = 0;
        try (InputStream input = zip.getInputStream(entry)) {
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (count == 0) continue;
                // Stops entries that decompress to more bytes than their declared size.
                if (count > expectedSize - streamOffset) throw new IOException("texture source too large");
                streamHash.update(buffer, 0, count);
                for (Texture texture : textures) {
                    int file = windows ? texture.windowsFile : texture.linuxFile;
                    if (file != wantedFile) continue;
                    long fileOffset = windows ? texture.windowsOffset : texture.linuxOffset;
                    // Overlap of the texture range with the chunk: for a texture at offset 130000
                    // of size 2000, a 65536-byte chunk at stream offset 65536 copies 1072 bytes to
                    // data index 0, and the next chunk at 131072 copies 131072 to 132000, which is
                    // 928 bytes, to data index 1072.
                    long start = Math.max(fileOffset, streamOffset);
                    long end = Math.min(fileOffset + texture.size, streamOffset + count);
                    if (start < end) {
                        int length = (int)(end - start);
                        System.arraycopy(buffer, (int)(start - streamOffset), texture.data,
                            (int)(start - fileOffset), length);
                        texture.filled += length;
                    }
                }
                streamOffset += count;
            }
        }
        // Length and digest are checked after the whole stream, so bytes copied from a source that
        // later proves wrong never reach a result.
        if (streamOffset != expectedSize || !MessageDigest.isEqual(streamHash.digest(), expectedHash)) {
            throw new IOException("texture source checksum differs");
        }
    }

    /**
     * Mode 0: the plan whose digest is PLAN_SHA, with 56 records and no patches.
     */
    public static Map<String, byte[]> restore(File baseObb, File steamZip, File planFile) throws IOException {
        return restoreInternal(baseObb, steamZip, planFile, 0);
    }

    /** Restores animation-frame texture resources from an animation or direct animation plan. */
    static Map<String, byte[]> restoreAnimations(File baseObb, File steamZip, File planFile,
                                                 boolean directPublicPlan) throws IOException {
        // Mode 2 takes any of the direct-plan digests; mode 1 takes only ANIMATION_PLAN_SHA.
        return restoreInternal(baseObb, steamZip, planFile, directPublicPlan ? 2 : 1);
    }

    private static Map<String, byte[]> restoreInternal(File baseObb, File steamZip, File planFile,
                                                       int requestedMode) throws IOException {
        // The base OBB is read in full, at most 16 MiB, only to hash it; ZipFile opens it again
        // later.
        if (!baseObb.isFile() || baseObb.length() > 16777216L
            || !compatibleBaseHash(hex(hash(file(baseObb, 16777216))))) {
            throw new IOException("incompatible base OBB");
        }
        byte[] planBytes = file(planFile, 1048576);
        String planHash = hex(hash(planBytes));
        boolean directPublicPlan =
            planHash.equals(PRIVATE_ANIMATION_PLAN_SHA)
                || planHash.equals(BANDIT_DIRECT_ANIMATION_PLAN_SHA)
                || planHash.equals(KNIGHT_DIRECT_ANIMATION_PLAN_SHA)
                || planHash.equals(BATCH_DIRECT_ANIMATION_PLAN_SHA)
                || planHash.equals(BATCH2_DIRECT_ANIMATION_PLAN_SHA)
                || planHash.equals(BATCH3_DIRECT_ANIMATION_PLAN_SHA)
                || planHash.equals(SHARED_DIRECT_ANIMATION_PLAN_SHA);
        boolean animationPlan = planHash.equals(ANIMATION_PLAN_SHA);
        // && binds tighter than ||, so each line pairs one mode with the digests it accepts; a
        // plan valid for one mode is refused by the others.
        if (requestedMode == 0 && !planHash.equals(PLAN_SHA)
            || requestedMode == 1 && !animationPlan
            || requestedMode == 2 && !directPublicPlan) {
            throw new IOException("incompatible exact-data plan");
        }
        if (!steamZip.isFile() || steamZip.length() <= 0 || steamZip.length() > 1073741824L) {
            throw new IOException("invalid Steam ZIP size");
        }
        try (ZipFile base = new ZipFile(baseObb); ZipFile zip = new ZipFile(steamZip)) {
            List<Texture> textures;
            byte[][] linuxHashes = new byte[4][]; byte[][] windowsHashes = new byte[4][];
            try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(planBytes))) {
                // The record count and the last magic character follow from the plan kind: a
                // mode-1 plan must start with OBSTX002 and declare 25 records, a direct plan
                // OBSTX003 and 108, and the mode-0 plan OBSTX001 and 56.
                int expectedCount = directPublicPlan ? 108 : animationPlan ? 25 : 56;
                if (!Arrays.equals(bytes(input, 8), new byte[]{'O', 'B', 'S', 'T', 'X', '0', '0',
                    (byte)(directPublicPlan ? '3' : animationPlan ? '2' : '1')}) || input.readInt() != expectedCount) {
                    throw new IOException("invalid texture plan");
                }
                // Next come the expected digests of the four sources, each 32 bytes, with the
                // Linux layout first.
                for (int i = 0; i < 4; i++) linuxHashes[i] = bytes(input, 32);
                for (int i = 0; i < 4; i++) windowsHashes[i] = bytes(input, 32);
                textures = new ArrayList<Texture>();
                Set<String> names = new HashSet<String>(); long total = 0;
                for (int i = 0; i < expectedCount; i++) {
                    Texture t = record(input, names);
                    if (directPublicPlan) {
                        // Direct plans follow each record with a count of 5-byte patch entries;
                        // the available()/5 bound works because the stream wraps a byte array,
                        // whose available() is exactly the bytes remaining.
                        int patchSize = input.readInt();
                        if (patchSize < 0 || patchSize > t.size || patchSize > input.available() / 5) {
                            throw new IOException("invalid animation patch");
                        }
                        t.patch = bytes(input, patchSize * 5);
                    }
                    // total caps the sum of all texture sizes at 16 MiB, which bounds the memory
                    // allocated for data buffers.
                    total += t.size; if (total > 16777216L) throw new IOException("texture limit exceeded");
                    t.data = new byte[t.size]; textures.add(t);
                }
                // Any byte after the last record makes the plan invalid.
                if (input.read() != -1) throw new IOException("trailing texture plan data");
            }
            return rebuild(base, zip, textures, linuxHashes, windowsHashes);
        }
    }

    /**
     * Reads one 160-byte record: a 32-character name, the template, result and payload hashes,
     * then target, size, and the Linux and Windows source file index and offset.
     */
    static Texture record(DataInputStream input, Set<String> names) throws IOException {
        Texture t = new Texture();
        t.name = new String(bytes(input, 32), "US-ASCII");
        t.templateHash = bytes(input, 32); t.resultHash = bytes(input, 32); t.payloadHash = bytes(input, 32);
        t.target = input.readInt(); t.size = input.readInt(); t.linuxFile = input.readInt(); t.linuxOffset = input.readLong();
        t.windowsFile = input.readInt(); t.windowsOffset = input.readLong();
        // Names must be 32 lowercase hex characters and unique within the plan, and each offset
        // must leave room for size bytes inside its source; for example, a size of 1000 in Linux
        // file 2 allows offsets up to 5823160.
        if (!t.name.matches("[0-9a-f]{32}") || !names.add(t.name) || t.target < 0 || t.size <= 0 || t.size > 8388608
            || t.linuxFile < 0 || t.linuxFile >= 4 || t.windowsFile < 0 || t.windowsFile >= 4
            || t.linuxOffset < 0 || t.windowsOffset < 0
            || t.linuxOffset > LINUX_SIZES[t.linuxFile] - t.size
            || t.windowsOffset > WINDOWS_SIZES[t.windowsFile] - t.size) throw new IOException("invalid texture range");
        return t;
    }

    /**
     * Collects every texture's payload from the Steam ZIP and inserts it into the blank target of its
     * template in base. The result keeps list order.
     */
    static Map<String, byte[]> rebuild(ZipFile base, ZipFile zip, List<Texture> textures,
                                       byte[][] linuxHashes, byte[][] windowsHashes) throws IOException {
        // root is the prefix shared by the source entries, and all four must sit under the same
        // prefix.
        ZipEntry[] sources = new ZipEntry[4]; String root = null;
        Set<String> seen = new HashSet<String>();
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement(); String name = entry.getName();
            // Limits the archive to 20000 entries and refuses absolute, backslash-containing,
            // colon-containing or repeated names.
            if (seen.size() >= 20000 || name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0
                || !seen.add(name)) throw new IOException("unsafe or duplicate ZIP entry");
            // split drops trailing empty strings, so directory entries ending in '/' pass while
            // empty, '.' or '..' segments are refused.
            for (String part : name.split("/")) if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("unsafe ZIP path");
            for (int i = 0; i < 4; i++) {
                String candidate = rootFor(name, SOURCE_NAMES[i]);
                if (candidate == null) continue;
                // A second match for the same source, or a match under a different prefix, is
                // refused instead of picking one.
                if (sources[i] != null || (root != null && !root.equals(candidate))) throw new IOException("conflicting Steam roots");
                sources[i] = entry; root = candidate;
            }
        }
        // Only index 0 is checked here; a missing source at index 1 to 3 reaches collect as null
        // and fails there.
        if (sources[0] == null) throw new IOException("missing Steam asset");
        boolean windows = sources[0].getSize() == WINDOWS_SIZES[0];
        if (!windows && sources[0].getSize() != LINUX_SIZES[0]) throw new IOException("unsupported Steam asset");
        // Every source is streamed even when no texture uses it, so all four source digests are
        // checked.
        for (int i = 0; i < 4; i++) {
            collect(zip, sources[i], windows ? WINDOWS_SIZES[i] : LINUX_SIZES[i],
                windows ? windowsHashes[i] : linuxHashes[i], i, windows, textures);
        }
        Map<String, byte[]> result = new LinkedHashMap<String, byte[]>();
        for (Texture t : textures) {
            // The template is the base OBB entry named after the texture; entry() refuses it if it
            // is missing.
            byte[] exported = entry(base, base.getEntry("assets/bin/Data/" + t.name), 8388608);
            // The checks run in order: template digest, complete fill, payload digest of the
            // unpatched source bytes, then whether target to target+size lies inside the template.
            if (!MessageDigest.isEqual(hash(exported), t.templateHash) || t.filled != t.size
                || !MessageDigest.isEqual(hash(t.data), t.payloadHash) || t.target > exported.length - t.size) {
                throw new IOException("texture template or payload differs");
            }
            if (t.patch != null) {
                long previous = -1;
                // Each entry is a 4-byte little-endian offset followed by the new byte; for
                // example, 10 02 00 00 7F sets data[528] to 0x7F. Offsets must strictly ascend,
                // stay below size and change the existing byte.
                for (int index = 0; index < t.patch.length; index += 5) {
                    long offset = (t.patch[index] & 255L) | ((t.patch[index + 1] & 255L) << 8)
                        | ((t.patch[index + 2] & 255L) << 16) | ((t.patch[index + 3] & 255L) << 24);
                    byte value = t.patch[index + 4];
                    if (offset <= previous || offset >= t.size || t.data[(int)offset] == value) {
                        throw new IOException("invalid animation patch entry");
                    }
                    t.data[(int)offset] = value;
                    previous = offset;
                }
            }
            // The target region must be all zero before the payload is copied in, so no template
            // content is overwritten.
            for (int index = t.target; index < t.target + t.size; index++) {
                if (exported[index] != 0) throw new IOException("texture target not blank");
            }
            System.arraycopy(t.data, 0, exported, t.target, t.size);
            // The final digest covers the whole rebuilt file, so it also checks the effect of any
            // patch.
            if (!MessageDigest.isEqual(hash(exported), t.resultHash)) throw new IOException("texture result differs");
            // LinkedHashMap keeps plan order, which restoreToDirectory follows when writing.
            result.put(t.name, exported);
        }
        return result;
    }

    /** Stages the restored textures in a fresh peer directory and moves it into place only after verification. */
    public static void restoreToDirectory(File baseObb, File steamZip, File planFile, File outputDir)
        throws IOException {
        // The path is made absolute so that getParent is defined for a relative name such as
        // "out".
        Path destination = outputDir.toPath().toAbsolutePath();
        Path parent = destination.getParent();
        // NOFOLLOW_LINKS makes a dangling symbolic link at destination count as existing.
        if (parent == null || !Files.isDirectory(parent)
            || Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be a new directory");
        }
        // Restoration and all its checks finish before anything is created on disk, so a failing
        // input leaves the parent untouched.
        Map<String, byte[]> restored = restore(baseObb, steamZip, planFile);
        // Staging is created in the same parent as destination, so the final move stays inside one
        // directory.
        Path staging = Files.createTempDirectory(parent, ".evsanor-texture-");
        try {
            for (Map.Entry<String, byte[]> entry : restored.entrySet()) {
                Path staged = staging.resolve(entry.getKey());
                // CREATE_NEW fails if a name repeats; record() already keeps names unique.
                Files.write(staged, entry.getValue(), StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
                // Each file is read back and its digest compared with the in-memory bytes.
                if (!MessageDigest.isEqual(hash(file(staged.toFile(), 8388608)), hash(entry.getValue()))) {
                    throw new IOException("staged texture differs");
                }
            }
            // Staging is renamed to destination only after every file has been checked.
            Files.move(staging, destination);
        } finally {
            // After a successful move, staging no longer exists; otherwise the staged files are
            // deleted by their known names, and then the directory.
            if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
                for (String name : restored.keySet())
                    Files.deleteIfExists(staging.resolve(name));
                Files.deleteIfExists(staging);
            }
        }
    }

    private SteamExactTextures() {}
}
