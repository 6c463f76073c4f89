/*
 * Fills two byte ranges of a fixed-size base asset with bytes taken from one asset entry inside a
 * Steam ZIP. It follows a binary plan whose digest must equal a built-in value. The plan carries
 * one source digest per platform, the base size and hash, an expected and a restored result hash,
 * and two records. Each record gives a target offset, a length, one source offset per platform and
 * a payload hash. After the ZIP entries are screened and the single source entry found,
 * SteamExactTextures.collect fills the records. Each payload is then verified and copied into a
 * clone of the base, and the merged result must match the expected hash.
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

public final class SteamShared2Animations {
    private static final String PLAN =
            "05157455a6d4ebd79b41c728e18690bab1af3b1753fc13ccc2ca809d499f1540";

    public static byte[] restorePartial(byte[] base, File steam, File plan)
            throws IOException {
        // The base must be exactly 22278296 bytes, and the plan's baseSize must later match this
        // same length.
        if (base == null || base.length != 22278296) {
            throw new IOException("invalid base asset");
        }
        byte[] planBytes = SteamExactTextures.file(plan, 1 << 20);
        // The whole plan is identified by digest before any field is parsed, so a plan with any
        // other content is refused.
        if (!SteamExactTextures.hex(SteamExactTextures.hash(planBytes)).equals(PLAN)) {
            throw new IOException("incompatible animation plan");
        }
        if (!steam.isFile() || steam.length() <= 0L
                || steam.length() > 1L << 30) {
            throw new IOException("invalid Steam ZIP");
        }
        try (ZipFile zip = new ZipFile(steam);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(planBytes))) {
            // The plan opens with a fixed 8-byte marker and then format number 2.
            if (!Arrays.equals(SteamExactTextures.bytes(input, 8), new byte[] {
                        79, 66, 83, 65, 50, 48, 48, 49,
                    }) || input.readInt() != 2) {
                throw new IOException("invalid animation plan");
            }
            byte[] linuxSha = SteamExactTextures.bytes(input, 32);
            byte[] windowsSha = SteamExactTextures.bytes(input, 32);
            int baseSize = input.readInt();
            byte[] baseHash = SteamExactTextures.bytes(input, 32);
            byte[] expectedHash = SteamExactTextures.bytes(input, 32);
            byte[] restoredHash = SteamExactTextures.bytes(input, 32);
            // The plan is refused if its expected and restored digests are equal, so this step
            // accepts only a plan in which they differ.
            if (baseSize != base.length
                    || !MessageDigest.isEqual(SteamExactTextures.hash(base), baseHash)
                    || MessageDigest.isEqual(expectedHash, restoredHash)) {
                throw new IOException("incompatible partial asset");
            }
            List<SteamExactTextures.Texture> records = new ArrayList<>();
            // Records must ascend without overlapping, since each target must begin at or after
            // the previous record's end.
            long previousEnd = 0L;
            for (int index = 0; index < 2; index++) {
                SteamExactTextures.Texture record = new SteamExactTextures.Texture();
                record.target = input.readInt();
                record.size = input.readInt();
                record.linuxOffset = input.readLong();
                record.windowsOffset = input.readLong();
                record.payloadHash = SteamExactTextures.bytes(input, 32);
                record.windowsFile = 0;
                record.linuxFile = 0;
                // Each check is written as limit minus size, so no sum can overflow. For a size of
                // 4096, the largest allowed target is 22278296 - 4096 = 22274200, and the largest
                // Windows offset is 5503192 - 4096 = 5499096.
                if (record.target < previousEnd || record.size <= 0
                        || record.size > 1 << 20
                        || record.target > baseSize - record.size
                        || record.linuxOffset < 0L || record.windowsOffset < 0L
                        || record.linuxOffset > 5824160L - record.size
                        || record.windowsOffset > 5503192L - record.size) {
                    throw new IOException("invalid animation range");
                }
                // The end is computed in long, which keeps target + size exact near the int range.
                previousEnd = (long) record.target + record.size;
                record.data = new byte[record.size];
                records.add(record);
            }
            // The plan must end right after the second record.
            if (input.read() != -1) {
                throw new IOException("trailing animation plan data");
            }
            ZipEntry found = null;
            Set<String> names = new HashSet<>();
            for (Enumeration<? extends ZipEntry> entries = zip.entries();
                    entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Absolute names, backslashes, colons and repeated names are refused, and the
                // 20001st entry trips the size limit.
                if (names.size() >= 20000 || name.startsWith("/")
                        || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0
                        || !names.add(name)) {
                    throw new IOException("unsafe ZIP entry");
                }
                // String.split drops trailing empty parts, so "a/b/" passes as a and b, while ""
                // yields one empty part and "a//b" an empty middle part, and both are refused.
                for (String part : name.split("/")) {
                    if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                        throw new IOException("unsafe ZIP path");
                    }
                }
                // Any entry for which rootFor returns non-null counts as the source, and a second
                // such entry is an error.
                if (SteamExactTextures.rootFor(name, "sharedassets2.assets") != null) {
                    if (found != null) {
                        throw new IOException("multiple Steam assets");
                    }
                    found = entry;
                }
            }
            if (found == null) {
                throw new IOException("missing Steam asset");
            }
            final boolean windows;
            // The declared entry size picks the platform offsets and digest. An unknown size,
            // including the -1 that ZipEntry reports when no size is recorded, is refused.
            if (found.getSize() == 5503192L) {
                windows = true;
            } else if (found.getSize() == 5824160L) {
                windows = false;
            } else {
                throw new IOException("unsupported Steam asset");
            }
            SteamExactTextures.collect(zip, found, windows ? 5503192L
                    : 5824160L, windows ? windowsSha : linuxSha, 0, windows,
                    records);
            // Work happens on a clone, so the caller's base array is left unchanged.
            byte[] result = base.clone();
            for (SteamExactTextures.Texture record : records) {
                // A record that collect did not fill completely fails here along with any payload
                // hash mismatch.
                if (record.filled != record.size
                        || !MessageDigest.isEqual(SteamExactTextures.hash(
                                record.data), record.payloadHash)) {
                    throw new IOException("animation source differs");
                }
                for (int index = 0; index < record.size; index++) {
                    // A target byte may be 0 or already equal to the payload byte. Base 0 with
                    // payload 9 passes, 9 with 9 passes, and 7 with 9 throws.
                    if (result[record.target + index] != 0
                            && result[record.target + index] != record.data[index]) {
                        throw new IOException("retained animation metadata differs");
                    }
                }
                System.arraycopy(record.data, 0, result, record.target,
                        record.size);
            }
            byte[] actual = SteamExactTextures.hash(result);
            if (!MessageDigest.isEqual(actual, expectedHash)) {
                throw new IOException("animation result differs");
            }
            return result;
        }
    }

    private SteamShared2Animations() {
    }
}
