/*
 * Rebuilds a particle base by filling zeroed bytes of a hash-checked template with bytes from the
 * sharedassets1.assets entry of a Steam Windows or Linux ZIP. restore inflates two raw-deflate
 * slots of the template into one 2 MiB buffer and patches the bytes chosen by masks from the
 * matching source ranges. It then deflates each slot back into its place and checks the whole
 * result against a fixed hash. Every check runs before the output is created, and the data goes to
 * a temporary sibling that is then moved into place, so a failure leaves no output.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Restores the exact shared1 particle base from a supported Steam Windows or Linux ZIP.
 */
public final class SteamShared1ParticleRebuild {

    /**
     * Expected hash of the template read in restore; any other template is rejected before its
     * slots are decompressed.
     */
    public static final String SCRUBBED =
            "9060bf045d4da71d6a1663459361dc38c811a186683e3c92a482200163e41d79";

    /**
     * The source hashes are accepted only together with the exact lengths checked in restore:
     * 50251684 bytes for Windows and 56239204 for Linux.
     */
    private static final String WINDOWS_SHA =
            "64c5156116e20fe645acc133bfae7ab1fdd3a7bbc99f915559efc0640be0349a";
    private static final String LINUX_SHA =
            "d9c955e43af9151f4d9d4e3ae9328ff2582bde7a1c9aa4580ddb2ba95ad66b35";
    /**
     * Subtracted from every SteamShared1ParticleMasks.TARGET entry to get an index into the
     * decompressed buffer; a result below zero or past the buffer fails the range check.
     */
    private static final int FIRST = 0x6800000;
    private static final int SPLIT = 1 << 20;
    /**
     * Start of each compressed slot in the template; slot 0 ends at 1691102 + 54225 = 1745327,
     * before slot 1 starts, so refilling one slot does not touch the other.
     */
    private static final int[] OFFSETS = {1691102, 1745438};
    /**
     * Byte length of each slot; the recompressed stream must fit inside it, and the unused tail
     * stays zero.
     */
    private static final int[] PACKED = {54225, 38612};
    /**
     * Decompressed size of each slot, 1 MiB each, so the working buffer totals 2097152 bytes.
     */
    private static final int[] SIZES = {SPLIT, SPLIT};

    /**
     * The stream must end at exactly size bytes, so a short or a long stream both throw. A zero
     * return before the end means more input or a dictionary is needed, and throwing there stops
     * an endless loop.
     */
    private static byte[] inflate(byte[] b, int off, int n, int size, boolean raw)
            throws IOException {
        // raw selects headerless deflate, which the template slots use; the masks are zlib-wrapped
        // and pass false.
        Inflater inflater = new Inflater(raw);
        try {
            inflater.setInput(b, off, n);
            byte[] result = new byte[size];
            int at = 0;
            while (!inflater.finished() && at < size) {
                int got = inflater.inflate(result, at, size - at);
                if (got == 0) {
                    throw new IOException("cannot inflate particle data");
                }
                at += got;
            }
            if (at != size || !inflater.finished()) {
                throw new IOException("particle length differs");
            }
            return result;
        } catch (DataFormatException e) {
            throw new IOException("invalid particle data", e);
        } finally {
            // end releases the native zlib memory on every path, including the ones that throw.
            inflater.end();
        }
    }

