/*
 * Builds a new ZIP archive from a partial archive by swapping in 18 localization bundles listed in
 * a binary plan, and publishes it only after reading it back. assemble first checks the output
 * path and inputs, and accepts the partial archive only if its SHA-256 matches one of two expected
 * digests. It then reads each bundle into a sorted map after checking its size and digest against
 * the plan. Partial entries that are not replaced are copied in enumeration order, the bundles are
 * appended as stored entries, and the result is verified before a move. Counted tracks the byte
 * offset the alignment padding needs.
 */
package com.evsanor.dataprep;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class SteamLocalizationDiagnosticObb {
    /**
     * Comment required on the partial archive, written onto the output and checked again after
     * writing.
     */
    private static final String COMMENT = "EVSANOR INCOMPLETE DIAGNOSTIC - NOT PLAYABLE";
    /**
     * Expected SHA-256 hex of the partial archive form that must hold 1081 entries; the other
     * accepted digest is inlined in assemble with 1078.
     */
    private static final String PARTIAL = "350cde29c3ec668977195010254be7e5ad8614c358c837b0978d8eac732c9d4c";
    /**
     * Expected SHA-256 hex of the whole plan file, checked before any of it is parsed.
     */
    private static final String PLAN = "1a7c9a580c8fe91b121d9eeb4a1f8eaf447bc20372d0642b61dde9219a285ce2";
    /**
     * Entry-name prefix under which each plan bundle is matched in the partial archive and written
     * to the output.
     */
    private static final String PREFIX = "assets/aa/Android/";

    /**
     * Every Java platform must provide SHA-256, so the checked exception is turned into an
     * AssertionError instead of being declared.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and hex-encodes the result so it can be
     * compared with the string constants.
     */
    private static String hashFile(File file) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[65536];
        try (InputStream input = new FileInputStream(file)) {
            for (int read; (read = input.read(buffer)) != -1; )
                if (read > 0)
                    digest.update(buffer, 0, read);
        }
        return SteamExactTextures.hex(digest.digest());
    }

    /**
     * Throws IOException with a short message on the first failed check; the output file is
     * created only by the final move, so a failure leaves no file at output and the temp file is
     * removed.
     */
    public static void assemble(File partial, File bundles, File plan, File output) throws IOException {
        Path target = output.toPath().toAbsolutePath(),
            parent = target.getParent(),
            bundleDir = bundles.toPath();
        // The output must not exist even as a dangling link, and its parent must be an existing
        // directory because the temp file is created there.
        if (parent == null
            || !Files.isDirectory(parent)
            || Files.exists(target, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("output must be new");
        // Links are rejected for the partial file and the bundle directory; the per-bundle checks
        // below also refuse links.
        if (Files.isSymbolicLink(partial.toPath())
            || !partial.isFile()
            || Files.isSymbolicLink(bundleDir)
            || !Files.isDirectory(bundleDir, LinkOption.NOFOLLOW_LINKS))
            throw new IOException("incompatible diagnostic input");
        String partialHash = hashFile(partial);
        boolean complete = partialHash.equals("07b12691cbcc4ec640173bff9a3f9a10e0c8a994fd0c14b549e74acb1c4c20f9"),
            incomplete = partialHash.equals(PARTIAL);
        if (!complete && !incomplete)
            throw new IOException("incompatible diagnostic input");
        // The accepted digest sets the expected entry count, 1078 for the first and 1081 for
        // PARTIAL, and the output must end with the same count.
        int count = complete ? 1078 : 1081;
        // The plan is read with a limit of 65536 bytes and hashed whole, so a plan that parses but
        // differs is still rejected.
        byte[] planBytes = SteamExactTextures.file(plan, 65536);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN))
            throw new IOException("incompatible localization OBB plan");
        // Keyed by full entry name; TreeMap ordering fixes the order in which replacement entries
        // are appended.
        TreeMap<String, byte[]> texts = new TreeMap<>();
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(planBytes))) {
            // Plan layout, big-endian as DataInputStream reads it: 8-byte magic, a record count
            // that must be 18, then per record a name length, ASCII name, bundle length and
            // 32-byte SHA-256.
            if (!Arrays.equals(SteamExactTextures.bytes(input, 8), new byte[] {'O', 'B', 'L', 'C', 'O', '0', '0', '1'})
                || input.readInt() != 18)
                throw new IOException("invalid locale OBB plan");
            for (int i = 0; i < 18; i++) {
                int size = input.readInt();
                if (size <= 0 || size > 256)
                    throw new IOException("invalid locale name");
                String name = new String(SteamExactTextures.bytes(input, size), StandardCharsets.US_ASCII);
                // The pattern admits no slash or dot before the fixed suffix, so resolve keeps the
                // path inside bundleDir.
                if (!name.matches("localization-[A-Za-z0-9_()\\-]+\\.bundle"))
                    throw new IOException("invalid locale name");
                int length = input.readInt();
                if (length <= 0 || length > 2097152)
                    throw new IOException("invalid locale size");
                byte[] expected = SteamExactTextures.bytes(input, 32);
                Path path = bundleDir.resolve(name);
                // The file size must equal the plan length before reading, and the read is capped
                // at that length.
                if (Files.isSymbolicLink(path)
                    || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
                    || Files.size(path) != length)
                    throw new IOException("invalid locale bundle");
                byte[] text = SteamExactTextures.file(path.toFile(), length);
                // The digest is compared in constant time; a put returning a prior value means the
                // plan named the same bundle twice.
                if (!MessageDigest.isEqual(SteamExactTextures.hash(text), expected)
                    || texts.put(PREFIX + name, text) != null)
                    throw new IOException("locale bundle differs");
            }
            // Any byte after the 18th record rejects the plan.
            if (input.read() != -1)
                throw new IOException("trailing locale OBB plan");
        }
        // The temp file sits beside the target so the final move stays in one directory; finally
        // deletes it on any failure.
        Path temp = Files.createTempFile(parent, ".evsanor-locale-obb-", ".tmp");
        try {
            // names collects copied entries and matched the partial entries being replaced; a
            // repeated name in either fails.
            HashSet<String> names = new HashSet<>(), matched = new HashSet<>();
            byte[] buffer = new byte[65536];
            // Counted wraps the buffer rather than the file stream, so its count is the logical
            // output offset used for padding.
            try (ZipFile source = new ZipFile(partial);
                Counted counted = new Counted(new BufferedOutputStream(Files.newOutputStream(temp)));
                ZipOutputStream zip = new SteamStableZipOutputStream(counted)) {
                // The partial archive's entry count and comment must match before anything is
                // copied.
                if (source.size() != count || !COMMENT.equals(source.getComment()))
                    throw new IOException("invalid partial archive");
                zip.setComment(COMMENT);
                for (Enumeration<? extends ZipEntry> elements = source.entries();
                    elements.hasMoreElements();) {
                    ZipEntry entry = elements.nextElement();
                    String name = entry.getName();
                    // Sizes must be known and at most 64 MiB, because the copy loop bounds its
                    // reads by getSize.
                    if (entry.isDirectory()
                        || entry.getSize() < 0
                        || entry.getSize() > 67108864)
                        throw new IOException("invalid partial entry");
                    // Entries replaced by a plan bundle are skipped here and written later from
                    // texts.
                    if (texts.containsKey(name)) {
                        if (!matched.add(name))
                            throw new IOException("duplicate replaced locale");
                        continue;
                    }
                    if (!names.add(name))
                        throw new IOException("duplicate partial entry");
                    // Only name, method and, for stored entries, size, CRC and an alignment extra
                    // are carried over; the time comes from SteamZipTime.fixed.
                    ZipEntry copy = new ZipEntry(name);
                    copy.setTime(SteamZipTime.fixed());
                    copy.setMethod(entry.getMethod());
                    if (entry.getMethod() == ZipEntry.STORED) {
                        copy.setSize(entry.getSize());
                        copy.setCompressedSize(entry.getSize());
                        copy.setCrc(entry.getCrc());
                        // zipalign-style extra field (0xD935) pads the local header so stored data starts 4-byte aligned
                        int padding = (int) ((4 - (counted.count + 30 + name.getBytes(StandardCharsets.UTF_8).length + 4) % 4) % 4);
                        byte[] extra = new byte[padding + 4];
                        // Bytes 0-1 are the little-endian header ID 0xD935 and bytes 2-3 the data
                        // length, which equals the zero padding that follows.
                        extra[0] = 53;
                        extra[1] = (byte) 0xd9;
                        extra[2] = (byte) padding;
                        copy.setExtra(extra);
                    } else if (entry.getMethod() != ZipEntry.DEFLATED)
                        throw new IOException("unsupported ZIP method");
                    zip.putNextEntry(copy);
                    CRC32 crc = new CRC32();
                    long size = 0;
                    try (InputStream entryInput = source.getInputStream(entry)) {
                        // Each entry is decompressed, rewritten and rechecked against its declared
                        // size and CRC; reading more than declared fails before the excess is
                        // written.
                        for (int read; (read = entryInput.read(buffer)) != -1; ) {
                            if (read == 0)
                                continue;
                            if (read > entry.getSize() - size)
                                throw new IOException("partial entry too large");
                            zip.write(buffer, 0, read);
                            crc.update(buffer, 0, read);
                            size += read;
                        }
                    }
                    if (size != entry.getSize() || crc.getValue() != entry.getCrc())
                        throw new IOException("partial entry differs");
                    zip.closeEntry();
                }
                // Copied plus replaced entries must equal count, and every plan bundle must have
                // been found in the partial archive.
                if (names.size() != count - texts.size() || matched.size() != texts.size() || !matched.equals(texts.keySet()))
                    throw new IOException("missing replaced locale");
                // Bundles are appended stored, after all copied entries, with the same alignment
                // padding.
                for (Map.Entry<String, byte[]> entry : texts.entrySet()) {
                    byte[] value = entry.getValue();
                    ZipEntry copy = new ZipEntry(entry.getKey());
                    copy.setTime(SteamZipTime.fixed());
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(value.length);
                    copy.setCompressedSize(value.length);
                    CRC32 crc = new CRC32();
                    crc.update(value);
                    copy.setCrc(crc.getValue());
                    int padding = (int) ((4 - (counted.count + 30 + entry.getKey().getBytes(StandardCharsets.UTF_8).length + 4) % 4) % 4);
                    byte[] extra = new byte[padding + 4];
                    extra[0] = 53;
                    extra[1] = (byte) 0xd9;
                    extra[2] = (byte) padding;
                    copy.setExtra(extra);
                    zip.putNextEntry(copy);
                    zip.write(value);
                    zip.closeEntry();
                }
            }
            // The output is reopened to check count, comment, and that each bundle reads back
            // stored and byte-identical, capped at 2 MiB per entry.
            try (ZipFile result = new ZipFile(temp.toFile())) {
                if (result.size() != count || !COMMENT.equals(result.getComment()))
                    throw new IOException("invalid output archive");
                for (Map.Entry<String, byte[]> entry : texts.entrySet()) {
                    ZipEntry written = result.getEntry(entry.getKey());
                    if (written == null
                        || written.getMethod() != ZipEntry.STORED)
                        throw new IOException("output locale must be stored");
                    if (!MessageDigest.isEqual(
                            SteamExactTextures.hash(
                                SteamExactTextures.entry(
                                    result,
                                    written,
                                    2097152)),
                            SteamExactTextures.hash(entry.getValue())))
                        throw new IOException("output locale differs");
                }
            }
            // Move without replace fails if the target appeared meanwhile; after success,
            // deleteIfExists in finally finds nothing.
            Files.move(temp, target);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private SteamLocalizationDiagnosticObb() {
    }

    /**
     * Passes bytes through unchanged and counts them; both write forms are overridden so an array
     * write goes to out in one call and is counted once, since the inherited array write loops
     * over write(int).
     */
    private static final class Counted extends FilterOutputStream {
        long count;

        Counted(OutputStream output) {
            super(output);
        }

        @Override
        public void write(int value) throws IOException {
            out.write(value);
            count++;
        }

        @Override
        public void write(byte[] values, int offset, int length) throws IOException {
            out.write(values, offset, length);
            count += length;
        }
    }
}
