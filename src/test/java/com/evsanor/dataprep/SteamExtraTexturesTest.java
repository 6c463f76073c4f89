/*
 * Builds a Steam ZIP, a base ZIP of texture templates and a binary plan laid out byte by byte,
 * then shows that restorePrivateDiagnostic refuses the plan while restore rebuilds all 25
 * textures. Each rebuilt texture copies 100 bytes of the first Steam entry into the zero middle of
 * its template.
 */
package com.evsanor.dataprep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SteamExtraTexturesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A Linux-sized Steam ZIP of zeros but for bytes 1..250 repeated over the first 2500 bytes of
     * sharedassets1.assets; texture t takes 100 of them into the blank middle of its template.
     */
    @Test
    public void restoresDerivedSetThatPrivateDiagnosticRefuses() throws Exception {
        File steam = folder.newFile();
        File base = folder.newFile();
        File plan = folder.newFile();
        // 4260 bytes: a 4-byte header field and 256 bytes from offset 4, then 25 records of 160
        // bytes each, which fill the 4000 bytes after offset 260 exactly when hash returns 32
        // bytes.
        ByteBuffer records = ByteBuffer.allocate(4260).putInt(0);
        byte[] chunk = new byte[1 << 20];
        for (int k = 0; k < 2500; k++) {
            // Values 1 to 250, never zero, so each copied span differs from the blank template.
            chunk[k] = (byte) (k % 250 + 1);
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(steam))) {
            for (int i = 0; i < 4; i++) {
                zip.putNextEntry(new ZipEntry("Dorritia_Data/" + SteamExactTextures.SOURCE_NAMES[i]));
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Steps down from the Linux size one MiB at a time, and the last write is cut to
                // what is left.
                for (long left = SteamExactTextures.LINUX_SIZES[i]; left > 0; left -= chunk.length) {
                    zip.write(chunk, 0, (int) Math.min(chunk.length, left));
                    digest.update(chunk, 0, (int) Math.min(chunk.length, left));
                    // After the first write the buffer stays zero, so only the first entry's first
                    // 2500 bytes carry the pattern.
                    Arrays.fill(chunk, (byte) 0);
                }
                // Each digest covers exactly the bytes written for its entry.
                records.put(digest.digest());
            }
        }
        // The four digests fill 128 of the 256 bytes after the header; the other 128 stay zero.
        records.position(4 + 256);
        byte[] result = null;
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(base))) {
            for (int t = 0; t < 25; t++) {
                byte[] template = new byte[300];
                Arrays.fill(template, 0, 50, (byte) 7);
                result = template.clone();
                for (int k = 0; k < 100; k++) {
                    // Texture t takes source bytes t*100 to t*100+99; for t=24, k=0 both sides
                    // give 2400 % 250 + 1 = 151.
                    result[50 + k] = (byte) ((t * 100 + k) % 250 + 1);
                }
                zip.putNextEntry(new ZipEntry("assets/bin/Data/" + String.format("%032x", t)));
                // Only the template goes into the base ZIP; the result exists only as its hash in
                // the plan.
                zip.write(template);
                // Each record holds the name, hashes of template, result and copied span, then
                // target offset 50, length 100 and source offset t*100, with zeros in the other
                // fields.
                records.put(String.format("%032x", t).getBytes("US-ASCII"))
                        .put(SteamExactTextures.hash(template)).put(SteamExactTextures.hash(result))
                        .put(SteamExactTextures.hash(Arrays.copyOfRange(result, 50, 150)))
                        .putInt(50).putInt(100).putInt(0).putLong(t * 100).putInt(0).putLong(0);
            }
        }
        Files.write(plan.toPath(), records.array());
        assertEquals("incompatible extra texture plan", assertThrows(IOException.class,
                () -> SteamExtraTextures.restorePrivateDiagnostic(base, steam, plan)).getMessage());
        Map<String, byte[]> restored = SteamExtraTextures.restore(base, steam, plan);
        assertEquals(25, restored.size());
        // result still holds the last texture built, t=24.
        assertArrayEquals(result, restored.get(String.format("%032x", 24)));
    }
}
