/*
 * Rebuilds one built-in shader resource from a base ZIP and a pack holding three compiled shader
 * entries, following a fixed binary plan file. The plan's SHA-256 must match a pinned digest
 * before any field is read. Its header then gives the resource size, the shader count and three
 * digests: the blanked base entry, the restored result and the pack file. Three range records each
 * copy one pack entry into a blanked byte range of the base entry. A final digest check comes
 * before the single-entry map is returned.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SteamBuiltinShaderResources {
    private static final String NAME = "0000000000000000f000000000000000";
    private static final String PLAN =
        "4016359642b21aa4f8689cab79b19b4ddc9c90b10362dd4d4072eaca9dca9bae";

    public static Map<String, byte[]> restore(File base, File pack, File plan)
        throws IOException {
        // The whole plan is read with a bound of 8192 bytes, so its digest can be checked before
        // any of its fields is used.
        byte[] bytes = SteamExactTextures.file(plan, 8192);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(bytes)).equals(PLAN)) {
            throw new IOException("incompatible builtin shader plan");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Plan header: magic, blank size, shader count, then three SHA-256 digests.
            if (!Arrays.equals(SteamExactTextures.bytes(in, 8),
                new byte[] {'O', 'B', 'B', 'S', 'H', '0', '0', '1'})) {
                throw new IOException("invalid shader plan");
            }
            // The size must lie between 1 and 8388608 inclusive, and the count must be exactly 3,
            // matching both the id loop and the number of pack entries.
            int size = in.readInt();
            int count = in.readInt();
            if (size <= 0 || size > 8388608
                || count != 3) throw new IOException("invalid shader size");
            byte[] oldHash = SteamExactTextures.bytes(in, 32);
            byte[] newHash = SteamExactTextures.bytes(in, 32);
            byte[] packHash = SteamExactTextures.bytes(in, 32);
            // The pack file is hashed as raw bytes before it is opened as a ZIP.
            if (!MessageDigest.isEqual(SteamExactTextures.hash(SteamExactTextures.file(
                pack, 8388608)), packHash)) {
                throw new IOException("shader pack differs");
            }
            try (ZipFile baseZip = new ZipFile(base);
                 ZipFile packZip = new ZipFile(pack)) {
                ZipEntry shaderBase = baseZip.getEntry(
                    "assets/bin/Data/" + NAME);
                // Its length must equal the size from the plan, so the range checks against the
                // size also bound every index into this array.
                byte[] data = SteamExactTextures.entry(baseZip, shaderBase,
                    8388608);
                if (data.length != size || !MessageDigest.isEqual(
                    SteamExactTextures.hash(data), oldHash)
                    || packZip.size() != count) {
                    throw new IOException("shader base differs");
                }
                // This holds the end of the previous range, so ranges must come in rising order
                // and must not overlap. For example, offset 100 with length 50 sets end to 150,
                // and the next offset must then be at least 150.
                int end = 0;
                for (int id = 1; id <= 3; id++) {
                    int stored = in.readInt();
                    int offset = in.readInt();
                    int length = in.readInt();
                    byte[] expected = SteamExactTextures.bytes(in, 32);
                    // Writing the test as offset > size - length avoids int overflow in offset +
                    // length. With size 1000 and length 200, offsets up to 800 are accepted.
                    if (stored != id || offset < end || length <= 0
                        || offset > size - length) {
                        throw new IOException("invalid shader range");
                    }
                    end = offset + length;
                    ZipEntry entry = packZip.getEntry("shader-" + id + ".bin");
                    byte[] compiled = SteamExactTextures.entry(packZip, entry,
                        8388608);
                    if (compiled.length != length || !MessageDigest.isEqual(
                        SteamExactTextures.hash(compiled), expected)) {
                        throw new IOException("compiled shader differs");
                    }
                    // Compiled shaders may only fill ranges that were blanked out.
                    for (int at = offset; at < end; at++) {
                        if (data[at] != 0) throw new IOException("shader destination not blank");
                    }
                    System.arraycopy(compiled, 0, data, offset, length);
                }
                // read() returning -1 shows that the plan has no trailing bytes after the third
                // record.
                if (in.read() != -1 || !MessageDigest.isEqual(SteamExactTextures.hash(data),
                    newHash)) throw new IOException("restored builtin shaders differ");
                return Collections.singletonMap(NAME, data);
            }
        }
    }

    private SteamBuiltinShaderResources() {}
}
