package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

/**
 * Restores the 25 extra textures of the derived or the private diagnostic set in memory, from
 * templates in the base OBB and payloads in the Steam ZIP, as directed by a plan. The rebuild is
 * the one of SteamExactTextures: each payload goes into the blank target of its template.
 *
 * <p>Plan layout, read big-endian: an int naming the set (0 derived, 1 private diagnostic), 4
 * Linux then 4 Windows source hashes of 32 bytes, then 25 records of 160 bytes laid out as in
 * SteamExactTextures, so 4 + 256 + 25 * 160 = 4260 bytes. No plan digest or magic is pinned: the
 * source hashes and each record's template, payload and result hashes do the checking.
 */
public final class SteamExtraTextures {
    private static final int COUNT = 25;
    private static final int PLAN_SIZE = 4 + 256 + COUNT * 160;

    /** Restores the derived set; a private diagnostic plan is refused. */
    public static Map<String, byte[]> restore(File base, File steamZip, File plan)
            throws IOException {
        return restoreSet(base, steamZip, plan, 0);
    }

    /** Restores the private diagnostic set; a derived plan is refused. */
    public static Map<String, byte[]> restorePrivateDiagnostic(File base, File steamZip,
            File plan) throws IOException {
        return restoreSet(base, steamZip, plan, 1);
    }

    /**
     * The plan is read and checked in full before either archive is opened. Any mismatch throws
     * IOException and no partial result is returned.
     */
    private static Map<String, byte[]> restoreSet(File base, File steamZip, File planFile,
            int set) throws IOException {
        byte[] plan = SteamExactTextures.file(planFile, 1 << 20);
        if (plan.length != PLAN_SIZE) {
            throw new IOException("invalid extra texture plan");
        }
        List<SteamExactTextures.Texture> textures = new ArrayList<>();
        byte[][] linuxHashes = new byte[4][];
        byte[][] windowsHashes = new byte[4][];
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(plan))) {
            if (in.readInt() != set) {
                throw new IOException("incompatible extra texture plan");
            }
            for (int i = 0; i < 4; i++) {
                linuxHashes[i] = SteamExactTextures.bytes(in, 32);
            }
            for (int i = 0; i < 4; i++) {
                windowsHashes[i] = SteamExactTextures.bytes(in, 32);
            }
            Set<String> names = new HashSet<>();
            long total = 0;
            for (int i = 0; i < COUNT; i++) {
                SteamExactTextures.Texture texture = SteamExactTextures.record(in, names);
                // Every payload buffer is allocated up front, so their total is capped at 64 MiB.
                total += texture.size;
                if (total > 64L * 1024 * 1024) {
                    throw new IOException("texture limit exceeded");
                }
                texture.data = new byte[texture.size];
                textures.add(texture);
            }
        }
        try (ZipFile baseZip = new ZipFile(base); ZipFile zip = new ZipFile(steamZip)) {
            return SteamExactTextures.rebuild(baseZip, zip, textures, linuxHashes, windowsHashes);
        }
    }

    private SteamExtraTextures() {
    }
}
