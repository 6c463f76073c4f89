/*
 * Rebuilds one asset file of fixed length by copying a base file, checking it against a hash, and
 * writing texture objects into it whose source bytes are taken from a ZIP archive. A binary plan
 * file is identified by its hash among the constants below. That hash sets variant flags, and the
 * flags decide the plan's record layout, the allowed value ranges, and how each texture's header
 * and pixels are rewritten or converted. restore checks the whole plan before it creates any file.
 * It then copies the base into a temporary file beside the output, pulls each planned source range
 * through SteamExactTextures.collect, rebuilds and hash-checks every object, and writes each one
 * only into a region that is all zero. The finished file must match a whole-file hash before it is
 * synced and moved to the output path, and on any failure the temporary file is deleted.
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

/**
 * Only static members; the private constructor keeps it from being instantiated.
 */
public final class SteamShared1ExactTextures {
    /**
     * Exact byte length required of both the base file and the rebuilt output; the plan header
     * must also repeat it.
     */
    private static final int LENGTH = 122379840;
    /**
     * Hex digests of the accepted plan files, compared against the hex of SteamExactTextures.hash
     * over the plan bytes; each one selects a single variant.
     */
    private static final String PLAN = "2b574ff7aafce67fabc6c30e443c306039003a77db5ed69f2614df3c1a1a344c";
    private static final String BC_RGBA_PLAN = "6f0f87f9da1878fa42f077966ced8f8818c907aee9c61a5586dac2c73dc22d78";
    private static final String ETC_PLAN = "9073d61c766894381ce4f8851e510fde68cb536ef72fe9ad7cfbe69c924c2f1c";
    private static final String CONVERTED_PLAN = "fe3716fdbfcf6e29167c05a7dd1e8cdf5eee44e468b3487be79dc576c89339de";
    private static final String RGBA_PLAN = "601c6d3a685d0f52c8854b0738b1b2c22897633e47e8c952f5b95775e6237375";
    private static final String ALIAS_PLAN = "bfbfdd0ef0edb0b3ecdc2e7f980efba27a22f39c290f6b937085876ddd1894eb";
    private static final String WATER_PLAN = "e096f2959e21627496f442e1e26d6a9b278ab6c168ef78993a9fa36e497bd777";
    private static final String NORMAL_PLAN = "f1771fae6e453c86ea277fb507fc66417114e9bb153addf450a3587ec51e6e52";
    private static final String LAST_PLAN = "133e184ea15a36f2802c7a8060f43ff955037f7fa7673a8ef59393dc26164f24";
    private static final String RENAMED_PLAN = "0f828293b10ada34a9ce63162ccee078d1431af86453bcdf55249b6f983f3214";
    private static final String LARGE_PLAN = "d9c84839c9f1246c0034875f14e0a03067f7034a04d86d904a32731e9cc9448f";
    private static final String ALPHA_PLAN = "a239ccca1e72f1a5d571266a0bb449cf23b654829ea181cc52e21befbc54c297";
    private static final String MATCHED_PLAN = "5c8d467e1ddafd6c78e5417e32be5061fab6e4ebeeddcbc22c7ae5cc412b93c2";
    /**
     * The two ZIP entry names looked up by SteamExactTextures.rootFor. Index 0 is the main asset,
     * whose size picks the layout and which always holds the header range. Index 1 can only be
     * reached through a picture's file index.
     */
    private static final String[] NAMES = {"sharedassets1.assets", "sharedassets1.assets.resS"};

    private SteamShared1ExactTextures() {
    }

