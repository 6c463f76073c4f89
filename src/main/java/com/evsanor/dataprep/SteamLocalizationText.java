/*
 * Rebuilds localization bundles from a Steam build archive using a binary plan whose hex digest
 * must equal one of two fixed values. restore first scans the archive for a single Linux or
 * Windows localization root. Then, for each locale in the plan, it inflates a blank locale image,
 * decodes the matching Steam bundle's LZ4 block with lz4, copies translated ranges into the
 * blank's zero-filled gaps and repacks the result with a template bundle. Every intermediate is
 * compared against a 32-byte digest from the plan, and any mismatch raises IOException. Outputs go
 * into a fresh hidden temporary directory beside the target and are moved onto the target only
 * after the whole plan is consumed; on failure that directory is emptied and removed.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class SteamLocalizationText {
    /**
     * Hex digests of the only two accepted plan files; the first selects 17 locales and the second
     * 18, and that count must also match the one stored in the plan header.
     */
    private static final String PLAN =
            "99a68d678b9d6a0489e652310c0e6269ccf4ba45148de1ab9aa34e03a54ac715";
    private static final String COMPLETE_PLAN =
            "7370ba9be776c156d5a12ae235bf7be8c11f23fc5ba3fc988a928acb807a6888";
    /**
     * The one bundle name outside the string-table pattern that both the archive scan and the
     * plan's name check accept.
     */
    private static final String SHARED =
            "localization-assets-shared_assets_all.bundle";

    /**
     * Inflates zlib-wrapped deflate data into exactly length bytes; the stream must finish at that
     * size and leave no unread input. A zero-count step (starved or dictionary-needing input) ends
     * the loop, and the final check then rejects it.
     */
    private static byte[] inflate(byte[] source, int length)
            throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(source);
        byte[] output = new byte[length];
        try {
            int written = 0;
            while (!inflater.finished() && written < length) {
                int count = inflater.inflate(
                        output,
                        written,
                        length - written
                );
                if (count == 0) {
                    break;
                }
                written += count;
            }
            if (
                    !inflater.finished() ||
                            written != length ||
                            inflater.getRemaining() != 0
            ) {
                throw new IOException("invalid blank locale");
            }
            return output;
        } catch (DataFormatException failure) {
            throw new IOException("invalid blank locale", failure);
        } finally {
            // end releases the inflater's native memory on every path, including the exception
            // ones.
            inflater.end();
        }
    }

    // Decodes a raw LZ4 block starting at offset; the output must fill exactly length bytes.
    static byte[] lz4(byte[] source, int offset, int length)
            throws IOException {
        byte[] output = new byte[length];
        int input = offset;
        int target = 0;

        // Each sequence is a token whose high nibble counts literals and whose low nibble is the
        // match length minus 4, followed by the literals, a little-endian two-byte back distance
        // and optional extra length bytes; for example, token 0x31 copies 3 literals and then a
        // 5-byte match.
        while (input < source.length) {
            int token = source[input++] & 0xff;
            int literals = token >>> 4;
            // A nibble of 15 means further length bytes follow, each added until one is below 255;
            // for example, 15, 255, 10 gives 280. Comparing against length minus value before
            // adding keeps the sum within length and clear of int overflow.
            if (literals == 15) {
                int value;
                do {
                    if (input >= source.length) {
                        throw new IOException("truncated LZ4 literal");
                    }
                    value = source[input++] & 0xff;
                    if (literals > length - value) {
                        throw new IOException("LZ4 literal overflow");
                    }
                    literals += value;
                } while (value == 255);
            }
            // Rejects literals that would read past the source or write past the expected output
            // size.
            if (
                    literals > source.length - input ||
                            literals > length - target
            ) {
                throw new IOException("invalid LZ4 literals");
            }
            System.arraycopy(source, input, output, target, literals);
            input += literals;
            target += literals;

            // The last sequence carries literals only.
            if (input == source.length) {
                break;
            }
            if (source.length - input < 2) {
                throw new IOException("truncated LZ4 offset");
            }
            // The distance counts back from the current output position; zero, or a distance
            // reaching before the start of the output, is rejected.
            int distance = (source[input] & 0xff) |
                    ((source[input + 1] & 0xff) << 8);
            input += 2;
            if (distance == 0 || distance > target) {
                throw new IOException("invalid LZ4 offset");
            }
            int matchLength = token & 0xf;
            matchLength += 4;
            // A nibble of 15 plus the implied 4 gives 19, which signals extra match-length bytes,
            // read like the literal extension.
            if (matchLength == 19) {
                while (true) {
                    if (input >= source.length) {
                        throw new IOException("truncated LZ4 match");
                    }
                    int value = source[input++] & 0xff;
                    if (matchLength > length - value) {
                        throw new IOException("LZ4 match overflow");
                    }
                    matchLength += value;
                    if (value != 255) {
                        break;
                    }
                }
            }
            if (matchLength > length - target) {
                throw new IOException("invalid LZ4 match");
            }
            // Copies byte by byte because a distance shorter than the match overlaps bytes written
            // in this same loop; for example, distance 1 with length 6 repeats the last byte six
            // times.
            for (int copy = 0; copy < matchLength; ++copy) {
                output[target + copy] = output[
                        target - distance + copy
                        ];
            }
            target += matchLength;
        }
        // The block must decode to exactly length bytes and consume every source byte from offset
        // to the end.
        if (target != length || input != source.length) {
            throw new IOException("invalid LZ4 output");
        }
        return output;
    }

    /**
     * Reads a big-endian int and bounds it to 0..maximum, so every plan count, size and offset is
     * non-negative and capped before it sizes an allocation or an index.
     */
    private static int number(DataInputStream input, int maximum)
            throws IOException {
        int value = input.readInt();
        if (value < 0 || value > maximum) {
            throw new IOException("invalid localization plan");
        }
        return value;
    }

    /**
     * Requires that target does not exist yet and that its parent is an existing directory; on
     * success target becomes a directory holding one repacked bundle per plan locale.
     */
    public static void restore(File apk, File planFile, File target)
            throws IOException {
        // The plan is read whole with 8,388,608 passed as the size bound, then hashed so that only
        // the two recognised plans are accepted.
        byte[] plan = SteamExactTextures.file(planFile, 8_388_608);
        String planHash = SteamExactTextures.hex(
                SteamExactTextures.hash(plan)
        );
        int locales;
        if (planHash.equals(PLAN)) {
            locales = 17;
        } else if (planHash.equals(COMPLETE_PLAN)) {
            locales = 18;
        } else {
            locales = 0;
        }
        if (locales == 0) {
            throw new IOException("incompatible localization plan");
        }

        Path destination = target.toPath().toAbsolutePath();
        Path parent = destination.getParent();
        // NOFOLLOW_LINKS makes even a dangling symbolic link at the target count as existing.
        if (
                parent == null ||
                        !Files.isDirectory(parent) ||
                        Files.exists(
                                destination,
                                LinkOption.NOFOLLOW_LINKS
                        )
        ) {
            throw new IOException("output must be new");
        }
        // The temporary directory is created in the target's parent, so the final move stays
        // within that same directory.
        Path temporary = Files.createTempDirectory(
                parent,
                ".evsanor-locale-"
        );
        boolean published = false;
        try (
                ZipFile archive = new ZipFile(apk);
                DataInputStream input = new DataInputStream(
                        new ByteArrayInputStream(plan)
                )
        ) {
            // The plan header is the eight ASCII bytes OBLOC001 followed by a locale count, which
            // must equal the count chosen from the digest.
            if (
                    !Arrays.equals(
                            SteamExactTextures.bytes(input, 8),
                            new byte[]{
                                    'O', 'B',
                                    'L', 'O',
                                    'C', '0',
                                    '0', '1'
                            }
                    ) || input.readInt() != locales
            ) {
                throw new IOException("invalid localization plan");
            }

            // entries maps a bundle file name (the part after the root) to its ZIP entry, names
            // detects repeated entry names, and root with rootIndex record the single accepted
            // localization root.
            Map<String, ZipEntry> entries = new HashMap<>();
            Enumeration<? extends ZipEntry> zipEntries =
                    archive.entries();
            Set<String> names = new HashSet<>();
            String root = null;
            int rootIndex = -1;
            while (zipEntries.hasMoreElements()) {
                ZipEntry item = zipEntries.nextElement();
                String name = item.getName();
                // Caps the archive at 20,000 entries and rejects absolute names, backslashes,
                // colons and repeated names before any name is used as a key.
                if (
                        names.size() >= 20_000 ||
                                name.startsWith("/") ||
                                name.indexOf('\\') >= 0 ||
                                name.indexOf(':') >= 0 ||
                                !names.add(name)
                ) {
                    throw new IOException("unsafe Steam ZIP");
                }
                // split drops trailing empty strings, so a directory entry ending in a slash
                // passes, while a doubled slash yields an empty component and is rejected.
                for (String component : name.split("/")) {
                    if (
                            component.isEmpty() ||
                                    component.equals(".") ||
                                    component.equals("..")
                    ) {
                        throw new IOException("unsafe Steam path");
                    }
                }
                // Index 0 is the Linux root and index 1 the Windows root; this order selects which
                // of the plan's two source descriptions is used later.
                String[] roots = {
                        "StreamingAssets/aa/StandaloneLinux64/",
                        "StreamingAssets/aa/StandaloneWindows64/"
                };
                for (
                        int searchIndex = 0;
                        searchIndex < roots.length;
                        ++searchIndex
                ) {
                    int marker = name.indexOf(roots[searchIndex]);
                    if (marker < 0) {
                        continue;
                    }
                    String key = name.substring(
                            marker + roots[searchIndex].length()
                    );
                    // Only a string-table bundle or the shared bundle directly under the root is
                    // taken; nested paths are skipped.
                    if (
                            (!key.startsWith(
                                    "localization-string-tables-"
                            ) &&
                                    !key.equals(SHARED)) ||
                                    key.indexOf('/') >= 0
                    ) {
                        continue;
                    }
                    String entryRoot =
                            SteamExactTextures.rootFor(
                                    name,
                                    roots[searchIndex] + key
                            );
                    // A null result from rootFor skips the entry. Otherwise every accepted entry
                    // must agree on the root string and the platform index, and a second entry
                    // with the same key is a conflict. Because of short-circuiting, put only runs
                    // once the first two tests pass.
                    if (entryRoot != null) {
                        if (
                                (root != null && !root.equals(entryRoot)) ||
                                        (rootIndex >= 0 && rootIndex != searchIndex) ||
                                        entries.put(key, item) != null
                        ) {
                            throw new IOException(
                                    "conflicting Steam localization roots"
                            );
                        }
                        root = entryRoot;
                        rootIndex = searchIndex;
                    }
                }
            }
            // rootIndex stays -1 when no qualifying entry was found under either root.
            if (rootIndex < 0) {
                throw new IOException(
                        "missing Steam localization"
                );
            }

            Set<String> archived = new HashSet<>();
            for (
                    int index = 0;
                    index < locales;
                    ++index
            ) {
                // Each locale record begins with an ASCII name of up to 256 bytes, which is
                // checked against the bundle name pattern and for repeats within the plan.
                String name = new String(
                        SteamExactTextures.bytes(
                                input,
                                number(input, 256)
                        ),
                        StandardCharsets.US_ASCII
                );
                if (
                        !name.matches(
                                "localization-string-tables-[A-Za-z0-9_()\\-]+\\.bundle"
                        ) &&
                                !name.equals(SHARED)
                ) {
                    throw new IOException(
                            "invalid localization name"
                    );
                }
                if (!archived.add(name)) {
                    throw new IOException("invalid localization name");
                }
                // Sizes are capped at 2,097,152 and the range count at 10,000; the compressed
                // blank locale follows the two 32-byte digests.
                int uncompressed = number(input, 2_097_152);
                int compressed = number(input, 2_097_152);
                int ranges = number(input, 10_000);
                byte[] blankHash =
                        SteamExactTextures.bytes(input, 32);
                byte[] restoredHash =
                        SteamExactTextures.bytes(input, 32);
                byte[] inflated = inflate(
                        SteamExactTextures.bytes(
                                input,
                                compressed
                        ),
                        uncompressed
                );
                // The inflated blank must match its digest before any range is filled into it.
                if (
                        !Arrays.equals(
                                SteamExactTextures.hash(inflated),
                                blankHash
                        )
                ) {
                    throw new IOException(
                            "blank locale differs"
                    );
                }
                // A template bundle of at most 8,192 bytes, later combined with the restored data
                // by SteamUnityFsRepack.repack.
                int bundleSize = number(input, 8192);
                byte[] bundle = SteamExactTextures.bytes(
                        input,
                        bundleSize
                );
                // One source block description per Steam root (Linux, Windows).
                int[] sourceLengths = new int[2];
                int[] offsets = new int[2];
                int[] lz4Lengths = new int[2];
                byte[][] compressedHashes = new byte[2][];
                byte[][] uncompressedHashes = new byte[2][];
                for (
                        int source = 0;
                        source < 2;
                        ++source
                ) {
                    sourceLengths[source] = number(
                            input,
                            2_097_152
                    );
                    offsets[source] = number(
                            input,
                            2_097_152
                    );
                    lz4Lengths[source] = number(
                            input,
                            2_097_152
                    );
                    compressedHashes[source] =
                            SteamExactTextures.bytes(
                                    input,
                                    32
                            );
                    uncompressedHashes[source] =
                            SteamExactTextures.bytes(
                                    input,
                                    32
                            );
                    // An offset equal to the source length is allowed and leaves nothing for lz4
                    // to decode.
                    if (offsets[source] > sourceLengths[source]) {
                        throw new IOException("invalid source block");
                    }
                }
                // Both descriptions are always read to keep the plan stream aligned, but only the
                // one at rootIndex is checked against the archived bundle.
                ZipEntry sourceEntry = entries.get(name);
                byte[] source = SteamExactTextures.entry(
                        archive,
                        sourceEntry,
                        2_097_152
                );
                if (
                        source.length != sourceLengths[rootIndex] ||
                                !Arrays.equals(
                                        SteamExactTextures.hash(source),
                                        compressedHashes[rootIndex]
                                )
                ) {
                    throw new IOException(
                            "Steam localization differs"
                    );
                }
                // Decoding starts at the plan's offset inside the archived bundle, skipping any
                // bytes before it.
                byte[] translated = lz4(
                        source,
                        offsets[rootIndex],
                        lz4Lengths[rootIndex]
                );
                if (
                        !Arrays.equals(
                                SteamExactTextures.hash(translated),
                                uncompressedHashes[rootIndex]
                        )
                ) {
                    throw new IOException(
                            "Steam locale block differs"
                    );
                }
                // Copy each translated range into a zero-filled range of the blank locale.
                for (
                        int range = 0;
                        range < ranges;
                        ++range
                ) {
                    // Each range reads both platform offsets, each bounded by that platform's
                    // decoded length, and uses the one that matches rootIndex.
                    int decompressedOffset = number(
                            input,
                            uncompressed
                    );
                    int length = number(
                            input,
                            uncompressed
                    );
                    int linuxOffset = number(
                            input,
                            lz4Lengths[0]
                    );
                    int windowsOffset = number(
                            input,
                            lz4Lengths[1]
                    );
                    int translatedOffset = rootIndex == 0
                            ? linuxOffset
                            : windowsOffset;
                    // The bounds use subtraction to avoid int overflow: with uncompressed 1000 and
                    // length 100, offset 900 passes but 901 fails, since 901 > 900.
                    if (
                            length == 0 ||
                                    decompressedOffset > uncompressed - length ||
                                    translatedOffset > translated.length - length
                    ) {
                        throw new IOException(
                                "invalid locale range"
                        );
                    }
                    // Every target byte in the blank must be zero, so a range cannot overwrite
                    // content the blank already carries.
                    for (
                            int at = 0;
                            at < length;
                            ++at
                    ) {
                        if (inflated[
                                decompressedOffset + at
                                ] != 0) {
                            throw new IOException(
                                    "locale range not blank"
                            );
                        }
                    }
                    System.arraycopy(
                            translated,
                            translatedOffset,
                            inflated,
                            decompressedOffset,
                            length
                    );
                }
                // The filled image must match the plan's restored digest before it is repacked and
                // written.
                if (
                        !Arrays.equals(
                                SteamExactTextures.hash(inflated),
                                restoredHash
                        )
                ) {
                    throw new IOException(
                            "restored locale differs"
                    );
                }
                // CREATE_NEW makes a repeated output name fail rather than overwrite an earlier
                // file.
                Path output = temporary.resolve(name);
                Files.write(
                        output,
                        SteamUnityFsRepack.repack(
                                bundle,
                                inflated
                        ),
                        StandardOpenOption.CREATE_NEW
                );
            }
            // The plan must end exactly after the last locale record.
            if (input.read() != -1) {
                throw new IOException(
                        "trailing locale data"
                );
            }
            // Publishing is a single move of the whole directory; without REPLACE_EXISTING the
            // move fails if the target has appeared since the earlier check.
            Files.move(temporary, destination);
            published = true;
        } finally {
            // Cleanup deletes the direct children of the temporary directory, which is the only
            // place restore writes files, and then the directory itself.
            if (!published) {
                try (DirectoryStream<Path> contents =
                             Files.newDirectoryStream(temporary)) {
                    for (
                            Path item : contents
                    ) {
                        Files.deleteIfExists(item);
                    }
                }
                Files.deleteIfExists(temporary);
            }
        }
    }

    private SteamLocalizationText() {
    }
}
