/*
 * Turns one exact ZIP archive, identified by its SHA-256, into a new archive by replacing selected
 * entries with bytes rebuilt from a second, hash-pinned patch archive. rebase checks both input
 * hashes and reads the plan from the patch's manifest.json. It then streams every original entry
 * into a temporary ZIP, rebuilding planned entries with apply and storing the video resource
 * uncompressed on a 4-byte boundary. It reopens the result to verify every entry, syncs it, and
 * only then moves it to the requested path. read and copy enforce declared sizes and CRCs on every
 * entry they read.
 */
package com.evsanor.dataprep;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Rebuilds a pinned OBB by applying a checksum-verified patch plan to its entries. */
public final class SteamRuntimeRebase {
  /**
   * Lowercase hex SHA-256 the input archive must hash to; the manifest's source_obb_sha256 must
   * also equal it.
   */
  private static final String SOURCE =
      "632b8fca82f42c8971e5484a32d704568b345c6baa304a9254435f848ac94a29";
  /**
   * Expected target_reference_obb_sha256 in the manifest; it is compared but never recomputed from
   * the output.
   */
  private static final String TARGET =
      "3b5ddc2fa06a97bf04c6ccdf442a0454b49ec02fa86b32917b74d827ee4f79e7";
  /**
   * Required SHA-256 of the whole patch archive, checked before either ZIP is opened.
   */
  private static final String PLAN =
      "3a0621e1de16a038e0d41f77fb839d7c04ee2a963f0bdfd1917eb0b68ddcd1b1";
  /**
   * This entry is written STORED rather than deflated and must not be patched.
   */
  private static final String VIDEO_RESOURCE =
      "assets/bin/Data/sharedassets1.resource";
  /**
   * One manifest plan item: the entry to replace, its expected size and hash before and after, and
   * the patch entry (with size and hash) that turns one into the other.
   */
  private static final class Record {
    String name;
    int sourceSize;
    String sourceHash;
    int targetSize;
    String targetHash;
    String patchName;
    int patchSize;
    String patchHash;
  }