    /**
     * Needs all three inputs plus an output path that does not exist yet. Throws IOException with
     * a short message at the first check that fails, and writes the output only once every object
     * and the final file hash match.
     */
    public static void restore(
            final File baseFile,
            final File zipFile,
            final File planFile,
            final File outputFile
    ) throws IOException {

        // The 131072 argument is the cap passed to SteamExactTextures.file; the whole plan is then
        // held in memory and parsed from this array.
        final byte[] planBytes = SteamExactTextures.file(planFile, 131072);
        final String planHash = SteamExactTextures.hex(SteamExactTextures.hash(planBytes));

        // At most one constant can equal the plan hash, so at most one of these direct comparisons
        // is true; the derived flags below add the variants it implies.
        final boolean rgba = planHash.equals(RGBA_PLAN);

        final boolean water = planHash.equals(WATER_PLAN);

        // A water plan is also a normal-map plan, so every normalMap rule applies to it too.
        final boolean normalMap = water || planHash.equals(NORMAL_PLAN);

        final boolean last = planHash.equals(LAST_PLAN);

        final boolean renamed = planHash.equals(RENAMED_PLAN);

        final boolean large = planHash.equals(LARGE_PLAN);

        final boolean alpha = planHash.equals(ALPHA_PLAN);

        final boolean matched = planHash.equals(MATCHED_PLAN);

        // The flags form a chain: water implies normalMap, and normalMap, last, renamed, large,
        // alpha and matched all imply alias. For example, a WATER_PLAN hash sets water, normalMap,
        // alias, etc and converted, while rgba stays false.
        final boolean alias = normalMap || last || renamed || large
                || alpha || matched
                || planHash.equals(ALIAS_PLAN);

        final boolean bcRgba = planHash.equals(BC_RGBA_PLAN);

        // Any alias or bcRgba plan is also an etc plan, which makes the plan records carry mips
        // and target.
        final boolean etc = alias || bcRgba
                || planHash.equals(ETC_PLAN);

        // Every etc plan is also converted, so its records carry width, height, format, ignore and
        // a separate picture size.
        final boolean converted = etc
                || planHash.equals(CONVERTED_PLAN);

        // Only the plain PLAN hash reaches this point with every flag false; any other hash that
        // matches no constant is rejected here.
        if (!converted && !rgba && !planHash.equals(PLAN)) {
            throw new IOException("incompatible exact texture plan");
        }

        final Path destination =
                outputFile.toPath().toAbsolutePath();

        final Path destinationParent =
                destination.getParent();

        // The parent must be an existing directory because the temporary file is created there.
        // Refusing an existing destination, even a dangling link, keeps the final move from ever
        // replacing something.
        if (destinationParent == null
                || !Files.isDirectory(destinationParent)
                || Files.exists(
                destination,
                LinkOption.NOFOLLOW_LINKS
        )) {

            throw new IOException("output must be new");
        }

        // The ternary tests the most specific flag first because the flags imply one another. A
        // water plan also has normalMap, alias, etc and converted set, so testing water first
        // gives it 1 record instead of 3. The plan header must hold exactly this record count.
        final int count = water
                ? 1
                : normalMap || last
                ? 3
                : renamed
                ? 6
                : large
                ? 2
                : alpha
                ? 6
                : matched
                ? 26
                : alias
                ? 59
                : bcRgba
                ? 17
                : etc
                ? 268
                : converted
                ? 110
                : rgba
                ? 179
                : 168;

        try (DataInputStream input = new DataInputStream(
                new ByteArrayInputStream(planBytes)
        )) {

            // DataInputStream reads every multi-byte value big-endian, so the plan layout is
            // big-endian even though the texture headers it patches are little-endian.
            final byte[] magic =
                    SteamExactTextures.bytes(
                            input,
                            8
                    );

            // The fifth magic byte names the plan variant.
            final byte kind = (byte) (water
                    ? 'P'
                    : normalMap
                    ? 'N'
                    : last
                    ? 'D'
                    : renamed
                    ? 'C'
                    : large
                    ? 'B'
                    : alpha
                    ? 'A'
                    : matched
                    ? 'Z'
                    : alias
                    ? 'Y'
                    : bcRgba
                    ? 'X'
                    : etc
                    ? 'W'
                    : converted
                    ? 'V'
                    : rgba
                    ? 'U'
                    : 'T');

            // The magic, the asset length and the record count must all agree with the variant
            // chosen by the plan hash, so a plan cannot name a different layout than its hash
            // implies.
            if (!Arrays.equals(
                    magic,
                    new byte[]{'O', 'B', 'S', '1', kind, '0', '0', '1'}
            )
                    || input.readInt() != LENGTH
                    || input.readInt() != count) {

                throw new IOException(
                        "invalid exact texture plan"
                );
            }

            // SHA-256 digest the copied base file must match.
            final byte[] baseHash =
                    SteamExactTextures.bytes(
                            input,
                            32
                    );

            // SHA-256 digest the finished output file must match.
            final byte[] assetHash =
                    SteamExactTextures.bytes(
                            input,
                            32
                    );

            // Row is the source layout (0 or 1) and column is the ZIP entry index into NAMES. Each
            // cell holds that entry's expected size and payload hash.
            final long[][] sizes =
                    new long[2][2];

            final byte[][][] hashes =
                    new byte[2][2][];

            // Row-major order: layout 0 entries 0 and 1, then layout 1 entries 0 and 1.
            for (
                    int row = 0;
                    row < 2;
                    row++
            ) {

                for (
                        int column = 0;
                        column < 2;
                        column++
                ) {

                    sizes[row][column] =
                            input.readLong();

                    hashes[row][column] =
                            SteamExactTextures.bytes(
                                    input,
                                    32
                            );
                }
            }

            final List<Image> images =
                    new ArrayList<>();

            final List<SteamExactTextures.Texture> plans =
                    new ArrayList<>();

            // End offset of the previous object in the output; objects must appear in ascending,
            // non-overlapping order.
            long finished = 0L;

            // Running total of source bytes buffered for all images; capped after the loop.
            long sourceSize = 0L;

            for (
                    int imageIndex = 0;
                    imageIndex < count;
                    imageIndex++
            ) {

                final Image image =
                        new Image();

                image.dst =
                        input.readInt();

                image.header =
                        input.readInt();

                image.pixels =
                        input.readInt();

                // The field order here is fixed by the plan format. Fields absent in a variant are
                // not read at all, so reading them in another order or condition would shift every
                // later value.
                if (converted) {

                    image.width =
                            input.readInt();

                    image.height =
                            input.readInt();

                    // Plans that are converted but not etc always describe a single level with
                    // target 4.
                    image.mips =
                            etc
                                    ? input.readInt()
                                    : 1;

                    image.format =
                            input.readInt();

                    // For a non-converted plan, width, height, format and ignore keep their
                    // default of 0; they are read only by converted code paths.
                    image.target =
                            etc
                                    ? input.readInt()
                                    : 4;
                }

                image.lightmap =
                        input.readInt();

                if (converted) {
                    image.ignore =
                            input.readInt();
                }

                // Without alias the source header and output header lengths are equal, and suffix
                // 0 means the header is not rewritten.
                image.sourceHeader =
                        alias
                                ? input.readInt()
                                : image.header;

                // Suffix 1 to 3 appends an underscore and a digit; 4 appends "_asset". Both are
                // checked further down.
                image.suffix =
                        alias
                                ? input.readInt()
                                : 0;

                final SteamExactTextures.Texture head =
                        new SteamExactTextures.Texture();

                final SteamExactTextures.Texture picture =
                        new SteamExactTextures.Texture();

                image.head = head;

                image.image = picture;

                head.linuxOffset =
                        input.readLong();

                head.windowsOffset =
                        input.readLong();

                picture.linuxFile =
                        input.readInt();

                picture.linuxOffset =
                        input.readLong();

                picture.windowsFile =
                        input.readInt();

                picture.windowsOffset =
                        input.readLong();

                // Without conversion the source picture is copied unchanged, so its length equals
                // the output pixel length.
                picture.size =
                        converted
                                ? input.readInt()
                                : image.pixels;

                head.payloadHash =
                        SteamExactTextures.bytes(
                                input,
                                32
                        );

                picture.payloadHash =
                        SteamExactTextures.bytes(
                                input,
                                32
                        );

                image.objectHash =
                        SteamExactTextures.bytes(
                                input,
                                32
                        );

                // Header bytes always come from entry 0 in both layouts, and their length is the
                // source header length; alias rewriting can change it later.
                head.size =
                        image.sourceHeader;

                head.windowsFile = 0;

                head.linuxFile = 0;

                // Computed in long so that large int fields cannot overflow before the comparison
                // with LENGTH. The 16 covers the zero bytes written after the pixels. Example: dst
                // 1000, header 200 and pixels 4096 give end 5312, so the next image's dst must be
                // at least 5312.
                final long end =
                        (long) image.dst
                                + image.header
                                + image.pixels
                                + 16L;

                // These caps bound the buffers allocated below for each image: 32 MiB of pixels
                // and 8 MiB of source picture. The suffix may reach 4 only in matched or last
                // plans.
                boolean valid = image.dst >= finished
                        && end <= LENGTH

                        && image.header >= 80
                        && image.header <= 512

                        && image.sourceHeader >= 80
                        && image.sourceHeader <= 512

                        && image.suffix >= 0
                        && image.suffix <= (matched || last ? 4 : 3)

                        && image.pixels > 0
                        && image.pixels <= 33554432

                        && picture.size > 0
                        && picture.size <= 8388608;

                if (valid && converted) {

                    // Allowed formats and targets depend on the variant. Format 3 is allowed only
                    // with last, format 25 only with large, and target 34 only with normalMap.
                    valid = image.width > 0
                            && image.width <= 4096

                            && image.height > 0
                            && image.height <= 4096

                            && image.mips > 0
                            && image.mips <= 13

                            && (
                            alias
                                    ? image.format == 1
                                    || image.format == 4
                                    || image.format == 10
                                    || image.format == 12
                                    || last && image.format == 3
                                    || large && image.format == 25

                                    : etc
                                    ? image.format == 4
                                    || image.format == 10
                                    || image.format == 12

                                    : image.format == 1
                                    || image.format == 12
                    )

                            && (
                            alias
                                    ? image.target == 4
                                    || image.target == 45
                                    || image.target == 47
                                    || normalMap && image.target == 34

                                    : bcRgba
                                    ? image.target == 4

                                    : etc
                                    ? image.target == 45
                                    || image.target == 47

                                    : image.target == 4
                    )

                            && (image.ignore == 0
                            || image.ignore == 1);
                }

                // Lightmap values 0 and 6 are accepted for every variant; 4 is accepted only for
                // normal-map plans.
                valid = valid
                        && (image.lightmap == 0
                        || image.lightmap == 6
                        || normalMap && image.lightmap == 4);

                // File indexes are limited to 0 or 1 because they index the columns of sizes and
                // the NAMES array.
                if (!valid
                        || picture.linuxFile < 0
                        || picture.linuxFile >= 2
                        || picture.windowsFile < 0
                        || picture.windowsFile >= 2

                        || head.linuxOffset < 0L
                        || head.windowsOffset < 0L
                        || picture.linuxOffset < 0L
                        || picture.windowsOffset < 0L) {

                    throw new IOException(
                            "invalid texture range"
                    );
                }

                // Updated only after the range checks pass, so the next record is compared against
                // the end of an accepted object.
                finished = end;

                // Written as offset > size - length so the long arithmetic cannot overflow. Each
                // range must lie within its entry in both layouts: the linux offsets use row 0 and
                // the windows offsets use row 1.
                if (head.linuxOffset > sizes[0][0] - head.size
                        || head.windowsOffset > sizes[1][0] - head.size
                        || picture.linuxOffset > sizes[0][picture.linuxFile] - picture.size
                        || picture.windowsOffset > sizes[1][picture.windowsFile] - picture.size) {

                    throw new IOException(
                            "invalid texture range"
                    );
                }

                // Together with the per-image caps, this bounds the memory allocated for source
                // buffers.
                sourceSize +=
                        head.size + picture.size;

                // The buffers are allocated now and filled later by collect; their lengths define
                // what counts as fully filled.
                head.data =
                        new byte[head.size];

                picture.data =
                        new byte[picture.size];

                // The plans list holds the head and then the picture of each image in plan order;
                // collect receives all of them together.
                plans.add(head);

                plans.add(picture);

                images.add(image);
            }

            // The plan must end exactly after the last record; trailing bytes are rejected, and so
            // are sources totalling more than 64 MiB.
            if (input.read() != -1
                    || sourceSize > 67108864L) {

                throw new IOException(
                        "invalid texture data"
                );
            }

            // The base is checked only after the plan is fully valid and before any file is
            // created.
            if (Files.isSymbolicLink(
                    baseFile.toPath()
            )
                    || !Files.isRegularFile(
                    baseFile.toPath(),
                    LinkOption.NOFOLLOW_LINKS
            )
                    || baseFile.length() != LENGTH) {

                throw new IOException(
                        "invalid base asset"
                );
            }

            // Created in the destination directory so that the final move stays within one
            // directory.
            final Path temporary = Files.createTempFile(
                    destinationParent,
                    ".evsanor-shared1-exact-",
                    ".tmp"
            );

            // Set only after the move succeeds; until then the finally block removes the temporary
            // file.
            boolean done = false;

            try {

                try (RandomAccessFile fileOut = new RandomAccessFile(
                        temporary.toFile(),
                        "rw"
                );
                     InputStream baseInput = Files.newInputStream(
                             baseFile.toPath()
                     );
                     ZipFile zip = new ZipFile(zipFile)) {

                    // Shared buffer, first used to copy the base, then reused to check that target
                    // regions are blank.
                    final byte[] bytes = new byte[65536];

                    final MessageDigest baseDigest =
                            digest();

                    long copied = 0L;

                    // Streams the base into the temporary file and feeds the same bytes to the
                    // digest in one pass.
                    while (true) {

                        final int read =
                                baseInput.read(bytes);

                        if (read == -1) {
                            break;
                        }

                        // A zero-length read is skipped rather than treated as the end of the
                        // stream.
                        if (read == 0) {
                            continue;
                        }

                        // Stops as soon as the copy would pass LENGTH, which guards against a base
                        // that grows after its length check.
                        if (read
                                > LENGTH - copied) {

                            throw new IOException(
                                    "base too large"
                            );
                        }

                        fileOut.write(
                                bytes,
                                0,
                                read
                        );

                        baseDigest.update(
                                bytes,
                                0,
                                read
                        );

                        copied += read;
                    }

                    // Both the exact copied length and the digest must match before any texture is
                    // written.
                    if (copied != LENGTH
                            || !MessageDigest.isEqual(
                            baseDigest.digest(),
                            baseHash
                    )) {

                        throw new IOException(
                                "base asset differs"
                        );
                    }

                    // Slot i receives the ZIP entry whose name resolves for NAMES[i].
                    final ZipEntry[] entries = new ZipEntry[2];

                    final Set<String> names =
                            new HashSet<>();

                    // Common root prefix shared by both matched entries; it is fixed by the first
                    // match.
                    String root = null;

                    for (
                            final Enumeration<? extends ZipEntry> values =
                            zip.entries();

                            values.hasMoreElements();
                    ) {

                        final ZipEntry entry = values.nextElement();

                        final String source =
                                entry.getName();

                        // Each entry is rejected if the archive already holds 20000 names, if its
                        // name is absolute, contains a backslash or colon, or repeats an earlier
                        // name.
                        if (names.size()
                                >= 20000
                                || source
                                .startsWith("/")
                                || source
                                .indexOf('\\') >= 0
                                || source
                                .indexOf(':') >= 0
                                || !names.add(source)) {

                            throw new IOException(
                                    "unsafe Steam ZIP"
                            );
                        }

                        // split drops trailing empty strings, so a name ending in "/" passes this
                        // loop, while empty middle segments, "." and ".." are rejected.
                        for (
                                final String part :
                                source.split("/")
                        ) {

                            if (part
                                    .isEmpty()
                                    || part.equals(".")
                                    || part.equals("..")) {

                                throw new IOException(
                                        "unsafe Steam path"
                                );
                            }
                        }

                        // rootFor returns null when the entry does not match the wanted name. A
                        // match fills that slot and records its root.
                        for (
                                int nameIndex = 0;
                                nameIndex < 2;
                                nameIndex++
                        ) {

                            final String next =
                                    SteamExactTextures.rootFor(
                                            source,
                                            NAMES[nameIndex]
                                    );

                            if (next == null) {
                                continue;
                            }

                            // A second match for the same name, or a match under a different root,
                            // is refused so that both entries come from one directory.
                            if (entries[nameIndex] != null
                                    || root != null
                                    && (!root.equals(next))) {
                                throw new IOException(
                                        "conflicting Steam roots"
                                );
                            }

                            entries[nameIndex] = entry;

                            root = next;
                        }
                    }

                    // Only the main asset is required here; entry 1 may stay null.
                    if (entries[0] == null) {
                        throw new IOException("missing Steam asset");
                    }

                    // The size of the main asset tells which of the two planned source layouts is present.
                    int sourceIndex = 0;

                    // Example: if the main entry's size equals sizes[1][0] but not sizes[0][0],
                    // layout 1 is used for both entries' sizes and hashes.
                    if (entries[0].getSize() != sizes[0][0]) {

                        if (entries[0].getSize() != sizes[1][0]) {
                            throw new IOException("unsupported Steam asset");
                        }

                        sourceIndex = 1;
                    }

                    for (
                            int textureIndex = 0;
                            textureIndex < 2;
                            textureIndex++
                    ) {

                        // The boolean passed is true only for layout 1. Each call receives the
                        // full plans list together with the entry's index, expected size and hash.
                        SteamExactTextures.collect(
                                zip,
                                entries[textureIndex],
                                sizes[sourceIndex][textureIndex],
                                hashes[sourceIndex][textureIndex],
                                textureIndex,
                                sourceIndex != 0,
                                plans
                        );
                    }

                    // Each image is rebuilt from its collected bytes and checked before anything
                    // is written for it.
                    for (
                            final Image image :
                            images
                    ) {

                        // Every head and picture buffer must be completely filled and must hash to
                        // its planned payload digest.
                        if (image.head.filled
                                != image.head.size
                                || image.image.filled
                                != image.image.size
                                || (!MessageDigest.isEqual(
                                SteamExactTextures.hash(
                                        image.head.data
                                ),
                                image.head.payloadHash
                        ))
                                || (!MessageDigest.isEqual(
                                SteamExactTextures.hash(
                                        image.image.data
                                ),
                                image.image.payloadHash
                        ))) {

                            throw new IOException(
                                    "texture source differs"
                            );
                        }

                        // Cloned so that the rewrites and patches below do not change the
                        // collected source buffer.
                        byte[] header =
                                image.head.data
                                        .clone();

                        if (alias
                                && image.suffix != 0) {

                            // Append a suffix to the serialized texture name and shift the rest of the header.
                            final ByteBuffer headSource =
                                    ByteBuffer.wrap(
                                            header
                                    ).order(
                                            ByteOrder.LITTLE_ENDIAN
                                    );

                            // The first little-endian int of the header is the byte length of the
                            // string that follows it.
                            final int oldSize =
                                    headSource.getInt(0);

                            // Offset just past the length word and the string padded to a multiple
                            // of 4. Example: length 5 gives (8 & ~3) + 4 = 12.
                            final int oldAligned =
                                    ((oldSize
                                            + 3) & ~3)
                                            + 4;

                            // Suffix 1, 2 or 3 gives "_0", "_1" or "_2", because the digit is
                            // suffix - 1; suffix 4 gives "_asset".
                            final byte[] suffix =
                                    image.suffix == 4

                                            ? new byte[]{
                                            '_',
                                            'a',
                                            's',
                                            's',
                                            'e',
                                            't'

                                    }

                                            : new byte[]{

                                            '_',
                                            (byte) (
                                                    image.suffix
                                                            + '0'
                                                            - 1
                                            )
                                    };

                            // Example: oldSize 5 with suffix 2 gives 7, which aligns to 12 as
                            // before, so header must equal sourceHeader; suffix 4 gives 11, which
                            // aligns to 16, so header must be sourceHeader + 4.
                            final int rewritten =
                                    oldSize
                                            + suffix.length;

                            final int rewrittenAligned =
                                    ((rewritten
                                            + 3) & ~3)
                                            + 4;

                            // Rejects a negative or too-long string, a string running past the
                            // source header, and any case where the planned output header length
                            // does not equal the source length moved by the padding change.
                            if (oldSize < 0
                                    || rewritten > 256
                                    || oldAligned
                                    > image.sourceHeader

                                    || image.sourceHeader
                                    - oldAligned
                                    + rewrittenAligned
                                    != image.header) {

                                throw new IOException(
                                        "invalid texture alias"
                                );
                            }

                            // A new zeroed array, so the padding bytes between the suffix and
                            // rewrittenAligned stay zero.
                            final byte[] rebuilt =
                                    new byte[image.header];

                            ByteBuffer.wrap(
                                    rebuilt
                            ).order(
                                    ByteOrder.LITTLE_ENDIAN
                            ).putInt(
                                    rewritten
                            );

                            // Copies the original string bytes. oldAligned <= sourceHeader ensures
                            // that 4 + oldSize is in range.
                            System.arraycopy(
                                    header,
                                    4,
                                    rebuilt,
                                    4,
                                    oldSize
                            );

                            System.arraycopy(
                                    suffix,
                                    0,
                                    rebuilt,
                                    4 + oldSize,
                                    suffix.length
                            );

                            // Everything after the old padded string is moved to the new aligned
                            // offset, which fills exactly image.header bytes.
                            System.arraycopy(
                                    header,
                                    oldAligned,
                                    rebuilt,
                                    rewrittenAligned,
                                    image.sourceHeader
                                            - oldAligned
                            );

                            header = rebuilt;
                        }

                        final ByteBuffer head =
                                ByteBuffer.wrap(
                                        header
                                ).order(
                                        ByteOrder.LITTLE_ENDIAN
                                );

                        // Read again because header may now be the rewritten copy with the longer
                        // string.
                        final int nameLength =
                                head.getInt(0);

                        final int aligned =
                                ((nameLength
                                        + 3) & ~3)
                                        + 4;

                        // The +80 check keeps every patch below, up to the int at aligned + 76,
                        // inside the header.
                        if (nameLength < 0
                                || nameLength > 256
                                || aligned
                                + 80
                                > image.header) {

                            throw new IOException(
                                    "invalid texture header"
                            );
                        }

                        // These two patches flip the word right after the name. A large plan
                        // expects 1 there for format 25 and writes 0. A normal-map plan
                        // expects 0 and writes 1. Any other value is rejected rather than
                        // overwritten.
                        if (large
                                && image.format == 25) {

                            if (head.getInt(aligned)
                                    != 1) {

                                throw new IOException(
                                        "unexpected BC7 fallback"
                                );
                            }

                            head.putInt(aligned, 0);
                        }

                        if (normalMap) {

                            if (head.getInt(aligned) != 0) {

                                throw new IOException(
                                        "unexpected normal fallback"
                                );
                            }

                            head.putInt(aligned, 1);
                        }

                        // Converted plans overwrite these fields at fixed offsets after the
                        // string: the pixel length, the target, and a single byte for ignore.
                        if (converted) {

                            head.putInt(
                                    aligned + 12,
                                    image.pixels
                            );

                            head.putInt(
                                    aligned + 20,
                                    image.target
                            );

                            header[aligned + 30] =
                                    (byte) image.ignore;
                        }

                        // Every variant writes the lightmap value at aligned + 76 and the pixel
                        // length into the last 4 header bytes.
                        head.putInt(
                                aligned + 76,
                                image.lightmap
                        );

                        head.putInt(
                                image.header - 4,
                                image.pixels
                        );

                        // Without conversion, the collected picture bytes become the output pixels
                        // unchanged.
                        byte[] pixels =
                                image.image.data;

                        // The source is converted level by level into a new buffer of exactly
                        // image.pixels bytes; sourceLevel and targetLevel are the running offsets.
                        if (converted) {

                            pixels =
                                    new byte[image.pixels];

                            {

                                int sourceLevel = 0;
                                int targetLevel = 0;

                                for (
                                        int i = 0;
                                        i < image.mips;
                                        i++
                                ) {

                                    // Each level halves the size and never drops below 1. Example:
                                    // width 256 at level 9 gives 256 >> 9 = 0, which becomes 1.
                                    final int sourceWidth =
                                            Math.max(
                                                    1,
                                                    image.width
                                                            >> i
                                            );

                                    final int sourceHeight =
                                            Math.max(
                                                    1,
                                                    image.height
                                                            >> i
                                            );

                                    // Number of 4x4 blocks, rounding partial blocks up. Example:
                                    // 256x128 gives 64 * 32 = 2048 blocks.
                                    final int blocks =
                                            ((sourceWidth
                                                    + 3) / 4)
                                                    * (((sourceHeight
                                                    + 3) / 4));

                                    // Formats up to 4 are bytes per pixel; block formats use 8 or 16 bytes per 4x4 block.
                                    final int sourceMipSize;
                                    if (image.format <= 4) {
                                        sourceMipSize = sourceWidth * sourceHeight * image.format;
                                    } else {
                                        sourceMipSize = (image.format == 10 ? 8 : 16) * blocks;
                                    }

                                    final int targetSize;

                                    // Target 4 takes 4 bytes per pixel, targets 34 and 45 take 8
                                    // bytes per block, and any other target takes 16. Example:
                                    // 256x128 with target 45 gives 8 * 2048 = 16384 bytes.
                                    if (image.target == 4) {

                                        targetSize =
                                                sourceWidth
                                                        * sourceHeight
                                                        * 4;

                                    } else if (
                                            image.target == 34
                                                    || image.target == 45
                                    ) {

                                        targetSize =
                                                8
                                                        * blocks;

                                    } else {

                                        targetSize =
                                                16
                                                        * blocks;
                                    }

                                    // Each level must fit in what remains of the source picture
                                    // and of the output buffer, so copyOfRange and arraycopy stay
                                    // in bounds.
                                    if (sourceMipSize
                                            > image.image.size
                                            - sourceLevel

                                            || targetSize
                                            > image.pixels
                                            - targetLevel) {

                                        throw new IOException(
                                                "invalid texture mip"
                                        );
                                    }

                                    // Normal-map plans use a dedicated conversion that does not
                                    // take the source format; the others pass format and target.
                                    final byte[] level = normalMap
                                            ? SteamConvertedTextures.convertNormalMip(
                                            Arrays.copyOfRange(
                                                    image.image.data,
                                                    sourceLevel,
                                                    sourceLevel + sourceMipSize
                                            ),
                                            sourceWidth,
                                            sourceHeight,
                                            image.target
                                    )
                                            : SteamConvertedTextures.convertMip(
                                            Arrays.copyOfRange(
                                                    image.image.data,
                                                    sourceLevel,
                                                    sourceLevel + sourceMipSize
                                            ),
                                            sourceWidth,
                                            sourceHeight,
                                            image.format,
                                            image.target
                                    );

                                    // A null result or a result of the wrong length fails the
                                    // rebuild instead of producing a misaligned buffer.
                                    if (level == null
                                            || level.length
                                            != targetSize) {

                                        throw new IOException(
                                                "texture conversion failed"
                                        );
                                    }

                                    System.arraycopy(
                                            level,
                                            0,
                                            pixels,
                                            targetLevel,
                                            targetSize
                                    );

                                    sourceLevel += sourceMipSize;

                                    targetLevel += targetSize;
                                }

                                // Every level together must use the whole source picture and fill
                                // the whole output buffer, with no bytes left over.
                                if (sourceLevel
                                        != image.image.size
                                        || targetLevel
                                        != image.pixels) {

                                    throw new IOException(
                                            "texture mip sizes differ"
                                    );
                                }
                            }
                        }

                        // The digest covers exactly the bytes written below, in the same order, so
                        // a match confirms the written object.
                        final MessageDigest objectDigest =
                                digest();

                        objectDigest.update(
                                header
                        );

                        objectDigest.update(
                                pixels
                        );

                        // The 16 trailing zero bytes are part of the object and are included in
                        // the digest.
                        objectDigest.update(
                                new byte[16]
                        );

                        if (!MessageDigest.isEqual(
                                objectDigest.digest(),
                                image.objectHash
                        )) {

                            throw new IOException(
                                    "texture object differs"
                            );
                        }

                        // Checks that the target region in the copied base is all zero, so a write
                        // never overwrites base content.
                        fileOut.seek(
                                image.dst
                        );

                        // The same length that end covered when the plan was checked, so the
                        // region lies inside LENGTH.
                        int remaining =
                                image.header
                                        + image.pixels
                                        + 16;

                        while (remaining > 0) {

                            final int chunk = Math.min(
                                    remaining,
                                    65536
                            );

                            fileOut.readFully(
                                    bytes,
                                    0,
                                    chunk
                            );

                            for (
                                    int pad = 0;
                                    pad
                                            < chunk;
                                    pad++
                            ) {

                                if (bytes[pad] != 0) {

                                    throw new IOException(
                                            "texture target not blank"
                                    );
                                }
                            }

                            remaining -= chunk;
                        }

                        // The blank check moved the file pointer, so it returns to dst before
                        // writing.
                        fileOut.seek(
                                image.dst
                        );

                        fileOut.write(
                                header
                        );

                        fileOut.write(
                                pixels
                        );

                        fileOut.write(
                                new byte[16]
                        );
                    }

                    // The whole file is read again and hashed, so every write and the untouched
                    // base bytes are checked together.
                    if (fileOut.length() != LENGTH
                            || (!MessageDigest.isEqual(
                            fileHash(
                                    fileOut
                            ),
                            assetHash
                    ))) {

                        throw new IOException(
                                "partial shared1 asset differs"
                        );
                    }

                    // Synced and closed before the move so that the moved file is complete on
                    // disk; the try-with-resources close afterwards finds it already closed.
                    fileOut.getFD().sync();
                    fileOut.close();

                    // Without REPLACE_EXISTING the move fails if the destination appeared in the
                    // meantime, and the finally block then deletes the temporary file.
                    Files.move(
                            temporary,
                            destination
                    );

                    done = true;
                }

            } finally {

                // Runs on every failure path, including a failed move.
                if (!done) {

                    Files.deleteIfExists(
                            temporary
                    );
                }
            }
        }
    }

