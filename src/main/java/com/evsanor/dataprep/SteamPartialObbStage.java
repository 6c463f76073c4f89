/*
 * Builds a new ZIP archive from a base archive by copying each base entry in order and swapping in
 * replacement bytes. Replacements come from fixed ranges in a prepared directory listed by a
 * binary plan, from optional reconstructed shared audio resources, and from optional asset splits
 * restored by helper classes. The public entry points check that the output is new, build any
 * reconstructed audio into temporary files beside the output, hand everything to assemble, and
 * then delete the temporaries. Each input is pinned by size and SHA-256 against constants, and the
 * result is written to a temporary file, read back, rechecked and only then moved into place.
 * Every entry point is static synchronized, so assemblies in one JVM run one at a time.
 */
package com.evsanor.dataprep;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Diagnostic assembler that deliberately does not write a playable OBB. */
public final class SteamPartialObbStage {
    /**
     * Expected SHA-256 hex digests for the plan, the second accepted base archive and each of the
     * three reconstructed audio resources.
     */
    private static final String PLAN = "a3d1a041b70a7eb546a6a41056356c77cc83c921dc77a272b8477a938e8589b5";
    private static final String BASE = "ca36181d234fe22d0d565bd2bc199d7fab1be4e880e3276083b43c071f66716d";
    private static final String AUDIO =
            "28f275bd17593fbffc218edb0b66e1458b13d887456c200074a70b2927c2d9f6";
    private static final String AUDIO2 =
            "6abc02d2702824b936add3ea2a6780b5b10e2954e1df7543b8cc79b5c9e1b1bc";
    private static final String AUDIO4 =
            "2f320598479bd723d63bb920cc582b62c95f5961e59eca85d9ca20f1782824f7";
    /**
     * Expected SHA-256 hex digests of the two sharedassets4 splits and of the 22 sharedassets2
     * splits joined in order.
     */
    private static final String MAP0 =
            "4a9165d29c82e714026768d5c1ada0fdf9134dc3cdea77db6b48b949747456ce";
    private static final String MAP1 =
            "9f3397f979f5dbe7559971941ed6815d25388e740beba9b405f89d2ad1ed08bf";
    private static final String SHARED2 =
            "a3bb71785a61a2acddb230e28b1b1f8466c076a944112e18273433a635faea37";

    /**
     * Only folder names a plan record may use; the record's folder is resolved under the prepared
     * root, so it is limited to this fixed set.
     */
    private static final Set<String> FOLDERS = new HashSet<>(Arrays.asList(
            "scenes", "audio", "meshes", "textures", "animations",
            "converted-textures", "derived-extra-textures"));
    /**
     * One plan record: the archive entry it replaces, the prepared folder and file holding its
     * bytes, the byte range within that file, and the SHA-256 of that range.
     */
    private static final class Record {
        String entry, folder, name; long offset; int size; byte[] hash;
    }
    /**
     * Result of copy: byte count, CRC-32 value and SHA-256 hex of the streamed data.
     */
    private static final class Stats { long size, crc; String hash; }

    /** Output stream that counts the bytes written through it. */
    private static final class CountingOutput extends FilterOutputStream {
        /**
         * Running total of bytes passed to the wrapped stream; assemble reads it before each
         * stored entry to work out alignment padding.
         */
        long count;

        CountingOutput(OutputStream out) { super(out); }

        @Override
        public void write(int b) throws IOException {
            out.write(b); count += 1L;
        }

