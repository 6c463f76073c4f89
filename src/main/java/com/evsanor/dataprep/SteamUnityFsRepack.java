/*
 * Turns a UnityFS bundle with an LZ4-packed directory into one with a stored directory and a
 * stored data block. The header is accepted only with signature "UnityFS", format 8, "5.x.x",
 * "2023.2.22f1" and flags 0x243. Its directory is decompressed with SteamLocalizationText.lz4, the
 * fields describing the data block are adjusted, and the header, directory and raw data are laid
 * out on 16-byte boundaries.
 */
package com.evsanor.dataprep;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Rebuilds UnityFS bundles whose data block is stored uncompressed. */
public final class SteamUnityFsRepack {
  private static int align(int value) {
    // Rounds up to a multiple of 16, since + binds tighter than &: 21 becomes 32, 32 stays 32.
    return value + 15 & ~15;
  }

  /**
   * Reads a NUL-terminated ASCII string at offset, requires it to equal expected, and returns the
   * index after the NUL; a missing NUL throws.
   */
  private static int cstring(byte[] input, int offset, String expected) throws IOException {
    int at = offset;
    while (at < input.length && input[at] != 0) {
      at++;
    }
    if (at == input.length
        || !new String(input, offset, at - offset, StandardCharsets.US_ASCII).equals(expected)) {
      throw new IOException("invalid UnityFS header");
    }
    return at + 1;
  }

  /** Builds a bundle from the extracted header and the raw data block. */
  public static byte[] repack(byte[] header, byte[] uncompressed) throws IOException {
    // Caps are 8 KiB of header and 2 MiB of data.
    if (header.length > (1 << 13) || uncompressed.length > (2 << 20)) {
      throw new IOException("UnityFS input too large");
    }
    int at = cstring(header, 0, "UnityFS");
    // ByteBuffer reads big-endian by default, so the four bytes after the signature must be 0, 0,
    // 0, 8.
    if (header.length - at < 4 || ByteBuffer.wrap(header, at, 4).getInt() != 8) {
      throw new IOException("unsupported UnityFS version");
    }
    at = cstring(header, at + 4, "5.x.x");
    at = cstring(header, at, "2023.2.22f1");
    if (header.length - at < 20) {
      throw new IOException("truncated UnityFS header");
    }
    ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
    // After the strings come an 8-byte total size at at, then ints for packed size, unpacked size
    // and flags at at + 8, + 12 and + 16.
    int packedSize = fields.getInt(at + 8);
    int unpackedSize = fields.getInt(at + 12);
    int flags = fields.getInt(at + 16);
    int start = align(at + 20);
    // The header must end exactly at the aligned end of the packed directory: with at = 40, start
    // is 64, and packed size 100 requires a header of 176 bytes.
    if (packedSize <= 0
        || unpackedSize <= 0
        || unpackedSize > (1 << 13)
        || flags != 0x243
        || start > header.length - packedSize
        || align(start + packedSize) != header.length) {
      throw new IOException("unsupported UnityFS layout");
    }
    byte[] directory =
        SteamLocalizationText.lz4(
            Arrays.copyOfRange(header, start, start + packedSize), 0, unpackedSize);
    ByteBuffer adjust = ByteBuffer.wrap(directory).order(ByteOrder.BIG_ENDIAN);
    // The directory must hold at least 34 bytes, with int 1 at 16, the raw length at 20 and short
    // 3 at 28.
    if (unpackedSize < 34
        || adjust.getInt(16) != 1
        || adjust.getInt(20) != uncompressed.length
        || adjust.getShort(28) != 3) {
      throw new IOException("unsupported UnityFS data block");
    }
    // The int at 24 becomes the raw length and the short at 28 becomes 0.
    adjust.putInt(24, uncompressed.length);
    adjust.putShort(28, (short) 0);
    // Raw data begins at the next 16-byte boundary after the directory, and the gap stays zero.
    int rawStart = align(start + directory.length);
    long total = (long) rawStart + uncompressed.length;
    if (total > Integer.MAX_VALUE) {
      throw new IOException("UnityFS size overflow");
    }
    byte[] result = new byte[(int) total];
    System.arraycopy(header, 0, result, 0, start);
    ByteBuffer target = ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN);
    // The rewritten header gives the new total size and the directory length as both sizes, with
    // flags 0x240.
    target.putLong(at, total);
    target.putInt(at + 8, directory.length);
    target.putInt(at + 12, directory.length);
    target.putInt(at + 16, 0x240);
    System.arraycopy(directory, 0, result, start, directory.length);
    System.arraycopy(uncompressed, 0, result, rawStart, uncompressed.length);
    return result;
  }

  private SteamUnityFsRepack() {}
}
