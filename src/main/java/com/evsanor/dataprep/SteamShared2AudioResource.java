/*
 * Rebuilds a sharedassets2 or sharedassets4 audio resource byte for byte from a Steam ZIP, guided
 * by a binary plan file. restoreShared first checks the plan's hash and parses its platform hashes
 * and clip records. It then finds exactly one matching .assets entry and one .resource entry under
 * a single root in the ZIP. The asset's size picks Windows or Linux, and both entries are
 * hash-checked. Each clip is then copied from its source offset in the Steam resource to its
 * target offset in a new buffer, and the finished buffer is hash-checked before return.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reconstructs the Steam sharedassets2 (or sharedassets4) FSB resource from hash-checked audio clips. */
public final class SteamShared2AudioResource {
  private static final String PLAN =
      "";
  private static final String PLAN4 =
      "";

  /**
   * Restores the sharedassets2 variant; the sharedassets4 path is reachable only from this package
   * through restoreShared.
   */
  public static byte[] restore(File steamAssetZip, File plan) throws IOException {
    return restoreShared(steamAssetZip, plan, false);
  }

  static byte[] restoreShared(File steamAssetZip, File plan, boolean shared4) throws IOException {
    // The plan is read with a 1 MiB cap and must hash to the constant for the chosen variant
    // before any of it is parsed.
    byte[] planBytes = SteamExactTextures.file(plan, 1 << 20);
    if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes))
        .equals(shared4 ? PLAN4 : PLAN)) {
      throw new IOException("incompatible shared audio plan");
    }
    // The ZIP must be a regular file between 1 byte and 1 GiB.
    if (!steamAssetZip.isFile()
        || steamAssetZip.length() <= 0
        || steamAssetZip.length() > 1L << 30) {
      throw new IOException("invalid Steam ZIP");
    }
    try (ZipFile zip = new ZipFile(steamAssetZip);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(planBytes))) {
      // The clip count is fixed per variant: 6 for sharedassets4 and 124 for sharedassets2.
      int count = shared4 ? 6 : 124;
      if (!Arrays.equals(SteamExactTextures.bytes(in, 8), new byte[] {}) || in.readInt() != count) {
        throw new IOException("invalid shared audio plan");
      }
      // Four 32-byte hashes follow, bundle then resource for Linux, then the same pair for
      // Windows; only one pair is used once the platform is known.
      byte[] linuxBundle = SteamExactTextures.bytes(in, 32);
      byte[] linuxResource = SteamExactTextures.bytes(in, 32);
      byte[] windowsBundle = SteamExactTextures.bytes(in, 32);
      byte[] windowsResource = SteamExactTextures.bytes(in, 32);
      int resourceSize = in.readInt();
      byte[] resourceHash = SteamExactTextures.bytes(in, 32);
      if (resourceSize != (shared4 ? 1_780_640 : 5_365_152)) throw new IOException("invalid resource size");
      List<Clip> clips = new ArrayList<>();
      // cursor holds the output end of the previous clip, so clips must come in ascending target
      // order.
      long cursor = 0;
      for (int i = 0; i < count; i++) {
        Clip c = new Clip();
        c.target = in.readLong();
        c.source = in.readLong();
        c.size = in.readInt();
        c.hash = SteamExactTextures.bytes(in, 32);
        // Each clip must start at most 31 bytes after the previous one ends, be at least 4 bytes
        // long, and fit inside the resource at both offsets; for example, with cursor 100, a
        // target of 131 passes and 132 fails.
        if (c.target < cursor
            || c.target - cursor >= 32
            || c.size < 4
            || c.size > resourceSize
            || c.target > resourceSize - c.size
            || c.source < 0
            || c.source > resourceSize - c.size) {
          throw new IOException("invalid audio range");
        }
        cursor = c.target + c.size;
        clips.add(c);
      }
      // The clips must end exactly at resourceSize, and the plan must have no trailing bytes.
      if (cursor != resourceSize || in.read() != -1) {
        throw new IOException("invalid audio layout");
      }
      ZipEntry asset = null;
      ZipEntry resource = null;
      String root = null;
      Set<String> names = new HashSet<>();
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
        ZipEntry entry = e.nextElement();
        String name = entry.getName();
        // An entry is rejected past 20,000 names, or if its path is absolute, holds a backslash or
        // colon, or repeats an earlier name.
        if (names.size() >= 20_000 || name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0 || !names.add(name)) {
          throw new IOException("unsafe ZIP entry");
        }
        for (String part : name.split("/")) {
          if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("unsafe ZIP path");
        }
        String assetRoot = SteamExactTextures.rootFor(name, shared4 ? "sharedassets4.assets" : "sharedassets2.assets");
        String resourceRoot = SteamExactTextures.rootFor(name, shared4 ? "sharedassets4.resource" : "sharedassets2.resource");
        // An asset match takes precedence, and entries that match neither name are skipped.
        String found = assetRoot == null ? resourceRoot : assetRoot;
        if (found == null) continue;
        // Both entries must sit under the same root.
        if (root != null && !root.equals(found)) throw new IOException("conflicting roots");
        if (assetRoot != null) {
          if (asset != null) throw new IOException("duplicate asset");
          asset = entry;
        } else {
          if (resource != null) throw new IOException("duplicate resource");
          resource = entry;
        }
        root = found;
      }
      if (asset == null || resource == null) throw new IOException("missing Steam source");
      boolean windows;
      // The asset's uncompressed size decides the platform, and any other size is refused.
      if (asset.getSize() == (shared4 ? 693_876L : 5_503_192L)) {
        windows = true;
      } else if (asset.getSize() == (shared4 ? 693_868L : 5_824_160L)) {
        windows = false;
      } else {
        throw new IOException("unsupported Steam asset");
      }
      // The asset entry is only hashed to confirm the source; none of its bytes reach the output.
      if (!MessageDigest.isEqual(
          SteamSharedAudioResource.hashEntry(zip, asset, asset.getSize()),
          windows ? windowsBundle : linuxBundle)) {
        throw new IOException("Steam asset differs");
      }
      // The resource is read whole with an 8 MiB cap and must have the plan's size and the
      // platform's hash.
      byte[] fsb = SteamExactTextures.entry(zip, resource, 8 << 20);
      if (fsb.length != resourceSize
          || !MessageDigest.isEqual(
              SteamExactTextures.hash(fsb), windows ? windowsResource : linuxResource)) {
        throw new IOException("Steam resource differs");
      }
      byte[] out = new byte[resourceSize];
      for (Clip c : clips) {
        // The range checks keep both offsets within resourceSize, which is an int, so these casts
        // keep their values.
        int off = (int) c.source;
        int dst = (int) c.target;
        // Every clip must begin with the four bytes FSB5 in the Steam resource.
        if (fsb[off] != 'F' || fsb[off + 1] != 'S' || fsb[off + 2] != 'B' || fsb[off + 3] != '5') {
          throw new IOException("invalid FSB");
        }
        byte[] clip = Arrays.copyOfRange(fsb, off, off + c.size);
        if (!MessageDigest.isEqual(SteamExactTextures.hash(clip), c.hash)) {
          throw new IOException("audio clip differs");
        }
        // The output array starts zeroed, so the gaps left between clips stay zero.
        System.arraycopy(clip, 0, out, dst, c.size);
      }
      if (!MessageDigest.isEqual(SteamExactTextures.hash(out), resourceHash)) {
        throw new IOException("reconstructed resource differs");
      }
      return out;
    }
  }

  private SteamShared2AudioResource() {}

  /**
   * One plan record: its target offset in the output, its source offset in the Steam resource, its
   * byte length and its expected hash.
   */
  private static final class Clip {
    long target;
    long source;
    int size;
    byte[] hash;
  }
}
