/*
 * Rebuilds a fixed-length asset by copying a base file into a new temporary file and writing two
 * converted texture objects into zeroed ranges of it. A binary plan, itself pinned to one SHA-256,
 * supplies the base and final hashes, the expected length and hash of each source part per layout,
 * and, for each image, its destination range, header and pixel sizes, mip layout and source
 * offsets. The first ZIP entry's size picks the layout. Slices gathered from the two entries are
 * hash-checked, converted mip by mip and checked again as whole objects. Only when the finished
 * file matches the final hash is it synced and moved to the output path; otherwise the temporary
 * file is deleted and no output appears.
 */
package com.evsanor.dataprep;

import com.evsanor.dataprep.SteamExactTextures.Texture;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SteamShared0FinalTextures {
    /**
     * Exact byte count required of the base, of the plan's declared length and of the finished
     * file; every image range must end at or before it.
     */
    private static final int LENGTH = 132028896;
    /**
     * Hex SHA-256 that the raw plan bytes must match before any field is parsed, so exactly one
     * plan is accepted.
     */
    private static final String PLAN = "7f18abca923fed82583d7a69648bce7c5b4243bdc981ef61e7231dd00ea39ab2";

    /**
     * SHA-256 is required on every Java platform, so the checked exception is turned into an
     * AssertionError rather than passed to callers.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Rewinds to offset 0 and hashes the whole file in 64 KiB chunks, skipping zero-length reads;
     * it leaves the file pointer at the end.
     */
    private static byte[] fileHash(RandomAccessFile file) throws IOException {
        MessageDigest digest = digest();
        byte[] buffer = new byte[65536];
        file.seek(0L);
        while (true) {
            int read = file.read(buffer);
            if (read == -1) {
                return digest.digest();
            }
            if (read > 0) {
                digest.update(buffer, 0, read);
            }
        }
    }

    /**
     * One plan record: destination offset in the output, header and pixel-area byte counts, top
     * mip edge, mip count, source format, two source slices and the expected hash of the built
     * object.
     */
    private static final class Image {
        int destination;
        int header;
        int pixels;
        int width;
        int mips;
        int format;
        Texture head;
        Texture image;
        byte[] objectHash;
    }

    public static void restore(File base, File zipFile, File plan, File outputFile)
            throws IOException {
        byte[] raw = SteamExactTextures.file(plan, 4096);
        if (!SteamExactTextures.hex(SteamExactTextures.hash(raw)).equals(PLAN)) {
            throw new IOException("incompatible final texture plan");
        }
        // The parent must be an existing directory and the output must not exist even as a
        // dangling link, so restore never overwrites; the temporary file is created in that same
        // directory.
        Path output = outputFile.toPath().toAbsolutePath();
        Path directory = output.getParent();
        if (directory == null || !Files.isDirectory(directory)
                || Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        try (DataInputStream dataInput = new DataInputStream(
                new ByteArrayInputStream(raw))) {
            // Plan header: an 8-byte magic, a declared length equal to LENGTH and an image count
            // of 2, followed by the base and final hashes.
            if (!Arrays.equals(SteamExactTextures.bytes(dataInput, 8),
                    new byte[]{79, 66, 83, 48, 84, 48, 48, 49})
                    || dataInput.readInt() != LENGTH || dataInput.readInt() != 2) {
                throw new IOException("invalid texture plan");
            }
            byte[] baseHash = SteamExactTextures.bytes(dataInput, 32);
            byte[] finalHash = SteamExactTextures.bytes(dataInput, 32);
            // Indexed [layout][part]: layout 0 pairs with the linuxOffset fields, layout 1 with
            // windowsOffset, and parts 0 and 1 with the two archive targets.
            long[][] lengths = new long[2][2];
            byte[][][] hashes = new byte[2][2][];
            for (int root = 0; root < 2; root++) {
                for (int part = 0; part < 2; part++) {
                    lengths[root][part] = dataInput.readLong();
                    hashes[root][part] = SteamExactTextures.bytes(dataInput, 32);
                }
            }
            List<Image> images = new ArrayList<>();
            List<Texture> expected = new ArrayList<>();
            long previous = 0L;
            for (int i = 0; i < 2; i++) {
                Image image = new Image();
                image.destination = dataInput.readInt();
                image.header = dataInput.readInt();
                image.pixels = dataInput.readInt();
                image.width = dataInput.readInt();
                image.mips = dataInput.readInt();
                image.format = dataInput.readInt();
                Texture head = new Texture();
                Texture part = new Texture();
                image.head = head;
                image.image = part;
                head.linuxOffset = dataInput.readLong();
                head.windowsOffset = dataInput.readLong();
                part.linuxOffset = dataInput.readLong();
                part.windowsOffset = dataInput.readLong();
                part.size = dataInput.readInt();
                head.payloadHash = SteamExactTextures.bytes(dataInput, 32);
                part.payloadHash = SteamExactTextures.bytes(dataInput, 32);
                image.objectHash = SteamExactTextures.bytes(dataInput, 32);
                // The header slice is header bytes long and comes from part 0; the pixel slice has
                // its own size and comes from part 1.
                head.size = image.header;
                head.windowsFile = 0;
                head.linuxFile = 0;
                part.windowsFile = 1;
                part.linuxFile = 1;
                // The 16 extra bytes match the object length built later. Long arithmetic keeps
                // the sum from overflowing; e.g. destination 1000, header 200, pixels 4096 gives
                // end 5312.
                long end = (long) image.destination + image.header + image.pixels + 16L;
                // Each range must start at or after the previous end (ascending, non-overlapping)
                // and fit in LENGTH. Sizes, width, mips and format must be in range, and each
                // slice must fit its part in both layouts; "offset > length - size" avoids an
                // overflowing addition.
                if (image.destination < previous || end > LENGTH || image.header < 80
                        || image.header > 512 || image.pixels <= 0
                        || image.pixels > 1048576 || (image.width != 128
                        && image.width != 256) || image.mips < 1 || image.mips > 9
                        || (image.format != 4 && image.format != 10)
                        || part.size <= 0 || part.size > 1048576
                        || head.linuxOffset < 0L || head.windowsOffset < 0L
                        || part.linuxOffset < 0L || part.windowsOffset < 0L
                        || head.linuxOffset > lengths[0][0] - head.size
                        || head.windowsOffset > lengths[1][0] - head.size
                        || part.linuxOffset > lengths[0][1] - part.size
                        || part.windowsOffset > lengths[1][1] - part.size) {
                    throw new IOException("invalid texture range");
                }
                previous = end;
                // Buffers have exact sizes; after collection each slice's filled count must equal
                // its size.
                head.data = new byte[head.size];
                part.data = new byte[part.size];
                expected.add(head);
                expected.add(part);
                images.add(image);
            }
            // Any byte after the second record rejects the plan.
            if (dataInput.read() != -1) {
                throw new IOException("trailing texture plan");
            }
            // The length is checked again during the copy, since the file could change after this
            // test.
            if (Files.isSymbolicLink(base.toPath()) || !Files.isRegularFile(
                    base.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || base.length() != LENGTH) {
                throw new IOException("invalid base asset");
            }
            // This prefix is what the companion check scans for leftover temporary files.
            Path temporary = Files.createTempFile(directory,
                    ".evsanor-final-textures-", ".tmp");
            // Set only after the move succeeds, so the finally block deletes the temporary file on
            // every exception or early throw.
            boolean success = false;
            try (RandomAccessFile destination = new RandomAccessFile(
                    temporary.toFile(), "rw");
                 java.io.InputStream input = Files.newInputStream(base.toPath());
                 ZipFile archive = new ZipFile(zipFile)) {
                MessageDigest digest = digest();
                long copied = 0L;
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    if (read == 0) {
                        continue;
                    }
                    // Stops a base that grew after the length check before anything is written
                    // past LENGTH.
                    if (read > LENGTH - copied) {
                        throw new IOException("base too large");
                    }
                    destination.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    copied += read;
                }
                if (copied != LENGTH || !MessageDigest.isEqual(digest.digest(), baseHash)) {
                    throw new IOException("base asset differs");
                }
                ZipEntry[] entries = new ZipEntry[2];
                Set<String> seen = new HashSet<>();
                Enumeration<? extends ZipEntry> iterator = archive.entries();
                String[] targets = new String[]{"sharedassets0.assets",
                        "sharedassets0.assets.resS"};
                String archiveRoot = null;
                while (iterator.hasMoreElements()) {
                    ZipEntry entry = iterator.nextElement();
                    String name = entry.getName();
                    // Rejects absolute names, backslashes, colons and duplicate names. The size
                    // test runs before the add, so the entry arriving with 20000 names already
                    // seen fails.
                    if (seen.size() >= 20000 || name.startsWith("/")
                            || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0
                            || !seen.add(name)) {
                        throw new IOException("unsafe Steam ZIP");
                    }
                    // split drops trailing empty strings, so a directory entry like "a/" passes
                    // while "a//b" is rejected.
                    for (String component : name.split("/")) {
                        if (component.isEmpty() || component.equals(".")
                                || component.equals("..")) {
                            throw new IOException("unsafe Steam path");
                        }
                    }
                    // A name may match either target; each target may be matched once, and both
                    // matches must share the same root.
                    for (int target = 0; target < targets.length; target++) {
                        String root = SteamExactTextures.rootFor(name, targets[target]);
                        if (root == null) {
                            continue;
                        }
                        if (entries[target] != null
                                || archiveRoot != null && !archiveRoot.equals(root)) {
                            throw new IOException("conflicting Steam roots");
                        }
                        entries[target] = entry;
                        archiveRoot = root;
                    }
                }
                // If both layouts declare the same part-0 length, layout 0 is chosen.
                boolean windows = false;
                if (entries[0] == null) {
                    throw new IOException("missing Steam asset");
                }
                if (entries[0].getSize() == lengths[0][0]) {
                    windows = false;
                } else if (entries[0].getSize() == lengths[1][0]) {
                    windows = true;
                } else {
                    throw new IOException("unsupported Steam asset");
                }
                // Each entry is passed with its expected length and hash for the chosen layout,
                // together with all four slices.
                for (int assetIndex = 0; assetIndex < 2; assetIndex++) {
                    SteamExactTextures.collect(archive, entries[assetIndex],
                            lengths[windows ? 1 : 0][assetIndex],
                            hashes[windows ? 1 : 0][assetIndex], assetIndex, windows,
                            expected);
                }
                // Every slice must be fully filled and match its payload hash before any
                // conversion.
                for (Image image : images) {
                    if (image.head.filled != image.head.size
                            || image.image.filled != image.image.size
                            || !MessageDigest.isEqual(
                            SteamExactTextures.hash(image.head.data),
                            image.head.payloadHash)
                            || !MessageDigest.isEqual(
                            SteamExactTextures.hash(image.image.data),
                            image.image.payloadHash)) {
                        throw new IOException("texture source differs");
                    }
                    // Layout is the header copied from the head slice, then the converted mips
                    // filling the pixel area, then 16 bytes this code leaves zero.
                    byte[] object = new byte[image.header + image.pixels + 16];
                    System.arraycopy(image.head.data, 0, object, 0, image.header);
                    ByteBuffer objectBuffer = ByteBuffer.wrap(object).order(
                            ByteOrder.LITTLE_ENDIAN);
                    // The header starts with a little-endian name length. pathOffset is that length
                    // rounded up to 4, plus the 4-byte length field. Example: nameLength 5 gives 8
                    // + 4 = 12, and 24 more bytes must fit inside the header.
                    int nameLength = objectBuffer.getInt(0);
                    int pathOffset = (((nameLength + 3) & -4) + 4);
                    if (nameLength < 0 || nameLength > 256 || pathOffset + 24 > image.header) {
                        throw new IOException("invalid texture header");
                    }
                    // The two fields after the name get the pixel-area size and 45, the same value
                    // passed to convertMip. The header's last 4 bytes also get the pixel-area
                    // size.
                    objectBuffer.putInt(pathOffset + 12, image.pixels);
                    objectBuffer.putInt(pathOffset + 20, 45);
                    objectBuffer.putInt(image.header - 4, image.pixels);
                    // headerOffset walks the object from the end of the header; imageOffset walks
                    // the source pixel slice.
                    int headerOffset = image.header;
                    int imageOffset = 0;
                    for (int mip = 0; mip < image.mips; mip++) {
                        // Example: width 256, mip 2 gives edge 64 and 16 blocks; format 4 reads
                        // 64*64*4 = 16384 bytes and writes 16*16*8 = 2048. An edge of 1 still
                        // yields one block of 8 bytes.
                        int edge = Math.max(1, image.width >> mip);
                        int blocks = (edge + 3) / 4;
                        int clientSize = image.format == 4 ? edge * edge * 4
                                : blocks * blocks * 8;
                        int evsaNorSize = blocks * blocks * 8;
                        // Written as subtractions so a large size cannot overflow past the check.
                        if (clientSize > image.image.size - imageOffset
                                || evsaNorSize > image.header + image.pixels
                                - headerOffset) {
                            throw new IOException("invalid texture mip");
                        }
                        byte[] converted = SteamConvertedTextures.convertMip(
                                Arrays.copyOfRange(image.image.data, imageOffset,
                                        imageOffset + clientSize), edge, edge,
                                image.format, 45);
                        if (converted == null || converted.length != evsaNorSize) {
                            throw new IOException("texture conversion failed");
                        }
                        System.arraycopy(converted, 0, object, headerOffset,
                                evsaNorSize);
                        headerOffset += evsaNorSize;
                        imageOffset += clientSize;
                    }
                    // Both cursors must end exactly at their slice and area ends, and the whole
                    // object, trailing zeros included, must match its hash.
                    if (imageOffset != image.image.size
                            || headerOffset != image.header + image.pixels
                            || !MessageDigest.isEqual(SteamExactTextures.hash(object),
                            image.objectHash)) {
                        throw new IOException("converted texture differs");
                    }
                    // The copied base must hold only zeros at the target range, so a non-blank
                    // base is refused rather than overwritten.
                    destination.seek(image.destination);
                    byte[] current = new byte[object.length];
                    destination.readFully(current);
                    for (byte value : current) {
                        if (value != 0) {
                            throw new IOException("texture target not blank");
                        }
                    }
                    destination.seek(image.destination);
                    destination.write(object);
                }
                // fileHash rewinds, so the whole temporary file is hashed regardless of the
                // pointer left by the last write.
                if (destination.length() != LENGTH
                        || !MessageDigest.isEqual(fileHash(destination), finalHash)) {
                    throw new IOException("complete asset differs");
                }
                // Synced and closed before the move; the later automatic close of an already
                // closed RandomAccessFile does nothing.
                destination.getFD().sync();
                destination.close();
                // Without options, the move fails if the output appeared meanwhile, so an existing
                // file is never replaced.
                Files.move(temporary, output);
                success = true;
            } finally {
                if (!success) {
                    Files.deleteIfExists(temporary);
                }
            }
        }
    }

    private SteamShared0FinalTextures() {
    }
}
