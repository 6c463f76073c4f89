/*
 * Verifies that a supplied game ZIP is one of two recognized platform builds, then has several
 * helper restorers rebuild scene, audio, mesh, texture, animation and video data from a base OBB,
 * that ZIP and plan ZIPs. It checks each result's count and digests, writes everything into a
 * hidden staging directory beside the target, and moves that directory into place. The public
 * entry points differ only in which optional texture plans they require and which two flags they
 * pass to prepareInternal. All of them are static synchronized, so calls within one JVM run one at
 * a time. Output is published only after every check and write succeeds, and the staging tree is
 * removed afterwards whether or not the move happened.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Transactionally stages exact scene, audio, mesh, texture and animation records from a supported Steam ZIP. */
public final class SteamPreparationPrototype {
    /**
     * Expected SHA-256 digests, as lowercase hex, of the scene file and the shared asset file for
     * each of the two accepted platform builds; checkPlatform requires both digests to come from
     * the same pair.
     */
    private static final String LINUX_SCENE =
            "fe6e50ab3323b523dc53a4151fcc12dcf4d5fd0076d14b5150ba16dd64371551";
    private static final String WINDOWS_SCENE =
            "9fa2811a0dab3be720f1c626a12b6d8062e7219a60f513e10de9519f1339c93c";
    private static final String LINUX_ASSET =
            "d9c955e43af9151f4d9d4e3ae9328ff2582bde7a1c9aa4580ddb2ba95ad66b35";
    private static final String WINDOWS_ASSET =
            "64c5156116e20fe645acc133bfae7ab1fdd3a7bbc99f915559efc0640be0349a";

    /**
     * Returns a new SHA-256 instance on each call, because a MessageDigest keeps internal state
     * between updates. Every Java platform must provide this algorithm, so its absence is raised
     * as an AssertionError rather than an IOException.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Encodes bytes as lowercase hex, two characters per byte, high nibble first; for example,
     * byte 0xA7 (-89 as a Java byte) becomes 167 after & 0xff, giving 'a' from 167 >>> 4 = 10 and
     * '7' from the low nibble. The mask keeps negative bytes from sign-extending before the shift.
     */
    private static String hex(byte[] bytes) {
        final char[] digits = "0123456789abcdef".toCharArray();
        final char[] value = new char[bytes.length << 1];
        for (int i = 0; i < bytes.length; i++) {
            value[i * 2] = digits[(bytes[i] & 0xff) >>> 4];
            value[i * 2 + 1] = digits[bytes[i] & 0x0f];
        }
        return new String(value);
    }

    /**
     * Returns the archive prefix in front of lastSegment, or null if the name does not match. A
     * name equal to lastSegment gives the empty string, and a name ending in Dorritia_Data/ plus
     * lastSegment gives everything before lastSegment. For example, with level1, the name
     * game/Dorritia_Data/level1 yields game/Dorritia_Data/, so roots found for two different files
     * compare equal only when both sit in the same folder.
     */
    private static String rootFor(String name, String lastSegment) {
        if (name.equals(lastSegment)) {
            return "";
        }
        final String anchor = "Dorritia_Data/" + lastSegment;
        // The slash before the anchor in the suffix test stops a folder such as OtherDorritia_Data
        // from matching.
        if (name.equals(anchor) || name.endsWith("/" + anchor)) {
            return name.substring(0, name.length() - lastSegment.length());
        }
        return null;
    }

