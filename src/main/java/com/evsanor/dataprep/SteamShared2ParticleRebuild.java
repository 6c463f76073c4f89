/*
 * Rebuilds the particle-stage template from a hashed template and the user's Steam
 * sharedassets2.assets. Four raw deflate streams in the template are inflated and joined into one
 * buffer. Masked bytes from the platform's asset are written into it, and each stream is
 * recompressed into its own slot. The result must match
 * SteamShared2PartialAnimationRebuild.SCRUBBED before it is published through a temporary file.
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

/** Restores the scrubbed particle bytes of a template from a Steam sharedassets2 asset. */
public final class SteamShared2ParticleRebuild {
    public static final String SCRUBBED =
            "2b4d71ddf84456b17ae1624847def47acfc3d896c2cd2f67ff096016e9c99650";
    /**
     * FIRST is 18 << 20. TARGET values minus FIRST give positions in the joined particle buffer.
     */
    private static final int FIRST = 18_874_368;
    private static final int SPLIT = 1 << 20;
    private static final String LINUX_SHA =
            "e4c4298e57fe5aaa76836132e6821b297199c60b2106fa12a0db4ef17a67f5da";
    private static final String WINDOWS_SHA =
            "cb59b62352b2ed5654fc1f1df451cf8f221c260627df6ee5feb7fcedac71cfa9";

    /**
     * The arrays hold each stream's start in the template, its slot length and its inflated size.
     * The inflated sizes total 3 × 1,048,576 + 258,200 = 3,403,928 bytes.
     */
    private static final int[] OFFSETS = {2_390_280, 2_448_395, 2_484_971, 2_519_385};
    private static final int[] PACKED = {58_005, 35_084, 34_304, 24_745};
    private static final int[] SIZES = {SPLIT, SPLIT, SPLIT, 258_200};

    /**
     * The helper inflates exactly expected bytes and requires the stream to end there. nowrap is
     * true for the template's raw streams and false for the zlib-wrapped masks.
     */
    private static byte[] inflate(byte[] input, int offset, int length, int expected,
            boolean nowrap) throws IOException {
        Inflater inflater = new Inflater(nowrap);
        try {
            inflater.setInput(input, offset, length);
            byte[] result = new byte[expected];
            int output = 0;
            while (!inflater.finished() && output < result.length) {
                int read = inflater.inflate(result, output, result.length - output);
                if (read == 0) {
                    throw new IOException("cannot inflate particle data");
                }
                output += read;
            }
            if (output != result.length || !inflater.finished()) {
                throw new IOException("particle length differs");
            }
            return result;
        } catch (DataFormatException wrapped) {
            throw new IOException("invalid particle data", wrapped);
        } finally {
            inflater.end();
        }
    }

