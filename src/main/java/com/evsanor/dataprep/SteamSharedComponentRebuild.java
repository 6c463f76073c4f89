/*
 * Rebuilds a scene base from a compressed template, a Steam ZIP and a binary scene plan, then
 * writes it to a new file. The template and plan must first match fixed digests. For each of two
 * sections, the code inflates fixed raw-deflate chunks of the template into one buffer. Bytes
 * chosen by the plan's bit masks are then filled in from one ZIP entry, and each chunk is
 * recompressed with SteamStableDeflater back into its original slot. Record counts, filled-byte
 * counts and the final digest must all match before the result is written through a temporary
 * file.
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

/** Applies the exact Steam scene plan and emits deterministic zlib scene streams. */
public final class SteamSharedComponentRebuild {
  /**
   * Compared with SteamExactTextures.hex of the plan digest; SCRUBBED is the template digest and
   * also the second header hash the plan must carry.
   */
  private static final String PLAN =
      "16ba7e7f6192831f5ba201b5347896f16f14f9dc31352107e8fd5a43132ccf0b";
  public static final String SCRUBBED =
      "d1cd0e69e2690cb7e289962c5646a4aa3ef3b9b1a60e1838c4e4edf8bbb83431";
  /**
   * NAMES, OFFSETS, PACKED and SIZES are parallel by section: chunk j of section i is PACKED[i][j]
   * compressed bytes at template offset OFFSETS[i][j], inflating to SIZES[i][j] bytes.
   */
  private static final String[] NAMES = {"sharedassets1.assets", "sharedassets2.assets"};
  private static final int[][] OFFSETS = {
    {1691102, 1745438, 1784161}, {2390280, 2448395, 2484971, 2519385}
  };
  private static final int[][] PACKED = {
    {54225, 38612, 140049}, {58005, 35084, 34304, 24745}
  };
  private static final int[][] SIZES = {
    {1048576, 1048576, 1048576},
    {1048576, 1048576, 1048576, 258200}
  };

  /**
   * Inflates raw deflate data (no zlib header) from input[offset, offset + packed) into exactly
   * expected bytes. A zero count with room left means the stream needs more input than it was
   * given, so it throws instead of looping forever.
   */
  private static byte[] inflate(byte[] input, int offset, int packed, int expected)
      throws IOException {
    Inflater inflater = new Inflater(true);
    try {
      inflater.setInput(input, offset, packed);
      byte[] result = new byte[expected];
      int written = 0;
      while (!inflater.finished() && written < expected) {
        int count = inflater.inflate(result, written, expected - written);
        if (count == 0) {
          throw new IOException("cannot inflate scene");
        }
        written += count;
      }
      // Rejects both short output and a stream that has not ended after expected bytes.
      if (written != expected || !inflater.finished()) {
        throw new IOException("scene length differs");
      }
      return result;
    } catch (DataFormatException e) {
      throw new IOException("invalid scene template", e);
    } finally {
      // Frees the inflater's native memory on every path, including failures.
      inflater.end();
    }
  }

