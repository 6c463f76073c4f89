/*
 * Builds a diagnostic archive by copying every entry of one of two known input ZIPs into a new
 * ZIP, swapping in 108 restored animation entries under assets/bin/Data/. assemble checks the
 * output path and the input's SHA-256 and gets the animations from
 * SteamAnimationResources.restore. It streams entries into a temporary file beside the output
 * through Counted, which tracks the byte offset used to pad stored entries. It then re-opens the
 * result to verify count, comment and animation hashes, and only then moves it to the output path.
 * A finally block removes the temporary file on every path.
 */
package com.evsanor.dataprep;

import java.io.BufferedOutputStream;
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
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class SteamAnimationDiagnosticObb {
    private static final String PREFIX = "assets/bin/Data/";
    private static final String COMMENT = "EVSANOR INCOMPLETE DIAGNOSTIC - NOT PLAYABLE";
    private static final String PARTIAL =
        "0bced2237de80f0e483f3254182d0d0851af9641784c14d96acac868b3216bd7";

    private SteamAnimationDiagnosticObb() {
    }

    /**
     * SHA-256 is an algorithm every Java platform must provide, so the checked exception is turned
     * into an error rather than declared.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks so large inputs are never loaded whole.
     */
    private static String hashFile(File file) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[65536];
        try (InputStream content = new FileInputStream(file)) {
            for (int count; (count = content.read(buffer)) != -1;) {
                if (count > 0) {
                    digest.update(buffer, 0, count);
                }
            }
        }
        return SteamExactTextures.hex(digest.digest());
    }

    public static void assemble(
        File input,
        File plan,
        File family,
        File animationPlan,
        File output
    ) throws IOException {
        // The output's parent must already be a directory, and nothing may sit at the output path,
        // not even a dangling symbolic link.
        Path absoluteOutput = output.toPath().toAbsolutePath();
        Path parent = absoluteOutput.getParent();
        if (
            parent == null ||
            !Files.isDirectory(parent) ||
            Files.exists(absoluteOutput, LinkOption.NOFOLLOW_LINKS)
        ) {
            throw new IOException("output must be new");
        }
        // The input must be a regular file whose own path is not a symbolic link.
        if (Files.isSymbolicLink(input.toPath()) || !input.isFile()) {
            throw new IOException("incompatible diagnostic input");
        }
        String inputSha = hashFile(input);
        // Exactly two inputs are accepted: the digest below marks the full variant, and PARTIAL
        // marks the other.
        boolean full = inputSha.equals(
            "2941bf29d37da3cf07817812f7d0281be915dfe46f934b2bdec6d65a5d4df4d1"
        );
        if (
            !full &&
            !inputSha.equals(
                PARTIAL
            )
        ) {
            throw new IOException("incompatible diagnostic input");
        }
        // Each accepted variant has a fixed entry count; the output keeps the same count because
        // entries are only replaced, never added.
        int inputEntries = full ? 1078 : 1081;

        Map<String, byte[]> restored = SteamAnimationResources.restore(
            plan,
            family,
            animationPlan
        );
        Map<String, byte[]> animations = new HashMap<>();
        // Only a 108-entry restore passes, so plans that check() maps to 25 are refused here.
        if (restored.size() != 108) {
            throw new IOException("expected full private animation plan");
        }
        // Keys must be 32 lowercase hex characters and are stored as PREFIX followed by the key; a
        // non-null return from put would mean the prefixed name repeated.
        for (Map.Entry<String, byte[]> animation : restored.entrySet()) {
            if (
                !animation.getKey().matches("[0-9a-f]{32}") ||
                animations.put(PREFIX + animation.getKey(), animation.getValue()) != null
            ) {
                throw new IOException("invalid animation entry");
            }
        }

        // The temporary file is made in the output's own directory, so the final move does not
        // cross directories.
        Path temporary = Files.createTempFile(
            parent,
            ".evsanor-animation-obb-",
            ".tmp"
        );
        try {
            byte[] buffer = new byte[65536];
            // allEntries catches repeated input names; deflatedAnimations records each animation
            // name actually replaced.
            Set<String> allEntries = new HashSet<>();
            Set<String> deflatedAnimations = new HashSet<>();
            try (
                ZipFile source = new ZipFile(input);
                Counted counted = new Counted(
                    new BufferedOutputStream(Files.newOutputStream(temporary))
                );
                ZipOutputStream archive = new SteamStableZipOutputStream(counted)
            ) {
                // The count and comment are checked again on the opened archive, as a second gate
                // after the digest.
                if (
                    source.size() != inputEntries ||
                    !COMMENT.equals(source.getComment())
                ) {
                    throw new IOException("invalid diagnostic archive");
                }
                archive.setComment(COMMENT);
                for (Enumeration<? extends ZipEntry> entries =
                         source.entries();
                     entries.hasMoreElements();) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    // Rejects repeated names, directory entries, unknown sizes (getSize returns
                    // -1) and anything over 64 MiB.
                    if (
                        !allEntries.add(name) ||
                        entry.isDirectory() ||
                        entry.getSize() < 0 ||
                        entry.getSize() > 64L * 1024L * 1024L
                    ) {
                        throw new IOException("invalid input entry");
                    }
                    byte[] replacement = animations.get(name);
                    // Replacements must go into DEFLATED entries, because the STORED path below
                    // copies the original size and CRC, which the new bytes would not match; a
                    // replacement name seen twice also fails here.
                    if (
                        replacement != null &&
                        (
                            entry.getMethod() != ZipEntry.DEFLATED ||
                            !deflatedAnimations.add(name)
                        )
                    ) {
                        throw new IOException("invalid animation entry method");
                    }
                    // Only the name, time, method and, for STORED entries, the size, CRC and
                    // padding carry over; other source metadata such as comments and extra fields
                    // is dropped.
                    ZipEntry outputEntry = new ZipEntry(name);
                    outputEntry.setTime(SteamZipTime.fixed());
                    outputEntry.setMethod(entry.getMethod());
                    if (entry.getMethod() == ZipEntry.STORED) {
                        // ZipOutputStream requires the size, compressed size and CRC before a
                        // STORED entry starts; they come from the source directory and are checked
                        // against the copied bytes below.
                        outputEntry.setSize(entry.getSize());
                        outputEntry.setCompressedSize(entry.getSize());
                        outputEntry.setCrc(entry.getCrc());
                        // Extra field pads stored data to a 4-byte boundary.
                        int unpadded =
                            30 +
                            name.getBytes(StandardCharsets.UTF_8).length + 4;
                        // The 30-byte local header, the name and the 4 extra-header bytes precede
                        // the data. With count 1000 and a 20-byte name, unpadded is 54, 1054 % 4
                        // is 2, and padding is 2, so the data starts at 1056.
                        int padding =
                            (int)((4L - ((counted.count + unpadded) % 4L)) % 4L);
                        // The 4 header bytes are followed by padding zero bytes; extra[2], with
                        // extra[3] left at zero, gives the little-endian data length, which equals
                        // padding.
                        byte[] extra = new byte[padding + 4];
                        extra[0] = 0x35;
                        extra[1] = (byte)0xd9;
                        extra[2] = (byte)padding;
                        outputEntry.setExtra(extra);
                    } else if (
                        entry.getMethod() != ZipEntry.DEFLATED
                    ) {
                        // Only STORED and DEFLATED are copied; any other method stops the build.
                        throw new IOException("unsupported ZIP method");
                    }
                    archive.putNextEntry(outputEntry);
                    // Replacement bytes are written whole, and the stream works out their size and
                    // CRC as a DEFLATED entry.
                    if (replacement != null) {
                        archive.write(replacement);
                    } else {
                        CRC32 crc = new CRC32();
                        long copied = 0;
                        try (InputStream content = source.getInputStream(entry)) {
                            for (int count; (count = content.read(buffer)) != -1;) {
                                if (count == 0) continue;
                                copied += count;
                                // Stops as soon as the stream yields more than the declared size
                                // instead of copying past it.
                                if (copied > entry.getSize()) {
                                    throw new IOException("entry too large");
                                }
                                archive.write(buffer, 0, count);
                                crc.update(buffer, 0, count);
                            }
                        }
                        // A short read or a CRC mismatch means the source entry is damaged, so the
                        // build stops before anything is published.
                        if (
                            copied != entry.getSize() ||
                            crc.getValue() != entry.getCrc()
                        ) {
                            throw new IOException("entry differs");
                        }
                    }
                    archive.closeEntry();
                }
                // Every input name must be seen once and every animation name replaced once;
                // otherwise the plan names entries the input lacks.
                if (
                    allEntries.size() != inputEntries ||
                    !deflatedAnimations.equals(animations.keySet())
                ) {
                    throw new IOException("missing animation entries");
                }
            }
            // Re-reads the finished temporary archive. Its count and comment must match, and each
            // animation entry, read with an 8 MiB argument, is hashed and compared with the
            // restored bytes.
            try (ZipFile result = new ZipFile(temporary.toFile())) {
                if (
                    result.size() != inputEntries ||
                    !COMMENT.equals(result.getComment())
                ) {
                    throw new IOException("invalid output archive");
                }
                for (Map.Entry<String, byte[]> expected : animations.entrySet()) {
                    if (
                        !MessageDigest.isEqual(
                            SteamExactTextures.hash(
                            SteamExactTextures.entry(
                                result,
                                result.getEntry(expected.getKey()),
                                8 * 1024 * 1024
                            )
                            ),
                            SteamExactTextures.hash(expected.getValue())
                        )
                    ) {
                        throw new IOException("output animation differs");
                    }
                }
            }
            // Without REPLACE_EXISTING the move fails if something has appeared at the output in
            // the meantime.
            Files.move(temporary, absoluteOutput);
        } finally {
            // After a successful move this finds nothing; after any exception it removes the
            // unfinished archive.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Counts every byte handed down to the buffered file stream, giving the current archive offset
     * for padding; counting happens above the buffer, so buffering does not skew it.
     */
    private static final class Counted extends FilterOutputStream {
        long count;

        Counted(OutputStream stream) {
            super(stream);
        }

        @Override
        public void write(int value) throws IOException {
            out.write(value);
            count++;
        }

        /**
         * Overridden so bulk writes pass straight through rather than through FilterOutputStream's
         * byte-by-byte default; the base class's write(byte[]) also lands here, so those bytes are
         * counted.
         */
        @Override
        public void write(byte[] buffer, int offset, int length)
            throws IOException {
            out.write(buffer, offset, length);
            count += length;
        }
    }
}