    public static void restore(File template, File steam, File target) throws IOException {
        Path path = target.toPath().toAbsolutePath();
        Path parent = path.getParent();
        if (parent == null || !Files.isDirectory(parent) || Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        // Unlike the animation stage, the template's length is not checked; only its digest
        // against SCRUBBED is.
        byte[] complete = SteamExactTextures.file(template, 4 << 20);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(complete)).equals(SCRUBBED)) {
            throw new IOException("particle template differs");
        }
        int length = 0;
        for (int size : SIZES) {
            length += size;
        }
        byte[] particles = new byte[length];
        int written = 0;
        // Splits are joined in order, so split k starts at the sum of the earlier sizes, for
        // example split 3 at 3,145,728.
        for (int split = 0; split < SIZES.length; split++) {
            byte[] data = inflate(complete, OFFSETS[split], PACKED[split], SIZES[split], true);
            System.arraycopy(data, 0, particles, written, data.length);
            written += data.length;
        }
        byte[] asset;
        try (ZipFile zip = new ZipFile(steam)) {
            ZipEntry selected = null;
            Set<String> seen = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry candidate = entries.nextElement();
                String name = candidate.getName();
                if (seen.size() >= 20_000 || name.startsWith("/") || name.indexOf('\\') >= 0
                        || name.indexOf(':') >= 0 || !seen.add(name)) {
                    throw new IOException("unsafe Steam ZIP");
                }
                for (String part : name.split("/")) {
                    if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                        throw new IOException("unsafe Steam path");
                    }
                }
                if (SteamExactTextures.rootFor(name, "sharedassets2.assets") != null) {
                    if (selected != null) {
                        throw new IOException("duplicate Steam asset");
                    }
                    selected = candidate;
                }
            }
            asset = SteamExactTextures.entry(zip, selected, 6 << 20);
        }
        boolean linux = asset.length == 5_824_160
                && SteamExactTextures.hex(SteamExactTextures.hash(asset)).equals(LINUX_SHA);
        boolean windows = asset.length == 5_503_192
                && SteamExactTextures.hex(SteamExactTextures.hash(asset)).equals(WINDOWS_SHA);
        if (!linux && !windows) {
            throw new IOException("Steam particle source differs");
        }
        int[] offsets = linux ? SteamShared2ParticleMasks.LINUX : SteamShared2ParticleMasks.WINDOWS;
        String[] hashes = linux ? SteamShared2ParticleMasks.LINUX_SHA : SteamShared2ParticleMasks.WINDOWS_SHA;
        for (int slot = 0; slot < SteamShared2ParticleMasks.TARGET.length; slot++) {
            // For example, a TARGET of 19,000,000 maps to position 125,632 in the particle buffer.
            int position = SteamShared2ParticleMasks.TARGET[slot] - FIRST;
            int size = SteamShared2ParticleMasks.SIZE[slot];
            int sourceOffset = offsets[slot];
            // Bounds are written as "position > length - size" so that adding position and size
            // cannot overflow an int. Both the target range and the source range must lie fully
            // inside their buffers.
            if (size <= 0 || position < 0 || position > particles.length - size
                    || sourceOffset < 0 || sourceOffset > asset.length - size) {
                throw new IOException("invalid particle range");
            }
            byte[] data = Arrays.copyOfRange(asset, sourceOffset, sourceOffset + size);
            if (!SteamExactTextures.hex(SteamExactTextures.hash(data)).equals(hashes[slot])) {
                throw new IOException("Steam particle differs");
            }
            byte[] mask;
            try {
                mask = Base64.getDecoder().decode(SteamShared2ParticleMasks.MASKS[slot]);
            } catch (IllegalArgumentException wrapped) {
                throw new IOException("invalid particle mask", wrapped);
            }
            // Each mask inflates to a bitmap with one bit per byte, lowest bit first, taking (size
            // + 7) / 8 bytes; size 10 needs 2 bytes. A set bit marks a byte to restore, the
            // opposite of the animation stage's list of preserved bytes.
            byte[] decoded = inflate(mask, 0, mask.length, (size + 7) / 8, false);
            for (int index = 0; index < size; index++) {
                if ((decoded[index / 8] & (1 << (index % 8))) != 0) {
                    int destination = position + index;
                    // A restored byte must land on a zero in the template and must itself be
                    // nonzero, so every masked position really changes.
                    if (particles[destination] != 0 || data[index] == 0) {
                        throw new IOException("particle bytes differ");
                    }
                    particles[destination] = data[index];
                }
            }
        }
        // Each split is compressed separately from its running offset in the buffer and must fit
        // its own PACKED length. The slot is zero-filled before the new bytes are copied in.
        int source = 0;
        for (int split = 0; split < SIZES.length; split++) {
            Deflater deflater = new SteamStableDeflater(6);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                deflater.setInput(particles, source, SIZES[split]);
                deflater.finish();
                byte[] buffer = new byte[4096];
                while (!deflater.finished()) {
                    int produced = deflater.deflate(buffer);
                    if (produced == 0) {
                        throw new IOException("cannot compress particle template");
                    }
                    out.write(buffer, 0, produced);
                    if (out.size() > PACKED[split]) {
                        throw new IOException("particle stream differs");
                    }
                }
            } finally {
                deflater.end();
            }
            byte[] packed = out.toByteArray();
            Arrays.fill(complete, OFFSETS[split], OFFSETS[split] + PACKED[split], (byte) 0);
            System.arraycopy(packed, 0, complete, OFFSETS[split], packed.length);
            source += SIZES[split];
        }
        // The output must be exactly the template SteamShared2PartialAnimationRebuild accepts.
        if (!SteamExactTextures.hex(SteamExactTextures.hash(complete))
                .equals(SteamShared2PartialAnimationRebuild.SCRUBBED)) {
            throw new IOException("restored particle base differs");
        }
        // Publication works as in the animation stage: a ".evsanor-" temporary file in the
        // target's directory, a move that never overwrites, and removal of the temporary file in
        // all cases.
        Path temporary = Files.createTempFile(parent, ".evsanor-particle-base-", ".tmp");
        try {
            Files.write(temporary, complete);
            Files.move(temporary, path);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    private SteamShared2ParticleRebuild() {
    }
}
