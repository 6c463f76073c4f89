/*
 * Builds a new ZIP at the output path from a diagnostic input archive. The input's SHA-256 must
 * equal one of a fixed set of digests, and the archive's entry count and comment must match. Every
 * entry is copied in order, except that the 68 bodies returned by SteamPreloadBodies.restore are
 * written in place of their entries under the assets/bin/Data/ prefix. All writing goes to a
 * temporary file in the output's directory. That file is reopened and checked, and only then moved
 * to the output path, so a failure never leaves a partial output behind.
 */
package com.evsanor.dataprep;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Only static methods; the private constructor blocks instances.
 */
public final class SteamPreloadDiagnosticObb {
  private static final String COMMENT = "EVSANOR INCOMPLETE DIAGNOSTIC - NOT PLAYABLE";

  private static final String PARTIAL =
      "bcca044c80134ebc2840978b43eeed75304606f838e005866d4234dbf58d1d30";
  private static final String BANDIT_DIRECT_PARTIAL =
      "157d4d19dbf9c8bc53fb0ea9f9319a049bd0827f11251d962406016c2f5bb5e6";
  private static final String KNIGHT_DIRECT_PARTIAL =
      "aab5e33bb29ad7456e0ff9dea90ad73ca353d231c4af0ac2b5ad87b417570f54";
  private static final String SHARED_DIRECT_PARTIAL =
      "f09bab83a8ef95f76689fd4363fe7d525dc09f8b6c17aea4e7f95d9d3ed1e71c";
  private static final String BATCH_DIRECT_PARTIAL =
      "e26bf4ee16216801048e5e840e75c1aaeb8358317e6ca9f21d318a525a860aa9";
  private static final String BATCH2_DIRECT_PARTIAL =
      "3f3a8536e799b25f65854aab0700717d865fad81b2df23cc41d49e36fcc578f3";
  private static final String BATCH3_DIRECT_PARTIAL =
      "e811836cfb9dd8c98edcc8158f42339741ea86ab7f6526b585ec83a5593e4e5e";

  private static final String PREFIX = "assets/bin/Data/";