    public static void restore(File plain, File steam, File output) throws IOException {
        // Resolving to an absolute path gives a parent even for a bare file name; NOFOLLOW_LINKS
        // makes a dangling symbolic link at the output count as existing.
        Path out = output.toPath().toAbsolutePath();
        Path parent = out.getParent();
        if (parent == null || !Files.isDirectory(parent)
                || Files.exists(out, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        // The template is read with a 4 MiB (4 << 20) cap and must match SCRUBBED exactly before
        // its slot offsets are trusted.
        byte[] base = SteamExactTextures.file(plain, 4 << 20);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(base)).equals(SCRUBBED)) {
            throw new IOException("particle template differs");
        }

        int total = 0;
        for (int n : SIZES) {
            total += n;
        }
        byte[] normal = new byte[total];
        int at = 0;
        for (int i = 0; i < SIZES.length; ++i) {
            // Slots are inflated separately and appended, so slot 1 starts at index 1048576 in
            // normal.
            byte[] part = inflate(base, OFFSETS[i], PACKED[i], SIZES[i], true);
            System.arraycopy(part, 0, normal, at, part.length);
            at += part.length;
        }

        byte[] source;
        // Every entry name is checked before anything is read, and one unsafe name rejects the
        // whole ZIP.
        try (ZipFile zip = new ZipFile(steam)) {
            ZipEntry selected = null;
            Set<String> names = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry item = entries.nextElement();
                String name = item.getName();
                // At most 20000 entries pass, because the 20001st finds 20000 names already
                // stored; absolute names, backslashes, colons and repeated names are refused.
                if (names.size() >= 20000 || name.startsWith("/") || name.indexOf('\\') >= 0
                        || name.indexOf(':') >= 0 || !names.add(name)) {
                    throw new IOException("unsafe Steam ZIP");
                }
                // split drops trailing empty strings, so a directory entry such as "dir/" passes
                // while "a//b", "./a" or "a/../b" is rejected.
                for (String part : name.split("/")) {
                    if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                        throw new IOException("unsafe Steam path");
                    }
                }
                // Exactly one entry may match the shared asset name; a second match is an error
                // rather than a choice.
                if (SteamExactTextures.rootFor(name, "sharedassets1.assets") != null) {
                    if (selected != null) {
                        throw new IOException("duplicate Steam asset");
                    }
                    selected = item;
                }
            }
            // The 64 MiB cap covers both accepted source lengths.
            source = SteamExactTextures.entry(zip, selected, 64 << 20);
        }
        // The lengths are compared first, so a hash is computed only for a file of a known size;
        // the two lengths differ, so at most one flag can be true.
        boolean linux = source.length == 56239204
                && SteamExactTextures.hex(SteamExactTextures.hash(source)).equals(LINUX_SHA);
        boolean windows = source.length == 50251684
                && SteamExactTextures.hex(SteamExactTextures.hash(source)).equals(WINDOWS_SHA);
        if (!linux && !windows) {
            throw new IOException("Steam particle source differs");
        }
        // The platform selects both the source offsets and the per-range hashes, and index i in
        // each array describes the same range.
        int[] offsets = linux ? SteamShared1ParticleMasks.LINUX : SteamShared1ParticleMasks.WINDOWS;
        String[] hashes = linux ? SteamShared1ParticleMasks.LINUX_SHA
                : SteamShared1ParticleMasks.WINDOWS_SHA;
        for (int i = 0; i < SteamShared1ParticleMasks.TARGET.length; ++i) {
            int dst = SteamShared1ParticleMasks.TARGET[i] - FIRST;
            int n = SteamShared1ParticleMasks.SIZE[i];
            int srcAt = offsets[i];
            // Written as dst > total - n rather than dst + n > total so the sum cannot overflow;
            // the srcAt test follows the same pattern.
            if (n <= 0 || dst < 0 || dst > total - n || srcAt < 0 || srcAt > source.length - n) {
                throw new IOException("invalid particle range");
            }
            byte[] material = Arrays.copyOfRange(source, srcAt, srcAt + n);
            // Each source range is hashed before use, so a changed game file fails here instead of
            // producing a wrong base.
            if (!SteamExactTextures.hex(SteamExactTextures.hash(material)).equals(hashes[i])) {
                throw new IOException("Steam particle differs");
            }
            byte[] mask;
            try {
                mask = Base64.getDecoder().decode(SteamShared1ParticleMasks.MASKS[i]);
            } catch (IllegalArgumentException e) {
                throw new IOException("invalid particle mask", e);
            }
            // The mask holds one bit per byte of the range, rounded up: a 13-byte range needs (13
            // + 7) / 8 = 2 bytes.
            mask = inflate(mask, 0, mask.length, (n + 7) / 8, false);
            for (int j = 0; j < n; ++j) {
                // Bits are read low bit first, so byte j = 10 is bit 2 of mask[1].
                if ((mask[j / 8] & (1 << (j % 8))) != 0) {
                    int pos = dst + j;
                    byte old = normal[pos];
                    // A set bit must point at a zero template byte and bring a nonzero source
                    // byte, so a zero fill or a patch over existing data is refused.
                    if (old != 0 || material[j] == 0) {
                        throw new IOException("particle bytes differ");
                    }
                    normal[pos] = material[j];
                }
            }
        }

        int offset = 0;
        for (int i = 0; i < SIZES.length; ++i) {
            // Each 1 MiB slot is compressed on its own at level 6; only the final hash check shows
            // whether the stream matches.
            Deflater deflater = new SteamStableDeflater(6);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try {
                deflater.setInput(normal, offset, SIZES[i]);
                deflater.finish();
                byte[] part = new byte[4096];
                while (!deflater.finished()) {
                    int got = deflater.deflate(part);
                    // A zero return after finish would repeat forever, so it is treated as
                    // failure.
                    if (got == 0) {
                        throw new IOException("cannot compress particle template");
                    }
                    result.write(part, 0, got);
                    // Stops as soon as the stream outgrows its slot, because it could not be put
                    // back without shifting what follows.
                    if (result.size() > PACKED[i]) {
                        throw new IOException("particle stream differs");
                    }
                }
            } finally {
                deflater.end();
            }
            byte[] compressed = result.toByteArray();
            // Clearing the slot first keeps bytes of the old stream from surviving past the end of
            // a shorter new one.
            Arrays.fill(base, OFFSETS[i], OFFSETS[i] + PACKED[i], (byte) 0);
            System.arraycopy(compressed, 0, base, OFFSETS[i], compressed.length);
            offset += SIZES[i];
        }
        // The rebuilt bytes must hash to the expected value before any file is created, so a
        // mismatch leaves nothing behind.
        if (!SteamExactTextures.hex(SteamExactTextures.hash(base))
                .equals(SteamShared2ParticleRebuild.SCRUBBED)) {
            throw new IOException("restored particle base differs");
        }
        // Created in the output directory; move without options fails if the output appeared after
        // the earlier existence check.
        Path tmp = Files.createTempFile(parent, ".evsanor-particle-base-", ".tmp");
        try {
            Files.write(tmp, base);
            Files.move(tmp, out);
        } catch (Throwable e) {
            Files.deleteIfExists(tmp);
            throw e;
        }
    }

    private SteamShared1ParticleRebuild() {
    }
}
