/*
 * Rebuilds the scene base in five steps: verify the template and plan hashes, read the plan
 * header, patch each named scene, check the totals, then publish. For each scene, its fixed
 * raw-deflate chunks are inflated into one buffer. The plan's records for that scene are applied,
 * using the scene's entry from the Steam ZIP. Each chunk is then recompressed back into its
 * original slot in `template`. Records and copied bytes are counted across both scenes. Output
 * goes to a temporary file in the target directory and is moved into place only after every check
 * passes.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Restores the scene base from a scrubbed template: the template's deflate
// streams are inflated, the plan's masked bytes are copied in from the
// matching Steam archive entries, and each stream is recompressed in place.
// The result must match the expected hash before it is published.
public final class SteamMaterialRebuild {
    /**
     * Hex SHA-256 that the plan file's contents must have.
     */
    private static final String PLAN =
        "59a579b040fd13880a1ae1dff053eb06291df5f52b1b074aadeeab5e46a72593";
    /**
     * Hex SHA-256 of the template, which the plan must also name as its second header hash.
     */
    public static final String SCRUBBED =
        "902dfed8c1dff91fe38b7a75acf72bb94b20fac36b121d145e7bdcce09f58e22";

    /**
     * `NAMES`, `OFFSETS`, `PACKED` and `SIZES` are parallel arrays, indexed by scene and then by
     * chunk. Scene 0 has two chunks and scene 1 has one. For example, scene 0 chunk 1 occupies
     * template bytes 1678334 up to 1685272 (1678334 + 6938) and inflates to 1048576 bytes.
     */
    private static final String[] NAMES = {
        "sharedassets1.assets", "sharedassets2.assets"};
    private static final int[][] OFFSETS = {
        {1598882, 1678334}, {2268886}};
    private static final int[][] PACKED = {
        {79343, 6938}, {66504}};
    /**
     * Every chunk inflates to 1 MiB, so scene 0 gets a 2 MiB buffer and scene 1 gets a 1 MiB
     * buffer.
     */
    private static final int[][] SIZES = {
        {1024 * 1024, 1024 * 1024}, {1024 * 1024}};

    private static byte[] inflate(
        byte[] baseline,
        int offset,
        int packed,
        int requested
    ) throws IOException {
        // `nowrap` true reads raw deflate data with no zlib header or checksum, matching streams
        // that are embedded at bare offsets.
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(baseline, offset, packed);
            byte[] result = new byte[requested];
            int produced = 0;
            while (!inflater.finished()
                && produced < requested) {
                int read = inflater.inflate(
                    result,
                    produced,
                    requested - produced);
                // A zero return before the stream ends means the `packed` input ran out or a
                // dictionary is needed; throwing here stops an endless loop.
                if (read == 0) {
                    throw new IOException(
                        "cannot inflate scene");
                }
                produced += read;
            }
            // The stream must end within `packed` bytes and yield exactly `requested` bytes. A
            // stream with more data leaves `finished()` false and is rejected.
            if (produced != requested || !inflater.finished()) {
                throw new IOException(
                    "scene length differs");
            }
            return result;
        } catch (DataFormatException invalid) {
            throw new IOException(
                "invalid scene template",
                invalid);
        } finally {
            // Frees the native zlib state on every path, including the exception paths.
            inflater.end();
        }
    }

    private static byte[] source(
        ZipFile archive,
        String expected
    ) throws IOException {
        ZipEntry selected = null;
        int entries = 0;
        Set<String> names = new HashSet<>();
        for (Enumeration<? extends ZipEntry> all =
                 archive.entries();
             all.hasMoreElements();) {
            ZipEntry entry = all.nextElement();
            String name = entry.getName();
            // Allows at most 20000 entries, since the 20001st throws. It also rejects absolute
            // names, backslashes, colons and repeated names before any entry is read.
            if (entries++ >= 20000
                || name.startsWith("/")
                || name.indexOf('\\') >= 0
                || name.indexOf(':') >= 0
                || !names.add(name)) {
                throw new IOException(
                    "unsafe Steam ZIP");
            }
            // An empty segment (as in `a//b`), `.` or `..` fails. Because `split` drops trailing
            // empty strings, a directory name like `dir/` still passes.
            for (String segment : name.split("/")) {
                if (segment.isEmpty()
                    || segment.equals(".")
                    || segment.equals("..")) {
                    throw new IOException(
                        "unsafe Steam path");
                }
            }
            // Exactly one entry may match the wanted scene name; a second match throws.
            if (SteamExactTextures
                    .rootFor(name, expected) != null) {
                if (selected != null) {
                    throw new IOException(
                        "duplicate scene");
                }
                selected = entry;
            }
        }
        // The 64 MiB figure is passed as the size cap for reading the chosen entry.
        return SteamExactTextures.entry(
            archive,
            selected,
            64 * 1024 * 1024);
    }

    private static void expect(
        DataInputStream data,
        byte[] expected
    ) throws IOException {
        // `readFully` throws `EOFException` if the plan is too short, so a truncated header fails
        // like a wrong one.
        byte[] actual = new byte[expected.length];
        data.readFully(actual);
        if (!Arrays.equals(actual, expected)) {
            throw new IOException(
                "scene plan header differs");
        }
    }

    public static void restore(
        File templateFile,
        File zipFile,
        File planFile,
        File outputFile
    ) throws IOException {
        // Making the path absolute gives a relative name like `out.bin` a non-null parent.
        // `NOFOLLOW_LINKS` makes a dangling symlink count as existing, so it blocks output too.
        Path output =
            outputFile.toPath().toAbsolutePath();
        Path parent = output.getParent();
        if (parent == null
            || !Files.isDirectory(parent)
            || Files.exists(
                output,
                LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException(
                "output must be new");
        }
        // The template is capped at 4 MiB and the plan at 2 MiB; both are fully verified by hash
        // before any parsing.
        byte[] template = SteamExactTextures.file(
            templateFile,
            4 * 1024 * 1024);
        byte[] plan =
            SteamExactTextures.file(
                planFile,
                2 * 1024 * 1024);
        if (!SteamExactTextures.hex(
                SteamExactTextures.hash(template))
                .equals(SCRUBBED)
            || !SteamExactTextures.hex(
                SteamExactTextures.hash(plan))
                    .equals(PLAN)) {
            throw new IOException(
                "scene inputs differ");
        }
        // These totals run across both scenes and are compared with fixed counts only at the end.
        int records = 0;
        int bytes = 0;
        try (
            DataInputStream data =
                new DataInputStream(
                    new ByteArrayInputStream(plan));
            ZipFile archive = new ZipFile(zipFile)
        ) {
            // Plan layout: 8-byte ASCII magic, then two 32-byte hashes. Each scene follows with an
            // int record count, two 32-byte payload hashes and its records.
            expect(data,
                "OBMAT001".getBytes(
                    StandardCharsets.US_ASCII));
            // The first header hash is the same literal that the finished template must hash to at
            // the end.
            if (!SteamExactTextures.hex(
                    read32(data))
                    .equals(
                        "d1cd0e69e2690cb7e289962c5646a4aa"
                            + "3ef3b9b1a60e1838c4e4edf8bbb83431")
                || !SteamExactTextures.hex(
                    read32(data))
                    .equals(SCRUBBED)) {
                throw new IOException(
                    "scene plan hashes differ");
            }
            for (int scene = 0;
                 scene < NAMES.length;
                 scene++) {
                int sceneSize = 0;
                for (int size : SIZES[scene]) {
                    sceneSize += size;
                }
                byte[] uncompressed =
                    new byte[sceneSize];
                // `cursor` is where the current chunk starts inside `uncompressed`.
                int cursor = 0;
                for (int chunk = 0;
                     chunk < SIZES[scene].length;
                     chunk++) {
                    byte[] part =
                        inflate(
                            template,
                            OFFSETS[scene][chunk],
                            PACKED[scene][chunk],
                            SIZES[scene][chunk]);
                    System.arraycopy(
                        part,
                        0,
                        uncompressed,
                        cursor,
                        part.length);
                    cursor += part.length;
                }
                // `readInt` reads four bytes big-endian.
                int sourceRecords =
                    data.readInt();
                byte[] first = read32(data);
                byte[] second = read32(data);
                byte[] payload =
                    source(archive, NAMES[scene]);
                byte[] exact =
                    SteamExactTextures.hash(payload);
                // The payload must match one of the two plan hashes, and the match picks which
                // source offset each record uses. If both hashes are equal, `localSource` wins.
                boolean sourceFirst =
                    Arrays.equals(exact, first);
                boolean sourceSecond =
                    Arrays.equals(exact, second);
                if (sourceRecords < 0
                    || sourceRecords > 20000
                    || (!sourceFirst
                        && !sourceSecond)) {
                    throw new IOException(
                        "scene source differs");
                }
                for (int i = 0;
                     i < sourceRecords;
                     i++) {
                    int target =
                        data.readInt();
                    int localSource =
                        data.readInt();
                    int forgedSource =
                        data.readInt();
                    int length =
                        data.readInt();
                    int source =
                        sourceFirst
                            ? localSource
                            : forgedSource;
                    // Bounds are written as `target > length - len` rather than `target + len >
                    // length`, which avoids int overflow. Example: with a 2097152-byte buffer and
                    // `length` 1000, any target above 2096152 is rejected.
                    if (length <= 0
                        || length > 1048576
                        || target < 0
                        || target
                                > uncompressed.length
                                    - length
                        || source < 0
                        || source
                                > payload.length
                                    - length) {
                        throw new IOException(
                            "invalid scene range");
                    }
                    // One mask bit per byte, low bit first. Byte index 10 is bit 2 of `mask[1]`.
                    byte[] mask =
                        new byte[(length + 7) / 8];
                    data.readFully(mask);
                    for (int byteIndex = 0;
                         byteIndex < length;
                         byteIndex++) {
                        if ((mask[byteIndex / 8]
                                & (1 << byteIndex % 8))
                                    != 0) {
                            // A masked position must still be zero in the inflated template, and
                            // the payload byte must be nonzero. So a record that overlaps an
                            // already-copied byte fails.
                            if (uncompressed[
                                        target
                                            + byteIndex]
                                    != 0
                                || payload[
                                        source
                                            + byteIndex]
                                    == 0) {
                                throw new IOException(
                                    "invalid scene byte");
                            }
                            uncompressed[
                                target
                                    + byteIndex] =
                                payload[
                                    source
                                        + byteIndex];
                            bytes++;
                        }
                    }
                    records++;
                }
                // `cursor` restarts so the same chunk boundaries are reused for recompression.
                cursor = 0;
                for (int chunk = 0;
                     chunk < SIZES[scene].length;
                     chunk++) {
                    Deflater compressor =
                        new SteamStableDeflater(6);
                    ByteArrayOutputStream compressed =
                        new ByteArrayOutputStream();
                    try {
                        compressor.setInput(
                            uncompressed,
                            cursor,
                            SIZES[scene][chunk]);
                        // `finish()` makes `deflate` emit a complete stream, ending with the final
                        // block.
                        compressor.finish();
                        byte[] buffer =
                            new byte[4096];
                        while (!compressor.finished()) {
                            int produced =
                                compressor.deflate(
                                    buffer);
                            // Zero output before `finished()` would loop forever, so it fails
                            // instead.
                            if (produced == 0) {
                                throw new IOException(
                                    "cannot compress"
                                        + " scene");
                            }
                            compressed.write(
                                buffer, 0, produced);
                            // The new stream must fit in the chunk's original slot. This is
                            // checked as the stream grows, so an oversized stream stops early.
                            if (compressed.size()
                                    > PACKED[scene][
                                            chunk]) {
                                throw new IOException(
                                    "scene stream differs");
                            }
                        }
                    } finally {
                        compressor.end();
                    }
                    byte[] stream =
                        compressed.toByteArray();
                    // The old slot is zeroed before the new stream is copied in. If the new stream
                    // is shorter, the rest of the slot stays zero: for example, a 6900-byte stream
                    // in a 6938-byte slot leaves 38 zero bytes.
                    Arrays.fill(
                        template,
                        OFFSETS[scene][chunk],
                        OFFSETS[scene][chunk]
                            + PACKED[scene][chunk],
                        (byte) 0);
                    System.arraycopy(
                        stream,
                        0,
                        template,
                        OFFSETS[scene][chunk],
                        stream.length);
                    cursor += SIZES[scene][chunk];
                }
            }
            // The plan must be fully consumed, with exactly 487 records and 176927 copied bytes,
            // before the final hash check.
            if (data.read() != -1
                || records != 487
                || bytes != 176927
                || !SteamExactTextures.hex(
                    SteamExactTextures.hash(template))
                    .equals(
                        "d1cd0e69e2690cb7e289962c564"
                            + "6a4aa3ef3b9b1a60e1838c4"
                            + "e4edf8bbb83431")) {
                throw new IOException(
                    "restored scene base differs");
            }
        }
        // The temporary file is created in the output's own directory, so the move stays on one
        // filesystem. Without `REPLACE_EXISTING`, the move fails if the output appeared in the
        // meantime.
        Path temporary =
            Files.createTempFile(
                parent,
                ".evsanor-scene-base-",
                ".tmp");
        try {
            Files.write(temporary, template);
            Files.move(temporary, output);
        } catch (Throwable exception) {
            Files.deleteIfExists(temporary);
            throw exception;
        }
    }

    /**
     * Reads one 32-byte field, the size of a SHA-256 digest.
     */
    private static byte[] read32(
        DataInputStream data
    ) throws IOException {
        byte[] result = new byte[32];
        data.readFully(result);
        return result;
    }

    private SteamMaterialRebuild() {
    }
}
