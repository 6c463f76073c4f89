/*
 * Checks that SteamShared1Layout.restore builds an output file from a plan and a seed archive
 * whose two split entries hold the bytes 1 through 20 in order. A digest that does not match the
 * planned output makes restore throw and write nothing. The digest from SteamExactTextures.hash of
 * the expected bytes yields exactly those bytes.
 */
package com.evsanor.dataprep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SteamShared1LayoutTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** Old splits hold bytes 1..10 and 11..20; one range crosses from split0 into split1. */
    @Test
    public void copiesPlannedRangesIntoBlankOutputOnlyWhenDigestMatches() throws Exception {
        File seed = folder.newFile("seed.obb");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(seed))) {
            for (int index = 0; index < 2; index++) {
                zip.putNextEntry(new ZipEntry("assets/bin/Data/sharedassets1.assets.split" + index));
                for (int value = 1; value <= 10; value++) {
                    zip.write(index * 10 + value);
                }
            }
        }
        // Unwritten positions stay zero, and offsets 2..5 hold the values 9..12, which crosses
        // from split0 into split1 at the value 11.
        byte[] expected = {0, 0, 9, 10, 11, 12, 0, 0, 0, 0, 1, 2, 0, 0, 0, 0};
        File output = new File(folder.getRoot(), "skeleton");
        IOException refused = assertThrows(IOException.class,
                () -> SteamShared1Layout.restore(seed, plan(new byte[32]), output));
        assertEquals("shared1 layout differs", refused.getMessage());
        assertFalse(output.exists());
        SteamShared1Layout.restore(seed, plan(SteamExactTextures.hash(expected)), output);
        assertArrayEquals(expected, Files.readAllBytes(output.toPath()));
        // Only the three files this test made remain, so restore leaves no temporary file behind,
        // whether it fails or succeeds.
        String[] left = folder.getRoot().list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {"plan", "seed.obb", "skeleton"}, left);
    }

    private File plan(byte[] digest) throws IOException {
        // The 44-byte header holds the output length 16, two ints of 2 and the 32-byte digest. Two
        // 16-byte records follow, each a destination, a length and a source offset: (2, 4, 8) and
        // (10, 2, 0).
        ByteBuffer plan = ByteBuffer.allocate(44 + 32).putInt(16).putInt(2).putInt(2).put(digest);
        plan.putInt(2).putInt(4).putLong(8).putInt(10).putInt(2).putLong(0);
        File file = new File(folder.getRoot(), "plan");
        Files.write(file.toPath(), plan.array());
        return file;
    }
}