    /**
     * Every Java platform must provide SHA-256, so a missing algorithm is treated as an impossible
     * state.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Hashes the whole file from offset 0 to the end of file, whatever the current file pointer;
     * it leaves the pointer at the end.
     */
    private static byte[] fileHash(
            final RandomAccessFile file
    ) throws IOException {

        final MessageDigest digest =
                digest();

        final byte[] bytes = new byte[65536];

        file.seek(0);

        while (true) {

            final int read =
                    file.read(bytes);

            if (read == -1) {
                break;
            }

            // A zero-length read adds nothing and is skipped.
            if (read > 0) {
                digest.update(
                        bytes,
                        0,
                        read
                );
            }
        }

        return digest.digest();
    }

    /**
     * One plan record: the output placement and values, the two source textures, and the expected
     * digest of the rebuilt object.
     */
    private static final class Image {

        /**
         * Output offset where the header, pixels and 16 zero bytes are written.
         */
        int dst;

        int format;

        SteamExactTextures.Texture head;

        /**
         * Length of the output header; it differs from sourceHeader only when an alias suffix
         * changes the padded string length.
         */
        int header;

        int height;

        /**
         * Written as a single byte at aligned + 30 and limited to 0 or 1.
         */
        int ignore;

        SteamExactTextures.Texture image;

        /**
         * Written at aligned + 76; limited to 0 or 6, or also 4 for normal-map plans.
         */
        int lightmap;

        int mips;

        /**
         * Expected digest over the rebuilt header, the pixels and 16 zero bytes.
         */
        byte[] objectHash;

        /**
         * Output pixel byte count; it is also written into the last 4 header bytes and, for
         * converted plans, at aligned + 12.
         */
        int pixels;

        /**
         * Length of the header range read from entry 0, before any alias rewrite.
         */
        int sourceHeader;

        /**
         * 0 leaves the string as it is; 1 to 3 append an underscore and a digit, and 4 appends
         * "_asset".
         */
        int suffix;

        int target;

        int width;
    }
}
