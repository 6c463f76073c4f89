package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Builds the blank new-layout sharedassets1.assets skeleton, stage 0 of the shared1 chain, from
 * the old sharedassets1.assets.split0, split1, ... entries of the seed OBB. The old splits are read
 * in order as one joined file, the planned ranges are copied from it into a zero-filled output of
 * the plan's size, and the output is published only when it matches the plan's digest.
 *
 * <p>Plan layout, read big-endian: the output length, the number of old splits and the number of
 * ranges as ints, the output's 32-byte SHA-256, then 16 bytes per range: int destination, int size
 * and long source offset in the joined old splits. So 3 ranges make a 44 + 48 = 92-byte plan. No
 * plan digest or magic is pinned: the plan's own output digest does the checking.
 */
public final class SteamShared1Layout {
    private static final int HEADER = 12 + 32;
    private static final int RANGE = 16;

    public static void restore(File seed, File plan, File output) throws IOException {
        byte[] planBytes = SteamExactTextures.file(plan, 1 << 20);
        Path destination = output.toPath().toAbsolutePath();
        Path directory = destination.getParent();
        // A dangling link at the destination counts as existing.
        if (directory == null || !Files.isDirectory(directory)
                || Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be new");
        }
        if (planBytes.length < HEADER) {
            throw new IOException("invalid layout plan");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(planBytes));
        int length = in.readInt();
        int splits = in.readInt();
        int count = in.readInt();
        byte[] digest = SteamExactTextures.bytes(in, 32);
        // The plan must hold exactly count ranges, so no read below can run short.
        if (length <= 0 || splits <= 0 || count < 0
                || planBytes.length - HEADER != (long) count * RANGE) {
            throw new IOException("invalid layout plan");
        }
        List<Range> ranges = new ArrayList<>();
        long previous = 0;
        for (int index = 0; index < count; index++) {
            Range range = new Range();
            range.destination = in.readInt();
            range.size = in.readInt();
            range.source = in.readLong();
            // Destinations ascend without overlapping. Written as destination > length - size so
            // the int sum cannot overflow.
            if (range.destination < previous || range.size <= 0
                    || range.destination > length - range.size || range.source < 0) {
                throw new IOException("invalid layout range");
            }
            previous = (long) range.destination + range.size;
            ranges.add(range);
        }
        // The temporary file sits beside the output, so the final move stays on one file system.
        Path temporary = Files.createTempFile(directory, ".evsanor-shared1-layout-", ".tmp");
        boolean moved = false;
        try (RandomAccessFile out = new RandomAccessFile(temporary.toFile(), "rw");
                ZipFile zip = new ZipFile(seed)) {
            byte[] buffer = new byte[65_536];
            for (long written = 0; written < length; written += buffer.length) {
                out.write(buffer, 0, (int) Math.min(buffer.length, length - written));
            }
            long joined = 0;
            for (int index = 0; index < splits; index++) {
                ZipEntry split = zip.getEntry("assets/bin/Data/sharedassets1.assets.split" + index);
                if (split == null || split.isDirectory()) {
                    throw new IOException("missing layout split");
                }
                try (InputStream input = zip.getInputStream(split)) {
                    for (int read; (read = input.read(buffer)) != -1; joined += read) {
                        // Example: a range with source 1,048,000 and size 1,000 takes its first
                        // 576 bytes from the end of split0 and the other 424 from split1.
                        for (Range range : ranges) {
                            long start = Math.max(joined, range.source);
                            long end = Math.min(joined + read, range.source + range.size);
                            if (start < end) {
                                out.seek(range.destination + (start - range.source));
                                out.write(buffer, (int) (start - joined), (int) (end - start));
                                range.filled += end - start;
                            }
                        }
                    }
                }
            }
            for (Range range : ranges) {
                if (range.filled != range.size) {
                    throw new IOException("incomplete layout range");
                }
            }
            if (out.length() != length
                    || !MessageDigest.isEqual(SteamShared1MaterialAudio.fileHash(out), digest)) {
                throw new IOException("shared1 layout differs");
            }
            // Contents are synced before the file appears under its final name. Without
            // REPLACE_EXISTING the move fails if the output appeared in the meantime.
            out.getFD().sync();
            out.close();
            Files.move(temporary, destination);
            moved = true;
        } finally {
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    /** One planned copy; filled counts the bytes that have arrived. */
    private static final class Range {
        int destination;
        int size;
        long source;
        long filled;
    }

    private SteamShared1Layout() {
    }
}
