/*
 * Rebuilds a two-part shared asset from a base archive, a binary plan and a Steam ZIP. It first
 * checks the digests of the base and the plan, then parses the plan into copy ranges, texture
 * images and audio reference patches. Next it finds the three named files under a single root in
 * the ZIP, and SteamExactTextures.collect reads them into per-range buffers. The base's split0 and
 * split1 entries are joined and checked, then copies, converted texture mips and audio patches are
 * written in that order. The result must match the plan's final digest before it is cut back into
 * two splits.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

public final class SteamShared4MapAsset {
    private static final String BASE = "ca36181d234fe22d0d565bd2bc199d7fab1be4e880e3276083b43c071f66716d";

    /**
     * Exact string match against two fixed digests; any other base archive is rejected before the
     * plan is read.
     */
    private static boolean compatibleBaseHash(String value) {
        return value.equals(BASE)
            || value.equals("f0bb1f860804e25687085bca64a4554fc292bd03129eb0bb2303a277da52e003");
    }
    private static final String PLAN =
        "bb56a41427da05f65ef79da2245553b81968d978d18aae420d6e3c879433d25f";
    /**
     * Index i here lines up with index i in LINUX, WINDOWS, the per-platform digest arrays and the
     * file indexes stored in plan ranges.
     */
    private static final String[] NAMES = {
        "sharedassets4.assets", "sharedassets4.assets.resS", "level4"};
    /**
     * Expected byte lengths of each named file per platform; plan ranges are bounded by these, and
     * the first file's size decides the platform.
     */
    private static final long[] LINUX = {693868L, 564048L, 2701232L};
    private static final long[] WINDOWS = {693876L, 564048L, 2701248L};

    private SteamShared4MapAsset() {}

    /**
     * Returns an insertion-ordered map from split name to bytes; any mismatch throws IOException,
     * so no partial result is ever returned.
     */
    public static Map<String, byte[]> restore(
            File base, File zipFile, File plan) throws IOException {
        // The base is read with a 16 MiB cap (16 << 20) before its digest is taken.
        if (!base.isFile() || !compatibleBaseHash(SteamExactTextures.hex(
                SteamExactTextures.hash(SteamExactTextures.file(
                    base, 16 << 20))))) {
            throw new IOException("incompatible base");
        }
        byte[] planBytes = SteamExactTextures.file(plan, 1 << 20);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
            throw new IOException("incompatible map plan");
        }
        // The ZIP must be non-empty and at most 1 GiB.
        if (!zipFile.isFile() || zipFile.length() <= 0 || zipFile.length() > (1L << 30)) {
            throw new IOException("invalid Steam ZIP");
        }

        // All three resources are closed when the block exits, including when an IOException is
        // thrown.
        try (ZipFile baseZip = new ZipFile(base);
                ZipFile zip = new ZipFile(zipFile);
                DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(planBytes))) {
            // Plan header: magic followed by the number of copy ranges
            if (!Arrays.equals(SteamExactTextures.bytes(in, 8),
                    new byte[] {'O', 'B', 'S', 'M', '4', '0', '0', '2'})
                || in.readInt() != 56) {
                throw new IOException("invalid map plan");
            }
            // Per-file digests in NAMES order, all Linux first, then all Windows; collect checks
            // the chosen set.
            byte[][] hashesLinux = new byte[3][];
            byte[][] hashesWindows = new byte[3][];
            for (int i = 0; i < 3; i++) hashesLinux[i] = SteamExactTextures.bytes(in, 32);
            for (int i = 0; i < 3; i++)
                hashesWindows[i] = SteamExactTextures.bytes(in, 32);

            int len = in.readInt();
            byte[] oldHash = SteamExactTextures.bytes(in, 32);
            byte[] newHash = SteamExactTextures.bytes(in, 32);
            byte[] finalHash = SteamExactTextures.bytes(in, 32);
            // newHash and finalHash must be identical, and only newHash is used later; len fixes
            // the rebuilt asset size.
            if (len != 1334816 || !MessageDigest.isEqual(newHash, finalHash)) {
                throw new IOException("invalid asset layout");
            }
            List<SteamExactTextures.Texture> copies = new ArrayList<>();
            List<SteamExactTextures.Texture> textures = new ArrayList<>();
            long previous = 0;
            // Each copy range uses 4+4+4+8+4+8+32 = 64 plan bytes.
            for (int i = 0; i < 56; i++) {
                SteamExactTextures.Texture texture = new SteamExactTextures.Texture();
                texture.target = in.readInt();
                texture.size = in.readInt();
                texture.linuxFile = in.readInt();
                texture.linuxOffset = in.readLong();
                texture.windowsFile = in.readInt();
                texture.windowsOffset = in.readLong();
                texture.payloadHash = SteamExactTextures.bytes(in, 32);
                // Ranges must be sorted and non-overlapping (target not below the previous end),
                // and the forms "len - size" avoid int overflow in target + size. For example,
                // with len 1334816 and size 16, target may be at most 1334800.
                if (texture.target < previous
                    || texture.size <= 0
                    || texture.target > len - texture.size
                    || texture.linuxFile < 0
                    || texture.linuxFile >= 3
                    || texture.windowsFile < 0
                    || texture.windowsFile >= 3
                    || texture.linuxOffset < 0
                    || texture.windowsOffset < 0
                    || texture.linuxOffset > LINUX[texture.linuxFile] - texture.size
                    || texture.windowsOffset > WINDOWS[texture.windowsFile] - texture.size) {
                    throw new IOException("invalid copy range");
                }
                previous = (long) texture.target + texture.size;
                // A buffer of exactly size bytes; collect must fill it completely, which is
                // checked later through filled.
                texture.data = new byte[texture.size];
                copies.add(texture);
                // The same object goes into both lists: textures is what collect fills, copies is
                // what gets written into the asset.
                textures.add(texture);
            }

            if (in.readInt() != 3) throw new IOException("invalid texture count");
            List<Image> images = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                Image image = new Image();
                image.source = new SteamExactTextures.Texture();
                image.destination = in.readInt();
                image.size = in.readInt();
                image.source.linuxOffset = in.readLong();
                image.source.windowsOffset = in.readLong();
                image.source.size = in.readInt();
                image.width = in.readInt();
                image.height = in.readInt();
                image.mips = in.readInt();
                image.source.payloadHash = SteamExactTextures.bytes(in, 32);
                image.outputHash = SteamExactTextures.bytes(in, 32);
                // Image sources always come from file index 1 on both platforms, so they are
                // bounded by LINUX[1] and WINDOWS[1].
                image.source.linuxFile = image.source.windowsFile = 1;
                // The mip cap fits the size cap: 4096 >> 12 = 1, so 13 levels reach 1x1.
                if (image.destination < 0
                    || image.size <= 0
                    || image.destination > len - image.size
                    || image.source.size <= 0
                    || image.source.size > LINUX[1]
                    || image.source.linuxOffset < 0
                    || image.source.windowsOffset < 0
                    || image.source.linuxOffset > LINUX[1] - image.source.size
                    || image.source.windowsOffset > WINDOWS[1] - image.source.size
                    || image.width <= 0
                    || image.width > 4096
                    || image.height <= 0
                    || image.height > 4096
                    || image.mips <= 0
                    || image.mips > 13) {
                    throw new IOException("invalid texture range");
                }
                image.source.data = new byte[image.source.size];
                images.add(image);
                textures.add(image.source);
            }

            if (in.readInt() != 6) throw new IOException("invalid audio reference count");
            List<Audio> audio = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                Audio value = new Audio();
                value.offset = in.readInt();
                value.oldOffset = in.readLong();
                value.oldSize = in.readLong();
                value.newOffset = in.readLong();
                value.newSize = in.readLong();
                // offset <= len - 16 keeps both 8-byte fields inside the asset, and the new range
                // must end within 1780640.
                if (value.offset < 0
                    || value.offset > len - 16
                    || value.oldOffset < 0
                    || value.oldSize < 0
                    || value.newOffset < 0
                    || value.newSize <= 0
                    || value.newOffset > 1780640L - value.newSize) {
                    throw new IOException("invalid audio reference");
                }
                audio.add(value);
            }
            // The plan must end exactly after the last audio record.
            if (in.read() != -1) throw new IOException("trailing map plan data");

            ZipEntry[] selected = new ZipEntry[3];
            String root = null;
            Set<String> names = new HashSet<>();
            for (Enumeration<? extends ZipEntry> entries = zip.entries();
                    entries.hasMoreElements();) {
                ZipEntry source = entries.nextElement();
                String path = source.getName();
                // Rejects absolute paths, backslashes, colons, duplicate names and more than 20000
                // entries.
                if (names.size() >= 20_000
                    || path.startsWith("/")
                    || path.indexOf('\\') >= 0
                    || path.indexOf(':') >= 0
                    || !names.add(path)) {
                    throw new IOException("unsafe ZIP entry");
                }
                // split drops trailing empty strings, so a directory entry "a/b/" passes, while
                // "a//b" yields an empty part and fails.
                for (String part : path.split("/")) {
                    if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                        throw new IOException("unsafe ZIP path");
                    }
                }
                // A non-null root means the path matches NAMES[i]; each name may match once, and
                // every match must share one root.
                for (int i = 0; i < 3; i++) {
                    String entryRoot = SteamExactTextures.rootFor(path, NAMES[i]);
                    if (entryRoot == null) continue;
                    if (selected[i] != null || (root != null && !root.equals(entryRoot))) {
                        throw new IOException("conflicting Steam roots");
                    }
                    selected[i] = source;
                    root = entryRoot;
                }
            }

            if (selected[0] == null) throw new IOException("missing Steam asset");
            boolean windows;
            // Only an exact size selects the platform; any other value, including an unknown size,
            // is rejected.
            if (selected[0].getSize() == WINDOWS[0]) windows = true;
            else if (selected[0].getSize() == LINUX[0]) windows = false;
            else throw new IOException("unsupported Steam asset");
            for (int i = 0; i < 3; i++) {
                ZipEntry entry = selected[i];
                // Reads file i with the platform's expected length and digest, filling every range
                // in textures that refers to file i.
                SteamExactTextures.collect(zip, entry,
                    windows ? WINDOWS[i] : LINUX[i],
                    windows ? hashesWindows[i] : hashesLinux[i], i, windows, textures);
            }
            byte[] split0 = SteamExactTextures.entry(baseZip,
                baseZip.getEntry("assets/bin/Data/sharedassets4.assets.split0"), 1 << 20);
            byte[] split1 = SteamExactTextures.entry(baseZip,
                baseZip.getEntry("assets/bin/Data/sharedassets4.assets.split1"), 1 << 20);
            // split0 must be exactly 1048576 bytes, so split1 must hold 1334816 - 1048576 =
            // 286240.
            if (split0.length != (1 << 20) || split0.length + split1.length != len) {
                throw new IOException("base asset size differs");
            }
            // copyOf pads split0 to len with zeros, and arraycopy then fills the tail from split1.
            byte[] asset = Arrays.copyOf(split0, len);
            System.arraycopy(split1, 0, asset, split0.length, split1.length);
            if (!MessageDigest.isEqual(SteamExactTextures.hash(asset), oldHash)) {
                throw new IOException("base asset differs");
            }
            // Every range must have been fully filled and must match its own payload digest before
            // it is written.
            for (SteamExactTextures.Texture texture : copies) {
                if (texture.filled != texture.size
                    || !MessageDigest.isEqual(SteamExactTextures.hash(texture.data),
                        texture.payloadHash)) {
                    throw new IOException("copy source differs");
                }
                // Targets must be all zero in the base, so a range landing on non-blank base data
                // is rejected.
                for (int i = texture.target; i < texture.target + texture.size; i++) {
                    if (asset[i] != 0) throw new IOException("copy target not blank");
                }
                System.arraycopy(texture.data, 0, asset, texture.target, texture.size);
            }
            for (Image image : images) {
                SteamExactTextures.Texture texture = image.source;
                if (texture.filled != texture.size
                    || !MessageDigest.isEqual(SteamExactTextures.hash(texture.data),
                        texture.payloadHash)) {
                    throw new IOException("texture source differs");
                }
                // Because copies are already written, this also rejects an image region
                // overlapping nonzero copied bytes.
                for (int i = image.destination; i < image.destination + image.size; i++) {
                    if (asset[i] != 0) throw new IOException("texture target not blank");
                }
                int source = 0;
                int target = image.destination;
                // Each level is 8 bytes per 4x4 block, rounded up; a 256x256 image gives 64*64*8 =
                // 32768 at level 0 and 8192 at level 1, and a 1x1 level is 8 bytes.
                for (int mip = 0; mip < image.mips; mip++) {
                    int width = Math.max(1, image.width >> mip);
                    int height = Math.max(1, image.height >> mip);
                    int size = ((width + 3) / 4) * ((height + 3) / 4) * 8;
                    if (size > texture.size - source
                        || size > image.destination + image.size - target) {
                        throw new IOException("invalid texture mip");
                    }
                    // Each level's slice is converted on its own and must come back at the same
                    // length.
                    byte[] converted = SteamConvertedTextures.convertMip(
                        Arrays.copyOfRange(texture.data, source, source + size),
                        width, height, 10, 45);
                    if (converted == null || converted.length != size) {
                        throw new IOException("texture conversion failed");
                    }
                    System.arraycopy(converted, 0, asset, target, size);
                    source += size;
                    target += size;
                }
                // Source and target must be consumed exactly, and the written region must match
                // the image's output digest.
                if (source != texture.size
                    || target != image.destination + image.size
                    || !MessageDigest.isEqual(SteamExactTextures.hash(
                        Arrays.copyOfRange(asset, image.destination, target)),
                        image.outputHash)) {
                    throw new IOException("texture result differs");
                }
            }
            // Audio fields are read and written as little-endian 8-byte values at absolute
            // offsets.
            ByteBuffer buffer = ByteBuffer.wrap(asset).order(ByteOrder.LITTLE_ENDIAN);
            for (Audio value : audio) {
                // Both old values must already be present, so a patch applied twice or at a wrong
                // offset fails.
                if (buffer.getLong(value.offset) != value.oldOffset
                    || buffer.getLong(value.offset + 8) != value.oldSize) {
                    throw new IOException("audio reference differs");
                }
                buffer.putLong(value.offset, value.newOffset);
                buffer.putLong(value.offset + 8, value.newSize);
            }
            if (!MessageDigest.isEqual(SteamExactTextures.hash(asset), newHash)) {
                throw new IOException("reconstructed map asset differs");
            }
            // Cuts at the same 1 MiB boundary that the base splits used.
            Map<String, byte[]> result = new LinkedHashMap<>();
            result.put("sharedassets4.assets.split0",
                Arrays.copyOfRange(asset, 0, 1 << 20));
            result.put("sharedassets4.assets.split1",
                Arrays.copyOfRange(asset, 1 << 20, asset.length));
            return result;
        }
    }

    /**
     * destination and size mark the region in the rebuilt asset; source holds the raw bytes read
     * from file index 1.
     */
    private static final class Image {
        int destination, size, width, height, mips;
        SteamExactTextures.Texture source;
        byte[] outputHash;
    }

    /**
     * offset is the asset position of two consecutive longs, which are checked against the old
     * values and replaced by the new ones.
     */
    private static final class Audio {
        int offset;
        long oldOffset, oldSize, newOffset, newSize;
    }
}
