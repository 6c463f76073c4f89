/*
 * Rebuilds a chest base archive from a pinned template whose embedded raw deflate stream holds
 * blanked data. Two blanked ranges are filled with clips taken from sharedassets2.assets in a
 * Steam ZIP, and the stream is recompressed and spliced back. Each stage is pinned: the template
 * length and digest, the source length and digest (which selects a Linux or Windows layout), each
 * clip's digest, the compressed length and the final archive digest. The result is written to a
 * temporary file in the target directory and then moved, so the target appears only after all
 * checks pass.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SteamChestBaseRebuild {
    /**
     * PACKED is the compressed length of the stream that starts at OFFSET in the template, and
     * SPLIT is its exact inflated length.
     */
    private static final int PACKED = 45527;
    private static final int OFFSET = 2344643;
    private static final int SPLIT = 1048576;
    public static final String SCRUBBED =
        "fe677585c79002200881375cababe346a42b3a6a911763426264700a80712c27";
    private static final String RESTORED =
        "3f6f96ef96a2b976d6862d37f7b5c4a06c15eb4ef5bcbd8efa49af17da8aeb76";
    private static final String LINUX =
        "e4c4298e57fe5aaa76836132e6821b297199c60b2106fa12a0db4ef17a67f5da";
    private static final String WINDOWS =
        "cb59b62352b2ed5654fc1f1df451cf8f221c260627df6ee5feb7fcedac71cfa9";
    /**
     * TARGET and SIZE give the destination ranges in the inflated chest data. The per-platform
     * offsets give where each clip starts in the source. For example, clip 0 copies 2304 bytes
     * from source offset 2402600 on Linux, or 2081632 on Windows, into chest bytes 830064 through
     * 832367.
     */
    private static final int[] TARGET = {830064, 1044744};
    private static final int[] SIZE = {2304, 2500};
    private static final int[] LINUX_OFFSET = {2402600, 2396720};
    private static final int[] WINDOWS_OFFSET = {2081632, 2075752};
    private static final String[] CLIPS = {
        "7318f74aab3f42f6e12b1c232fc545f9c9328f929abeafcb095bf1b615ee4f45",
        "be9f3631749314fc7cf2ec844f765a88894e7607b29f7bf1d991bc56db4eff4f"
    };

    public static void restore(File template, File steam, File output)
        throws IOException {
        // Making the path absolute lets getParent resolve even for a bare file name.
        Path target = output.toPath().toAbsolutePath();
        Path parent = target.getParent();
        // NOFOLLOW_LINKS makes a dangling symbolic link at the target count as existing, so it is
        // rejected too.
        if (parent == null || !Files.isDirectory(parent)
            || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        byte[] archive = SteamExactTextures.file(
            template, 4194304);
        if (archive.length != 2724266 || !SteamExactTextures.hex(
            SteamExactTextures.hash(archive)).equals(SCRUBBED)) {
            throw new IOException("chest template differs");
        }
        // The scrubbed chest data lives in a raw deflate stream inside the template.
        byte[] chest = new byte[SPLIT];
        // The true argument selects nowrap mode, a raw deflate stream with no zlib header or
        // trailer.
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(archive, OFFSET, PACKED);
            int read = 0;
            while (!inflater.finished() && read < SPLIT) {
                int count = inflater.inflate(chest, read, SPLIT - read);
                // A zero count before the stream finishes means the input is used up or a
                // dictionary is needed; failing here keeps the loop from spinning forever.
                if (count == 0) throw new IOException("cannot inflate chest template");
                read += count;
            }
            // The stream must produce exactly SPLIT bytes and end right there.
            if (read != SPLIT || !inflater.finished()) {
                throw new IOException("chest template length differs");
            }
        } catch (DataFormatException error) {
            throw new IOException("invalid chest template", error);
        } finally {
            // end releases the inflater's native memory on every path.
            inflater.end();
        }
        byte[] source;
        try (ZipFile zip = new ZipFile(steam)) {
            Set<String> names = new HashSet<>();
            ZipEntry asset = null;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                // Rejects more than 20000 entries, absolute names, backslashes, colons and
                // duplicate names.
                if (names.size() >= 20000
                    || name.startsWith("/") || name.indexOf('\\') >= 0
                    || name.indexOf(':') >= 0 || !names.add(name)) {
                    throw new IOException("unsafe Steam ZIP");
                }
                for (String part : name.split("/")) {
                    // Empty segments come from doubled slashes; "." and ".." segments would move
                    // the path out of its place.
                    if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                        throw new IOException("unsafe Steam path");
                    }
                }
                // At most one entry may match sharedassets2.assets; a second match fails instead
                // of silently picking one.
                if (SteamExactTextures.rootFor(name, "sharedassets2.assets") != null) {
                    if (asset != null) throw new IOException("duplicate Steam asset");
                    asset = entry;
                }
            }
            source = SteamExactTextures.entry(zip, asset, 6291456);
        }
        // The source length is compared first, and the matching digest then decides which offset
        // table is used.
        boolean linux = source.length == 5824160
            && SteamExactTextures.hex(SteamExactTextures.hash(source)).equals(LINUX);
        boolean windows = source.length == 5503192
            && SteamExactTextures.hex(SteamExactTextures.hash(source)).equals(WINDOWS);
        if (!linux && !windows) throw new IOException("Steam chest source differs");
        int[] offsets = linux ? LINUX_OFFSET : WINDOWS_OFFSET;
        for (int i = 0; i < TARGET.length; i++) {
            for (int blank = TARGET[i]; blank < TARGET[i] + SIZE[i]; blank++) {
                // Each destination range in the template data must still be zero before the clip
                // is copied in.
                if (chest[blank] != 0) throw new IOException("chest clip not blank");
            }
            byte[] clip = Arrays.copyOfRange(source, offsets[i], offsets[i] + SIZE[i]);
            if (!SteamExactTextures.hex(SteamExactTextures.hash(clip)).equals(CLIPS[i])) {
                throw new IOException("Steam chest clip differs");
            }
            System.arraycopy(clip, 0, chest, TARGET[i], SIZE[i]);
        }
        // Recompress and splice back in place; the stream must keep its exact length.
        Deflater deflater = new SteamStableDeflater(6);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try {
            deflater.setInput(chest);
            deflater.finish();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                if (count == 0) throw new IOException("cannot compress chest template");
                packed.write(buffer, 0, count);
                // Stops as soon as the output grows past PACKED, without finishing compression.
                if (packed.size() > PACKED) throw new IOException("chest stream differs");
            }
        } finally {
            deflater.end();
        }
        byte[] stream = packed.toByteArray();
        if (stream.length != PACKED) throw new IOException("chest stream length differs");
        // The splice overwrites exactly the original stream bytes, so the archive length and every
        // other offset stay the same.
        System.arraycopy(stream, 0, archive, OFFSET, PACKED);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(archive)).equals(RESTORED)) {
            throw new IOException("restored chest base differs");
        }
        // The temporary file sits in the target's own directory. The move has no REPLACE_EXISTING
        // option, so it fails if the target appeared after the earlier check.
        Path temporary = Files.createTempFile(parent, ".evsanor-chest-base-", ".tmp");
        try {
            Files.write(temporary, archive);
            Files.move(temporary, target);
        } catch (Throwable error) {
            Files.deleteIfExists(temporary);
            throw error;
        }
    }

    private SteamChestBaseRebuild() {}
}
