/*
 * Rebuilds 53 converted textures by filling blank regions of template assets in a base ZIP with
 * pixel data taken from a Steam ZIP and converted mip by mip through native code. restore first
 * checks the base archive and plan against fixed hex digests, then parses the plan into paired
 * Converted and Texture records. It scans the Steam ZIP for four source assets under one shared
 * root and picks the platform from the first asset's size. SteamExactTextures.collect then fills
 * each Texture's data buffer. Each template is finally patched, verified and returned by name.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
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

public final class SteamConvertedTextures {
    /**
     * Expected hex digest of the base archive; compatibleBaseHash also accepts one other digest.
     * The comparison is exact and case-sensitive, so it relies on the lowercase form that these
     * literals use.
     */
    private static final String BASE =
            "ca36181d234fe22d0d565bd2bc199d7fab1be4e880e3276083b43c071f66716d";
    private static final String PLAN =
            "5cbf43e71686f86f1660232db9beab57e29da05b7991c72605329b22d6772fd8";

    private SteamConvertedTextures() {}

    /** Accepts the hash of any base archive known to work with the converted texture plan. */
    private static boolean compatibleBaseHash(String hash) {
        return hash.equals(BASE)
                || hash.equals("f0bb1f860804e25687085bca64a4554fc292bd03129eb0bb2303a277da52e003");
    }

    /**
     * Returns template bytes keyed by texture name in plan order. Any failed check throws
     * IOException and returns no partial result. The native library must already be loaded,
     * because convertMip is called for every mip.
     */
    public static Map<String, byte[]> restore(
            File baseFile, File steamZip, File planFile) throws IOException {
        // A missing base file fails the isFile test before any read happens. The base is hashed
        // with a 16 MiB limit passed to file, and the plan is read below with a 1 MiB limit.
        if (!baseFile.isFile() || !compatibleBaseHash(SteamExactTextures.hex(SteamExactTextures.hash(
                SteamExactTextures.file(baseFile, 16 * 1024 * 1024))))) {
            throw new IOException("incompatible base");
        }
        byte[] plan = SteamExactTextures.file(planFile, 1_048_576);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(plan)).equals(PLAN)) {
            throw new IOException("incompatible converted texture plan");
        }
        // The Steam ZIP must hold between 1 byte and 1 GiB.
        if (!steamZip.isFile() || steamZip.length() <= 0 || steamZip.length() > 1_073_741_824L) {
            throw new IOException("invalid Steam ZIP");
        }
        // The three resources close in reverse order when the block exits, including on
        // exceptions.
        try (ZipFile base = new ZipFile(baseFile);
                ZipFile zip = new ZipFile(steamZip);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(plan))) {
            // Plan header: magic followed by the number of texture records.
            if (!Arrays.equals(SteamExactTextures.bytes(in, 8),
                    new byte[] {'O', 'B', 'S', 'C', 'V', '0', '0', '1'})
                    || in.readInt() != 53) {
                throw new IOException("invalid plan");
            }
            // One 32-byte digest per source asset index 0..3 for each platform. Only the detected
            // platform's array is passed to collect.
            byte[][] linuxHashes = new byte[4][];
            byte[][] windowsHashes = new byte[4][];
            for (int i = 0; i < 4; i++) {
                linuxHashes[i] = SteamExactTextures.bytes(in, 32);
            }
            for (int i = 0; i < 4; i++) {
                windowsHashes[i] = SteamExactTextures.bytes(in, 32);
            }
            List<Converted> converted = new ArrayList<>();
            List<SteamExactTextures.Texture> sources = new ArrayList<>();
            Set<String> names = new HashSet<>();
            long total = 0;
            // Each record has a fixed size of 4×32 bytes, ten ints and two longs, which is 184
            // bytes. With the 268-byte header (8 magic, 4 count, 8×32 hashes), a valid plan is
            // exactly 268 + 53×184 = 10020 bytes.
            for (int i = 0; i < 53; i++) {
                Converted record = new Converted();
                SteamExactTextures.Texture texture = new SteamExactTextures.Texture();
                record.texture = texture;
                texture.name = new String(SteamExactTextures.bytes(in, 32), "US-ASCII");
                texture.templateHash = SteamExactTextures.bytes(in, 32);
                texture.resultHash = SteamExactTextures.bytes(in, 32);
                texture.payloadHash = SteamExactTextures.bytes(in, 32);
                texture.target = in.readInt();
                record.targetSize = in.readInt();
                texture.size = in.readInt();
                record.width = in.readInt();
                record.height = in.readInt();
                record.mips = in.readInt();
                record.sourceFormat = in.readInt();
                record.targetFormat = in.readInt();
                texture.linuxFile = in.readInt();
                texture.linuxOffset = in.readLong();
                texture.windowsFile = in.readInt();
                texture.windowsOffset = in.readLong();
                // Names must be 32 lowercase hex characters and unique. The offset tests are
                // written as offset > assetSize − size so that no addition can overflow, which
                // keeps each payload range inside its source asset on both platforms.
                if (!texture.name.matches("[0-9a-f]{32}") || !names.add(texture.name)
                        || texture.target < 0 || record.targetSize <= 0
                        || record.targetSize > 8 * 1024 * 1024 || texture.size <= 0
                        || texture.size > 16 * 1024 * 1024 || record.width <= 0
                        || record.width > 4096 || record.height <= 0 || record.height > 4096
                        || record.mips <= 0 || record.mips > 13
                        || (record.sourceFormat != 3 && record.sourceFormat != 4
                                && record.sourceFormat != 10 && record.sourceFormat != 12)
                        || (record.targetFormat != 4 && record.targetFormat != 45
                                && record.targetFormat != 47)
                        || texture.linuxFile < 0 || texture.linuxFile >= 4
                        || texture.windowsFile < 0 || texture.windowsFile >= 4
                        || texture.linuxOffset < 0 || texture.windowsOffset < 0
                        || texture.linuxOffset
                                > SteamExactTextures.LINUX_SIZES[texture.linuxFile] - texture.size
                        || texture.windowsOffset
                                > SteamExactTextures.WINDOWS_SIZES[texture.windowsFile]
                                        - texture.size) {
                    throw new IOException("invalid texture record");
                }
                // The running payload total is capped at 64 MiB, because every record allocates a
                // buffer of its full size.
                total += texture.size;
                if (total > 64L * 1024 * 1024) {
                    throw new IOException("source limit exceeded");
                }
                // The buffer starts empty. collect fills it and counts the progress in
                // texture.filled, which is checked against size later.
                texture.data = new byte[texture.size];
                converted.add(record);
                sources.add(texture);
            }
            // Any byte after the 53rd record rejects the plan.
            if (in.read() != -1) {
                throw new IOException("trailing plan data");
            }
            ZipEntry[] found = new ZipEntry[4];
            Set<String> seen = new HashSet<>();
            String root = null;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Rejects more than 20000 entries, absolute names, backslashes, colons and
                // repeated names.
                if (seen.size() >= 20000 || name.startsWith("/")
                        || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0
                        || !seen.add(name)) {
                    throw new IOException("unsafe ZIP entry");
                }
                // String.split drops trailing empty strings, so a directory name ending in "/"
                // passes, but "a//b" or a "." or ".." segment fails.
                for (String part : name.split("/")) {
                    if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                        throw new IOException("unsafe ZIP path");
                    }
                }
                // All source assets must live under one and the same root.
                for (int i = 0; i < 4; i++) {
                    String current = SteamExactTextures.rootFor(
                            name, SteamExactTextures.SOURCE_NAMES[i]);
                    if (current != null) {
                        if (found[i] != null || root != null && !root.equals(current)) {
                            throw new IOException("conflicting roots");
                        }
                        found[i] = entry;
                        root = current;
                    }
                }
            }
            // The size of the first asset tells which platform the archive comes from.
            boolean windowsPlatform;
            // Only the first asset's exact length decides the platform. Any other size is rejected
            // rather than guessed.
            if (found[0] == null) {
                throw new IOException("missing Steam asset");
            } else if (found[0].getSize() == SteamExactTextures.WINDOWS_SIZES[0]) {
                windowsPlatform = true;
            } else if (found[0].getSize() == SteamExactTextures.LINUX_SIZES[0]) {
                windowsPlatform = false;
            } else {
                throw new IOException("unsupported Steam asset");
            }
            for (int i = 0; i < 4; i++) {
                long size = (windowsPlatform ? SteamExactTextures.WINDOWS_SIZES
                        : SteamExactTextures.LINUX_SIZES)[i];
                SteamExactTextures.collect(zip, found[i], size, (windowsPlatform
                        ? windowsHashes : linuxHashes)[i], i, windowsPlatform, sources);
            }
            // LinkedHashMap keeps the results in plan order.
            Map<String, byte[]> result = new LinkedHashMap<>();
            for (Converted record : converted) {
                SteamExactTextures.Texture texture = record.texture;
                // The template is read with an 8 MiB limit. The range check below keeps target
                // plus targetSize within its length.
                byte[] bytes = SteamExactTextures.entry(base,
                        base.getEntry("assets/bin/Data/" + texture.name), 8 * 1024 * 1024);
                if (!MessageDigest.isEqual(SteamExactTextures.hash(bytes),
                        texture.templateHash)
                        || texture.filled != texture.size
                        || !MessageDigest.isEqual(SteamExactTextures.hash(texture.data),
                                texture.payloadHash)
                        || texture.target > bytes.length - record.targetSize) {
                    throw new IOException("texture template or payload differs");
                }
                // The region to be filled must be entirely zero, so a template that already holds
                // data is refused.
                for (int i = texture.target; i < texture.target + record.targetSize; i++) {
                    if (bytes[i] != 0) {
                        throw new IOException("target not blank");
                    }
                }
                int source = 0;
                int output = texture.target;
                for (int mip = 0; mip < record.mips; mip++) {
                    // Mip dimensions halve per level but never drop below 1. For a 256×128 texture
                    // at mip 8, the width is 1 and the height is max(1, 0) = 1.
                    int mipWidth = Math.max(1, record.width >> mip);
                    int mipHeight = Math.max(1, record.height >> mip);
                    // Formats of 4 or less count bytes per pixel, and the others use 4×4 blocks.
                    // For 256×128 at mip 0, format 4 needs 256×128×4 = 131072 bytes, while format
                    // 10 needs 64×32 blocks × 8 = 16384 bytes.
                    int sourceBlocks = ((mipWidth + 3) / 4) * ((mipHeight + 3) / 4);
                    int sourceBytes = record.sourceFormat <= 4
                            ? mipWidth * mipHeight * record.sourceFormat
                            : sourceBlocks * (record.sourceFormat == 10 ? 8 : 16);
                    int targetBytes = record.targetFormat == 4
                            ? mipWidth * mipHeight * 4
                            : sourceBlocks * (record.targetFormat == 45 ? 8 : 16);
                    // Both checks are written as subtractions, so neither the source read nor the
                    // output write can run past its range.
                    if (sourceBytes > texture.data.length - source
                            || targetBytes > texture.target + record.targetSize - output) {
                        throw new IOException("invalid mip size");
                    }
                    byte[] input = Arrays.copyOfRange(texture.data, source, source + sourceBytes);
                    source += sourceBytes;
                    byte[] mipBytes = convertMip(input, mipWidth, mipHeight,
                            record.sourceFormat, record.targetFormat);
                    // The native result must be non-null and exactly the computed target size.
                    // Otherwise the arraycopy could write the wrong span.
                    if (mipBytes == null || mipBytes.length != targetBytes) {
                        throw new IOException("native texture conversion failed");
                    }
                    System.arraycopy(mipBytes, 0, bytes, output, targetBytes);
                    output += targetBytes;
                }
                // The mips must use up the whole payload and fill the target region exactly, and
                // the patched template must then match resultHash.
                if (source != texture.size
                        || output != texture.target + record.targetSize
                        || !MessageDigest.isEqual(SteamExactTextures.hash(bytes),
                                texture.resultHash)) {
                    throw new IOException("converted texture differs");
                }
                result.put(texture.name, bytes);
            }
            return result;
        }
    }

    static native byte[] convertNormalMip(
            byte[] source, int width, int height, int mode);

    /**
     * Returns the converted bytes of one mip level, or null on failure. restore treats both null
     * and a wrong length as errors.
     */
    static native byte[] convertMip(
            byte[] source, int width, int height, int sourceFormat, int targetFormat);

    /**
     * Conversion parameters read from the plan alongside the shared Texture record. targetSize
     * bounds the patched region and the rest drive the mip loop.
     */
    private static final class Converted {
        SteamExactTextures.Texture texture;
        int targetSize;
        int width;
        int height;
        int mips;
        int sourceFormat;
        int targetFormat;
    }
}