  /**
   * SHA-256 support is required on every Java platform, so the checked exception is turned into an
   * AssertionError instead of being declared.
   */
  private static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new AssertionError(impossible);
    }
  }

  /**
   * Two lowercase digits per byte, in the same form as the pinned constants; for example byte -1
   * masks to 255 and becomes "ff".
   */
  private static String hex(byte[] value) {
    StringBuilder out = new StringBuilder();
    for (byte item : value) {
      out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    }
    return out.toString();
  }

  private static String hash(byte[] value) {
    return hex(digest().digest(value));
  }

  /**
   * Hashes the file in 64 KiB chunks so archives of any size never have to fit in memory.
   */
  private static String hashFile(File source) throws IOException {
    MessageDigest sha = digest();
    byte[] buffer = new byte[65536];
    try (InputStream input = new FileInputStream(source)) {
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (read > 0) {
          sha.update(buffer, 0, read);
        }
      }
    }
    return hex(sha.digest());
  }

  /**
   * Rejects unknown (negative) or over-limit declared sizes before allocating, so the buffer is
   * presized exactly and a hostile size cannot force a huge allocation; copy then enforces that
   * the real data matches.
   */
  private static byte[] read(ZipFile owner, ZipEntry entry, int maximum)
      throws IOException {
    if (entry == null || entry.isDirectory()
        || entry.getSize() < 0 || entry.getSize() > maximum) {
      throw new IOException("invalid bounded ZIP entry");
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) entry.getSize());
    copy(owner, entry, bytes);
    return bytes.toByteArray();
  }

  /**
   * Streams an entry's uncompressed bytes into output while counting them and computing CRC-32, so
   * truncated, oversized or corrupted entries fail instead of being silently copied.
   */
  private static void copy(ZipFile owner, ZipEntry entry, OutputStream output) throws IOException {
    long total = 0;
    CRC32 checksum = new CRC32();
    byte[] buffer = new byte[65536];
    try (InputStream input = owner.getInputStream(entry)) {
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (read == 0) {
          continue;
        }
        // Checked before writing, so no byte beyond the declared size ever reaches output.
        if (read > entry.getSize() - total) {
          throw new IOException("entry too large");
        }
        output.write(buffer, 0, read);
        checksum.update(buffer, 0, read);
        total += read;
      }
    }
    // Both the byte count and the CRC must match the central directory values, which also catches
    // data that ends early.
    if (total != entry.getSize() || checksum.getValue() != entry.getCrc()) {
      throw new IOException("ZIP entry mismatch");
    }
  }

  /**
   * Payload format: one mode byte, then either the whole target (mode 0) or an int range count
   * followed by (offset, length, bytes) triples patched over a copy of a same-sized source (mode
   * 1).
   */
  private static byte[] apply(byte[] source, byte[] payload, int targetSize) throws IOException {
    if (payload.length == 0 || targetSize < 0 || targetSize > 8 * 1024 * 1024) {
      throw new IOException("invalid patch size");
    }
    try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload))) {
      int mode = input.readUnsignedByte();
      // Mode 0 needs payload length exactly targetSize + 1; for example a 4-byte target needs a
      // 5-byte payload.
      if (mode == 0) {
        if (payload.length - 1 != targetSize) {
          throw new IOException("replacement size mismatch");
        }
        byte[] replacement = new byte[targetSize];
        input.readFully(replacement);
        return replacement;
      }
      if (mode != 1 || source.length != targetSize) {
        throw new IOException("invalid patch mode");
      }
      int ranges = input.readInt();
      // Every range covers at least one byte, so more ranges than source bytes cannot be valid.
      if (ranges < 0 || ranges > source.length) {
        throw new IOException("invalid patch count");
      }
      byte[] output = source.clone();
      int minimum = 0;
      for (int index = 0; index < ranges; index++) {
        int offset = input.readInt();
        int length = input.readInt();
        // Ranges must be ascending and non-overlapping; writing the end test as offset >
        // length-of-output minus length avoids int overflow. For example, with a 10-byte source,
        // ranges (2,3) then (5,1) pass, but a second range at offset 4 fails.
        if (offset < minimum || length <= 0 || offset > output.length - length
            || length > input.available()) {
          throw new IOException("invalid patch range");
        }
        input.readFully(output, offset, length);
        minimum = offset + length;
      }
      // Trailing bytes after the last range mean the payload does not match its declared layout,
      // so they are rejected.
      if (input.read() != -1) {
        throw new IOException("extra patch data");
      }
      return output;
    }
  }

  /**
   * The output path must not exist yet; on any failure the temporary file is deleted and no output
   * is created.
   */
  public static void rebase(File originalFile, File patchFile, File output) throws IOException {
    if (!originalFile.isFile() || !hashFile(originalFile).equals(SOURCE)
        || !patchFile.isFile() || !hashFile(patchFile).equals(PLAN)) {
      throw new IOException("incompatible research input");
    }
    Path destination = output.toPath().toAbsolutePath();
    Path destinationDirectory = destination.getParent();
    // NOFOLLOW_LINKS makes even a dangling symbolic link count as an existing destination.
    if (destinationDirectory == null || !Files.isDirectory(destinationDirectory)
        || Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("output must be new");
    }
    // Created in the destination directory so the final move stays within one file system.
    Path temporaryPath = Files.createTempFile(
        destinationDirectory, ".evsanor-runtime-rebase-", ".tmp");
    boolean complete = false;
    try (ZipFile original = new ZipFile(originalFile);
        ZipFile patch = new ZipFile(patchFile)) {
      Map<String, Record> records = new HashMap<>();
      Set<String> patchNames = new HashSet<>();
      try {
        JSONObject root = new JSONObject(new String(
            read(patch, patch.getEntry("manifest.json"), 1024 * 1024),
            StandardCharsets.UTF_8));
        if (root.getInt("version") != 1 || !SOURCE.equals(root.getString("source_obb_sha256"))
            || !TARGET.equals(root.getString("target_reference_obb_sha256"))) {
          throw new IOException("invalid manifest");
        }
        JSONArray entries = root.getJSONArray("entries");
        // 222 plan items plus manifest.json make 223 patch entries, so the patch archive can hold
        // no unplanned entries.
        if (entries.length() != 222 || patch.size() != 223) {
          throw new IOException("invalid plan count");
        }
        for (int index = 0; index < entries.length(); index++) {
          JSONObject item = entries.getJSONObject(index);
          Record record = new Record();
          record.name = item.getString("entry");
          record.sourceSize = item.getInt("source_size");
          record.sourceHash = item.getString("source_sha256");
          record.targetSize = item.getInt("target_size");
          record.targetHash = item.getString("target_sha256");
          record.patchName = item.getString("patch");
          record.patchSize = item.getInt("patch_size");
          record.patchHash = item.getString("patch_sha256");
          // put returning a previous value rejects a duplicate entry name, and add returning false
          // rejects two items sharing one patch file.
          if (!record.name.startsWith("assets/bin/Data/")
              || !record.patchName.matches("records/[0-9]{4}\\.bin")
              || record.sourceSize < 0 || record.sourceSize > 8 * 1024 * 1024
              || record.targetSize < 0 || record.targetSize > 8 * 1024 * 1024
              || record.patchSize <= 0 || record.patchSize > 8 * 1024 * 1024
              || records.put(record.name, record) != null
              || !patchNames.add(record.patchName)) {
            throw new IOException("invalid plan record");
          }
        }
        if (original.size() != 1081) {
          throw new IOException("unexpected OBB inventory");
        }
        Set<String> seen = new HashSet<>();
        Set<String> applied = new HashSet<>();
        // Counted sits above the buffer, so count is the exact archive offset of the next local
        // header, used for the alignment below.
        try (Counted temporaryBytes = new Counted(new BufferedOutputStream(
                Files.newOutputStream(temporaryPath)));
            ZipOutputStream outputZip = new SteamStableZipOutputStream(temporaryBytes)) {
          outputZip.setComment("EVSANOR PRIVATE RUNTIME RESEARCH");
          Enumeration<? extends ZipEntry> inputEntries;
          for (inputEntries = original.entries(); inputEntries.hasMoreElements();) {
            ZipEntry entry = inputEntries.nextElement();
            String name = entry.getName();
            // seen rejects duplicate names in the original, which would otherwise be written
            // twice.
            if (!seen.add(name) || entry.isDirectory()
                || entry.getSize() < 0 || entry.getSize() > 64 * 1024 * 1024) {
              throw new IOException("invalid input entry");
            }
            Record record = records.get(name);
            byte[] target = null;
            if (record != null) {
              // applied ensures each planned entry is rebuilt once; sourceSize is checked here
              // against the ZIP header before any data is read.
              if (entry.getMethod() != ZipEntry.DEFLATED
                  || entry.getSize() != record.sourceSize || !applied.add(name)) {
                throw new IOException("invalid source record");
              }
              byte[] source = read(original, entry, 8 * 1024 * 1024);
              byte[] payload = read(patch, patch.getEntry(record.patchName),
                  8 * 1024 * 1024);
              // The source and payload hashes are verified before apply, and the result is
              // verified against targetHash afterwards.
              if (payload.length != record.patchSize || !hash(source).equals(record.sourceHash)
                  || !hash(payload).equals(record.patchHash)) {
                throw new IOException("source or patch differs");
              }
              target = apply(source, payload, record.targetSize);
              if (!hash(target).equals(record.targetHash)) {
                throw new IOException("target entry differs");
              }
            }
            boolean video = name.equals(VIDEO_RESOURCE);
            if (video && (entry.getMethod() != ZipEntry.DEFLATED || target != null)) {
              throw new IOException("unexpected video resource");
            }
            ZipEntry copy = new ZipEntry(name);
            copy.setTime(SteamZipTime.fixed());
            // Only the video switches to STORED; other entries keep their method, and anything
            // other than STORED or DEFLATED is rejected below.
            copy.setMethod(video ? ZipEntry.STORED : entry.getMethod());
            if (copy.getMethod() == ZipEntry.STORED) {
              copy.setSize(entry.getSize());
              copy.setCompressedSize(entry.getSize());
              copy.setCrc(entry.getCrc());
              int nameLength = name.getBytes(StandardCharsets.UTF_8).length;
              // Pad the extra field so the stored data starts on a 4-byte boundary.
              long dataStart = temporaryBytes.count + 30 + nameLength + 4;
              // The sum assumes 30 fixed header bytes, the name and a 4-byte extra header before
              // the padding. For example, count 100 and a 37-byte name give dataStart 171, so
              // fieldSize 1 puts data at 172.
              int fieldSize = (int) ((4L - dataStart % 4L) % 4L);
              byte[] extra = new byte[fieldSize + 4];
              extra[0] = 0x35;                   // extra field id 0xd935
              extra[1] = (byte) 0xd9;
              // The two-byte length is fieldSize; the high byte and the padding stay zero from
              // array initialisation.
              extra[2] = (byte) fieldSize;
              copy.setExtra(extra);
            } else if (entry.getMethod() != ZipEntry.DEFLATED) {
              throw new IOException("unsupported ZIP method");
            }
            outputZip.putNextEntry(copy);
            if (target != null) {
              outputZip.write(target);
            } else {
              copy(original, entry, outputZip);
            }
            outputZip.closeEntry();
          }
          // The 1081 total and equal key sets prove every planned entry was found in the original
          // and rebuilt.
          if (seen.size() != 1081 || !applied.equals(records.keySet())) {
            throw new IOException("missing records");
          }
        }
        // Reopening the finished temporary file checks what was actually written, not what was
        // intended.
        try (ZipFile completed = new ZipFile(temporaryPath.toFile())) {
          if (completed.size() != original.size() || completed.getEntry(VIDEO_RESOURCE) == null
              || completed.getEntry(VIDEO_RESOURCE).getMethod() != ZipEntry.STORED) {
            throw new IOException("output inventory or video storage differs");
          }
          Set<String> verified = new HashSet<>();
          for (Enumeration<? extends ZipEntry> completedEntries = completed.entries();
              completedEntries.hasMoreElements();) {
            ZipEntry entry = completedEntries.nextElement();
            ZipEntry source = original.getEntry(entry.getName());
            if (source == null || !verified.add(entry.getName())) {
              throw new IOException("unexpected output entry");
            }
            Record record = records.get(entry.getName());
            if (record != null) {
              // Patched entries are re-read, which rechecks their CRC and length, and then
              // rehashed; unchanged ones are compared by size and CRC only.
              if (!hash(read(completed, entry, 8 * 1024 * 1024)).equals(record.targetHash)) {
                throw new IOException("output record differs");
              }
            } else if (entry.getSize() != source.getSize() || entry.getCrc() != source.getCrc()) {
              throw new IOException("unchanged entry differs");
            }
          }
        }
        // Opened in append mode so nothing is truncated, only to fsync the file before it is
        // renamed into place.
        try (FileOutputStream saved =
            new FileOutputStream(temporaryPath.toFile(), true)) {
          saved.getFD().sync();
        }
        // Without REPLACE_EXISTING the move fails if the destination appeared after the earlier
        // check.
        Files.move(temporaryPath, destination);
        complete = true;
      } catch (JSONException error) {
        throw new IOException("invalid plan JSON", error);
      }
    } finally {
      // complete is set only after the move, so every earlier exception removes the partial file.
      if (!complete) {
        Files.deleteIfExists(temporaryPath);
      }
    }
  }

  private SteamRuntimeRebase() {}

  /**
   * Counts bytes passed downstream so rebase can compute each local header's offset.
   */
  private static final class Counted extends FilterOutputStream {
    long count;

    Counted(OutputStream output) {
      super(output);
    }

    @Override public void write(int value) throws IOException {
      out.write(value);
      count++;
    }

    /**
     * Overridden so bulk writes go through in one call and are counted once, instead of byte by
     * byte through write(int).
     */
    @Override public void write(byte[] value, int offset, int length) throws IOException {
      out.write(value, offset, length);
      count += length;
    }
  }
}
