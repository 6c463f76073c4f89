/*
 * Rebuilds a byte image from a template by inflating raw-deflate parts at fixed offsets, filling
 * selected zero bytes from scene entries in a Steam ZIP as a binary plan directs, then deflating
 * each part back into its slot. restore checks the template and plan against fixed hex digests and
 * reads the plan header. It then handles the scenes in NAMES order, reading each scene's records
 * from the same plan stream, so the plan must list scenes in that order. The finished image must
 * hash to SteamShared1ParticleRebuild.SCRUBBED before it is written to a new file through a
 * temporary file and a move.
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

public final class SteamSceneComponentRebuild {
    public static final String SCRUBBED =
            "6212c14a17747e1abd5fb34cbf6ea2ee13c1c766f4ece5f74d1657d1be5b260d";
    private static final String PLAN =
            "a35bf01205a78f486bb3f062e83f8649ca975aa0ef43acceda1047554b8d7317";
    /**
     * Index i of NAMES, OFFSETS, PACKED and SIZES describes one scene, and the inner arrays hold
     * one entry per deflate part, so OFFSETS[i], PACKED[i] and SIZES[i] must have equal lengths.
     */
    private static final String[] NAMES = {"level1", "level2", "level4"};
    /**
     * Start of each compressed part within the template; each part occupies PACKED bytes from this
     * offset.
     */
    private static final int[][] OFFSETS = {
            {1039009, 1150333},
            {1201346, 1359935, 1372763, 1423030},
            {1445073, 1536185, 1553693},
    };
    private static final int[][] PACKED = {
            {111229, 50918},
            {158494, 12733, 50172, 20428},
            {91017, 17413, 45080},
    };
    /**
     * Inflated length of each part; a scene's parts are joined end to end, so level1 is 1048576 +
     * 660176 = 1708752 bytes.
     */
    private static final int[][] SIZES = {
            {1048576, 660176},
            {1048576, 1048576, 1048576, 191088},
            {1048576, 1048576, 517688},
    };

    /**
     * Any mismatch throws IOException before anything is written, and output appears only after
     * the final digest check passes.
     */
    public static void restore(File template, File steam, File plan, File output) throws IOException {
        Path path = output.toPath().toAbsolutePath();
        Path parent = path.getParent();
        // An existing path is refused even when it is a dangling link, because of NOFOLLOW_LINKS,
        // so the later move never replaces anything.
        if (parent == null || !Files.isDirectory(parent)
                || Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        byte[] base = SteamExactTextures.file(template, 4194304);
        byte[] ruleBytes = SteamExactTextures.file(plan, 2097152);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(base)).equals(SCRUBBED)
                || !SteamExactTextures.hex(SteamExactTextures.hash(ruleBytes)).equals(PLAN)) {
            throw new IOException("scene inputs differ");
        }
        int rangeCount = 0;
        int fillCount = 0;
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(ruleBytes));
             ZipFile archive = new ZipFile(steam)) {
            // Plan layout: an 8-byte ASCII tag, the 32-byte expected result digest, the 32-byte
            // template digest, then for each scene a patch count, two 32-byte source digests and
            // the patch records.
            expect(input, "OBSCN001".getBytes(StandardCharsets.US_ASCII));
            if (!SteamExactTextures.hex(read32(input)).equals(SteamShared1ParticleRebuild.SCRUBBED)
                    || !SteamExactTextures.hex(read32(input)).equals(SCRUBBED)) {
                throw new IOException("scene plan hashes differ");
            }
            for (int scene = 0; scene < NAMES.length; scene++) {
                int total = 0;
                for (int size : SIZES[scene]) {
                    total += size;
                }
                byte[] stream = new byte[total];
                int write = 0;
                for (int part = 0; part < SIZES[scene].length; part++) {
                    byte[] value = inflate(
                            base,
                            OFFSETS[scene][part],
                            PACKED[scene][part],
                            SIZES[scene][part]);
                    System.arraycopy(value, 0, stream, write, value.length);
                    write += value.length;
                }
                int patches = input.readInt();
                byte[] firstHash = read32(input);
                byte[] secondHash = read32(input);
                byte[] payload = source(archive, NAMES[scene]);
                byte[] actual = SteamExactTextures.hash(payload);
                // The scene entry may match either of two accepted digests; the first uses each
                // record's source offset, and the second uses its alternative offset.
                boolean realigned;
                if (Arrays.equals(actual, firstHash)) {
                    realigned = true;
                } else if (Arrays.equals(actual, secondHash)) {
                    realigned = false;
                } else {
                    throw new IOException("scene source differs");
                }
                if (patches < 0 || patches > 20000) {
                    throw new IOException("scene source differs");
                }
                for (int index = 0; index < patches; index++) {
                    int clean = input.readInt();
                    int source = input.readInt();
                    int realignOffset = input.readInt();
                    int amount = input.readInt();
                    if (!realigned) {
                        source = realignOffset;
                    }
                    // The bounds are written as subtractions, such as clean > stream.length -
                    // amount, so that an overflow of clean + amount cannot slip past them.
                    if (amount <= 0 || amount > 1048576
                            || clean < 0 || clean > stream.length - amount
                            || source < 0 || source > payload.length - amount) {
                        throw new IOException("invalid scene range");
                    }
                    // Each range has one bit per byte, lowest bit first: bit k % 8 of bitmap byte
                    // k / 8 marks byte k, and amount 10 needs 2 bitmap bytes.
                    byte[] bitmap = new byte[(amount + 7) / 8];
                    input.readFully(bitmap);
                    for (int byteOffset = 0; byteOffset < amount; byteOffset++) {
                        if ((bitmap[byteOffset / 8] & (1 << (byteOffset % 8))) != 0) {
                            // A filled byte must be zero in the template and non-zero in the
                            // source, so no byte is filled twice and every fill changes the
                            // stream.
                            if (stream[clean + byteOffset] != 0 || payload[source + byteOffset] == 0) {
                                throw new IOException("invalid scene byte");
                            }
                            stream[clean + byteOffset] = payload[source + byteOffset];
                            fillCount++;
                        }
                    }
                    rangeCount++;
                }
                // Each part is recompressed separately from its own slice of stream, in the same
                // order the parts were inflated.
                int cursor = 0;
                for (int part = 0; part < SIZES[scene].length; part++) {
                    // The level-6 output must reproduce the original packed bytes; the final
                    // digest check confirms this.
                    Deflater compressor = new SteamStableDeflater(6);
                    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                    try {
                        compressor.setInput(stream, cursor, SIZES[scene][part]);
                        compressor.finish();
                        byte[] buffer = new byte[4096];
                        while (!compressor.finished()) {
                            int count = compressor.deflate(buffer);
                            // Stopping on a zero count, before the stream is finished, keeps the
                            // loop from spinning forever.
                            if (count == 0) {
                                throw new IOException("cannot compress scene");
                            }
                            compressed.write(buffer, 0, count);
                            // The new stream must fit the part's original slot, or it would
                            // overwrite the next part.
                            if (compressed.size() > PACKED[scene][part]) {
                                throw new IOException("scene stream differs");
                            }
                        }
                    } finally {
                        compressor.end();
                    }
                    byte[] packed = compressed.toByteArray();
                    // The whole slot is zeroed first, so a shorter new stream leaves no old bytes
                    // behind it.
                    Arrays.fill(
                            base,
                            OFFSETS[scene][part],
                            OFFSETS[scene][part] + PACKED[scene][part],
                            (byte) 0);
                    System.arraycopy(packed, 0, base, OFFSETS[scene][part], packed.length);
                    cursor += SIZES[scene][part];
                }
            }
            // The plan must be used up exactly, and the number of ranges and filled bytes across
            // all scenes must match fixed totals.
            if (input.read() != -1 || rangeCount != 33079 || fillCount != 447291
                    || !SteamExactTextures.hex(SteamExactTextures.hash(base)).equals(
                    SteamShared1ParticleRebuild.SCRUBBED)) {
                throw new IOException("restored scene base differs");
            }
        }
        // The temporary file is created in the output's own directory. Files.move without
        // REPLACE_EXISTING fails if the target has appeared since the check, and on any failure
        // the temporary file is deleted before the error is rethrown.
        Path temporary = Files.createTempFile(parent, ".evsanor-scene-base-", ".tmp");
        try {
            Files.write(temporary, base);
            Files.move(temporary, path);
        } catch (Throwable error) {
            Files.deleteIfExists(temporary);
            throw error;
        }
    }

    /**
     * Scans every entry, rejecting duplicate names, names that are absolute or contain a backslash
     * or colon, and archives of more than 20000 entries. It returns the single entry that rootFor
     * matches for the scene name.
     */
    private static byte[] source(ZipFile archive, String expected) throws IOException {
        Set<String> names = new HashSet<>();
        ZipEntry scene = null;
        Enumeration<? extends ZipEntry> entries = archive.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            if (names.size() >= 20000
                    || name.startsWith("/")
                    || name.indexOf('\\') >= 0
                    || name.indexOf(':') >= 0
                    || !names.add(name)) {
                throw new IOException("unsafe Steam ZIP");
            }
            // split drops trailing empty strings, so a directory name ending in "/" passes, but
            // "a//b" yields an empty segment and is rejected.
            for (String part : name.split("/")) {
                if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                    throw new IOException("unsafe Steam path");
                }
            }
            if (SteamExactTextures.rootFor(name, expected) != null) {
                if (scene != null) {
                    throw new IOException("duplicate scene");
                }
                scene = entry;
            }
        }
        return SteamExactTextures.entry(archive, scene, 16777216);
    }

    /**
     * Raw deflate, with no zlib header, that must yield exactly rawLength bytes and end its
     * stream.
     */
    private static byte[] inflate(byte[] packed, int offset, int packedLength, int rawLength)
            throws IOException {
        Inflater decoder = new Inflater(true);
        try {
            decoder.setInput(packed, offset, packedLength);
            byte[] output = new byte[rawLength];
            int total = 0;
            while (!decoder.finished() && total < rawLength) {
                int count = decoder.inflate(output, total, rawLength - total);
                // A zero count while the stream is unfinished means the input is exhausted, so the
                // method throws here instead of looping.
                if (count == 0) {
                    throw new IOException("cannot inflate scene");
                }
                total += count;
            }
            // A stream that ends early leaves total short, and data beyond rawLength leaves the
            // decoder unfinished; both are rejected.
            if (total != rawLength || !decoder.finished()) {
                throw new IOException("scene length differs");
            }
            return output;
        } catch (DataFormatException error) {
            throw new IOException("invalid scene template", error);
        } finally {
            decoder.end();
        }
    }

    /**
     * Reads a fixed 32-byte digest field; readFully throws EOFException if the plan is truncated.
     */
    private static byte[] read32(DataInputStream input) throws IOException {
        byte[] output = new byte[32];
        input.readFully(output);
        return output;
    }

    /**
     * Compares the plan's leading bytes with the expected tag.
     */
    private static void expect(DataInputStream input, byte[] bytes) throws IOException {
        byte[] actual = new byte[bytes.length];
        input.readFully(actual);
        if (!Arrays.equals(actual, bytes)) {
            throw new IOException("scene plan header differs");
        }
    }

    private SteamSceneComponentRebuild() {}
}
