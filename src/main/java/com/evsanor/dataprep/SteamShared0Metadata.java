/*
 * Rebuilds a 132,028,896-byte asset: it copies a base file into a temporary file, then overwrites
 * 29 byte ranges with bytes taken from the sharedassets0.assets entry of a ZIP, as a binary plan
 * describes. The plan is accepted only if its hash matches PLAN. It holds hashes for the base, the
 * result and two accepted source sizes, and for each range its source offsets, source and target
 * hashes, and byte edits. restore reads the ZIP entry once, gathers each range as its bytes stream
 * past, and hands each complete range to restoreRange, which patches it into the temp file. The
 * temp file is moved to the output only after every check passes, and is deleted otherwise.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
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

public final class SteamShared0Metadata {

  private static final String PLAN =
      "ff8050d91f5aa6f72adab1c360a719725e4620bb0aafe358ce8ba4917708edf0";
  private static final int LENGTH = 132_028_896;

  private static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException error) {
      throw new AssertionError(error);
    }
  }

  /**
   * One byte replacement: offset counts from the start of its range, and value is an unsigned byte
   * from 0 to 255.
   */
  private static final class Edit {
    int offset;
    int value;
  }

  /**
   * dst is the range's offset in the output; linux and windows are its offsets in the source for
   * each source size. Index 0 of sourceHash and edits serves the Linux-sized source and index 1
   * the Windows-sized one. data gathers source bytes while filled counts them, and restoreRange
   * sets data back to null once the range is written.
   */
  private static final class Range {
    int dst;
    int size;
    long linux;
    long windows;
    byte[][] sourceHash = new byte[2][];
    byte[] targetHash;
    List<Edit>[] edits;
    byte[] data;
    int filled;
  }

  /**
   * Hashes the whole file from offset 0 in 64 KiB reads, and leaves the file pointer at its end.
   */
  private static byte[] fileHash(RandomAccessFile file) throws IOException {
    MessageDigest hash = digest();
    byte[] bytes = new byte[1 << 16];
    file.seek(0);
    for (int n; (n = file.read(bytes)) != -1;) {
      if (n > 0) hash.update(bytes, 0, n);
    }
    return hash.digest();
  }

  private static void restoreRange(Range range, boolean windows, RandomAccessFile out)
      throws IOException {
    // The gathered bytes must match this source size's hash before any edit is applied.
    if (!MessageDigest.isEqual(SteamExactTextures.hash(range.data),
        range.sourceHash[windows ? 1 : 0])) {
      throw new IOException("metadata source differs");
    }
    // Each edit must change its byte, so an edit whose value is already present makes the whole
    // plan fail instead of being skipped.
    for (Edit edit : range.edits[windows ? 1 : 0]) {
      if ((range.data[edit.offset] & 0xff) == edit.value) {
        throw new IOException("reference edit is redundant");
      }
      range.data[edit.offset] = (byte) edit.value;
    }
    // After the edits, the range must hash to the single target, whichever source size supplied
    // it.
    if (!MessageDigest.isEqual(SteamExactTextures.hash(range.data), range.targetHash)) {
      throw new IOException("metadata reconstruction differs");
    }
    out.seek(range.dst);
    byte[] buffer = new byte[1 << 16];
    // Bytes already present in the base must agree; zeroed bytes are the ones to fill in.
    for (int offset = 0; offset < range.size;) {
      int n = Math.min(buffer.length, range.size - offset);
      out.readFully(buffer, 0, n);
      for (int i = 0; i < n; i++) {
        if (buffer[i] != 0 && buffer[i] != range.data[offset + i]) {
          throw new IOException("retained metadata differs");
        }
      }
      offset += n;
    }
    out.seek(range.dst);
    // Writing the whole range fills the zeroed bytes. Dropping data afterwards frees the memory
    // and lets restore's final loop see that this range was written.
    out.write(range.data);
    range.data = null;
  }

  public static void restore(final File linuxOriginal, File steamZip, File planFile,
      File output) throws IOException {
    byte[] planBytes = SteamExactTextures.file(planFile, 32_768);
    // The plan must hash to PLAN before any field is parsed, so no other plan is accepted.
    if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
      throw new IOException("incompatible metadata plan");
    }
    Path outputPath = output.toPath().toAbsolutePath();
    Path folder = outputPath.getParent();
    // The output's folder must exist, and nothing may already be at the output path; because of
    // NOFOLLOW_LINKS a dangling link there also counts.
    if (folder == null || !Files.isDirectory(folder)
        || Files.exists(outputPath, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("output must be new");
    }

    long linuxLength;
    long windowsLength;
    byte[] baseHash;
    byte[] linuxHash;
    byte[] windowsHash;
    byte[] outputHash;
    List<Range> ranges = new ArrayList<>();
    try (DataInputStream plan = new DataInputStream(new ByteArrayInputStream(planBytes))) {
      // The header is a fixed eight-byte tag, then the output length and the range count, which
      // must equal LENGTH and 29.
      if (!Arrays.equals(SteamExactTextures.bytes(plan, 8),
          new byte[]{79, 66, 83, 48, 77, 48, 48, 49})
          || plan.readInt() != LENGTH || plan.readInt() != 29) {
        throw new IOException("invalid metadata plan");
      }
      baseHash = SteamExactTextures.bytes(plan, 32);
      outputHash = SteamExactTextures.bytes(plan, 32);
      linuxLength = plan.readLong();
      linuxHash = SteamExactTextures.bytes(plan, 32);
      windowsLength = plan.readLong();
      windowsHash = SteamExactTextures.bytes(plan, 32);
      long previous = 0;
      for (int rangeIndex = 0; rangeIndex < 29; rangeIndex++) {
        Range range = new Range();
        range.dst = plan.readInt();
        range.size = plan.readInt();
        range.linux = plan.readLong();
        range.windows = plan.readLong();
        range.sourceHash[0] = SteamExactTextures.bytes(plan, 32);
        range.sourceHash[1] = SteamExactTextures.bytes(plan, 32);
        range.targetHash = SteamExactTextures.bytes(plan, 32);
        // Ranges must be sorted and disjoint in the output, because previous is the end of the
        // last range: a dst of 1,000 after a range ending at 1,200 is rejected. Each range holds
        // at most 12,582,912 bytes and must fit inside the output and inside both source lengths.
        // Comparing against a length minus size, with size already positive, keeps the sums from
        // overflowing.
        if (range.size <= 0 || range.size > 12_582_912 || range.dst < previous
            || range.dst > LENGTH - range.size || range.linux < 0 || range.windows < 0
            || range.linux > linuxLength - range.size || range.windows > windowsLength - range.size) {
          throw new IOException("invalid metadata range");
        }
        previous = (long) range.dst + range.size;
        range.edits = new List[2];
        // Each range has two edit lists, mode 0 first and then mode 1, each with at most 128
        // entries whose offsets rise strictly and stay inside the range.
        for (int mode = 0; mode < 2; mode++) {
          int count = plan.readInt();
          if (count < 0 || count > 128) throw new IOException("invalid edit count");
          range.edits[mode] = new ArrayList<>();
          int prior = -1;
          for (int i = 0; i < count; i++) {
            Edit edit = new Edit();
            edit.offset = plan.readInt();
            edit.value = plan.readUnsignedByte();
            if (edit.offset <= prior || edit.offset >= range.size) {
              throw new IOException("invalid edit offset");
            }
            prior = edit.offset;
            range.edits[mode].add(edit);
          }
        }
        ranges.add(range);
      }
      // Any byte after the last range makes the plan invalid.
      if (plan.read() != -1) throw new IOException("trailing metadata plan");
    }
    // The base must be a regular file of exactly LENGTH bytes and must not be a symbolic link.
    if (Files.isSymbolicLink(linuxOriginal.toPath()) || !Files.isRegularFile(
        linuxOriginal.toPath(), LinkOption.NOFOLLOW_LINKS) || linuxOriginal.length() != LENGTH) {
      throw new IOException("invalid base asset");
    }

    boolean success = false;
    // The temp file is created in the output's folder, so the finished file moves into place
    // within one folder; its prefix is the one the check program counts.
    Path temp = Files.createTempFile(folder, ".evsanor-metadata-", ".tmp");
    try (RandomAccessFile out = new RandomAccessFile(temp.toFile(), "rw");
        InputStream in = Files.newInputStream(linuxOriginal.toPath());
        ZipFile zip = new ZipFile(steamZip)) {
      MessageDigest linux = digest();
      byte[] buffer = new byte[1 << 16];
      long copied = 0;
      // The base is copied whole and hashed as it goes, and reading past LENGTH fails at once
      // instead of after the copy.
      for (int n; (n = in.read(buffer)) != -1;) {
        if (n == 0) continue;
        if (n > LENGTH - copied) throw new IOException("base too large");
        out.write(buffer, 0, n);
        linux.update(buffer, 0, n);
        copied += n;
      }
      if (copied != LENGTH || !MessageDigest.isEqual(linux.digest(), baseHash)) {
        throw new IOException("base asset differs");
      }

      Set<String> names = new HashSet<>();
      ZipEntry steam = null;
      for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
        ZipEntry entry = entries.nextElement();
        String name = entry.getName();
        // Every entry name is checked, not only the wanted one. Absolute paths, backslashes,
        // colons, empty, "." or ".." parts, repeated names, or more than 20,000 entries reject the
        // whole ZIP.
        if (names.size() >= 20_000 || name.startsWith("/") || name.indexOf('\\') >= 0
            || name.indexOf(':') >= 0 || !names.add(name)) throw new IOException("unsafe Steam ZIP");
        for (String part : name.split("/")) {
          if (part.isEmpty() || part.equals(".") || part.equals("..")) {
            throw new IOException("unsafe Steam path");
          }
        }
        // Entries for which rootFor returns null are skipped, and only one entry may match.
        if (SteamExactTextures.rootFor(name, "sharedassets0.assets") == null) continue;
        if (steam != null) throw new IOException("duplicate Steam asset");
        steam = entry;
      }
      if (steam == null || steam.isDirectory()) {
        throw new IOException("missing Steam asset");
      }
      boolean windows;
      // The entry's declared size picks the source layout: the Linux length selects index 0 and
      // the Windows length index 1. If the two lengths are equal, Linux wins.
      if (steam.getSize() == linuxLength) windows = false;
      else if (steam.getSize() == windowsLength) windows = true;
      else throw new IOException("unsupported Steam asset");
      long length = windows ? windowsLength : linuxLength;
      MessageDigest source = digest();
      try (InputStream input = zip.getInputStream(steam)) {
        long position = 0;
        for (int n; (n = input.read(buffer)) != -1;) {
          if (n == 0) continue;
          if (n > length - position) throw new IOException("Steam asset too large");
          source.update(buffer, 0, n);
          // Collect the parts of each range that fall inside this chunk.
          for (Range range : ranges) {
            // For example, a chunk at position 65,536 with n of 65,536 and a range starting at
            // 100,000 of size 50,000 gives low 100,000 and high 131,072, so 31,072 bytes are
            // copied from buffer offset 34,464 into data at 0.
            long start = windows ? range.windows : range.linux;
            long low = Math.max(position, start);
            long high = Math.min(position + n, start + range.size);
            if (low >= high) continue;
            if (range.data == null) range.data = new byte[range.size];
            System.arraycopy(buffer, (int) (low - position), range.data,
                (int) (low - start), (int) (high - low));
            range.filled += high - low;
            // A range is patched as soon as its last byte arrives, so only ranges still being
            // gathered keep their data in memory.
            if (range.filled == range.size) restoreRange(range, windows, out);
          }
          position += n;
        }
        // The hash of the whole entry is known only after streaming, so ranges may already be in
        // the temp file when this fails; the finally block then deletes that file.
        if (position != length
            || !MessageDigest.isEqual(source.digest(), windows ? windowsHash : linuxHash)) {
          throw new IOException("Steam asset differs");
        }
      }
      for (Range range : ranges) {
        // Every range must have been filled and written; a range the entry never covered in full
        // still has filled below size.
        if (range.filled != range.size || range.data != null) {
          throw new IOException("incomplete metadata");
        }
      }
      // The finished temp file is hashed again from disk and compared with the plan's output hash.
      if (out.length() != LENGTH || !MessageDigest.isEqual(fileHash(out), outputHash)) {
        throw new IOException("reconstructed asset differs");
      }
      // The data is synced and the file is closed before the move. Files.move without options
      // fails if something has appeared at the output path in the meantime.
      out.getFD().sync();
      out.close();
      Files.move(temp, outputPath);
      success = true;
    } finally {
      // On any failure, including a failed move, the temp file is removed so no partial result
      // stays behind.
      if (!success) Files.deleteIfExists(temp);
    }
  }

  private SteamShared0Metadata() {
  }
}
