/*
 * Restores texture objects into a copy of a fixed-size base asset, with layout taken from a plan
 * file that must match one known hash and source bytes taken from a Steam ZIP. restorePartial
 * parses the plan into one Image per texture, each pairing a header Texture and a pixel Texture.
 * SteamExactTextures.collect fills those Textures from the two selected ZIP entries. Each image
 * then has its blank slot filled with the header, patched size, format and lightmap fields, and
 * pixel data converted mip by mip through SteamConvertedTextures.convertMip. Hashes are checked
 * per object and for the whole output before it is returned.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SteamShared2Textures {
    private static final int TEXTURE_COUNT = 72;
    private static final int BASE_SIZE = 22278296;
    private static final String PLAN = "5b0e463c619b1b3e37fa6ba41c6e72f59d87d659f2b044d14993da75196b4ccd";
    /**
     * Index 0 is the entry that supplies every header and index 1 the entry that supplies every
     * pixel block, matching the file numbers 0 and 1 set on each Texture below.
     */
    private static final String[] NAMES = {"sharedassets2.assets", "sharedassets2.assets.resS"};
    /**
     * Expected uncompressed entry sizes per platform; the size of entry 0 picks the platform, and
     * every plan offset must fit inside the matching size.
     */
    private static final long[] LINUX = {5824160L, 10434976L};
    private static final long[] WINDOWS = {5503192L, 10434976L};

    /**
     * Returns a new array; the argument is cloned before any write. Any mismatch in base, plan,
     * ZIP, source data or result ends in IOException with no partial output.
     */
    public static byte[] restorePartial(byte[] sharedAssets2, File steamZip,
                                        File trustedPlan) throws IOException {
        if (sharedAssets2 == null || sharedAssets2.length != BASE_SIZE) {
            throw new IOException("invalid base asset");
        }
        // The plan is read with a 1048576-byte limit, and its hash must equal PLAN, so only that
        // one plan is accepted.
        byte[] plan = SteamExactTextures.file(trustedPlan, 1048576);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(plan))
                .equals(PLAN)) {
            throw new IOException("incompatible texture plan");
        }
        // The ZIP must be a regular, non-empty file of at most 1073741824 bytes before it is
        // opened.
        if (!steamZip.isFile() || steamZip.length() <= 0 ||
                steamZip.length() > 1073741824L) {
            throw new IOException("invalid Steam ZIP");
        }
        try (ZipFile zip = new ZipFile(steamZip);
             DataInputStream in = new DataInputStream(
                     new ByteArrayInputStream(plan))) {
            // DataInputStream reads plan integers big-endian. The header layout is an 8-byte tag,
            // a record count that must equal TEXTURE_COUNT, two 32-byte entry hashes for Linux,
            // then two for Windows, the base size, and then the source, partial and final hashes.
            if (!Arrays.equals(SteamExactTextures.bytes(in, 8),
                    new byte[]{79, 66, 83, 84, 50, 48, 48, 49}) ||
                    in.readInt() != TEXTURE_COUNT) {
                throw new IOException("invalid texture plan");
            }
            byte[][] linuxAssetHashes = new byte[2][];
            byte[][] windowsAssetHashes = new byte[2][];
            for (int i = 0; i < 2; i++) {
                linuxAssetHashes[i] = SteamExactTextures.bytes(in, 32);
            }
            for (int i = 0; i < 2; i++) {
                windowsAssetHashes[i] = SteamExactTextures.bytes(in, 32);
            }
            int baseSize = in.readInt();
            byte[] sourceHash = SteamExactTextures.bytes(in, 32);
            byte[] partialHash = SteamExactTextures.bytes(in, 32);
            byte[] finalHash = SteamExactTextures.bytes(in, 32);
            // Besides matching the base, the plan must have distinct partial and final hashes, so
            // the output of this stage is checked against an intermediate result.
            if (baseSize != sharedAssets2.length ||
                    !MessageDigest.isEqual(SteamExactTextures.hash(
                            sharedAssets2), sourceHash) ||
                    MessageDigest.isEqual(partialHash, finalHash)) {
                throw new IOException("incompatible incomplete base asset");
            }
            ArrayList<Image> images = new ArrayList<>();
            ArrayList<SteamExactTextures.Texture> textures = new ArrayList<>();
            long totalData = 0;
            // Each record must start at or after the previous record's end, so slots are sorted by
            // dst and cannot overlap.
            int previousEnd = 0;
            // Each record is 168 bytes: nine ints, four longs, one int, and three 32-byte hashes.
            // So 72 records take 12096 bytes after the header.
            for (int i = 0; i < TEXTURE_COUNT; i++) {
                Image image = new Image();
                image.dst = in.readInt();
                image.headerSize = in.readInt();
                image.pixelSize = in.readInt();
                image.w = in.readInt();
                image.h = in.readInt();
                image.mips = in.readInt();
                image.sourceFormat = in.readInt();
                image.targetFormat = in.readInt();
                image.lightmap = in.readInt();
                image.header = new SteamExactTextures.Texture();
                image.pixels = new SteamExactTextures.Texture();
                image.header.linuxOffset = in.readLong();
                image.header.windowsOffset = in.readLong();
                image.pixels.linuxOffset = in.readLong();
                image.pixels.windowsOffset = in.readLong();
                image.pixels.size = in.readInt();
                image.header.payloadHash = SteamExactTextures.bytes(in, 32);
                image.pixels.payloadHash = SteamExactTextures.bytes(in, 32);
                image.objectHash = SteamExactTextures.bytes(in, 32);
                // Every header is read from entry 0 and every pixel block from entry 1, on either
                // platform.
                image.header.size = image.headerSize;
                image.header.windowsFile = 0;
                image.header.linuxFile = 0;
                image.pixels.windowsFile = 1;
                image.pixels.linuxFile = 1;
                // Computed in long so a large dst plus sizes cannot wrap before the comparison
                // with baseSize. For example, dst 1000, header 200 and pixels 4096 give end 5312.
                // The trailing 16 bytes are never written, but they are checked blank and included
                // in the object hash.
                long end = image.dst + (long) image.headerSize +
                        image.pixelSize + 16L;
                // Offset bounds are written as offset > size - length instead of offset + length >
                // size, so the check itself cannot overflow.
                if (image.dst < previousEnd || image.headerSize < 80 ||
                        image.headerSize > 512 || image.pixelSize <= 0 ||
                        image.pixelSize > 8388608 || end > baseSize ||
                        image.w <= 0 || image.w > 4096 ||
                        image.h <= 0 || image.h > 4096 ||
                        image.mips <= 0 || image.mips > 13 ||
                        !(image.sourceFormat == 3 ||
                                image.sourceFormat == 4 ||
                                image.sourceFormat == 10 ||
                                image.sourceFormat == 12 ||
                                image.sourceFormat == 25) ||
                        !(image.targetFormat == 4 ||
                                image.targetFormat == 45 ||
                                image.targetFormat == 47) ||
                        !(image.lightmap == 0 || image.lightmap == 6) ||
                        image.pixels.size <= 0 ||
                        image.pixels.size > 8388608 ||
                        image.header.linuxOffset < 0 ||
                        image.header.windowsOffset < 0 ||
                        image.pixels.linuxOffset < 0 ||
                        image.pixels.windowsOffset < 0 ||
                        image.header.linuxOffset >
                                LINUX[0] - image.header.size ||
                        image.header.windowsOffset >
                                WINDOWS[0] - image.header.size ||
                        image.pixels.linuxOffset >
                                LINUX[1] - image.pixels.size ||
                        image.pixels.windowsOffset >
                                WINDOWS[1] - image.pixels.size) {
                    throw new IOException("invalid texture record");
                }
                // The cap of 33554432 bytes on all header and pixel buffers together is checked
                // before each allocation, so a plan cannot force unbounded memory use.
                totalData += image.header.size + image.pixels.size;
                if (totalData > 33554432L) {
                    throw new IOException("texture data limit exceeded");
                }
                image.header.data = new byte[image.header.size];
                image.pixels.data = new byte[image.pixels.size];
                previousEnd = (int) end;
                images.add(image);
                textures.add(image.header);
                textures.add(image.pixels);
            }
            // The plan must end exactly after the last record.
            if (in.read() != -1) {
                throw new IOException("trailing texture plan data");
            }

            ZipEntry[] selected = new ZipEntry[2];
            String root = null;
            HashSet<String> names = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Names are checked before matching: at most 20000 entries, no leading slash,
                // backslash, colon or duplicate.
                if (names.size() >= 20000 || name.startsWith("/") ||
                        name.indexOf('\\') >= 0 || name.indexOf(':') >= 0 ||
                        !names.add(name)) {
                    throw new IOException("unsafe ZIP entry");
                }
                // String.split drops trailing empty strings, so a directory name ending in a slash
                // passes, while an empty interior part such as "a//b" is refused.
                for (String part : name.split("/")) {
                    if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                        throw new IOException("unsafe ZIP path");
                    }
                }
                // An entry is taken for a name when rootFor returns a root. Each name may match
                // only once, and both matches must share one root.
                for (int i = 0; i < 2; i++) {
                    String entryRoot = SteamExactTextures.rootFor(name, NAMES[i]);
                    if (entryRoot != null) {
                        if (selected[i] != null ||
                                (root != null && !root.equals(entryRoot))) {
                            throw new IOException("conflicting roots");
                        }
                        selected[i] = entry;
                        root = entryRoot;
                    }
                }
            }
            if (selected[0] == null) {
                throw new IOException("missing Steam asset");
            }
            // Entry 0's size chooses the platform. For example, 5503192 selects Windows, 5824160
            // selects Linux, and any other size is refused. Entry 1 has the same expected size on
            // both platforms.
            boolean windows = selected[0].getSize() == WINDOWS[0];
            if (!windows && selected[0].getSize() != LINUX[0]) {
                throw new IOException("unsupported Steam asset");
            }
            // Each entry is passed with its index, expected size, platform hash and the platform
            // flag. The filled counts and payload hashes checked in the next loop confirm what
            // collect produced.
            for (int i = 0; i < 2; i++) {
                SteamExactTextures.collect(zip, selected[i], windows ? WINDOWS[i] :
                        LINUX[i], windows ? windowsAssetHashes[i] :
                        linuxAssetHashes[i], i, windows, textures);
            }

            // Cloned so the caller's array stays unchanged whether this method returns or throws.
            byte[] output = sharedAssets2.clone();
            ByteBuffer out = ByteBuffer.wrap(output)
                    .order(ByteOrder.LITTLE_ENDIAN);
            for (Image image : images) {
                if (image.header.filled != image.header.size ||
                        image.pixels.filled != image.pixels.size ||
                        !MessageDigest.isEqual(SteamExactTextures.hash(
                                image.header.data), image.header.payloadHash) ||
                        !MessageDigest.isEqual(SteamExactTextures.hash(
                                image.pixels.data), image.pixels.payloadHash)) {
                    throw new IOException("texture source differs");
                }
                int end = image.dst + image.headerSize +
                        image.pixelSize + 16;
                // The whole slot, including the trailing 16 bytes, must be zero, so a base that
                // already holds data at a slot is refused.
                for (int i = image.dst; i < end; i++) {
                    if (output[i] != 0) {
                        throw new IOException("texture target not blank");
                    }
                }
                System.arraycopy(image.header.data, 0, output, image.dst,
                        image.headerSize);
                // The header opens with a little-endian name length, and the name is padded to a
                // multiple of 4. For example, length 5 gives dataField = dst + 4 + 8 = dst + 12.
                // The 80 bytes from dataField must lie inside the header for the three patched
                // fields.
                int nameLength = out.getInt(image.dst);
                int dataField = image.dst + 4 +
                        ((nameLength + 3) & ~3);
                if (nameLength < 0 || nameLength > 256 ||
                        dataField + 80 > image.dst + image.headerSize) {
                    throw new IOException("invalid texture header");
                }
                out.putInt(dataField + 12, image.pixelSize);
                out.putInt(dataField + 20, image.targetFormat);
                out.putInt(dataField + 76, image.lightmap);
                // The last 4 bytes of the header also receive the pixel size, next to the pixel
                // region that follows.
                out.putInt(image.dst + image.headerSize - 4, image.pixelSize);

                int sourceOffset = 0;
                int targetOffset = image.dst + image.headerSize;
                // Mip sizes halve per level with a minimum of 1. For example, 256x256 with source
                // format 4 and target 45 gives level 0 a source of 262144 bytes and 4096 blocks,
                // so a target of 32768 bytes. Level 8 is 1x1: a source of 4 bytes and a target of
                // 8.
                for (int level = 0; level < image.mips; level++) {
                    int mipW = Math.max(1, image.w >> level);
                    int mipH = Math.max(1, image.h >> level);
                    int blocks = ((mipW + 3) / 4) *
                            ((mipH + 3) / 4);
                    // Source formats 3 and 4 are sized as that many bytes per pixel, 10 as 8 bytes
                    // per 4x4 block, and 12 and 25 as 16. Target 4 is 4 bytes per pixel, 45 is 8
                    // per block, and 47 is 16.
                    int sourceLength = image.sourceFormat <= 4 ?
                            (mipW * mipH * image.sourceFormat) :
                            blocks * (image.sourceFormat == 10 ? 8 : 16);
                    int targetLength = image.targetFormat == 4 ?
                            (mipW * mipH * 4) :
                            blocks * (image.targetFormat == 45 ? 8 : 16);
                    // Both lengths are bounded before copying, so the source slice stays inside
                    // the pixel buffer and the converted mip stays inside this slot's pixel
                    // region.
                    if (sourceLength > image.pixels.size - sourceOffset ||
                            targetLength > image.dst + image.headerSize +
                                    image.pixelSize - targetOffset) {
                        throw new IOException("invalid texture mip");
                    }
                    byte[] converted = SteamConvertedTextures.convertMip(
                            Arrays.copyOfRange(image.pixels.data,
                                    sourceOffset,
                                    sourceOffset + sourceLength), mipW, mipH,
                            image.sourceFormat, image.targetFormat);
                    if (converted == null || converted.length != targetLength) {
                        throw new IOException("native texture conversion failed");
                    }
                    System.arraycopy(converted, 0, output, targetOffset,
                            targetLength);
                    sourceOffset += sourceLength;
                    targetOffset += targetLength;
                }
                // All source bytes must be consumed and the pixel region filled exactly. The
                // object hash covers dst through end, including the blank trailing 16 bytes.
                if (sourceOffset != image.pixels.size ||
                        targetOffset != image.dst + image.headerSize +
                                image.pixelSize ||
                        !MessageDigest.isEqual(SteamExactTextures.hash(
                                Arrays.copyOfRange(output,
                                        image.dst, end)), image.objectHash)) {
                    throw new IOException("texture result differs");
                }
            }
            // The whole patched asset must match the plan's partial hash before it is returned.
            if (!MessageDigest.isEqual(SteamExactTextures.hash(output),
                    partialHash)) {
                throw new IOException("partial texture asset differs");
            }
            return output;
        }
    }

    /**
     * dst is the slot start in the asset; pixelSize is the converted length written there, while
     * pixels.size is the source length read from the ZIP.
     */
    private static final class Image {
        int dst, headerSize, pixelSize, w, h, mips;
        int sourceFormat, targetFormat, lightmap;
        SteamExactTextures.Texture header, pixels;
        byte[] objectHash;
    }

    private SteamShared2Textures() {
    }
}
