/*
 * Copies a ZIP archive whose SHA-256 digest matches one of two accepted values into a new file,
 * rewriting one named entry as uncompressed and aligning its data to a 4-byte boundary, while
 * every other entry keeps its method. prepare hashes the source and checks its entry count. It
 * streams each entry through copy into a temporary file in the output directory, then reopens that
 * file to verify names, sizes and CRCs. Finally it syncs the file and moves it into place. Counted
 * tracks the byte offset used to work out the alignment padding.
 */
package com.evsanor.dataprep;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class SteamVideoStorage {

    private static final String SOURCE =
            "632b8fca82f42c8971e5484a32d704568b345c6baa304a9254435f848ac94a29";

    private static final String VIDEO =
            "assets/bin/Data/sharedassets1.resource";

    private SteamVideoStorage() {
    }

    /**
     * Throws IOException on any mismatch. The output must not exist yet and its parent directory
     * must exist.
     */
    public static void prepare(File source, File output) throws IOException {

        if (!source.isFile()) {
            throw new IOException("incompatible prepared data");
        }

        // The whole source file is hashed before it is opened as a ZIP, so only the two accepted
        // inputs go on, and each digest fixes its own expected entry count below.
        final String inputHash = hash(source);
        final boolean converted =
                "b74cbadedf8a03eeb2cdeb4a6db9eda66dddd4ed4aa457e9ea80508d2e1aa230"
                        .equals(inputHash);

        final boolean matchesSource = SOURCE.equals(inputHash);

        if (!converted && !matchesSource) {
            throw new IOException("incompatible prepared data");
        }

        final int expectedEntries = converted ? 1078 : 1081;
        // The path is made absolute so getParent yields the containing directory even for a bare
        // file name, and NOFOLLOW_LINKS makes a dangling symbolic link at target count as
        // existing.
        final Path target = output.toPath().toAbsolutePath();
        final Path directory = target.getParent();

        if (directory == null
                || !Files.isDirectory(directory)
                || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }

        // The temporary file sits in the target directory, so the final move stays within one file
        // system.
        final Path temporary =
                Files.createTempFile(
                        directory,
                        ".evsanor-video-",
                        ".tmp");
        // Set only after the move succeeds, so the finally block deletes the temporary file on
        // every failure path.
        boolean committed = false;

        try (ZipFile zip = new ZipFile(source)) {
            if (zip.size() != expectedEntries) {
                throw new IOException("unexpected inventory");
            }

            final Set<String> seen = new HashSet<>();

            // Counted sits below the ZIP stream, so its count is the number of archive bytes
            // handed down so far, headers included, whether or not the buffer has been flushed.
            try (Counted counted =
                         new Counted(
                                 new BufferedOutputStream(
                                         Files.newOutputStream(
                                                 temporary)));
                 ZipOutputStream out =
                         new SteamStableZipOutputStream(
                                 counted)) {
                out.setComment("EVSANOR PRIVATE VIDEO STORAGE");

                for (Enumeration<? extends ZipEntry>
                             entries = zip.entries();
                     entries.hasMoreElements(); ) {

                    final ZipEntry input =
                            entries.nextElement();
                    final String name = input.getName();
                    final boolean isVideo =
                            VIDEO.equals(name);

                    // getSize is negative when no size is known, and sizes above 64 MiB are
                    // refused.
                    if (!seen.add(name)
                            || input.isDirectory()
                            || input.getSize() < 0
                            || input.getSize() > 67108864L) {
                        throw new IOException(
                                "invalid input entry");
                    }

                    // The video entry is always rewritten as STORED, and only a deflated source
                    // for it is accepted.
                    if (isVideo
                            && input.getMethod()
                            != ZipEntry.DEFLATED) {
                        throw new IOException(
                                "unexpected video entry");
                    }

                    final ZipEntry outputEntry = new ZipEntry(name);
                    // A fixed timestamp keeps the output independent of the source entry times.
                    outputEntry.setTime(SteamZipTime.fixed());
                    outputEntry.setMethod(
                            isVideo
                                    ? ZipEntry.STORED
                                    : input.getMethod());

                    // STORED entries need size, compressed size and CRC set before putNextEntry.
                    // They are taken from the source entry and confirmed by copy after the data is
                    // written.
                    if (outputEntry.getMethod()
                            == ZipEntry.STORED) {
                        outputEntry.setSize(input.getSize());
                        outputEntry.setCompressedSize(
                                input.getSize());
                        outputEntry.setCrc(input.getCrc());

                        // Extra field pads the stored data to a 4-byte boundary.
                        final int nameLength =
                                name.getBytes(
                                        StandardCharsets.UTF_8)
                                        .length;
                        // This is the offset where the data would begin with no padding: the
                        // current count plus the 30-byte fixed local header, the UTF-8 name and
                        // the 4-byte extra-field header. For a count of 1000 and a 33-byte name,
                        // base is 1067, padding is (4 - 3) % 4 = 1, and the data starts at 1068.
                        final long base =
                                counted.count
                                        + 30
                                        + nameLength
                                        + 4;
                        final int padding =
                                (int) ((4 - (base % 4)) % 4);
                        final byte[] extra =
                                new byte[padding + 4];
                        // Bytes 0 and 1 are the field's header ID, and bytes 2 and 3 give its data
                        // length little-endian, so byte 3 stays zero because padding is at most 3.
                        extra[0] = 0x35;
                        extra[1] = (byte) 0xD9;
                        extra[2] = (byte) padding;
                        outputEntry.setExtra(extra);
                    } else if (outputEntry.getMethod()
                            != ZipEntry.DEFLATED) {
                        throw new IOException(
                                "unsupported ZIP method");
                    }

                    // copy checks the streamed bytes against the source size and CRC before
                    // closeEntry finishes the entry.
                    out.putNextEntry(outputEntry);
                    copy(zip, input, out);
                    out.closeEntry();
                }

                // Duplicates were already rejected, so this confirms that exactly the expected
                // number of distinct names were copied, the video entry among them.
                if (seen.size() != expectedEntries
                        || !seen.contains(VIDEO)) {
                    throw new IOException(
                            "missing video entry");
                }
            }

            // The finished archive is reopened and checked against the source: the same entry
            // count, the video entry stored, and each written name present in the source once with
            // equal size and CRC.
            try (ZipFile produced =
                         new ZipFile(temporary.toFile())) {
                if (produced.size() != zip.size()
                        || produced.getEntry(VIDEO) == null
                        || produced.getEntry(VIDEO).getMethod()
                        != ZipEntry.STORED) {
                    throw new IOException(
                            "invalid output inventory");
                }

                final Set<String> outputSeen =
                        new HashSet<>();

                for (Enumeration<? extends ZipEntry>
                             entries = produced.entries();
                     entries.hasMoreElements(); ) {

                    final ZipEntry written =
                            entries.nextElement();
                    final ZipEntry input =
                            zip.getEntry(written.getName());

                    if (input == null
                            || !outputSeen.add(written.getName())
                            || written.getSize()
                            != input.getSize()
                            || written.getCrc()
                            != input.getCrc()) {
                        throw new IOException(
                                "output entry differs");
                    }
                }
            }

            // Opening in append mode reaches the file descriptor without truncating the data, and
            // sync forces the contents to disk before the move.
            try (FileOutputStream out =
                         new FileOutputStream(
                                 temporary.toFile(),
                                 true)) {
                out.getFD().sync();
            }

            // Without a replace option, the move fails if target appeared after the earlier
            // existence check.
            Files.move(temporary, target);
            committed = true;

        } finally {
            if (!committed) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /**
     * Reads the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters. b &
     * 255 stops negative bytes from printing sign-extended.
     */
    private static String hash(File file) throws IOException {
        try {
            final MessageDigest digest =
                    MessageDigest.getInstance("SHA-256");
            final byte[] bytes =
                    new byte[65536];

            try (InputStream in = new FileInputStream(file)) {
                int n;
                while ((n = in.read(bytes)) != -1) {
                    if (n > 0) {
                        digest.update(bytes, 0, n);
                    }
                }
            }

            final StringBuilder out =
                    new StringBuilder();
            for (byte b : digest.digest()) {
                out.append(
                        String.format(
                                Locale.ROOT,
                                "%02x",
                                b & 255));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this failure is treated as impossible.
            throw new AssertionError(e);
        }
    }

    /**
     * Streams one entry to out and fails if the bytes read exceed or fall short of the declared
     * size, or if their CRC-32 differs from the declared CRC.
     */
    private static void copy(ZipFile zip,
                             ZipEntry entry,
                             OutputStream out) throws IOException {
        final CRC32 crc = new CRC32();
        final byte[] buffer =
                new byte[65536];
        long copied = 0;

        try (InputStream in = zip.getInputStream(entry)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (n == 0) {
                    continue;
                }
                // Checked before writing, so surplus data never reaches out. With a size of 100
                // and 90 bytes copied, a 20-byte read fails because 20 > 10.
                if (n > entry.getSize() - copied) {
                    throw new IOException(
                            "entry too large");
                }
                out.write(buffer, 0, n);
                crc.update(buffer, 0, n);
                copied += n;
            }
        }

        if (copied != entry.getSize()
                || crc.getValue() != entry.getCrc()) {
            throw new IOException(
                    "entry differs");
        }
    }

    /**
     * Counts each byte passed to the wrapped stream. The array write is overridden so whole arrays
     * pass through in one call and are counted by length.
     */
    private static final class Counted
            extends FilterOutputStream {

        /**
         * Read directly by prepare to compute the alignment padding.
         */
        private long count;

        Counted(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int value) throws IOException {
            out.write(value);
            count++;
        }

        @Override
        public void write(byte[] data,
                          int offset,
                          int length) throws IOException {
            out.write(data, offset, length);
            count += length;
        }
    }
}
