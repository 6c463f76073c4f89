/*
 * Completes a partly restored shared2 asset by writing three texture objects into it, built from
 * header and pixel bytes in the Steam texture sources. restore checks the incoming buffer's size
 * and hash, then parses a hash-checked plan into three Image records, each with a header slot and
 * a pixel slot. It locates the four source entries under one root and passes them, with the shared
 * slot list, to SteamExactTextures.collect. Each object is then assembled from its header,
 * patched, and filled with mips from SteamConvertedTextures.convertMip. The object is hash-checked
 * and copied into a copy of the base, and the finished buffer must match the plan's final hash.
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
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Restores the final three shared2 texture objects from the Steam texture sources. */
public final class SteamShared2FinalTextures {
  private static final String PLAN =
      "";

  public static byte[] restore(byte[] incompleteBase, File steamAssetZip, File plan)
      throws IOException {
    // The base must already be exactly 22,278,296 bytes, which is also the size the plan records.
    if (incompleteBase == null || incompleteBase.length != 22_278_296) {
      throw new IOException("invalid base asset");
    }
    // The plan is capped at 1 MiB and must hash to PLAN before it is parsed.
    byte[] planBytes = SteamExactTextures.file(plan, 1 << 20);
    if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
      throw new IOException("incompatible final texture plan");
    }
    if (!steamAssetZip.isFile()
        || steamAssetZip.length() <= 0
        || steamAssetZip.length() > 1L << 30) {
      throw new IOException("invalid Steam ZIP");
    }
    try (ZipFile zip = new ZipFile(steamAssetZip);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(planBytes))) {
      if (!Arrays.equals(SteamExactTextures.bytes(in, 8), new byte[] {})
          || in.readInt() != 3) {
        throw new IOException("invalid final texture plan");
      }
      // There are four source pages, each with one Linux and one Windows hash, all Linux hashes
      // read first.
      int pages = 4;
      byte[][] linuxHashes = new byte[pages][];
      byte[][] windowsHashes = new byte[pages][];
      for (int i = 0; i < pages; i++) linuxHashes[i] = SteamExactTextures.bytes(in, 32);
      for (int i = 0; i < pages; i++) windowsHashes[i] = SteamExactTextures.bytes(in, 32);
      int incompleteSize = in.readInt();
      byte[] incompleteHash = SteamExactTextures.bytes(in, 32);
      byte[] finalHash = SteamExactTextures.bytes(in, 32);
      // The base must be exactly the partial output the plan expects, in both size and hash.
      if (incompleteSize != incompleteBase.length
          || !MessageDigest.isEqual(
              SteamExactTextures.hash(incompleteBase), incompleteHash)) {
        throw new IOException("incompatible incomplete base asset");
      }
      List<Image> images = new ArrayList<>();
      List<SteamExactTextures.Texture> textures = new ArrayList<>();
      // previous holds where the last object ended, so the three objects must come in ascending,
      // non-overlapping order.
      long previous = 0;
      long totalTextureBytes = 0;
      for (int i = 0; i < 3; i++) {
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
        image.ignore = in.readInt();
        SteamExactTextures.Texture header = new SteamExactTextures.Texture();
        SteamExactTextures.Texture pixels = new SteamExactTextures.Texture();
        image.header = header;
        image.pixels = pixels;
        // Header and pixels each come from one page index shared by both platforms; only their
        // offsets differ.
        header.linuxFile = header.windowsFile = in.readInt();
        header.linuxOffset = in.readLong();
        header.windowsOffset = in.readLong();
        pixels.linuxFile = pixels.windowsFile = in.readInt();
        pixels.linuxOffset = in.readLong();
        pixels.windowsOffset = in.readLong();
        pixels.size = in.readInt();
        header.payloadHash = SteamExactTextures.bytes(in, 32);
        pixels.payloadHash = SteamExactTextures.bytes(in, 32);
        image.objectHash = SteamExactTextures.bytes(in, 32);
        header.size = image.headerSize;
        // Each object spans its header, its pixels and 16 more bytes; for example, dst 1000,
        // header 200 and pixels 4096 give an end of 5312, which must not pass the base size.
        long end = (long) image.dst + image.headerSize + image.pixelSize + 16L;
        // These checks bound sizes and dimensions (1 to 4096 pixels, 1 to 13 mips) and accept only
        // the listed format, lightmap and ignore values. They also require each header and pixel
        // range to fit inside its page on both platforms.
        if (image.dst < previous
            || image.headerSize < 80
            || image.headerSize > 512
            || image.pixelSize <= 0
            || image.pixelSize > 8 << 20
            || end > incompleteSize
            || image.w <= 0
            || image.w > 4096
            || image.h <= 0
            || image.h > 4096
            || image.mips <= 0
            || image.mips > 13
            || (image.sourceFormat != 1 && image.sourceFormat != 12)
            || image.targetFormat != 47
            || (image.lightmap != 0 && image.lightmap != 6)
            || (image.ignore != 0 && image.ignore != 1)
            || pixels.size <= 0
            || pixels.size > 8 << 20
            || header.linuxFile < 0
            || header.linuxFile >= pages
            || pixels.linuxFile < 0
            || pixels.linuxFile >= pages
            || header.linuxOffset < 0
            || header.windowsOffset < 0
            || pixels.linuxOffset < 0
            || pixels.windowsOffset < 0
            || header.linuxOffset > SteamExactTextures.LINUX_SIZES[header.linuxFile] - header.size
            || header.windowsOffset
                > SteamExactTextures.WINDOWS_SIZES[header.windowsFile] - header.size
            || pixels.linuxOffset
                > SteamExactTextures.LINUX_SIZES[pixels.linuxFile] - pixels.size
            || pixels.windowsOffset
                > SteamExactTextures.WINDOWS_SIZES[pixels.windowsFile] - pixels.size) {
          throw new IOException("invalid final texture record");
        }
        // Header and pixel bytes across all three images may total at most 16 MiB, which bounds
        // the buffers allocated next.
        totalTextureBytes += (long) header.size + pixels.size;
        if (totalTextureBytes > 16L << 20) throw new IOException("texture limit exceeded");
        // The buffers are allocated at full size here, before the collection step.
        header.data = new byte[header.size];
        pixels.data = new byte[pixels.size];
        images.add(image);
        textures.add(header);
        textures.add(pixels);
        previous = end;
      }
      // There must be exactly three records; any trailing byte rejects the plan.
      if (in.read() != -1) throw new IOException("trailing texture plan data");

      ZipEntry[] assets = new ZipEntry[pages];
      String root = null;
      Set<String> names = new HashSet<>();
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
        ZipEntry entry = e.nextElement();
        String name = entry.getName();
        if (names.size() >= 20_000
            || name.startsWith("/")
            || name.indexOf('\\') >= 0
            || name.indexOf(':') >= 0
            || !names.add(name)) {
          throw new IOException("unsafe ZIP entry");
        }
        for (String part : name.split("/")) {
          if (part.isEmpty() || part.equals(".") || part.equals("..")) {
            throw new IOException("unsafe ZIP path");
          }
        }
        // Each name is tested against all four source names; each page may match only one entry,
        // and all matches must share one root.
        for (int index = 0; index < pages; index++) {
          String found = SteamExactTextures.rootFor(name, SteamExactTextures.SOURCE_NAMES[index]);
          if (found == null) continue;
          if (assets[index] != null || (root != null && !root.equals(found))) {
            throw new IOException("conflicting roots");
          }
          assets[index] = entry;
          root = found;
        }
      }
      // Only page 0 is required here, and its size selects the platform.
      if (assets[0] == null) throw new IOException("missing Steam asset");
      boolean windows;
      if (assets[0].getSize() == SteamExactTextures.WINDOWS_SIZES[0]) {
        windows = true;
      } else if (assets[0].getSize() == SteamExactTextures.LINUX_SIZES[0]) {
        windows = false;
      } else {
        throw new IOException("unsupported Steam asset");
      }
      // For each page, its entry, platform size, platform hash and index are passed to collect
      // along with the shared list of slots.
      for (int index = 0; index < pages; index++) {
        SteamExactTextures.collect(
            zip,
            assets[index],
            windows ? SteamExactTextures.WINDOWS_SIZES[index] : SteamExactTextures.LINUX_SIZES[index],
            windows ? windowsHashes[index] : linuxHashes[index],
            index,
            windows,
            textures);
      }

      // The work happens on a clone, so the caller's buffer stays unchanged if a later check
      // fails.
      byte[] out = incompleteBase.clone();
      for (Image image : images) {
        // Every slot must be completely filled and must match its payload hash before it is used.
        if (image.header.filled != image.header.size
            || image.pixels.filled != image.pixels.size
            || !MessageDigest.isEqual(
                SteamExactTextures.hash(image.header.data), image.header.payloadHash)
            || !MessageDigest.isEqual(
                SteamExactTextures.hash(image.pixels.data), image.pixels.payloadHash)) {
          throw new IOException("texture source differs");
        }
        // Patch the header fields, then convert each mip into the target format.
        int objectSize = image.headerSize + image.pixelSize + 16;
        byte[] object = new byte[objectSize];
        System.arraycopy(image.header.data, 0, object, 0, image.headerSize);
        ByteBuffer objectBuffer = ByteBuffer.wrap(object).order(ByteOrder.LITTLE_ENDIAN);
        // The header begins with a little-endian name length, and the name is padded to 4 bytes; a
        // length of 5 puts pathOffset at 4 + 8 = 12.
        int nameLength = objectBuffer.getInt(0);
        int pathOffset = 4 + ((nameLength + 3) & ~3);
        // Bounding the name length and requiring 80 bytes after pathOffset keeps the patch writes
        // below inside the header.
        if (nameLength < 0 || nameLength > 256 || pathOffset + 80 > image.headerSize) {
          throw new IOException("invalid texture header");
        }
        // Writes pixelSize, targetFormat, the ignore byte and lightmap at fixed offsets after the
        // name, then writes pixelSize again into the header's last four bytes.
        objectBuffer.putInt(pathOffset + 12, image.pixelSize);
        objectBuffer.putInt(pathOffset + 20, image.targetFormat);
        object[pathOffset + 30] = (byte) image.ignore;
        objectBuffer.putInt(pathOffset + 4 + 72, image.lightmap);
        objectBuffer.putInt(image.headerSize - 4, image.pixelSize);
        // src walks through the pixel source, and dst walks through the object starting just after
        // the header.
        int src = 0;
        int dst = image.headerSize;
        for (int mip = 0; mip < image.mips; mip++) {
          // Each mip halves the previous dimensions, never going below 1.
          int w = Math.max(1, image.w >> mip);
          int h = Math.max(1, image.h >> mip);
          int rgba = w * h;
          // Output takes 16 bytes per 4x4 block, rounded up; 256x128 gives 64*32*16 = 32768, and a
          // 3x1 mip still takes one 16-byte block.
          int target = (((w + 3) / 4) * ((h + 3) / 4)) * 16;
          // Source format 1 supplies w*h bytes per mip; for other formats the source mip is
          // already the target size.
          int input = image.sourceFormat == 1 ? rgba : target;
          // Both the read and the write for this mip must stay in bounds.
          if (input > image.pixels.size - src || target > image.headerSize + image.pixelSize - dst) {
            throw new IOException("invalid texture mip");
          }
          byte[] mipBytes =
              SteamConvertedTextures.convertMip(
                  Arrays.copyOfRange(image.pixels.data, src, src + input),
                  w,
                  h,
                  image.sourceFormat,
                  47);
          // The converter must return exactly the block-sized output; null or any other length is
          // an error.
          if (mipBytes == null || mipBytes.length != target) {
            throw new IOException("texture conversion failed");
          }
          System.arraycopy(mipBytes, 0, object, dst, target);
          src += input;
          dst += target;
        }
        // All source pixels must be consumed and the pixel area exactly filled; the object's final
        // 16 bytes are left zero for the object hash check.
        if (src != image.pixels.size
            || dst != image.headerSize + image.pixelSize
            || !MessageDigest.isEqual(SteamExactTextures.hash(object), image.objectHash)) {
          throw new IOException("final texture differs");
        }
        // Nonzero bytes already in the base must equal the rebuilt object, while zero bytes may be
        // overwritten.
        for (int i = 0; i < objectSize; i++) {
          if (out[image.dst + i] != 0 && out[image.dst + i] != object[i]) {
            throw new IOException("retained texture metadata differs");
          }
        }
        System.arraycopy(object, 0, out, image.dst, objectSize);
      }
      // The whole completed asset is checked last.
      if (!MessageDigest.isEqual(SteamExactTextures.hash(out), finalHash)) {
        throw new IOException("completed shared2 asset differs");
      }
      return out;
    }
  }

  /**
   * One plan record: where the object goes in the base, its sizes and mip layout, the values
   * patched into its header, its two source slots and its expected hash.
   */
  private static final class Image {
    int dst;
    int headerSize;
    int pixelSize;
    int w, h, mips, sourceFormat, targetFormat, lightmap, ignore;
    SteamExactTextures.Texture header;
    SteamExactTextures.Texture pixels;
    byte[] objectHash;
  }

  private SteamShared2FinalTextures() {}
}
