/*
 * Rebuilds an asset file by copying a base file of exactly LENGTH bytes into a temporary file and
 * then overwriting 94 regions with converted atlas textures taken from one entry of a ZIP archive.
 * A plan file, whose hash must equal PLAN, supplies the expected digests and, for each atlas, the
 * target offset, the header length and the source offsets in two accepted variants of the archive
 * entry. restore parses and range-checks the plan, copies and hashes the base, and reads the ZIP
 * entry once while gathering each atlas's bytes. It calls convert as soon as an atlas is complete,
 * and it moves the result to the output path only after the file's length and full hash match the
 * plan.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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

public final class SteamShared0Atlases {
    /**
     * Exact byte length required of the base file and of the rebuilt output, and the value the
     * plan must declare.
     */
    private static final int LENGTH = 132028896;
    /**
     * 1024 × 1024 bytes: the length of one converted texture and also of each atlas's raw pixel
     * part in the source.
     */
    private static final int PIXELS = 1048576;
    /**
     * Expected hex digest of the whole plan file; a plan with any other content is rejected before
     * it is parsed.
     */
    private static final String PLAN =
        "bbfdd475dad5adcdaf837752577f966d215676606c5c1650009a7f400bf0b0db";

    private SteamShared0Atlases() {
    }

    /**
     * SHA-256 is required on every Java platform, so a missing algorithm is treated as impossible
     * and raised as an AssertionError.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Hashes the whole file from offset 0, whatever the current position, and leaves the file
     * pointer at the end.
     */
    private static byte[] fileHash(RandomAccessFile file) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[65536];
        file.seek(0L);
        while (true) {
            int read = file.read(buffer);
            if (read == -1) {
                break;
            }
            if (read > 0) {
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }

    /**
     * One plan entry plus the buffer that its source bytes are gathered into; filled counts the
     * bytes copied so far, and data is set back to null once the atlas is converted.
     */
    private static final class Atlas {
        int dst;
        int header;
        long linux;
        long windows;
        byte[] headHash;
        byte[] pixelHash;
        byte[] objectHash;
        byte[] data;
        int filled;
    }

    /**
     * Verifies the gathered header and pixel parts against their own plan hashes and patches two
     * header fields. It converts the pixels, requires the hash of header, texture and 16 zero
     * bytes to equal objectHash, and writes at dst only if that whole region still reads as zeros.
     */
    private static void convert(Atlas atlas, RandomAccessFile output) throws IOException {
        if (!MessageDigest.isEqual(
            SteamExactTextures.hash(Arrays.copyOfRange(atlas.data, 0, atlas.header)),
            atlas.headHash)
            || !MessageDigest.isEqual(
                SteamExactTextures.hash(
                    Arrays.copyOfRange(atlas.data, atlas.header, atlas.data.length)
                ),
                atlas.pixelHash
            )) {
            throw new IOException("atlas source differs");
        }
        byte[] head = Arrays.copyOf(atlas.data, atlas.header);
        ByteBuffer data = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        // The first little-endian int is a length; paths rounds it up to a multiple of 4 and adds
        // 4, so a size of 10 gives 12 + 4 = 16 (+ binds tighter than &).
        int size = data.getInt(0);
        int paths = (size + 3 & ~3) + 4;
        // The bound paths + 31 keeps the reads at paths + 20..23 and paths + 30 inside the header;
        // the source must hold 1 in both fields.
        if (size < 0 || size > 256 || paths + 31 > head.length
            || data.getInt(paths + 20) != 1
            || head[paths + 30] != 1) {
            throw new IOException("invalid atlas header");
        }
        // Patch the header fields to describe the converted texture format.
        data.putInt(paths + 20, 47);
        head[paths + 30] = 0;
        byte[] texture = SteamConvertedTextures.convertMip(
            Arrays.copyOfRange(atlas.data, atlas.header, atlas.data.length),
            1024,
            1024,
            1,
            47
        );
        if (texture == null || texture.length != PIXELS) {
            throw new IOException("atlas conversion failed");
        }
        MessageDigest digest = digest();
        digest.update(head);
        digest.update(texture);
        // The 16 zero bytes belong to both the hashed object and the written region, matching the
        // + 16 in the region length.
        digest.update(new byte[16]);
        if (!MessageDigest.isEqual(digest.digest(), atlas.objectHash)) {
            throw new IOException("converted atlas differs");
        }
        // The target region must still be zero-filled before it is written.
        output.seek(atlas.dst);
        byte[] buffer = new byte[65536];
        // Same span that restore's range check reserved at dst, so readFully stays within the
        // LENGTH bytes of the copied base.
        int remaining = atlas.header + PIXELS + 16;
        while (remaining > 0) {
            int read = Math.min(remaining, buffer.length);
            output.readFully(buffer, 0, read);
            for (int index = 0; index < read; index++) {
                if (buffer[index] != 0) {
                    throw new IOException("atlas target not blank");
                }
            }
            remaining -= read;
        }
        // The blank scan moved the pointer past the region, so it is rewound before writing.
        output.seek(atlas.dst);
        output.write(head);
        output.write(texture);
        output.write(new byte[16]);
        // Dropping the buffer marks the atlas as converted, and restore's final check requires
        // this.
        atlas.data = null;
    }

    /**
     * Requires that the output does not yet exist in an existing directory, and builds the file as
     * a temporary file in that same directory. Any failure deletes the temporary file, so the
     * output path is only created by the final move.
     */
    public static void restore(
        File source,
        File steamZip,
        File planFile,
        File output
    ) throws IOException {
        byte[] plan = SteamExactTextures.file(planFile, 32768);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(plan))
            .equals(PLAN)) {
            throw new IOException("incompatible atlas plan");
        }
        // Existence is tested without following links, so even a dangling symbolic link at the
        // target is refused.
        Path target = output.toPath().toAbsolutePath();
        Path parent = target.getParent();
        if (parent == null || !Files.isDirectory(parent)
            || Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }

        DataInputStream in = new DataInputStream(
            new ByteArrayInputStream(plan)
        );
        try {
            // DataInputStream reads big-endian; an 8-byte magic must be followed by LENGTH and an
            // atlas count of 94.
            if (!Arrays.equals(
                SteamExactTextures.bytes(in, 8),
                new byte[] {79, 66, 83, 48, 65, 48, 48, 49}
            ) || in.readInt() != LENGTH || in.readInt() != 94) {
                throw new IOException("invalid atlas plan");
            }
            // hash is the expected base digest and outputHash the digest of the finished file;
            // each length and digest pair describes one accepted variant of the archive entry.
            byte[] hash = SteamExactTextures.bytes(in, 32);
            byte[] outputHash = SteamExactTextures.bytes(in, 32);
            long linuxLength = in.readLong();
            byte[] linux = SteamExactTextures.bytes(in, 32);
            long windowsLength = in.readLong();
            byte[] windows = SteamExactTextures.bytes(in, 32);
            List<Atlas> atlases = new ArrayList<Atlas>();
            long end = 0L;
            for (int index = 0; index < 94; index++) {
                Atlas atlas = new Atlas();
                atlas.dst = in.readInt();
                atlas.header = in.readInt();
                atlas.linux = in.readLong();
                atlas.windows = in.readLong();
                atlas.headHash = SteamExactTextures.bytes(in, 32);
                atlas.pixelHash = SteamExactTextures.bytes(in, 32);
                atlas.objectHash = SteamExactTextures.bytes(in, 32);
                // Region length in the target, computed as a long so header + PIXELS + 16 cannot
                // overflow int.
                long atlasEnd = atlas.header + (long)PIXELS + 16L;
                // Regions must ascend without overlap, and both the target region and each source
                // span must fit. For example, header 100 gives a region of 100 + 1048576 + 16 =
                // 1048692 bytes, so the next dst must be at least dst + 1048692.
                if (atlas.dst < end || atlas.header < 80
                    || atlas.header > 512
                    || atlas.dst > LENGTH - atlasEnd
                    || atlas.linux < 0L || atlas.windows < 0L
                    || atlas.linux > linuxLength - atlas.header - PIXELS
                    || atlas.windows > windowsLength - atlas.header - PIXELS) {
                    throw new IOException("invalid atlas range");
                }
                end = atlas.dst + atlasEnd;
                atlases.add(atlas);
            }
            // The plan must end exactly after the last entry: 160 header bytes + 94 × 120 = 11440
            // bytes.
            if (in.read() != -1) {
                throw new IOException("trailing atlas plan");
            }

            // These path checks come first; the copy below then counts and hashes the bytes
            // actually read.
            if (Files.isSymbolicLink(source.toPath())
                || !Files.isRegularFile(source.toPath(), LinkOption.NOFOLLOW_LINKS)
                || source.length() != LENGTH) {
                throw new IOException("invalid base asset");
            }

            Path temporary = Files.createTempFile(
                parent,
                ".evsanor-atlas-",
                ".tmp"
            );
            boolean published = false;
            try (RandomAccessFile out = new RandomAccessFile(temporary.toFile(), "rw")) {
                // The base is copied in full before the archive is read, so every atlas write
                // lands on top of the finished copy.
                try (InputStream baseInput = Files.newInputStream(source.toPath())) {
                    try (ZipFile archive = new ZipFile(steamZip)) {
                        MessageDigest sourceDigest = digest();
                        byte[] buffer = new byte[65536];
                        long copied = 0L;
                        while (true) {
                            int read = baseInput.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            if (read == 0) {
                                continue;
                            }
                            // Fails before writing if the base yields more than LENGTH bytes.
                            if (read > LENGTH - copied) {
                                throw new IOException("base too large");
                            }
                            out.write(buffer, 0, read);
                            sourceDigest.update(buffer, 0, read);
                            copied += read;
                        }
                        if (copied != LENGTH
                            || !MessageDigest.isEqual(sourceDigest.digest(), hash)) {
                            throw new IOException("base asset differs");
                        }

                        ZipEntry found = null;
                        Set<String> names = new HashSet<String>();
                        for (Enumeration<? extends ZipEntry> entries =
                            archive.entries(); entries.hasMoreElements();) {
                            ZipEntry entry = entries.nextElement();
                            String name = entry.getName();
                            // The limit is checked before adding, so a 20001st entry fails;
                            // absolute names, backslashes, colons and duplicate names also fail,
                            // as do the segment checks below.
                            if (names.size() >= 20000 || name.startsWith("/")
                                || name.indexOf('\\') >= 0
                                || name.indexOf(':') >= 0
                                || !names.add(name)) {
                                throw new IOException("unsafe Steam ZIP");
                            }
                            for (String part : name.split("/")) {
                                if (part.isEmpty() || part.equals(".")
                                    || part.equals("..")) {
                                    throw new IOException("unsafe Steam path");
                                }
                            }
                            // Exactly one entry may match; a second match is an error rather than
                            // being ignored.
                            if (SteamExactTextures.rootFor(
                                name,
                                "sharedassets0.assets"
                            ) != null) {
                                if (found != null) {
                                    throw new IOException("duplicate Steam asset");
                                }
                                found = entry;
                            }
                        }
                        if (found == null || found.isDirectory()) {
                            throw new IOException("missing Steam asset");
                        }
                        boolean windowsEntry;
                        // The entry's declared size selects the variant, and the Linux variant
                        // wins if both lengths are equal. linuxLength is then reused as the
                        // expected length of whichever variant was chosen, and an unknown size of
                        // -1 matches neither.
                        if (found.getSize() == linuxLength) {
                            windowsEntry = false;
                        } else if (found.getSize() == windowsLength) {
                            windowsEntry = true;
                            linuxLength = windowsLength;
                        } else {
                            throw new IOException("unsupported Steam asset");
                        }
                        MessageDigest oldDigest = digest();
                        long extractedSize = 0L;
                        try (InputStream steamInput = archive.getInputStream(found)) {
                            int read;
                            while ((read = steamInput.read(buffer)) != -1) {
                                if (read == 0) {
                                    continue;
                                }
                                // Keeps extractedSize within the expected length, so a stream
                                // longer than its declared size fails.
                                if (read > linuxLength - extractedSize) {
                                    throw new IOException("Steam asset too large");
                                }
                                oldDigest.update(buffer, 0, read);
                                // Collect the bytes of every atlas overlapping this chunk.
                                for (Atlas atlas : atlases) {
                                    long position = windowsEntry
                                        ? atlas.windows
                                        : atlas.linux;
                                    // Intersects the chunk [extractedSize, extractedSize + read)
                                    // with the atlas source span. Take a chunk at 65536..131071
                                    // and an atlas at 100000 with header 100: from is 100000 and
                                    // to is 131072, so 31072 bytes go to data[0].
                                    long from = Math.max(extractedSize, position);
                                    long to = Math.min(
                                        extractedSize + read,
                                        position + atlas.header + PIXELS
                                    );
                                    if (from < to) {
                                        // Allocated on first overlap, so only atlases in progress
                                        // hold a buffer.
                                        if (atlas.data == null) {
                                            atlas.data = new byte[atlas.header + PIXELS];
                                        }
                                        int size = (int)(to - from);
                                        System.arraycopy(
                                            buffer,
                                            (int)(from - extractedSize),
                                            atlas.data,
                                            (int)(from - position),
                                            size
                                        );
                                        atlas.filled += size;
                                        // Each stream byte is counted once per atlas, so this
                                        // fires exactly once, when the span is complete.
                                        if (atlas.filled == atlas.data.length) {
                                            convert(atlas, out);
                                        }
                                    }
                                }
                                extractedSize += read;
                            }
                        }
                        // The stream's length and digest must match the chosen variant.
                        if (extractedSize != linuxLength
                            || !MessageDigest.isEqual(
                                oldDigest.digest(),
                                windowsEntry ? windows : linux
                            )) {
                            throw new IOException("Steam asset differs");
                        }
                        // Every atlas must have been fully gathered and converted.
                        for (Atlas atlas : atlases) {
                            if (atlas.filled != atlas.header + PIXELS
                                || atlas.data != null) {
                                throw new IOException("incomplete atlas");
                            }
                        }
                        // The full-file hash covers the base copy together with every written
                        // region.
                        if (out.length() != LENGTH
                            || !MessageDigest.isEqual(fileHash(out), outputHash)) {
                            throw new IOException("reconstructed asset differs");
                        }
                        // Flushes the data to the device before the file becomes visible under the
                        // output name.
                        out.getFD().sync();
                        // Closed before the move, as an open file cannot be renamed on Windows.
                        out.close();
                        // Without options the move fails if the target appeared in the meantime,
                        // and published stays false.
                        Files.move(temporary, target);
                        published = true;
                    }
                }
            } finally {
                // published is set only after a successful move, so any earlier exception removes
                // the temporary file.
                if (!published) {
                    Files.deleteIfExists(temporary);
                }
            }
        } finally {
            in.close();
        }
    }
}
