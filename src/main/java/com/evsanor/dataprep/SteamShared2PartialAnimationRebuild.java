/*
 * Rebuilds the animation-stage template from a hashed template and the user's Steam
 * sharedassets2.assets. It inflates one raw deflate stream from the template and fills its blanked
 * bytes from the Linux or Windows asset, using per-slot tables from SteamShared2AnimationMasks.
 * The stream is then recompressed into the same slot. The whole file must match
 * SteamChestBaseRebuild.SCRUBBED before it is published through a temporary file.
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

/** Restores the scrubbed animation bytes of a partially scrubbed template from a Steam sharedassets2 asset. */
public final class SteamShared2PartialAnimationRebuild {
    /**
     * This is the hex digest the input template must have, and it is the value
     * SteamShared2ParticleRebuild must produce.
     */
    public static final String SCRUBBED =
            "a6a91aeefb8095e2d096967220541eb1247a0fb27e08f1f799ee2cd71c410892";
    /**
     * The template holds a raw deflate stream of at most PACKED bytes starting at OFFSET, which
     * inflates to exactly SPLIT (1,048,576) bytes.
     */
    private static final int OFFSET = 2344643;
    private static final int PACKED = 45527;
    private static final int SPLIT = 1 << 20;
    /**
     * These are the hex digests of the two accepted Steam assets, chosen together with each
     * asset's exact length.
     */
    private static final String LINUX_SHA =
            "e4c4298e57fe5aaa76836132e6821b297199c60b2106fa12a0db4ef17a67f5da";
    private static final String WINDOWS_SHA =
            "cb59b62352b2ed5654fc1f1df451cf8f221c260627df6ee5feb7fcedac71cfa9";