  /**
   * The output path must not exist yet, and its parent must be an existing directory; the input
   * must be a regular file reached without a symbolic link.
   */
  public static void assemble(
      File input, File steamZip, File plan, File output) throws IOException {
    Path absolute = output.toPath().toAbsolutePath();
    Path parent = absolute.getParent();
    if (parent == null
        || !Files.isDirectory(parent)
        || Files.exists(absolute, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("output must be new");
    }
    if (Files.isSymbolicLink(input.toPath()) || !input.isFile()) {
      throw new IOException("incompatible diagnostic input");
    }
    String actual = hashFile(input);
    boolean full =
        actual.equals("66a094ff88879e82d44a1663e8d71d223ad13187cfbdaafe9d7e013b4768b3a9");
    // The first digest expects 1078 entries; every digest in the constant list expects 1081.
    int entryCount = full ? 1078 : 1081;
    if (!full
        && !actual.equals(PARTIAL)
        && !actual.equals(BANDIT_DIRECT_PARTIAL)
        && !actual.equals(KNIGHT_DIRECT_PARTIAL)
        && !actual.equals(BATCH_DIRECT_PARTIAL)
        && !actual.equals(BATCH2_DIRECT_PARTIAL)
        && !actual.equals(BATCH3_DIRECT_PARTIAL)
        && !actual.equals(SHARED_DIRECT_PARTIAL)) {
      throw new IOException("incompatible diagnostic input");
    }
    Map<String, byte[]> pairs = SteamPreloadBodies.restore(input, steamZip, plan);
    Map<String, byte[]> expected = new HashMap<>();
    if (pairs.size() != 68) {
      throw new IOException("expected preload assets");
    }
    for (Map.Entry<String, byte[]> pair : pairs.entrySet()) {
      String entry = pair.getKey();
      // Names must be 32 lowercase hex characters, and no two may map to the same prefixed name,
      // so `expected` ends up with exactly 68 keys.
      if (!entry.matches("[0-9a-f]{32}")
          || expected.put(PREFIX + entry, pair.getValue()) != null) {
        throw new IOException("invalid preload entry");
      }
    }
    // The temporary file is created in the same directory as the output, so the final move stays
    // within that directory.
    Path temporary = Files.createTempFile(parent, ".evsanor-preload-obb-", ".tmp");
    try {
      byte[] buffer = new byte[65536];
      Set<String> writtenNames = new HashSet<>();
      Set<String> writtenExpected = new HashSet<>();
      try (ZipFile in = new ZipFile(input);
          Counted counted =
              new Counted(new BufferedOutputStream(Files.newOutputStream(temporary)));
          ZipOutputStream out = new SteamStableZipOutputStream(counted)) {
        if (in.size() != entryCount || !COMMENT.equals(in.getComment())) {
          throw new IOException("invalid diagnostic archive");
        }
        out.setComment(COMMENT);
        Enumeration<? extends ZipEntry> entries = in.entries();
        while (entries.hasMoreElements()) {
          ZipEntry source = entries.nextElement();
          String name = source.getName();
          // A duplicate name or a directory entry rejects the whole archive.
          if (!writtenNames.add(name) || source.isDirectory()) {
            throw new IOException("invalid input entry");
          }
          long size = source.getSize();
          // The declared size must be known and at most 1 << 26 bytes (64 MiB).
          if (size < 0 || source.getSize() > (1 << 26)) {
            throw new IOException("invalid input entry");
          }
          byte[] preset = expected.get(name);
          if (preset != null) {
            // A replaced body must come from a DEFLATED entry and appear only once, because its
            // new length differs and is not fixed in the header.
            if (source.getMethod() != ZipEntry.DEFLATED || !writtenExpected.add(name)) {
              throw new IOException("invalid preload entry method");
            }
          }
          ZipEntry target = new ZipEntry(name);
          // The fixed timestamp keeps the output the same from run to run for the same input.
          target.setTime(SteamZipTime.fixed());
          target.setMethod(source.getMethod());
          if (source.getMethod() == ZipEntry.STORED) {
            target.setSize(source.getSize());
            target.setCompressedSize(source.getSize());
            target.setCrc(source.getCrc());
            int nameLength = name.getBytes(StandardCharsets.UTF_8).length;
            // `count` is the number of bytes already passed to the file, taken as where this local
            // header starts; 30 is the fixed local header length and 4 is the extra field's own
            // header. For example, count 100 with a 37-byte name gives 171; 171 % 4 is 3, so
            // padding is 1.
            long dataOffset = counted.count + 30 + nameLength + 4;
            int padding = (int) ((4 - dataOffset % 4) % 4);
            // Alignment extra field (ID 0xD935) padding stored data to a 4-byte boundary.
            byte[] alignment = new byte[4 + padding];
            alignment[0] = 0x35;
            alignment[1] = (byte) 0xD9;
            alignment[2] = (byte) padding;
            target.setExtra(alignment);
          } else if (source.getMethod() != ZipEntry.DEFLATED) {
            throw new IOException("unsupported ZIP method");
          }
          out.putNextEntry(target);
          if (preset != null) {
            out.write(preset);
          } else {
            // Copied bodies are checked against the source entry's declared size and CRC, so a
            // truncated or altered entry fails instead of being written silently.
            CRC32 crc = new CRC32();
            long total = 0;
            try (InputStream raw = in.getInputStream(source)) {
              int read;
              while ((read = raw.read(buffer)) != -1) {
                if (read == 0) {
                  continue;
                }
                // Stops as soon as the bytes read exceed the declared size, so an entry cannot
                // grow past that size.
                if (read > source.getSize() - total) {
                  throw new IOException("entry too large");
                }
                out.write(buffer, 0, read);
                crc.update(buffer, 0, read);
                total += read;
              }
            }
            if (total != source.getSize() || crc.getValue() != source.getCrc()) {
              throw new IOException("entry differs");
            }
          }
          out.closeEntry();
        }
        // Every name read was unique, and every preload name was written exactly once.
        if (writtenNames.size() != entryCount || !writtenExpected.equals(expected.keySet())) {
          throw new IOException("missing preload entries");
        }
      }
      // The finished archive is reopened, and each preload entry is read back with a limit
      // argument of 8 << 20 and compared by SteamExactTextures.hash against the restored bytes.
      try (ZipFile verify = new ZipFile(temporary.toFile())) {
        if (verify.size() != entryCount || !COMMENT.equals(verify.getComment())) {
          throw new IOException("invalid output archive");
        }
        for (Map.Entry<String, byte[]> pair : expected.entrySet()) {
          if (!MessageDigest.isEqual(
              SteamExactTextures.hash(
                  SteamExactTextures.entry(verify, verify.getEntry(pair.getKey()), 8 << 20)),
              SteamExactTextures.hash(pair.getValue()))) {
            throw new IOException("output preload differs");
          }
        }
      }
      // Files.move without REPLACE_EXISTING fails if the output appeared in the meantime; after a
      // successful move, the delete below finds nothing.
      Files.move(temporary, absolute);
    } finally {
      Files.deleteIfExists(temporary);
    }
  }

  private static String hashFile(File file) throws IOException {
    MessageDigest digest = digest();
    byte[] buffer = new byte[65536];
    try (InputStream in = new FileInputStream(file)) {
      int read;
      while ((read = in.read(buffer)) != -1) {
        if (read > 0) {
          digest.update(buffer, 0, read);
        }
      }
    }
    return SteamExactTextures.hex(digest.digest());
  }

  private static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException error) {
      throw new AssertionError(error);
    }
  }

  private SteamPreloadDiagnosticObb() {}

  /**
   * Tracks how many bytes have been written through it, which supplies the offset used for padding
   * STORED entries.
   */
  private static final class Counted extends FilterOutputStream {
    long count;

    Counted(OutputStream out) {
      super(out);
    }

    @Override
    public void write(int value) throws IOException {
      out.write(value);
      count++;
    }

    @Override
    public void write(byte[] value, int offset, int length) throws IOException {
      out.write(value, offset, length);
      count += length;
    }
  }
}
