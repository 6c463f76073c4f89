/*
 * Rebuilds one asset file by copying a fixed-length base file, then writing seven converted
 * cubemap textures into zero-filled regions of that copy, as laid out by a hash-checked plan.
 * restore parses the plan into Cube records and fills their color and alpha Texture buffers from
 * two ZIP entries through SteamExactTextures.collect. For each cube it optionally unpacks the
 * alpha data and converts each face with SteamConvertedTextures.convertMip, then checks the
 * rebuilt object by hash before writing it. All writing goes to a temp file beside the output,
 * which is moved into place only if the whole file matches the plan's output hash and is deleted
 * otherwise.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class SteamCubemapResources {
  /**
   * Size of one converted 512x512 mip over all six faces, 786,432 bytes, so each face gets PIXELS
   * / 6 = 131,072 bytes.
   */
  private static final int PIXELS = 512 * 512 * 3;
  /**
   * Size of one decoded face, so a decoded six-face image must be 6 * 262,144 = 1,572,864 bytes.
   */
  private static final int FACE = 512 * 512;
  /**
   * Exact length required of both the base file and the finished output.
   */
  private static final int LENGTH = 122_379_840;
  /**
   * SHA-256 hex digest the plan file must match before any of it is parsed.
   */
  private static final String PLAN = "e7fd277acda57efac892a1921d85ae35fd947d1d8a10f648923636f4a4ed62be";

  public static void restore(File resS, File store, File plan, File output) throws IOException {
    byte[] planBytes = SteamExactTextures.file(plan, 8192);
    if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
      throw new IOException("incompatible cubemap plan");
    }

    // The output's parent directory must exist and the output itself must not exist yet, not even
    // as a link.
    Path target = output.toPath().toAbsolutePath(), dir = target.getParent();
    if (dir == null || !Files.isDirectory(dir) || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("output must be new");
    }

    List<Cube> cubes;
    List<SteamExactTextures.Texture> textures;
    byte[] baseHash, outputHash = null;
    // size[platform][file] holds expected ZIP entry sizes: platform 0 pairs with the linux offsets
    // and 1 with the windows offsets, file 0 holds color data and file 1 holds alpha data.
    // sourceHashes uses the same indices.
    long[][] size = new long[2][2];
    byte[][][] sourceHashes = new byte[2][2][];
    long total = 0;

    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(planBytes))) {
      // Plan layout: 8-byte magic, base length, cube count 7, base and output hashes, four
      // size/hash pairs, then seven fixed-size cube records. Trailing bytes are rejected below.
      if (!Arrays.equals(SteamExactTextures.bytes(in, 8),
          new byte[]{'O', 'B', 'S', '1', 'C', 'U', 'B', '1'})
          || in.readInt() != LENGTH || in.readInt() != 7) throw new IOException("invalid cubemap plan");
      baseHash = SteamExactTextures.bytes(in, 32);
      outputHash = SteamExactTextures.bytes(in, 32);
      for (int i = 0; i < 2; i++) for (int l = 0; l < 2; l++) {
        size[i][l] = in.readLong();
        sourceHashes[i][l] = SteamExactTextures.bytes(in, 32);
      }

      cubes = new ArrayList<>();
      textures = new ArrayList<>();
      // cursor is the end of the previous cube's region, so dst values must ascend and regions
      // cannot overlap.
      long cursor = 0;
      for (int i = 0; i < 7; i++) {
        Cube cube = new Cube();
        cube.dst = in.readInt();
        cube.header = in.readInt();
        cube.format = in.readInt();
        cube.lightmap = in.readInt();
        cube.ignore = in.readInt();
        SteamExactTextures.Texture color = new SteamExactTextures.Texture();
        SteamExactTextures.Texture alpha = new SteamExactTextures.Texture();
        cube.color = color;
        cube.alpha = alpha;
        color.linuxOffset = in.readLong();
        color.windowsOffset = in.readLong();
        alpha.linuxOffset = in.readLong();
        alpha.windowsOffset = in.readLong();
        alpha.size = in.readInt();
        color.payloadHash = SteamExactTextures.bytes(in, 32);
        alpha.payloadHash = SteamExactTextures.bytes(in, 32);
        cube.decodeHash = SteamExactTextures.bytes(in, 32);
        cube.objHash = SteamExactTextures.bytes(in, 32);
        // The color texture is the header bytes read from file index 0, and the alpha texture is
        // the payload read from file index 1.
        color.size = cube.header;
        color.windowsFile = 0;
        color.linuxFile = 0;
        alpha.windowsFile = 1;
        alpha.linuxFile = 1;
        // Each region holds header, converted image and a 92-byte footer. With header 80 it spans
        // 80 + 786,432 + 92 = 786,604 bytes from dst, and the long arithmetic keeps the sum from
        // overflowing.
        long end = cube.dst + (long) cube.header + PIXELS + 92;
        // Offset limits are written as offset > size - length so no addition can overflow.
        if (cube.dst < cursor || end > LENGTH || cube.header < 80 || cube.header > 512
            || (cube.format != 12 && cube.format != 29) || cube.lightmap != 0 && cube.lightmap != 6
            || cube.ignore != 0 && cube.ignore != 1 || alpha.size <= 0 || alpha.size > 4 * 1024 * 1024
            || color.linuxOffset < 0 || color.windowsOffset < 0 || alpha.linuxOffset < 0 || alpha.windowsOffset < 0
            || color.linuxOffset > size[0][0] - color.size || color.windowsOffset > size[1][0] - color.size
            || alpha.linuxOffset > size[0][1] - alpha.size || alpha.windowsOffset > size[1][1] - alpha.size) {
          throw new IOException("invalid cubemap range");
        }
        cursor = end;
        total += color.size + alpha.size;
        color.data = new byte[color.size];
        alpha.data = new byte[alpha.size];
        textures.add(color);
        textures.add(alpha);
        cubes.add(cube);
      }
      // total caps the buffer memory held by all 14 textures at 16 MiB.
      if (in.read() != -1 || total > 16 * 1024 * 1024) throw new IOException("invalid cubemap data");
    }

    // Length is checked here and again while copying, since the file could change in between.
    if (Files.isSymbolicLink(resS.toPath())
        || !Files.isRegularFile(resS.toPath(), LinkOption.NOFOLLOW_LINKS)
        || resS.length() != LENGTH) throw new IOException("invalid base asset");
    // The temp file sits in the target directory so the final move stays within one directory.
    Path temp = Files.createTempFile(dir, ".evsanor-shared1-cubemap-", ".tmp");
    boolean keep = false;
    try (RandomAccessFile out = new RandomAccessFile(temp.toFile(), "rw");
        InputStream in = Files.newInputStream(resS.toPath());
        ZipFile zip = new ZipFile(store)) {
      MessageDigest sha = digest();
      byte[] buffer = new byte[64 * 1024];
      long copied = 0;
      for (int read; (read = in.read(buffer)) != -1; ) {
        if (read == 0) continue;
        // Stops a base that grew after the length check before anything is written past LENGTH.
        if (read > LENGTH - copied) throw new IOException("base too large");
        out.write(buffer, 0, read);
        sha.update(buffer, 0, read);
        copied += read;
      }
      if (copied != LENGTH || !MessageDigest.isEqual(sha.digest(), baseHash)) {
        throw new IOException("base asset differs");
      }

      // assets[0] receives the entry ending in the first suffix and assets[1] the one ending in
      // the second, both under a single root.
      ZipEntry[] assets = new ZipEntry[2];
      String[] suffix = {
          "sharedassets1.assets", "sharedassets1.assets.resS"};
      String root = null;
      Set<String> names = new HashSet<>();
      Enumeration<? extends ZipEntry> entries = zip.entries();
      while (entries.hasMoreElements()) {
        ZipEntry item = entries.nextElement();
        String name = item.getName();
        // Entry names must be unique, relative and slash-separated, with at most 20,000 entries.
        if (names.size() >= 20_000 || name.startsWith("/")
            || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0 || !names.add(name)) {
          throw new IOException("unsafe Steam ZIP");
        }
        for (String p : name.split("/")) {
          if (p.isEmpty() || p.equals(".") || p.equals("..")) {
            throw new IOException("unsafe Steam path");
          }
        }
        for (int i = 0; i < 2; i++) {
          String found = SteamExactTextures.rootFor(name, suffix[i]);
          if (found == null) continue;
          // A second match for one suffix, or a match under another root, aborts the restore.
          if (assets[i] != null || root != null && !root.equals(found)) {
            throw new IOException("conflicting Steam roots");
          }
          assets[i] = item;
          root = found;
        }
      }

      // The asset size tells which platform layout the plan offsets refer to.
      int order = 0;
      if (assets[0] == null) throw new IOException("missing Steam asset");
      // If both platform sizes are equal, order 0 wins.
      if (assets[0].getSize() == size[0][0]) order = 0;
      else if (assets[0].getSize() == size[1][0]) order = 1;
      else throw new IOException("unsupported Steam asset");
      // collect fills the Texture buffers tagged with file index i using the chosen platform's
      // offsets; the filled counts are checked afterwards.
      for (int i = 0; i < 2; i++) {
        SteamExactTextures.collect(zip, assets[i], size[order][i], sourceHashes[order][i],
            i, order == 1, textures);
      }
      // Each cube is checked at three stages: source payloads, decoded pixels, then the full
      // rebuilt object.
      for (Cube cube : cubes) {
        if (cube.color.filled != cube.color.size || cube.alpha.filled != cube.alpha.size
            || !MessageDigest.isEqual(SteamExactTextures.hash(cube.color.data), cube.color.payloadHash)
            || !MessageDigest.isEqual(SteamExactTextures.hash(cube.alpha.data), cube.alpha.payloadHash)) {
          throw new IOException("cubemap source differs");
        }
        // Format 29 alpha data goes through unpackCrunch, while format 12 data is used as is; a
        // null result fails the check below.
        byte[] raw = cube.format == 29 ? unpackCrunch(cube.alpha.data) : cube.alpha.data;
        if (raw == null || raw.length != 6 * FACE
            || !MessageDigest.isEqual(SteamExactTextures.hash(raw), cube.decodeHash)) {
          throw new IOException("cubemap decode differs");
        }

        // Rewrite the texture header for the converted six-face image.
        byte[] header = cube.color.data.clone();
        ByteBuffer meta = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // The first little-endian int is rounded up to a multiple of 4 and skipped after its own 4
        // bytes: a value of 5 gives offset 4 + 8 = 12.
        int mip = meta.getInt(0), offset = 4 + (mip + 3 & -4);
        // Bounding mip before rounding rules out overflow, and 80 header bytes must follow offset.
        // The int at offset must be 0 before it is set to 1.
        if (mip < 0 || mip > 256 || offset + 80 > cube.header || meta.getInt(offset) != 0) {
          throw new IOException("invalid cubemap header");
        }
        meta.putInt(offset, 1);
        meta.putInt(offset + 12, PIXELS / 6);
        meta.putInt(offset + 20, 45);
        header[offset + 30] = (byte) cube.ignore;
        meta.putInt(offset + 76, cube.lightmap);
        // The header's last 4 bytes receive the image length, 786,432.
        meta.putInt(cube.header - 4, PIXELS);
        byte[] image = new byte[PIXELS];
        // Each face's 262,144 decoded bytes become a 131,072-byte mip stored at face * 131,072 in
        // image.
        for (int face = 0; face < 6; face++) {
          byte[] input = Arrays.copyOfRange(raw, face * FACE, (face + 1) * FACE);
          byte[] mipData = SteamConvertedTextures.convertMip(input, 512, 512, 12, 45);
          if (mipData == null || mipData.length != PIXELS / 6) throw new IOException("cubemap conversion failed");
          System.arraycopy(mipData, 0, image, face * (PIXELS / 6), PIXELS / 6);
        }
        // The footer is all zeros except byte 16, which is set to 6.
        byte[] footer = new byte[92];
        footer[16] = 6;
        MessageDigest object = digest();
        object.update(header);
        object.update(image);
        object.update(footer);
        if (!MessageDigest.isEqual(object.digest(), cube.objHash)) {
          throw new IOException("converted cubemap differs");
        }

        // The target region must still be zero-filled before it is written.
        out.seek(cube.dst);
        // Reads the region back from the base copy, so a cube can never overwrite nonzero base
        // data.
        for (int remaining = cube.header + PIXELS + 92; remaining > 0; ) {
          int part = Math.min(remaining, buffer.length);
          out.readFully(buffer, 0, part);
          for (int i = 0; i < part; i++) {
            if (buffer[i] != 0) throw new IOException("cubemap target not blank");
          }
          remaining -= part;
        }
        // Seeks again because the blank check left the pointer at the region's end.
        out.seek(cube.dst);
        out.write(header);
        out.write(image);
        out.write(footer);
      }
      // fileHash rereads the whole output from offset 0, and the result is compared with outputHash.
      if (out.length() != LENGTH || !MessageDigest.isEqual(fileHash(out), outputHash)) {
        throw new IOException("partial shared1 asset differs");
      }
      // The sync flushes the checked bytes to disk before the rename.
      out.getFD().sync();
      out.close();
      // Without options, Files.move fails if the target has appeared in the meantime.
      Files.move(temp, target);
      keep = true;
    } finally {
      // Any failure before keep is set removes the temp file.
      if (!keep) Files.deleteIfExists(temp);
    }
  }

  /**
   * SHA-256 must be available on every Java platform, so a missing provider is treated as
   * impossible.
   */
  private static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Hashes from offset 0 to the end whatever the current pointer, skipping zero-length reads.
   */
  private static byte[] fileHash(RandomAccessFile file) throws IOException {
    MessageDigest next = digest();
    byte[] value = new byte[64 * 1024];
    file.seek(0);
    for (int read; (read = file.read(value)) != -1; ) {
      if (read > 0) next.update(value, 0, read);
    }
    return next.digest();
  }

  /**
   * Native; restore accepts its result only if it is 6 * FACE bytes long and matches decodeHash.
   */
  static native byte[] unpackCrunch(byte[] data);

  private SteamCubemapResources() {}

  /**
   * One plan record: dst is the region start, header the color length, format selects unpacking,
   * lightmap and ignore go into the rewritten header, and the hashes check decoded and rebuilt
   * data.
   */
  private static final class Cube {
    int dst, header, format, lightmap, ignore;
    SteamExactTextures.Texture color, alpha;
    byte[] decodeHash, objHash;
  }
}
