/*
 * Rebuilds a file of exactly LENGTH bytes by copying a verified base file into a new temporary
 * file and patching records taken from one entry of a ZIP archive into it. restore first checks
 * the whole plan against a fixed SHA-256 value, then parses 397 plain records and 118 audio
 * records. It then streams the base and the ZIP entry, hashing each and cutting every record's
 * bytes out of the entry as chunks pass. Audio records get a flag byte cleared and two trailing
 * fields rewritten, every record is hash-checked and written into zero-filled space, and the
 * output appears only if the whole-file hash matches; otherwise the temporary file is deleted.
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
import java.util.zip.ZipFile;

public final class SteamShared1MaterialAudio {
  /**
   * Exact byte length required of the base file and the result; every destination range must fit
   * inside it.
   */
  private static final int LENGTH = 122_379_840;
  /**
   * Hex SHA-256 that the entire plan file must match before any of it is parsed.
   */
  private static final String PLAN = "fc96c214a73e702069425abe9bc75f5bdd825d9f7c73164c33c685527faafa3f";

  private SteamShared1MaterialAudio() {}

  public static void restore(File base, File steamZip, File plan, File output) throws IOException {
    byte[] planBytes = SteamExactTextures.file(plan, 128 * 1024);
    if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
      throw new IOException("incompatible material audio plan");
    }
    Path destination = output.toPath().toAbsolutePath();
    Path directory = destination.getParent();
    // With NOFOLLOW_LINKS, a symbolic link at the destination counts as existing even if it points
    // nowhere.
    if (directory == null || !Files.isDirectory(directory) || Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("output must be new");
    }
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(planBytes))) {
      // The header is eight fixed bytes, then the total length and the two record counts, which
      // must equal the constants the loops below use.
      if (!Arrays.equals(SteamExactTextures.bytes(in, 8), new byte[] {79, 66, 83, 49, 77, 48, 48, 49})
          || in.readInt() != LENGTH || in.readInt() != 397 || in.readInt() != 118) {
        throw new IOException("invalid material audio plan");
      }
      byte[] baseHash = SteamExactTextures.bytes(in, 32);
      byte[] target = SteamExactTextures.bytes(in, 32);
      // Index 0 pairs with linuxSource and index 1 with windowsSource; the ZIP entry's declared
      // size later picks the index.
      long[] assetSizes = new long[2];
      byte[][] assetHashes = new byte[2][];
      for (int index = 0; index < 2; index++) {
        assetSizes[index] = in.readLong();
        assetHashes[index] = SteamExactTextures.bytes(in, 32);
      }
      List<Item> objects = new ArrayList<>();
      int targetEnd = 0;
      int total = 0;
      for (int index = 0; index < 397; index++) {
        Item item = new Item();
        item.destination = in.readInt();
        item.size = in.readInt();
        item.linuxSource = in.readLong();
        item.windowsSource = in.readLong();
        byte[] hash = SteamExactTextures.bytes(in, 32);
        // Plain records are copied unchanged, so one hash serves both source variants and the
        // destination.
        item.hashes = new byte[][] {hash, hash};
        item.destinationHash = hash;
        // targetEnd is the end of the previous record, so records must be sorted and
        // non-overlapping: after destination 100 with size 50, a destination of 149 is rejected.
        // The bounds are written as subtractions so the comparisons cannot overflow.
        if (item.destination < targetEnd || item.size <= 0 || item.size > 64 * 1024
            || item.destination > LENGTH - item.size || item.linuxSource < 0 || item.windowsSource < 0
            || item.linuxSource > assetSizes[0] - item.size || item.windowsSource > assetSizes[1] - item.size) {
          throw new IOException("invalid material range");
        }
        targetEnd = item.destination + item.size;
        total += item.size;
        objects.add(item);
      }
      // Reset so audio records are ordered only among themselves and may fall between plain
      // records.
      targetEnd = 0;
      for (int index = 0; index < 118; index++) {
        Item item = new Item();
        item.audio = true;
        item.destination = in.readInt();
        item.size = in.readInt();
        item.linuxSource = in.readLong();
        item.windowsSource = in.readLong();
        item.audioOffset = in.readLong();
        item.audioSize = in.readLong();
        item.hashes = new byte[][] {
            SteamExactTextures.bytes(in, 32), SteamExactTextures.bytes(in, 32)
        };
        item.destinationHash = SteamExactTextures.bytes(in, 32);
        // Audio records are 64 to 2048 bytes, and their offset and size pair must fit within
        // 50,839,968. Each record has a separate source hash per variant plus a hash of the
        // patched bytes.
        if (item.destination < targetEnd || item.size < 64 || item.size > 2048
            || item.destination > LENGTH - item.size || item.linuxSource < 0 || item.windowsSource < 0
            || item.linuxSource > assetSizes[0] - item.size || item.windowsSource > assetSizes[1] - item.size
            || item.audioOffset < 0 || item.audioSize <= 0
            || item.audioOffset > 50_839_968L - item.audioSize) {
          throw new IOException("invalid audio range");
        }
        targetEnd = item.destination + item.size;
        total += item.size;
        objects.add(item);
      }
      // The plan must end right after the last record. The 8 MiB total cap bounds memory, since
      // every record's bytes are held at once.
      if (in.read() != -1 || total > 8 * 1024 * 1024) {
        throw new IOException("invalid material audio data");
      }
      if (Files.isSymbolicLink(base.toPath()) || !Files.isRegularFile(base.toPath(), LinkOption.NOFOLLOW_LINKS)
          || base.length() != LENGTH) {
        throw new IOException("invalid base asset");
      }
      // Created beside the destination, so the final move stays within one directory.
      Path temporary = Files.createTempFile(directory, ".evsanor-shared1-material-", ".tmp");
      boolean moved = false;
      try (RandomAccessFile out = new RandomAccessFile(temporary.toFile(), "rw");
          InputStream basePayload = Files.newInputStream(base.toPath());
          ZipFile zip = new ZipFile(steamZip)) {
        byte[] buffer = new byte[65_536];
        MessageDigest baseDigest = digest();
        long baseRead = 0;
        int size;
        while ((size = basePayload.read(buffer)) != -1) {
          if (size == 0) {
            continue;
          }
          // Stops a base file that is longer than LENGTH before anything past that length is
          // written.
          if (size > LENGTH - baseRead) {
            throw new IOException("base too large");
          }
          out.write(buffer, 0, size);
          baseDigest.update(buffer, 0, size);
          baseRead += size;
        }
        if (baseRead != LENGTH || !MessageDigest.isEqual(baseDigest.digest(), baseHash)) {
          throw new IOException("base asset differs");
        }
        Set<String> names = new HashSet<>();
        java.util.zip.ZipEntry entry = null;
        for (Enumeration<? extends java.util.zip.ZipEntry> iterator = zip.entries(); iterator.hasMoreElements();) {
          java.util.zip.ZipEntry current = iterator.nextElement();
          String zipPath = current.getName();
          // Every entry name is checked, not only the one used, so any absolute, backslashed,
          // colon-bearing or repeated name aborts the whole restore.
          if (names.size() >= 20_000 || zipPath.startsWith("/") || zipPath.indexOf('\\') >= 0
              || zipPath.indexOf(':') >= 0 || !names.add(zipPath)) {
            throw new IOException("unsafe Steam ZIP");
          }
          for (String part : zipPath.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
              throw new IOException("unsafe Steam path");
            }
          }
          // Exactly one entry may be selected by rootFor; a second match is an error rather than a
          // choice.
          if (SteamExactTextures.rootFor(zipPath, "sharedassets1.assets") != null) {
            if (entry != null) {
              throw new IOException("duplicate Steam asset");
            }
            entry = current;
          }
        }
        if (entry == null || entry.isDirectory()) {
          throw new IOException("missing Steam asset");
        }
        int variant = entry.getSize() == assetSizes[0] ? 0 : entry.getSize() == assetSizes[1] ? 1 : -1;
        if (variant < 0) {
          throw new IOException("unsupported Steam asset");
        }
        MessageDigest assetHash = digest();
        for (Item item : objects) {
          item.data = new byte[item.size];
        }
        long sourceRead = 0;
        try (InputStream payload = zip.getInputStream(entry)) {
          while ((size = payload.read(buffer)) != -1) {
            if (size == 0) {
              continue;
            }
            if (size > assetSizes[variant] - sourceRead) {
              throw new IOException("Steam asset too large");
            }
            assetHash.update(buffer, 0, size);
            // Copy the part of each object that falls inside this chunk.
            for (Item item : objects) {
              // Example: for a chunk covering bytes 65536 to 131072 and a record with source
              // 130000 and size 2000, start is 130000 and end is 131072. That copies 1072 bytes
              // from buffer offset 64464 into data offset 0, and the other 928 bytes come from the
              // next chunk.
              long source = variant == 0 ? item.linuxSource : item.windowsSource;
              long start = Math.max(sourceRead, source);
              long end = Math.min(sourceRead + size, source + item.size);
              if (start < end) {
                int count = (int) (end - start);
                System.arraycopy(buffer, (int) (start - sourceRead), item.data, (int) (start - source), count);
                item.targetRead += count;
              }
            }
            sourceRead += size;
          }
        }
        if (sourceRead != assetSizes[variant]
            || !MessageDigest.isEqual(assetHash.digest(), assetHashes[variant])) {
          throw new IOException("Steam asset differs");
        }
        for (Item item : objects) {
          // targetRead equal to size shows that the streamed entry covered the whole record.
          if (item.targetRead != item.size
              || !MessageDigest.isEqual(SteamExactTextures.hash(item.data), item.hashes[variant])) {
            throw new IOException("source object differs");
          }
          if (item.audio) {
            // Clear the flag byte after the padded name and store the audio offset and size at the end.
            ByteBuffer objectBuffer = ByteBuffer.wrap(item.data).order(ByteOrder.LITTLE_ENDIAN);
            int nameLength = objectBuffer.getInt(0);
            // The name is padded to a multiple of four, so nameLength 5 gives 4 + 8 + 30 = 42. The
            // flag must sit before the last 20 bytes and must currently be 1.
            int channelsAt = 4 + ((nameLength + 3) & -4) + 30;
            if (nameLength < 0 || nameLength > 256 || channelsAt >= item.size - 20
                || item.data[channelsAt] != 1) {
              throw new IOException("audio header differs");
            }
            item.data[channelsAt] = 0;
            // The two little-endian longs fill bytes size-20 to size-5. The final four bytes keep
            // their source values.
            objectBuffer.putLong(item.size - 20, item.audioOffset);
            objectBuffer.putLong(item.size - 12, item.audioSize);
          }
          if (!MessageDigest.isEqual(SteamExactTextures.hash(item.data), item.destinationHash)) {
            throw new IOException("reconstructed object differs");
          }
          // The base must hold zeros wherever a record lands, which also rejects an audio record
          // landing on non-zero bytes already written by a plain record.
          out.seek(item.destination);
          byte[] existing = new byte[item.size];
          out.readFully(existing);
          for (byte value : existing) {
            if (value != 0) {
              throw new IOException("target is not blank");
            }
          }
          out.seek(item.destination);
          out.write(item.data);
        }
        // fileHash rereads the whole temporary file from offset 0, so the hash covers the base
        // bytes and every patch together.
        if (out.length() != LENGTH || !MessageDigest.isEqual(fileHash(out), target)) {
          throw new IOException("partial shared1 asset differs");
        }
        // The data is forced to storage and the file is closed before the move, so the destination
        // never refers to unsynced or open content.
        out.getFD().sync();
        out.close();
        Files.move(temporary, destination);
        moved = true;
      } finally {
        // Any exception before the move, including a failed hash check, leaves no temporary file
        // behind.
        if (!moved) {
          Files.deleteIfExists(temporary);
        }
      }
    }
  }

  /**
   * Seeks to 0 and reads to the end, so the file pointer is left at the end of the file.
   */
  static byte[] fileHash(RandomAccessFile file) throws IOException {
    MessageDigest result = digest();
    byte[] buffer = new byte[65_536];
    file.seek(0);
    for (int size; (size = file.read(buffer)) != -1;) {
      if (size > 0) {
        result.update(buffer, 0, size);
      }
    }
    return result.digest();
  }

  private static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this branch is not expected to run.
      throw new AssertionError(e);
    }
  }

  /**
   * One record of the plan. The data and targetRead fields are filled while the ZIP entry streams,
   * and the other fields come from the plan.
   */
  private static final class Item {
    boolean audio;
    int destination;
    int size;
    long linuxSource;
    long windowsSource;
    long audioOffset;
    long audioSize;
    byte[][] hashes;
    byte[] destinationHash;
    int targetRead;
    byte[] data;
  }
}