  /**
   * Checks every entry name, and returns the single entry for which SteamExactTextures.rootFor
   * accepts the wanted name, read with a 64 MiB limit.
   */
  private static byte[] source(ZipFile file, String name) throws IOException {
    Set<String> names = new HashSet<String>();
    Enumeration<? extends ZipEntry> entries = file.entries();
    ZipEntry match = null;
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      String path = entry.getName();
      // The size is checked before add, so the 20,001st entry throws; add returning false rejects
      // a repeated name.
      if (names.size() >= 20_000
          || path.startsWith("/")
          || path.indexOf('\\') >= 0
          || path.indexOf(':') >= 0
          || !names.add(path)) {
        throw new IOException("unsafe Steam ZIP");
      }
      for (String component : path.split("/")) {
        // For example, "a//b" splits to a, empty, b and is rejected.
        if (component.isEmpty() || component.equals(".") || component.equals("..")) {
          throw new IOException("unsafe Steam path");
        }
      }
      if (SteamExactTextures.rootFor(path, name) != null) {
        // A second matching entry throws rather than silently picking one.
        if (match != null) {
          throw new IOException("duplicate scene");
        }
        match = entry;
      }
    }
    return SteamExactTextures.entry(file, match, 64 << 20);
  }

  private static void expect(DataInputStream input, byte[] expected) throws IOException {
    byte[] actual = new byte[expected.length];
    // readFully throws EOFException if the plan ends early.
    input.readFully(actual);
    if (!Arrays.equals(actual, expected)) {
      throw new IOException("scene plan header differs");
    }
  }

  /** Restores the exact scene base from the template, the Steam ZIP and the scene plan. */
  public static void restore(File template, File steam, File plan, File output)
      throws IOException {
    Path target = output.toPath().toAbsolutePath();
    Path parent = target.getParent();
    // The parent must already exist, and the target must not exist even as a dangling symlink,
    // because NOFOLLOW_LINKS checks the link itself.
    if (parent == null || !Files.isDirectory(parent)
        || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("output must be new");
    }
    // Size caps are 4 MiB for the template and 2 MiB for the plan.
    byte[] data = SteamExactTextures.file(template, 4 << 20);
    byte[] planBytes = SteamExactTextures.file(plan, 2 << 20);
    if (!SteamExactTextures.hex(SteamExactTextures.hash(data)).equals(SCRUBBED)
        || !SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
      throw new IOException("scene inputs differ");
    }
    // The plan has an 8-byte magic and two 32-byte hashes. Then each section has a record count,
    // two 32-byte hashes and its records. A record is four big-endian ints followed by its mask
    // bytes.
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(planBytes));
        ZipFile zip = new ZipFile(steam)) {
      expect(in, "OBSCN001".getBytes(StandardCharsets.US_ASCII));
      // The first hash must equal the digest required of the finished data at the end; the second
      // must equal this template's digest.
      if (!SteamExactTextures.hex(read32(in)).equals(SteamSceneComponentRebuild.SCRUBBED)
          || !SteamExactTextures.hex(read32(in)).equals(SCRUBBED)) {
        throw new IOException("scene plan hashes differ");
      }
      int replacements = 0;
      int literals = 0;
      for (int section = 0; section < NAMES.length; section++) {
        int total = 0;
        for (int size : SIZES[section]) {
          total += size;
        }
        // Section 0 totals 3 × 1048576 = 3145728 bytes; section 1 totals 3145728 + 258200 =
        // 3403928.
        byte[] scene = new byte[total];
        int at = 0;
        for (int exportIndex = 0; exportIndex < SIZES[section].length; exportIndex++) {
          byte[] chunk = inflate(data, OFFSETS[section][exportIndex], PACKED[section][exportIndex],
              SIZES[section][exportIndex]);
          System.arraycopy(chunk, 0, scene, at, chunk.length);
          at += chunk.length;
        }
        int records = in.readInt();
        byte[] exactHash = read32(in);
        byte[] scrubbedHash = read32(in);
        byte[] payload = source(zip, NAMES[section]);
        byte[] actual = SteamExactTextures.hash(payload);
        // The ZIP entry may match either layout; the match selects which source-offset column of
        // each record is used.
        boolean nativeLayout = Arrays.equals(actual, exactHash);
        boolean scrubbedLayout = Arrays.equals(actual, scrubbedHash);
        if (records < 0 || records > 20_000 || (!nativeLayout && !scrubbedLayout)) {
          throw new IOException("scene source differs");
        }
        for (int record = 0; record < records; record++) {
          int absolute = in.readInt();
          /**
           * For section 0, 104 × 1048576 = 109051904 is subtracted, so absolute 109051914 gives
           * offset 10; the product fits in an int.
           */
          int prefab = 1048576 * (section == 0 ? 104 : 18);
          int offset = absolute - prefab;
          int exactSource = in.readInt();
          int scrubbedSource = in.readInt();
          int length = in.readInt();
          int sourceOffset = nativeLayout ? exactSource : scrubbedSource;
          /**
           * The bounds are written as offset > total - length so that offset + length cannot
           * overflow an int.
           */
          if (length <= 0 || length > 1 << 20 || offset < 0 || offset > total - length
              || sourceOffset < 0 || sourceOffset > payload.length - length) {
            throw new IOException("invalid scene range");
          }
          /**
           * Bit index % 8 of mask byte index / 8, least significant first: length 10 needs 2 mask
           * bytes, and index 9 is bit 1 of mask[1].
           */
          byte[] mask = new byte[(length + 7) / 8];
          in.readFully(mask);
          for (int index = 0; index < length; index++) {
            if ((mask[index / 8] & (1 << index % 8)) == 0) continue;
            int current = offset + index;
            // Only bytes still zero may be filled, and only with nonzero source bytes, so two
            // records writing the same byte fail.
            if (scene[current] != 0 || payload[sourceOffset + index] == 0) {
              throw new IOException("invalid scene byte");
            }
            scene[current] = payload[sourceOffset + index];
            literals++;
          }
          replacements++;
        }
        int inputAt = 0;
        for (int exportIndex = 0; exportIndex < SIZES[section].length; exportIndex++) {
          // Each chunk is compressed as its own stream at level 6 from its slice of the scene
          // buffer.
          Deflater deflater = new SteamStableDeflater(6);
          ByteArrayOutputStream compressed = new ByteArrayOutputStream();
          byte[] packed;
          try {
            deflater.setInput(scene, inputAt, SIZES[section][exportIndex]);
            deflater.finish();
            byte[] scratch = new byte[4096];
            while (!deflater.finished()) {
              int count = deflater.deflate(scratch);
              if (count == 0) {
                throw new IOException("cannot compress scene");
              }
              compressed.write(scratch, 0, count);
              // Checked inside the loop so that output larger than the original slot stops at
              // once.
              if (compressed.size() > PACKED[section][exportIndex]) {
                throw new IOException("scene stream differs");
              }
            }
          } finally {
            deflater.end();
          }
          packed = compressed.toByteArray();
          // Zeroing the whole slot first leaves zeros after a shorter stream.
          Arrays.fill(
              data,
              OFFSETS[section][exportIndex],
              OFFSETS[section][exportIndex] + PACKED[section][exportIndex],
              (byte) 0);
          System.arraycopy(
              packed, 0, data, OFFSETS[section][exportIndex], packed.length);
          inputAt += SIZES[section][exportIndex];
        }
      }
      // The plan must be fully consumed, the fixed totals of records and filled bytes must hold,
      // and the rebuilt data must hash to the expected digest.
      if (in.read() != -1
          || replacements != 5_887
          || literals != 309_464
          || !SteamExactTextures.hex(SteamExactTextures.hash(data)).equals(
              SteamSceneComponentRebuild.SCRUBBED)) {
        throw new IOException("restored scene base differs");
      }
    }
    // The temporary file sits beside the target. The move has no REPLACE_EXISTING, so it fails if
    // the target has appeared meanwhile. Any failure deletes the temporary file and rethrows.
    Path temporary = Files.createTempFile(parent, ".evsanor-scene-base-", ".tmp");
    try {
      Files.write(temporary, data);
      Files.move(temporary, target);
    } catch (Throwable e) {
      Files.deleteIfExists(temporary);
      throw e;
    }
  }

  private static byte[] read32(DataInputStream input) throws IOException {
    byte[] result = new byte[32];
    input.readFully(result);
    return result;
  }

  private SteamSharedComponentRebuild() {}
}