    public static void restore(File template, File steam, File target) throws IOException {
        Path path = target.toPath().toAbsolutePath();
        Path parent = path.getParent();
        // The target must sit in an existing directory and must not exist yet, not even as a
        // dangling link, because the final move never replaces a file.
        if (parent == null || !Files.isDirectory(parent) || Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        // The template must be exactly 2,724,266 bytes long and match SCRUBBED, or nothing is
        // written.
        byte[] complete = SteamExactTextures.file(template, 4 << 20);
        if (complete.length != 2_724_266
                || !SteamExactTextures.hex(SteamExactTextures.hash(complete)).equals(SCRUBBED)) {
            throw new IOException("partial animation template differs");
        }
        byte[] stream = new byte[SPLIT];
        // With nowrap set to true, the stream is read as raw deflate data without a zlib header.
        Inflater inflater = new Inflater(true);
        int output = 0;
        try {
            inflater.setInput(complete, OFFSET, PACKED);
            while (!inflater.finished() && output < stream.length) {
                int read = inflater.inflate(stream, output, stream.length - output);
                // A zero return before the stream finishes means the input ran out, for example a
                // truncated stream, so the loop fails instead of spinning forever.
                if (read == 0) {
                    throw new IOException("cannot inflate animation template");
                }
                output += read;
            }
            // The stream must end exactly at SPLIT bytes. A short stream, or one with data left
            // over, is rejected.
            if (output != stream.length || !inflater.finished()) {
                throw new IOException("animation template length differs");
            }
        } catch (DataFormatException wrapped) {
            throw new IOException("invalid animation template", wrapped);
        } finally {
            inflater.end();
        }
        byte[] asset;
        try (ZipFile zip = new ZipFile(steam)) {
            ZipEntry selected = null;
            Set<String> seen = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry candidate = entries.nextElement();
                String name = candidate.getName();
                // The loop rejects archives that reach more than 20,000 entries, names that are
                // absolute or contain a backslash or colon, and repeated names. The size test runs
                // before the add, so the 20,001st entry fails.
                if (seen.size() >= 20_000 || name.startsWith("/") || name.indexOf('\\') >= 0
                        || name.indexOf(':') >= 0 || !seen.add(name)) {
                    throw new IOException("unsafe Steam ZIP");
                }
                // An empty segment catches names such as "a//b", and "." and ".." segments are
                // refused outright.
                String[] parts = name.split("/");
                for (String part : parts) {
                    if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                        throw new IOException("unsafe Steam path");
                    }
                }
                // Exactly one entry may resolve to sharedassets2.assets. A second match fails the
                // whole archive.
                if (SteamExactTextures.rootFor(name, "sharedassets2.assets") != null) {
                    if (selected != null) {
                        throw new IOException("duplicate Steam asset");
                    }
                    selected = candidate;
                }
            }
            asset = SteamExactTextures.entry(zip, selected, 6 << 20);
        }
        // The platform is chosen by exact length, Linux 5,824,160 bytes or Windows 5,503,192. The
        // && skips hashing when the length does not match.
        boolean linux = asset.length == 5_824_160
                && SteamExactTextures.hex(SteamExactTextures.hash(asset)).equals(LINUX_SHA);
        boolean windows = asset.length == 5_503_192
                && SteamExactTextures.hex(SteamExactTextures.hash(asset)).equals(WINDOWS_SHA);
        if (!linux && !windows) {
            throw new IOException("Steam animation source differs");
        }
        // All four mask tables are indexed by slot. Only the source offsets differ by platform,
        // and the target positions, sizes, digests and masks are shared.
        int[] offsets = linux ? SteamShared2AnimationMasks.LINUX
                : SteamShared2AnimationMasks.WINDOWS;
        for (int slot = 0; slot < SteamShared2AnimationMasks.TARGET.length; slot++) {
            int start = SteamShared2AnimationMasks.TARGET[slot];
            int size = SteamShared2AnimationMasks.SIZE[slot];
            byte[] data = Arrays.copyOfRange(asset, offsets[slot], offsets[slot] + size);
            // Each slot of source bytes must match its own digest before any of it is copied.
            if (data.length != size || !SteamExactTextures.hex(SteamExactTextures.hash(data))
                    .equals(SteamShared2AnimationMasks.SOURCE_SHA[slot])) {
                throw new IOException("Steam animation differs");
            }
            byte[] visible;
            try {
                // POSITIONS lists the bytes that stayed visible in the template, as little-endian
                // 16-bit pairs. For example, the bytes 0x34 0x12 give position 4,660.
                visible = Base64.getDecoder().decode(SteamShared2AnimationMasks.POSITIONS[slot]);
            } catch (IllegalArgumentException wrapped) {
                throw new IOException("invalid animation mask", wrapped);
            }
            if ((visible.length & 1) != 0) {
                throw new IOException("invalid animation mask");
            }
            boolean[] preserved = new boolean[size];
            int previous = -1;
            for (int index = 0; index < visible.length; index += 2) {
                int position = (visible[index] & 0xff) | ((visible[index + 1] & 0xff) << 8);
                // Positions must strictly increase and stay below the slot size, so duplicates and
                // out-of-order entries are rejected.
                if (position <= previous || position >= size) {
                    throw new IOException("invalid animation mask position");
                }
                preserved[position] = true;
                previous = position;
            }
            // Every byte not marked as preserved must still be zero in the stream and is taken
            // from the source. With size 4 and position {1}, indexes 0, 2 and 3 are restored and
            // index 1 is kept.
            for (int index = 0; index < size; index++) {
                if (!preserved[index]) {
                    int destination = start + index;
                    if (stream[destination] != 0) {
                        throw new IOException("animation bytes were not blank");
                    }
                    stream[destination] = data[index];
                }
            }
        }
        // The restored SPLIT bytes are recompressed with SteamStableDeflater, constructed with 6.
        Deflater deflater = new SteamStableDeflater(6);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try {
            deflater.setInput(stream);
            deflater.finish();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                int length = deflater.deflate(buffer);
                if (length == 0) {
                    throw new IOException("cannot compress animation template");
                }
                packed.write(buffer, 0, length);
                // Output larger than PACKED could not fit the original slot, so compression stops
                // as soon as it goes over.
                if (packed.size() > PACKED) {
                    throw new IOException("animation stream differs");
                }
            }
        } finally {
            deflater.end();
        }
        byte[] packedBytes = packed.toByteArray();
        // The whole slot is zeroed first, so a shorter stream leaves zero padding after it. The
        // final digest then decides whether the result is accepted.
        Arrays.fill(complete, OFFSET, OFFSET + PACKED, (byte) 0);
        System.arraycopy(packedBytes, 0, complete, OFFSET, packedBytes.length);
        // The result is the template SteamChestBaseRebuild starts from, as the file restored by
        // SteamShared2ParticleRebuild ends at the SCRUBBED value this class starts from.
        if (!SteamExactTextures.hex(SteamExactTextures.hash(complete))
                .equals(SteamChestBaseRebuild.SCRUBBED)) {
            throw new IOException("restored animation base differs");
        }
        // The temporary file is made in the target's directory with the ".evsanor-" prefix, the
        // prefix the rejection checks look for.
        Path temporary = Files.createTempFile(parent, ".evsanor-animation-base-", ".tmp");
        try {
            Files.write(temporary, complete);
            // Without REPLACE_EXISTING, the move fails if the target appeared after the earlier
            // existence check.
            Files.move(temporary, path);
        } finally {
            // This removes the temporary file after any failure. After a successful move nothing
            // is left, so the call does nothing.
            Files.deleteIfExists(temporary);
        }
    }

    private SteamShared2PartialAnimationRebuild() {
    }
}
