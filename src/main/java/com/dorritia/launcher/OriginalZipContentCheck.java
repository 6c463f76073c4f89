/*
 * Reads one zip entry to its end and accepts it only if three things hold: the byte count equals
 * the declared size, the CRC-32 equals the declared CRC, and, when a hash is given, the lowercase
 * hex SHA-256 equals it exactly. A null hash skips the digest. I/O errors propagate to the caller.
 */
package com.dorritia.launcher;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class OriginalZipContentCheck {
    static boolean valid(ZipFile zip, ZipEntry entry, String expectedSha256) throws Exception {
        // An unknown size or CRC (-1) fails at once, because both are needed for the final
        // comparison.
        if (entry == null || entry.getSize() < 0L || entry.getCrc() < 0L) return false;
        MessageDigest digest = expectedSha256 == null ? null : MessageDigest.getInstance("SHA-256");
        CRC32 crc = new CRC32();
        byte[] buffer = new byte[65536];
        long total = 0L;
        try (InputStream input = zip.getInputStream(entry)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                total += read;
                if (total > entry.getSize()) return false;
                crc.update(buffer, 0, read);
                if (digest != null) digest.update(buffer, 0, read);
            }
        }
        if (total != entry.getSize() || crc.getValue() != entry.getCrc()) return false;
        if (digest == null) return true;
        StringBuilder actual = new StringBuilder(64);
        for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return actual.toString().equals(expectedSha256);
    }
}
