/*
 * Rebuilds a base OBB by writing a recompressed font entry over a fixed region of a template OBB.
 * The font comes from the single resources.assets entry of a Steam ZIP. Seven bytes of the font
 * are patched, and a header copied from the template is put in front of it. The template, header,
 * resources asset, source font, patched font, entry, and final OBB must each match a pinned hex
 * digest. Two template variants and two resources-asset sizes are accepted. The result is written
 * to a temp file in the output's directory and moved into place, so the output appears only after
 * every check passes.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SteamDiagnosticBaseRebuild {
    private static final String ORIGINAL =
            "ca36181d234fe22d0d565bd2bc199d7fab1be4e880e3276083b43c071f66716d";
    private static final String NO_PROBE_TEMPLATE =
            "3f6f96ef96a2b976d6862d37f7b5c4a06c15eb4ef5bcbd8efa49af17da8aeb76";
    private static final String TEMPLATE =
            "29af2d72a6982f2cf8905020498127a384a467ef1c56ddeb57dd80e17961055c";
    private static final String NO_PROBE_RESTORED =
            "f0bb1f860804e25687085bca64a4554fc292bd03129eb0bb2303a277da52e003";
    private static final String HEADER =
            "62fd958961b088c275cf6f605ebc3463e4904c2b9917a122dcf4e35ee72a98f3";
    private static final String ENTRY =
            "20c812b6e2a3d3248ca0552901d6588b5ab785083d376ccba16254d0c7e08a29";
    private static final String FONT_TARGET =
            "dfda6bad9f6b823e039ab9279b29df2f144033802a97a2440effebbe8f5f5631";
    private static final String[] RESOURCE_HASH = {
            "a71923a420e792cd46c107eb8e607443ceb9357ef988e4efb73caafa3d35a366",
            "142439d97de6546370e03b3c09831c4401383e056816aee19966465ef861e0db"
    };
    private static final String[] FONT_HASH = {
            "621e2fcb9b92e7d33f30af136730ecf3cd5609f574ddc9ccc39bc50e7b409283",
            "d7a255bc40ee15d86f3793297b1ce80938608604f0cac91f9b1cbe477aa69094"
    };
    /**
     * OFFSET is where the header is read from and the compressed entry written to; COMPRESSED is
     * the exact byte length replaced there.
     */
    private static final int OFFSET = 848444;
    private static final int COMPRESSED = 8502;
    private static final int HEADER_SIZE = 384;
    private static final int FONT_SIZE = 28796;

    public static void restore(File baseObb, File steamZip, File output) throws IOException {
        Path outputPath = output.toPath().toAbsolutePath();
        Path parent = outputPath.getParent();
        // NOFOLLOW_LINKS makes even a dangling symlink at the output path count as existing.
        if (parent == null || !Files.isDirectory(parent) || Files.exists(outputPath, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        byte[] obb = SteamExactTextures.file(baseObb, 4 * 1024 * 1024);
        String obbHash = SteamExactTextures.hex(SteamExactTextures.hash(obb));
        // A 2,724,266-byte template with digest NO_PROBE_TEMPLATE sets restored, which selects
        // NO_PROBE_RESTORED as the final digest. Otherwise only the 3,243,821-byte TEMPLATE is
        // accepted, which selects ORIGINAL.
        boolean restored = obb.length == 2_724_266 && obbHash.equals(NO_PROBE_TEMPLATE);
        if (!restored && (obb.length != 3_243_821 || !obbHash.equals(TEMPLATE))) {
            throw new IOException("base template differs");
        }
        byte[] header = Arrays.copyOfRange(obb, OFFSET, OFFSET + HEADER_SIZE);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(header)).equals(HEADER)) {
            throw new IOException("font header differs");
        }
        byte[] resources = null;
        int family;
        int resourcesLimit = 5 * 1024 * 1024;
        try (ZipFile zip = new ZipFile(steamZip)) {
            Set<String> paths = new HashSet<>();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            ZipEntry entry = null;
            while (entries.hasMoreElements()) {
                ZipEntry candidate = entries.nextElement();
                String path = candidate.getName();
                // The size test runs before add, so the 20,001st entry throws. Absolute names,
                // backslashes, colons and repeated names are rejected too.
                if (paths.size() >= 20_000 || path.startsWith("/") || path.indexOf('\\') >= 0
                        || path.indexOf(':') >= 0 || !paths.add(path)) {
                    throw new IOException("unsafe Steam ZIP");
                }
                // split drops trailing empty strings, so a directory name ending in "/" passes,
                // but "a//b" yields an empty segment and is rejected.
                for (String segment : path.split("/")) {
                    if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                        throw new IOException("unsafe Steam path");
                    }
                }
                if (SteamExactTextures.rootFor(path, "resources.assets") != null) {
                    if (entry != null) throw new IOException("duplicate resources asset");
                    entry = candidate;
                }
            }
            if (entry == null || entry.isDirectory()) throw new IOException("missing resources asset");
            resources = SteamExactTextures.entry(zip, entry, resourcesLimit);
        }
        // The asset's length picks family 0 or 1. That index then selects the digest in
        // RESOURCE_HASH and FONT_HASH and the font's start slot.
        if (resources.length == 4_092_292) {
            family = 0;
        } else if (resources.length == 527_348) {
            family = 1;
        } else {
            throw new IOException("unsupported resources asset");
        }
        if (!SteamExactTextures.hex(SteamExactTextures.hash(resources)).equals(RESOURCE_HASH[family])) {
            throw new IOException("resources asset differs");
        }
        // Both slices stay in range: 4,054,976 + 28,796 = 4,083,772 ≤ 4,092,292, and 490,032 +
        // 28,796 = 518,828 ≤ 527,348.
        int slot = family == 0 ? 4_054_976 : 490_032;
        byte[] font = Arrays.copyOfRange(resources, slot, slot + FONT_SIZE);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(font)).equals(FONT_HASH[family])) {
            throw new IOException("font source differs");
        }
        // Patch the bytes that differ between the Steam font and the target font.
        int[] offsets = {20, 172, 176, 17_444, 17_448, 28_148, 28_152};
        // Parallel to offsets: font[20] becomes 56, font[172] becomes 2, and so on pairwise.
        int[] values = {56, 2, 1, 3, 1, 4, 1};
        for (int i = 0; i < offsets.length; i++) {
            font[offsets[i]] = (byte) values[i];
        }
        if (!SteamExactTextures.hex(SteamExactTextures.hash(font)).equals(FONT_TARGET)) {
            throw new IOException("font reconstruction differs");
        }
        // The entry is the 384-byte header followed by the 28,796-byte font, 29,180 bytes in
        // total.
        byte[] entryBytes = new byte[HEADER_SIZE + FONT_SIZE];
        System.arraycopy(header, 0, entryBytes, 0, HEADER_SIZE);
        System.arraycopy(font, 0, entryBytes, HEADER_SIZE, FONT_SIZE);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(entryBytes)).equals(ENTRY)) {
            throw new IOException("font entry differs");
        }
        // The compressed form must be exactly COMPRESSED bytes so it fits the region without
        // moving any later byte of the OBB.
        Deflater deflater = new SteamStableDeflater(6);
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try {
            deflater.setInput(entryBytes);
            deflater.finish();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                // Zero output before finished would loop forever, so it is treated as failure.
                if (count == 0) throw new IOException("cannot compress font entry");
                encoded.write(buffer, 0, count);
                // Stops as soon as the output exceeds the region, without finishing compression.
                if (encoded.size() > COMPRESSED) throw new IOException("compressed font differs");
            }
        } finally {
            deflater.end();
        }
        byte[] compressed = encoded.toByteArray();
        if (compressed.length != COMPRESSED) throw new IOException("compressed font differs");
        // Overwrites in place, so the OBB keeps its length and only the region at OFFSET changes.
        System.arraycopy(compressed, 0, obb, OFFSET, COMPRESSED);
        String expected = restored ? NO_PROBE_RESTORED : ORIGINAL;
        if (!MessageDigest.isEqual(SteamExactTextures.hash(obb), unhex(expected))) {
            throw new IOException("restored OBB differs");
        }
        // The temp file sits in the same directory as the output. Files.move without
        // REPLACE_EXISTING fails if the output appeared meanwhile, and the temp file is then
        // deleted before the error is rethrown.
        Path temp = Files.createTempFile(parent, ".evsanor-base-obb-", ".tmp");
        try {
            Files.write(temp, obb);
            Files.move(temp, outputPath);
        } catch (Throwable failed) {
            Files.deleteIfExists(temp);
            throw failed;
        }
    }

    /**
     * Turns each pair of hex characters into one byte, so a 64-character digest yields 32 bytes
     * for comparison with hash.
     */
    private static byte[] unhex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    private SteamDiagnosticBaseRebuild() {}
}