        /**
         * Overridden because FilterOutputStream would otherwise split an array write into
         * single-byte writes; this forwards the whole range in one call and adds len to the count.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len); count += len;
        }
    }

    private SteamPartialObbStage() { }
    /**
     * SHA-256 is a required algorithm on every Java platform, so a missing provider is treated as
     * an impossible state rather than a checked failure.
     */
    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
    /**
     * Streams in to out, or only measures when out is null, computing size, CRC-32 and SHA-256 in
     * one pass. The limit test is written as n > maxTotal - total so it cannot overflow; with a 64
     * MiB limit, a stream one byte longer fails on the read that would cross it. Zero-length reads
     * are skipped.
     */
    private static Stats copy(InputStream in, OutputStream out, long maxTotal)
            throws IOException {
        MessageDigest md = digest(); CRC32 crc = new CRC32();
        byte[] b = new byte[65536]; long total = 0; int n;
        while ((n = in.read(b)) != -1) if (n != 0) {
            if (n > maxTotal - total) throw new IOException("stream exceeds limit");
            md.update(b, 0, n); crc.update(b, 0, n); if (out != null) out.write(b, 0, n);
            total += n;
        }
        Stats s = new Stats(); s.size = total; s.crc = crc.getValue();
        s.hash = SteamExactTextures.hex(md.digest()); return s;
    }
    /**
     * Reads a plan string as an unsigned 16-bit length followed by that many US-ASCII bytes;
     * lengths of 0 or above 256 are rejected before any bytes are read.
     */
    private static String str(DataInputStream in) throws IOException {
        int l = in.readUnsignedShort(); if (l == 0 || l > 256) throw new IOException("invalid plan string");
        return new String(SteamExactTextures.bytes(in, l), StandardCharsets.US_ASCII);
    }
    /**
     * Reads exactly one record's bytes from its prepared file and compares them with the recorded
     * SHA-256. A symbolic link at either the folder or the file level is refused rather than
     * followed.
     */
    private static byte[] readRange(Path root, Record r) throws IOException {
        Path dir = root.resolve(r.folder), f = dir.resolve(r.name);
        if (Files.isSymbolicLink(dir) || Files.isSymbolicLink(f) ||
                !Files.isRegularFile(f, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("invalid prepared file");
        try (RandomAccessFile a = new RandomAccessFile(f.toFile(), "r")) {
            // Comparing offset with length minus size avoids overflowing offset plus size; a
            // 100-byte file accepts offset 60 with size 40 but rejects offset 61.
            if (r.offset < 0 || r.offset > a.length() - r.size)
                throw new IOException("prepared range outside file");
            byte[] b = new byte[r.size]; a.seek(r.offset); a.readFully(b);
            if (!MessageDigest.isEqual(SteamExactTextures.hash(b), r.hash))
                throw new IOException("prepared entry checksum differs: " + r.entry);
            return b;
        }
    }

    /**
     * Applies plan ranges only, with no audio or split replacements.
     */
    public static synchronized void assembleDiagnostic(File base, File prepared,
            File plan, File output) throws IOException {
        assemble(base, prepared, plan, null, null, null, null, output);
    }

    /**
     * Takes an already reconstructed sharedassets1 audio file; null is refused here because
     * assemble would otherwise read it as no audio at all.
     */
    public static synchronized void assembleWithSharedAudioDiagnostic(File base,
            File prepared, File plan, File audio, File output) throws IOException {
        if (audio == null) throw new IOException("missing reconstructed shared audio");
        assemble(base, prepared, plan, audio, null, null, null, output);
    }

    /**
     * Builds the sharedassets1 audio from the Steam directory and patch into a temporary file in
     * the output's folder, then assembles with it.
     */
    public static synchronized void assembleFromSteamDiagnostic(File base, File prepared,
            File plan, File steamDir, File shared1Patch, File output) throws IOException {
        Path dst = output.toPath().toAbsolutePath();
        Path parent = dst.getParent();
        // Checked before any temporary is made, so a bad output path fails without creating files;
        // assemble repeats the check.
        if (parent == null || !Files.isDirectory(parent) ||
                Files.exists(dst, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("output must be new");
        Path temp = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
        try {
            writeReconstructedAudio(steamDir, shared1Patch, temp);
            assemble(base, prepared, plan, temp.toFile(), null, null, null, output);
        } finally {
            // Removes the temporary audio whether assembly succeeded or threw.
            Files.deleteIfExists(temp);
        }
    }

    public static synchronized void assembleBothAudioFromSteamDiagnostic(File base,
            File prepared, File plan, File steamDir, File shared1Patch,
            File shared2Patch, File output) throws IOException {
        Path dst = output.toPath().toAbsolutePath();
        Path parent = dst.getParent();
        if (parent == null || !Files.isDirectory(parent) ||
                Files.exists(dst, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("output must be new");
        Path a1 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
        // Starts as null so the finally block skips it when the first temporary was created but
        // creating the second threw.
        Path a2 = null;
        try {
            a2 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
            writeReconstructedAudio(steamDir, shared1Patch, a1);
            writeReconstructedAudio2(steamDir, shared2Patch, a2);
            assemble(base, prepared, plan, a1.toFile(), a2.toFile(), null, null, output);
        } finally {
            Files.deleteIfExists(a1);
            if (a2 != null) Files.deleteIfExists(a2);
        }
    }

    /**
     * Same flow as the two-audio variant, with a third reconstructed resource for sharedassets4.
     */
    public static synchronized void assembleThreeAudioFromSteamDiagnostic(File base,
            File prepared, File plan, File steamDir, File shared1Patch,
            File shared2Patch, File shared4Patch, File output) throws IOException {
        Path dst = output.toPath().toAbsolutePath();
        Path parent = dst.getParent();
        if (parent == null || !Files.isDirectory(parent) ||
                Files.exists(dst, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("output must be new");
        Path a1 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
        Path a2 = null, a4 = null;
        try {
            a2 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
            a4 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
            writeReconstructedAudio(steamDir, shared1Patch, a1);
            writeReconstructedAudio2(steamDir, shared2Patch, a2);
            writeReconstructedAudio4(steamDir, shared4Patch, a4);
            assemble(base, prepared, plan, a1.toFile(), a2.toFile(), a4.toFile(), null, output);
        } finally {
            Files.deleteIfExists(a1);
            if (a2 != null) Files.deleteIfExists(a2);
            if (a4 != null) Files.deleteIfExists(a4);
        }
    }

    public static synchronized void assembleMapAndAudioDiagnostic(File base, File prepared,
            File plan, File steamDir, File shared1Patch, File shared2Patch,
            File shared4Patch, File shared4Raw, File output) throws IOException {
        Path dst = output.toPath().toAbsolutePath();
        Path parent = dst.getParent();
        if (parent == null || !Files.isDirectory(parent) ||
                Files.exists(dst, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("output must be new");
        // Restored before any temporary file is created, so a failure here leaves nothing to clean
        // up. The returned map must hold the two sharedassets4 split entries that assemble checks.
        Map<String, byte[]> map = SteamShared4MapAsset.restore(base, steamDir, shared4Raw);
        Path a1 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
        Path a2 = null, a4 = null;
        try {
            a2 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
            a4 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
            writeReconstructedAudio(steamDir, shared1Patch, a1);
            writeReconstructedAudio2(steamDir, shared2Patch, a2);
            writeReconstructedAudio4(steamDir, shared4Patch, a4);
            assemble(base, prepared, plan, a1.toFile(), a2.toFile(), a4.toFile(), map, output);
        } finally {
            Files.deleteIfExists(a1);
            if (a2 != null) Files.deleteIfExists(a2);
            if (a4 != null) Files.deleteIfExists(a4);
        }
    }

    public static synchronized void assembleShared2AndMapDiagnostic(File base,
            File prepared, File plan, File steamDir, File shared1Patch, File shared2Patch,
            File shared4Patch, File shared4Raw, File s2p0, File s2p1, File s2p2,
            File s2p3, File output) throws IOException {
        Path dst = output.toPath().toAbsolutePath();
        Path parent = dst.getParent();
        if (parent == null || !Files.isDirectory(parent) ||
                Files.exists(dst, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("output must be new");
        Map<String, byte[]> splits =
                SteamShared4MapAsset.restore(base, steamDir, shared4Raw);
        // Restored whole, then cut into 22 pieces of 1 MiB keyed by split index; with the expected
        // 22278296 bytes, pieces 0 to 20 are full and piece 21 holds 258200 bytes. A shorter array
        // makes a start reach its end and fails, while a longer one leaves a wrong last length
        // that assemble rejects. Together with the two sharedassets4 splits this gives the
        // 24-entry map assemble expects.
        byte[] shared2 = SteamShared2Complete.restore(base, steamDir, s2p0, s2p1, s2p2, s2p3);
        for (int i = 0; i < 22; i++) {
            int start = i * 1048576;
            int end = Math.min(shared2.length, start + 1048576);
            if (start >= end) throw new IOException("invalid shared2 split");
            splits.put("sharedassets2.assets.split" + i, Arrays.copyOfRange(shared2, start, end));
        }
        Path a1 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
        Path a2 = null, a4 = null;
        try {
            a2 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
            a4 = Files.createTempFile(parent, ".evsanor-shared-audio-", ".tmp");
            writeReconstructedAudio(steamDir, shared1Patch, a1);
            writeReconstructedAudio2(steamDir, shared2Patch, a2);
            writeReconstructedAudio4(steamDir, shared4Patch, a4);
            assemble(base, prepared, plan, a1.toFile(), a2.toFile(), a4.toFile(),
                    splits, output);
        } finally {
            Files.deleteIfExists(a1);
            if (a2 != null) Files.deleteIfExists(a2);
            if (a4 != null) Files.deleteIfExists(a4);
        }
    }

    private static void writeReconstructedAudio(File steamDir, File patch, Path target)
            throws IOException {
        // Delegates to the helper, which writes directly to the target file.
        SteamSharedAudioResource.restoreToFile(steamDir, patch, target.toFile());
    }

    private static void writeReconstructedAudio2(File steamDir, File patch, Path target)
            throws IOException {
        // Uses TRUNCATE_EXISTING and WRITE without CREATE, so the target must already exist, which
        // holds for the temporary files the callers create first.
        Files.write(target, SteamShared2AudioResource.restore(steamDir, patch),
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    private static void writeReconstructedAudio4(File steamDir, File patch, Path target)
            throws IOException {
        Files.write(target, SteamShared4AudioResource.restore(steamDir, patch),
                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
    }

    /**
     * Returns null when no file was given, which assemble reads as that audio being absent.
     * Otherwise the file must be a regular non-link file of exactly the expected size with a
     * matching SHA-256. The returned Stats supply the size and CRC later written into the stored
     * entry header.
     */
    private static Stats verifyAudio(File audio, long expectedSize, String expectedHash)
            throws IOException {
        if (audio == null) return null;
        Path a = audio.toPath();
        if (Files.isSymbolicLink(a) || !Files.isRegularFile(a, LinkOption.NOFOLLOW_LINKS) ||
                Files.size(a) != expectedSize)
            throw new IOException("invalid reconstructed shared audio");
        try (InputStream in = Files.newInputStream(a)) {
            Stats audioStats = copy(in, null, 67108864L);
            if (!audioStats.hash.equals(expectedHash))
                throw new IOException("shared audio checksum differs");
            return audioStats;
        }
    }

    private static void assemble(File base, File prepared, File plan, File audioPatch,
            File audio2Patch, File audio4Patch, Map<String, byte[]> map, File output)
            throws IOException {
        if (!base.isFile()) throw new IOException("incompatible base");
        // Hashes the base file content obtained through SteamExactTextures.file; the same digest
        // is recomputed after writing to detect a base changed mid-run.
        String actual = SteamExactTextures.hex(
                SteamExactTextures.hash(SteamExactTextures.file(base, 16777216)));
        boolean steamBase = actual.equals("f0bb1f860804e25687085bca64a4554fc292bd03129eb0bb2303a277da52e003");
        if (!steamBase && !actual.equals(BASE))
            throw new IOException("incompatible base");
        // The matched base hash fixes how many entries both the base and the output must have: 943
        // for one accepted base and 946 for the other.
        int expectedBaseEntries = steamBase ? 943 : 946;
        // The plan is accepted only if its SHA-256 equals PLAN, so the parsing below runs only on
        // that one plan.
        byte[] rawPlan = SteamExactTextures.file(plan, 1048576);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(rawPlan)).equals(PLAN))
            throw new IOException("incompatible partial OBB plan");
        // Each audio check runs only when its file is supplied; the sizes are the exact byte
        // lengths each reconstructed resource must have.
        Stats audioStats = verifyAudio(audioPatch, 50848708L, AUDIO);
        Stats audio2Stats = verifyAudio(audio2Patch, 5365152L, AUDIO2);
        Stats audio4Stats = verifyAudio(audio4Patch, 1780640L, AUDIO4);
        // A map must contain both sharedassets4 splits with their expected hashes and hold either
        // 2 entries (those splits alone) or 24 (plus the 22 sharedassets2 splits).
        if (map != null && ((map.size() != 2 && map.size() != 24) ||
                !map.containsKey("sharedassets4.assets.split0") ||
                !map.containsKey("sharedassets4.assets.split1") ||
                !SteamExactTextures.hex(SteamExactTextures.hash(
                        map.get("sharedassets4.assets.split0"))).equals(MAP0) ||
                !SteamExactTextures.hex(SteamExactTextures.hash(
                        map.get("sharedassets4.assets.split1"))).equals(MAP1)))
            throw new IOException("map splits differ");
        // Joins the 22 sharedassets2 splits in index order: 21 full 1048576-byte splits plus a
        // last one of 258200 bytes give 22020096 + 258200 = 22278296 bytes, whose combined SHA-256
        // must equal SHARED2.
        if (map != null && map.size() == 24) {
            MessageDigest merged = digest();
            int size = 0;
            for (int i = 0; i < 22; i++) {
                byte[] data = map.get("sharedassets2.assets.split" + i);
                int expected = i == 21 ? 258200 : 1048576;
                if (data == null || data.length != expected)
                    throw new IOException("shared2 split differs");
                merged.update(data); size += data.length;
            }
            if (size != 22278296 ||
                    !SteamExactTextures.hex(merged.digest()).equals(SHARED2))
                throw new IOException("shared2 asset differs");
        }

        Path root = prepared.toPath().toAbsolutePath();
        Path dst = output.toPath().toAbsolutePath();
        Path parent = dst.getParent();
        // The prepared root must be a real directory rather than a link, and the output must not
        // yet exist inside an existing folder.
        if (Files.isSymbolicLink(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) ||
                parent == null || !Files.isDirectory(parent) ||
                Files.exists(dst, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("invalid input or output");
        Map<String, Record> records = new LinkedHashMap<>();
        Map<Path, Long> required = new HashMap<>();
        // Plan layout: an 8-byte magic, a record count that must be 344, then for each record
        // three strings, a 64-bit offset, a 32-bit size and a 32-byte SHA-256; nothing may follow.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawPlan))) {
            if (!Arrays.equals(SteamExactTextures.bytes(in, 8),
                    new byte[]{'O','B','S','P','B','0','0','1'}) ||
                    in.readInt() != 344) throw new IOException("bad partial OBB plan");
            for (int i = 0; i < 344; i++) {
                Record r = new Record();
                r.entry = str(in); r.folder = str(in); r.name = str(in);
                r.offset = in.readLong(); r.size = in.readInt();
                r.hash = SteamExactTextures.bytes(in, 32);
                // Each record needs an allowed folder, a name of letters, digits, underscore, dot
                // and hyphen, an entry directly under assets/bin/Data/, an offset up to 16 MiB and
                // a size from 1 byte to 8 MiB. A non-null result from put marks a duplicate entry
                // name, which is rejected, so records keeps one record per entry in plan order.
                if (!FOLDERS.contains(r.folder) || !r.name.matches("[a-zA-Z0-9_.-]+") ||
                        !r.entry.matches("assets/bin/Data/[a-zA-Z0-9_.-]+") ||
                        r.offset < 0 || r.offset > 16777216 || r.size <= 0 ||
                        r.size > 8388608 || records.put(r.entry, r) != null)
                    throw new IOException("invalid partial OBB record");
                Path f = root.resolve(r.folder).resolve(r.name);
                // Tracks the furthest byte any record reads from each prepared file; records
                // covering 0..100 and 100..250 of one file require it to be exactly 250 bytes
                // long.
                required.put(f, Math.max(required.getOrDefault(f, 0L), r.offset + r.size));
            }
            if (in.read() != -1) throw new IOException("trailing partial plan data");
        }
        // Each prepared file must be a regular file whose length equals that maximum exactly, so
        // no file is shorter than a range or carries bytes no record uses.
        for (Map.Entry<Path, Long> e : required.entrySet())
            if (!Files.isRegularFile(e.getKey(), LinkOption.NOFOLLOW_LINKS) ||
                    Files.size(e.getKey()) != e.getValue())
                throw new IOException("prepared file length differs");

        // The archive is written to a temporary file in the output's folder so the final move
        // stays within one directory; the finally block removes it if anything fails.
        Path temp = Files.createTempFile(parent, ".evsanor-partial-obb-", ".tmp");
        try {
            // suppliedNames collects base entries replaced from the plan and seenNames every base
            // entry name; the counters confirm that each supplied audio and map entry was actually
            // matched.
            Set<String> suppliedNames = new HashSet<>(), seenNames = new HashSet<>();
            int audioSeen = 0, audio2Seen = 0, audio4Seen = 0;
            int mapEntries = 0;
            try (ZipFile baseZip = new ZipFile(base);
                 CountingOutput count = new CountingOutput(
                    new BufferedOutputStream(Files.newOutputStream(temp)));
                 ZipOutputStream zip = new SteamStableZipOutputStream(count)) {
                // Marks the archive with a comment that the later verification requires.
                zip.setComment("EVSANOR INCOMPLETE DIAGNOSTIC - NOT PLAYABLE");
                for (Enumeration<? extends java.util.zip.ZipEntry> all = baseZip.entries();
                     all.hasMoreElements();) {
                    java.util.zip.ZipEntry old = all.nextElement(), e;
                    String name = old.getName();
                    // Rejects repeated names, more than 20000 entries, directories, and entries
                    // whose size is unknown or above 64 MiB, the same limit the copies below
                    // enforce.
                    if (!seenNames.add(name) || seenNames.size() > 20000 ||
                            old.isDirectory() || old.getSize() < 0 ||
                            old.getSize() > 67108864) throw new IOException("unexpected base entry");
                    Record r;
                    boolean audio = audioPatch != null &&
                            name.equals("assets/bin/Data/sharedassets1.resource");
                    boolean audio2 = audio2Patch != null &&
                            name.equals("assets/bin/Data/sharedassets2.resource");
                    boolean audio4 = audio4Patch != null &&
                            name.equals("assets/bin/Data/sharedassets4.resource");
                    boolean shared = audio || audio2 || audio4;
                    // When no audio flag is set these pick the sharedassets4 values, but they are
                    // read only when shared is true.
                    Stats audioValue = audio ? audioStats : audio2 ? audio2Stats : audio4Stats;
                    File audioSource = audio ? audioPatch : audio2 ? audio2Patch : audio4Patch;
                    String audioHash = audio ? AUDIO : audio2 ? AUDIO2 : AUDIO4;
                    String shortName = name.startsWith("assets/bin/Data/")
                            ? name.substring("assets/bin/Data/".length()) : "";
                    // A plan record takes precedence; otherwise a map entry keyed by the name
                    // without its assets/bin/Data/ prefix supplies the bytes, and names outside
                    // that prefix use an empty key.
                    byte[] replacement = (r = records.get(name)) != null ? readRange(root, r)
                            : map != null ? map.get(shortName) : null;
                    if (map != null && map.containsKey(shortName)) mapEntries++;
                    if (audio) audioSeen++;
                    if (audio2) audio2Seen++;
                    if (audio4) audio4Seen++;
                    if (r != null) suppliedNames.add(name);
                    e = new java.util.zip.ZipEntry(name);
                    // The entry takes its timestamp from SteamZipTime.fixed() instead of from the
                    // base entry, and keeps the base entry's compression method.
                    e.setTime(SteamZipTime.fixed());
                    e.setMethod(old.getMethod());
                    // Stored entries need size, compressed size and CRC set before putNextEntry;
                    // they come from the verified audio stats, else from the replacement bytes,
                    // else from the base entry.
                    if (old.getMethod() == java.util.zip.ZipEntry.STORED) {
                        long size = shared ? audioValue.size : replacement != null ?
                                replacement.length : old.getSize();
                        long crc;
                        if (shared) crc = audioValue.crc;
                        else if (replacement != null) {
                            CRC32 sum = new CRC32(); sum.update(replacement); crc = sum.getValue();
                        } else crc = old.getCrc();
                        e.setSize(size); e.setCompressedSize(size); e.setCrc(crc);
                        // Pad the extra field so the stored data starts on a 4-byte boundary.
                        int payload = (int)((4 - ((count.count + 30L +
                                name.getBytes(StandardCharsets.UTF_8).length + 4L) % 4)) % 4);
                        // The local header is 30 fixed bytes plus the name plus the 4-byte extra
                        // header, so data begins at count + 30 + nameLength + 4 + payload; count
                        // 101 and a 36-byte name give 171, 171 % 4 = 3, so payload is 1 and data
                        // starts at 172. An already aligned sum gives payload 0, not 4, because of
                        // the outer % 4.
                        byte[] extra = new byte[4 + payload];
                        // The extra block holds header ID 0xD935 in little-endian order, then its
                        // data length, which fits in the low byte because payload is at most 3;
                        // the zero-filled payload bytes follow.
                        extra[0] = (byte)(0xD935 & 255); extra[1] = (byte)(0xD935 >>> 8);
                        extra[2] = (byte)payload;
                        e.setExtra(extra);
                    } else if (old.getMethod() != java.util.zip.ZipEntry.DEFLATED) {
                        throw new IOException("unsupported ZIP method");
                    }
                    zip.putNextEntry(e);
                    // Replacement bytes are written first. Otherwise the audio file is streamed
                    // and rehashed to catch a change since verifyAudio, and plain base entries are
                    // copied and checked against the base's recorded size and CRC.
                    if (replacement != null) zip.write(replacement);
                    else if (shared) {
                        try (InputStream in = Files.newInputStream(audioSource.toPath())) {
                            Stats s = copy(in, zip, 67108864L);
                            if (s.size != audioValue.size || !s.hash.equals(audioHash))
                                throw new IOException("shared audio changed during assembly");
                        }
                    } else try (InputStream in = baseZip.getInputStream(old)) {
                        Stats s = copy(in, zip, 67108864L);
                        if (s.size != old.getSize() || s.crc != old.getCrc())
                            throw new IOException("base entry differs");
                    }
                    zip.closeEntry();
                }
            }
            // After writing, all 344 plan records must have matched base entries and the entry
            // count must fit the detected base. Each supplied audio and every map key must have
            // been matched, and the base file must hash the same as before, ruling out a change
            // during the run.
            if (suppliedNames.size() != 344 || seenNames.size() != expectedBaseEntries ||
                    audioPatch != null && audioSeen == 0 || audio2Patch != null && audio2Seen == 0 ||
                    audio4Patch != null && audio4Seen == 0 ||
                    map != null && mapEntries != map.size() ||
                    !SteamExactTextures.hex(SteamExactTextures.hash(
                    SteamExactTextures.file(base, 16777216))).equals(actual))
                throw new IOException("incomplete or changed base");
            // Reopens the written archive and rechecks the entry count, the comment, every plan
            // entry's hash, each audio entry and each map entry, reading through ZipFile so stored
            // and deflated data are both checked in decoded form.
            try (ZipFile verified = new ZipFile(temp.toFile())) {
                if (verified.size() != expectedBaseEntries ||
                        !"EVSANOR INCOMPLETE DIAGNOSTIC - NOT PLAYABLE".equals(verified.getComment()))
                    throw new IOException("partial archive verification failed");
                for (Record r : records.values())
                    if (!MessageDigest.isEqual(SteamExactTextures.hash(
                            SteamExactTextures.entry(verified, verified.getEntry(r.entry),
                            8388608)), r.hash))
                        throw new IOException("partial archive entry differs");
                if (audioPatch != null) {
                    java.util.zip.ZipEntry entry =
                            verified.getEntry("assets/bin/Data/sharedassets1.resource");
                    if (entry == null) throw new IOException("missing audio");
                    try (InputStream in = verified.getInputStream(entry)) {
                        Stats s = copy(in, null, 67108864L);
                        if (s.size != audioStats.size || !s.hash.equals(AUDIO))
                            throw new IOException("partial archive audio differs");
                    }
                }
                if (audio2Patch != null) {
                    java.util.zip.ZipEntry entry =
                            verified.getEntry("assets/bin/Data/sharedassets2.resource");
                    if (entry == null) throw new IOException("missing second audio");
                    try (InputStream in = verified.getInputStream(entry)) {
                        Stats s = copy(in, null, 67108864L);
                        if (s.size != audio2Stats.size || !s.hash.equals(AUDIO2))
                            throw new IOException("partial archive second audio differs");
                    }
                }
                if (audio4Patch != null) {
                    java.util.zip.ZipEntry entry =
                            verified.getEntry("assets/bin/Data/sharedassets4.resource");
                    if (entry == null) throw new IOException("missing third audio");
                    try (InputStream in = verified.getInputStream(entry)) {
                        Stats s = copy(in, null, 67108864L);
                        if (s.size != audio4Stats.size || !s.hash.equals(AUDIO4))
                            throw new IOException("partial archive third audio differs");
                    }
                }
                if (map != null) for (Map.Entry<String, byte[]> e : map.entrySet())
                    if (!MessageDigest.isEqual(SteamExactTextures.hash(SteamExactTextures.entry(verified,
                            verified.getEntry("assets/bin/Data/" + e.getKey()), 1048576)),
                            SteamExactTextures.hash(e.getValue())))
                        throw new IOException("partial archive map differs");
            }
            // Files.move without REPLACE_EXISTING fails if the output appeared in the meantime;
            // after a successful move, the delete in the finally block finds nothing.
            Files.move(temp, dst);
        } finally { Files.deleteIfExists(temp); }
    }
}