    /**
     * Hashes one archive entry with SHA-256 while enforcing its declared size. The entry must not
     * be a directory, and its declared size must lie in (0, maximum], so an unknown size of -1 is
     * rejected. The streamed byte count may never pass maximum, and at the end it must equal the
     * declared size exactly.
     */
    private static String hashEntry(ZipFile archive, ZipEntry entry, long maximum)
            throws IOException {
        if (entry == null || entry.isDirectory() || entry.getSize() <= 0
                || entry.getSize() > maximum) {
            throw new IOException("invalid Steam entry");
        }
        final MessageDigest output = digest();
        final byte[] buffer = new byte[65536];
        long total = 0;
        try (InputStream input = archive.getInputStream(entry)) {
            // Zero-length reads are skipped without counting; the loop ends only at end of stream
            // (-1).
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (read == 0) {
                    continue;
                }
                total += read;
                // Checked after every read, so a stream that inflates beyond its header is cut
                // off; with a 32 MiB maximum, reaching 32 MiB plus one byte stops here.
                if (total > maximum) {
                    throw new IOException("Steam entry too large");
                }
                output.update(buffer, 0, read);
            }
        }
        // This catches short streams and also long ones that stayed under maximum; for example, a
        // declared size of 10 with 20 bytes streamed passes the check above but fails here.
        if (total != entry.getSize()) {
            throw new IOException("truncated Steam entry");
        }
        return hex(output.digest());
    }

    /** Validates a recognized Steam payload, rejecting mixed, duplicate or unsafe archive records. */
    private static void checkPlatform(File zip) throws IOException {
        // The ZIP itself must be a non-empty regular file of at most 1 GiB (1L << 30 bytes) before
        // it is opened.
        if (!zip.isFile() || zip.length() <= 0 || zip.length() > (1L << 30)) {
            throw new IOException("invalid Steam ZIP size");
        }
        try (ZipFile archive = new ZipFile(zip)) {
            // Every entry name seen so far, used both to reject duplicate names and to cap the
            // archive at 20000 entries.
            final Set<String> names = new HashSet<>();
            ZipEntry scene = null;
            ZipEntry assets = null;
            String sceneRoot = null;
            String assetRoot = null;
            for (Enumeration<? extends ZipEntry> entries = archive.entries();
                    entries.hasMoreElements(); ) {
                final ZipEntry entry = entries.nextElement();
                final String name = entry.getName();
                // The size test runs before add, so the 20001st entry fails. Names are also
                // refused if they start with a slash, contain a backslash or colon, or were seen
                // before.
                if (names.size() >= 20000 || name.startsWith("/") || name.indexOf('\\') >= 0
                        || name.indexOf(':') >= 0 || !names.add(name)) {
                    throw new IOException("unsafe or duplicate ZIP entry");
                }
                // Empty segments come from doubled slashes. String.split drops trailing empty
                // strings, so a single trailing slash does not produce one. Segments of . and ..
                // are refused outright.
                for (String segment : name.split("/")) {
                    if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) {
                        throw new IOException("unsafe ZIP path");
                    }
                }
                // The two tests look for different final segments, so one entry can match at most
                // one of them; each may be found at most once here.
                String root = rootFor(name, "level1");
                if (root != null) {
                    if (scene != null) {
                        throw new IOException("multiple scene roots");
                    }
                    scene = entry;
                    sceneRoot = root;
                }
                root = rootFor(name, "sharedassets1.assets");
                if (root != null) {
                    if (assets != null) {
                        throw new IOException("multiple asset roots");
                    }
                    assets = entry;
                    assetRoot = root;
                }
            }
            // Both files must be present and share one prefix, so a scene from one folder cannot
            // be paired with assets from another. sceneRoot is set whenever scene is, so equals
            // cannot throw here.
            if (scene == null || assets == null || !sceneRoot.equals(assetRoot)) {
                throw new IOException("conflicting Steam roots");
            }
            // The caps are 32 MiB for the scene and 64 MiB for the asset file (32L << 20 and 64L
            // << 20 bytes).
            final String sceneHash = hashEntry(archive, scene, 32L << 20);
            final String assetHash = hashEntry(archive, assets, 64L << 20);
            // Only a matching pair from one platform passes; a Linux scene with a Windows asset
            // file sets neither flag and is reported as mixed.
            final boolean linux = sceneHash.equals(LINUX_SCENE) && assetHash.equals(LINUX_ASSET);
            final boolean windows = sceneHash.equals(WINDOWS_SCENE)
                    && assetHash.equals(WINDOWS_ASSET);
            if (!linux && !windows) {
                throw new IOException("incompatible or mixed Steam platforms");
            }
        }
    }

    /**
     * Deletes a file or directory tree depth-first, removing files as they are visited and each
     * directory after its contents. A path that does not exist, as after a successful move,
     * returns at once. walkFileTree is called without FOLLOW_LINKS, so symbolic links are not
     * followed.
     */
    private static void removeTree(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException exception)
                    throws IOException {
                // A directory whose listing failed is reported instead of being deleted.
                if (exception != null) {
                    throw exception;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Creates the directory, which must not exist yet, and writes each map entry as one file named
     * by its key. Each file is then read back and its SHA-256 compared with the source bytes.
     * Names containing a separator, or equal to . or .., are refused so that every file stays
     * directly inside the directory. CREATE_NEW makes a pre-existing file an error rather than
     * overwriting it. An empty map yields an empty directory.
     */
    private static void writeSet(Path directory, Map<String, byte[]> values) throws IOException {
        Files.createDirectory(directory);
        for (Map.Entry<String, byte[]> entry : values.entrySet()) {
            final String name = entry.getKey();
            if (name.contains("/") || name.contains("\\") || name.equals(".")
                    || name.equals("..")) {
                throw new IOException("invalid output name");
            }
            final Path output = directory.resolve(name);
            Files.write(output, entry.getValue(),
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            // A new digest instance is used for each side of the comparison, and
            // MessageDigest.isEqual compares the two results.
            if (!MessageDigest.isEqual(digest().digest(Files.readAllBytes(output)),
                    digest().digest(entry.getValue()))) {
                throw new IOException("staged file differs");
            }
        }
    }

    /** Stages a new output directory only when all required source provisions succeed. */
    public static synchronized void prepare(File baseObb, File steamZipFile,
            File scenePlanZipFile, File audioPlanZipFile, File meshPlanZipFile,
            File texturePlanZipFile, File animationPlanZipFile,
            File outputDirectory) throws IOException {
        // With no converted or extra plan and both flags false, only the base categories and video
        // are staged, and exactly 25 animations are required.
        prepareInternal(baseObb, steamZipFile, scenePlanZipFile, audioPlanZipFile,
                meshPlanZipFile, texturePlanZipFile, animationPlanZipFile,
                null, null, outputDirectory, false, false);
    }

    /** Stages assets plus converted textures. */
    public static synchronized void prepareWithConvertedTextures(File baseObb, File steamZipFile,
            File scenePlanZipFile, File audioPlanZipFile, File meshPlanZipFile,
            File texturePlanZipFile, File animationPlanZipFile,
            File convertedTexturePlanZipFile, File outputDirectory) throws IOException {
        // Rejected up front because prepareInternal treats a null plan as "no converted textures"
        // and would otherwise produce the plain output.
        if (convertedTexturePlanZipFile == null) {
            throw new IOException("missing converted texture plan");
        }
        prepareInternal(baseObb, steamZipFile, scenePlanZipFile, audioPlanZipFile,
                meshPlanZipFile, texturePlanZipFile, animationPlanZipFile,
                convertedTexturePlanZipFile, null, outputDirectory, false, false);
    }

    /** Stages assets plus converted and derived extra textures. */
    public static synchronized void prepareWithDerivedTextures(File baseObb, File steamZipFile,
            File scenePlanZipFile, File audioPlanZipFile, File meshPlanZipFile,
            File texturePlanZipFile, File animationPlanZipFile,
            File convertedTexturePlanZipFile, File extraTexturePlanZipFile, File outputDirectory)
            throws IOException {
        // Both plans are required. derivedPrivateTextures is true here, so extras go through
        // SteamExtraTextures.restore into derived-extra-textures, while the animation count stays
        // at 25.
        if (convertedTexturePlanZipFile == null || extraTexturePlanZipFile == null) {
            throw new IOException("missing texture plan");
        }
        prepareInternal(baseObb, steamZipFile, scenePlanZipFile, audioPlanZipFile,
                meshPlanZipFile, texturePlanZipFile, animationPlanZipFile,
                convertedTexturePlanZipFile, extraTexturePlanZipFile, outputDirectory, false, true);
    }

    /**
     * Stages the private diagnostic configuration with the full animation set.
     */
    public static synchronized void preparePrivateAnimationDiagnostic(File baseObb,
            File steamZipFile, File scenePlanZipFile, File audioPlanZipFile,
            File meshPlanZipFile, File texturePlanZipFile, File animationPlanZipFile,
            File outputDirectory) throws IOException {
        // Setting privateAnimationDiagnostic raises the required animation count from 25 to 108;
        // no texture plans are used.
        prepareInternal(baseObb, steamZipFile, scenePlanZipFile, audioPlanZipFile,
                meshPlanZipFile, texturePlanZipFile, animationPlanZipFile,
                null, null, outputDirectory, true, false);
    }

    /**
     * Stages the private diagnostic configuration with the full animation set, converted
     * textures and private extra textures.
     */
    public static synchronized void preparePrivateExtendedDiagnostic(File baseObb,
            File steamZipFile, File scenePlanZipFile, File audioPlanZipFile,
            File meshPlanZipFile, File texturePlanZipFile, File animationPlanZipFile,
            File convertedTexturePlanZipFile, File extraTexturePlanZipFile,
            File outputDirectory) throws IOException {
        // Both plans are required, and derivedPrivateTextures stays false. Extras therefore come
        // from restorePrivateDiagnostic into private-extra-textures, and 108 animations are
        // required.
        if (convertedTexturePlanZipFile == null || extraTexturePlanZipFile == null) {
            throw new IOException("missing texture plan");
        }
        prepareInternal(baseObb, steamZipFile, scenePlanZipFile, audioPlanZipFile,
                meshPlanZipFile, texturePlanZipFile, animationPlanZipFile,
                convertedTexturePlanZipFile, extraTexturePlanZipFile, outputDirectory, true, false);
    }

    /**
     * Works in three phases: validate the target path, restore and check every data set in memory,
     * then stage and publish. No file is created until every restorer has returned and every count
     * and overlap test has passed, so a rejected input creates no directory.
     * privateAnimationDiagnostic changes only the expected animation count. derivedPrivateTextures
     * chooses the extra-texture restorer and folder name, and it matters only when an extra plan
     * is given.
     */
    private static void prepareInternal(File baseObb, File steamZipFile,
            File scenePlanZipFile, File audioPlanZipFile, File meshPlanZipFile,
            File texturePlanZipFile, File animationPlanZipFile,
            File convertedTexturePlanZipFile, File extraTexturePlanZipFile,
            File outputDirectory, boolean privateAnimationDiagnostic,
            boolean derivedPrivateTextures) throws IOException {
        // Making the path absolute means getParent is defined even for a relative name such as
        // out, which resolves against the working directory.
        final Path output = outputDirectory.toPath().toAbsolutePath();
        final Path parent = output.getParent();
        // The target must not exist in any form. NOFOLLOW_LINKS makes a dangling symbolic link
        // count as existing.
        if (parent == null || !Files.isDirectory(parent)
                || Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("output must be a new directory");
        }

        // The platform check runs before any restorer reads the ZIP, so an unrecognized or mixed
        // archive is rejected before any reconstruction work.
        checkPlatform(steamZipFile);
        final Map<String, byte[]> scenes = SteamSceneValues.restore(
                baseObb, steamZipFile, scenePlanZipFile);
        // Exactly three scenes must come back, and each named scene must match its fixed SHA-256
        // digest; together with the size test, this rules out extra or substituted scene keys.
        if (scenes.size() != 3) {
            throw new IOException("incomplete scene reconstruction");
        }
        final String[][] sceneHashes = {
            {"level1", "164012e485062f572bba37de85aafe42a494810202d80e13d4f72dbf20ce24dc"},
            {"level2", "bbee6f3c886a795f0029626ed62ccc6d569fca3ce9ee821876619d3009a55dea"},
            {"level4", "665e167cbcc2fd9c43c46e1d2c84f83c6ca9e0ad6c9756f439e10b90d5758972"}
        };
        for (String[] entry : sceneHashes) {
            if (!scenes.containsKey(entry[0])
                    || !hex(digest().digest(scenes.get(entry[0]))).equals(entry[1])) {
                throw new IOException("incomplete scene reconstruction");
            }
        }
        // Each restorer receives the same base OBB and game ZIP plus its own plan; an IOException
        // from any of them ends the call before staging.
        final Map<String, byte[]> audio = SteamAudioResources.restore(
                baseObb, steamZipFile, audioPlanZipFile);
        final Map<String, byte[]> meshes = SteamMeshResources.restore(
                baseObb, steamZipFile, meshPlanZipFile);
        final Map<String, byte[]> textures = SteamExactTextures.restore(
                baseObb, steamZipFile, texturePlanZipFile);
        final Map<String, byte[]> animations = SteamAnimationResources.restore(
                baseObb, steamZipFile, animationPlanZipFile);
        // Without a plan this set is empty, so the disjointness test against it in the
        // extra-texture check always passes.
        final Map<String, byte[]> convertedTextures = convertedTexturePlanZipFile == null
                ? Collections.emptyMap()
                : SteamConvertedTextures.restore(
                        baseObb, steamZipFile, convertedTexturePlanZipFile);
        final Map<String, byte[]> extraTextures;
        if (extraTexturePlanZipFile == null) {
            extraTextures = Collections.emptyMap();
        } else {
            // The flag is true only when called from prepareWithDerivedTextures.
            extraTextures = derivedPrivateTextures
                    ? SteamExtraTextures.restore(
                            baseObb, steamZipFile, extraTexturePlanZipFile)
                    : SteamExtraTextures.restorePrivateDiagnostic(
                            baseObb, steamZipFile, extraTexturePlanZipFile);
        }
        // The video clip is taken from the game ZIP alone, with no plan.
        final byte[] bufferingClip = SteamBufferingClip.extract(steamZipFile);
        // Fixed counts per category: 126 audio, 50 meshes, 56 exact textures, and 108 or 25
        // animations depending on the diagnostic flag. With no optional plans this gives 3 + 126 +
        // 50 + 56 + 25 + 1 = 261 staged files.
        if (audio.size() != 126 || meshes.size() != 50 || textures.size() != 56
                || animations.size() != (privateAnimationDiagnostic ? 108 : 25)) {
            throw new IOException("incompatible animation scope or incomplete prepared data");
        }
        // Converted textures must number 53 and share no file name with the exact textures.
        if (convertedTexturePlanZipFile != null
                && (convertedTextures.size() != 53
                || !Collections.disjoint(textures.keySet(), convertedTextures.keySet()))) {
            throw new IOException("incomplete or overlapping converted textures");
        }
        // Extras must number 25 and be disjoint from both other texture sets; in the extended
        // diagnostic this makes 3 + 126 + 50 + 56 + 108 + 53 + 25 + 1 = 422 files.
        if (extraTexturePlanZipFile != null
                && (extraTextures.size() != 25
                || !Collections.disjoint(textures.keySet(), extraTextures.keySet())
                || !Collections.disjoint(
                        convertedTextures.keySet(), extraTextures.keySet()))) {
            throw new IOException("incomplete or overlapping private textures");
        }

        // Staging happens in the target's own parent under a dot-prefixed unique name, so
        // partially written data never appears under the target name and the final move stays
        // within one directory.
        final Path staging = Files.createTempDirectory(parent, ".evsanor-preparation-");
        try {
            // Each writeSet call creates its own subfolder; a failure in any of them skips the
            // move and goes straight to the finally block.
            writeSet(staging.resolve("scenes"), scenes);
            writeSet(staging.resolve("audio"), audio);
            writeSet(staging.resolve("meshes"), meshes);
            writeSet(staging.resolve("textures"), textures);
            writeSet(staging.resolve("animations"), animations);
            if (convertedTexturePlanZipFile != null) {
                writeSet(staging.resolve("converted-textures"), convertedTextures);
            }
            if (extraTexturePlanZipFile != null) {
                writeSet(staging.resolve(derivedPrivateTextures
                        ? "derived-extra-textures" : "private-extra-textures"), extraTextures);
            }
            // The video folder holds the single clip under a fixed file name.
            writeSet(staging.resolve("video"),
                    Collections.singletonMap("Buffering3.webm", bufferingClip));
            // Without REPLACE_EXISTING, Files.move fails if the target appeared in the meantime,
            // and an existing target is left as it was.
            Files.move(staging, output);
        } finally {
            // After a successful move, staging no longer exists and removeTree returns at once;
            // after a failure, it deletes the partial tree. An exception thrown here replaces any
            // exception already thrown from the try block.
            removeTree(staging);
        }
    }

    /**
     * Not instantiable; every entry point is static.
     */
    private SteamPreparationPrototype() {
    }
}
