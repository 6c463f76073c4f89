/*
 * Checks a zip archive of game data for exactly one sharedassets1.assets, one
 * sharedassets1.assets.resS and one copy of each bundle named in OriginalLocalizationManifest,
 * each with the expected size, CRC and SHA-256. valid gives only a yes or no. problem runs an
 * equivalent scan but names the first file that is missing or wrong. looksLikeSteamZip only checks
 * that the two asset files are present by name. Each method opens the archive on its own and
 * shares no state, so they can be called in any order. Content checks go through
 * OriginalZipContentCheck.
 */
package com.dorritia.launcher;

import java.io.File;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class OriginalGameDataValidator {
    /**
     * Result of problem. It names the file by its bare name with no directory, even when it sits
     * under a platform or Dorritia_Data folder.
     */
    static final class Problem {
        final String file;
        /**
         * True when no usable entry was found; false when the entry exists but its size or content
         * is wrong.
         */
        final boolean missing;

        Problem(String file, boolean missing) {
            this.file = file;
            this.missing = missing;
        }
    }

    /**
     * Returns null when no single file can be named. That happens when every check passes, and
     * also when the scan rejects the archive for entry count, path form, a repeated name or a
     * second match, or when an exception escapes. Otherwise the first failure wins, in this order:
     * presence of assets, then resS, then each bundle in manifest order; then the size of assets
     * and resS; then their hashes; then each bundle's size and hash.
     */
    static Problem problem(File zipFile) {
        String[] bundles = OriginalLocalizationManifest.BUNDLES;
        ZipEntry[] bundleEntries = new ZipEntry[bundles.length];
        boolean[] windowsBundle = new boolean[bundles.length];
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            ZipEntry assets = null;
            ZipEntry resS = null;
            Set<String> seen = new HashSet<>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Reject oversized archives, unsafe paths and duplicate names
                if (seen.size() >= 20000 || name.startsWith("/") || name.contains("\\") || name.contains(":")
                        || !seen.add(name)) return null;
                // Splitting "a/../b" yields a ".." segment, so that name is rejected. Empty
                // segments, as in "a//b", pass.
                for (String part : name.split("/")) if (part.equals(".") || part.equals("..")) return null;
                // A second entry matching the same file makes the archive ambiguous, so it ends
                // with null rather than a Problem.
                if (matches(name, "sharedassets1.assets")) {
                    if (assets != null) return null;
                    assets = entry;
                }
                if (matches(name, "sharedassets1.assets.resS")) {
                    if (resS != null) return null;
                    resS = entry;
                }
                // Every entry is tested against every bundle under both platform folders. A
                // Windows and a Linux copy of the same bundle therefore count as a duplicate and
                // end with null.
                for (int bundleIndex = 0; bundleIndex < bundles.length; bundleIndex++) {
                    boolean windows = matches(name, "StreamingAssets/aa/StandaloneWindows64/" + bundles[bundleIndex]);
                    if (!windows && !matches(name, "StreamingAssets/aa/StandaloneLinux64/" + bundles[bundleIndex])) continue;
                    if (bundleEntries[bundleIndex] != null) return null;
                    bundleEntries[bundleIndex] = entry;
                    // Records which folder matched, so the Windows or the Linux hash list is used
                    // for this bundle later.
                    windowsBundle[bundleIndex] = windows;
                }
            }
            // A directory entry with the right name is reported as missing, not as wrong.
            if (assets == null || assets.isDirectory()) return new Problem("sharedassets1.assets", true);
            if (resS == null || resS.isDirectory()) return new Problem("sharedassets1.assets.resS", true);
            for (int bundleIndex = 0; bundleIndex < bundles.length; bundleIndex++) {
                if (bundleEntries[bundleIndex] == null || bundleEntries[bundleIndex].isDirectory())
                    return new Problem(bundles[bundleIndex], true);
            }
            // Two sizes are accepted, and the size picks the hash the content must match:
            // 50,251,684 bytes selects the first hash, and 56,239,204 selects the second.
            long assetsSize = assets.getSize();
            if (assetsSize != 50_251_684L && assetsSize != 56_239_204L)
                return new Problem("sharedassets1.assets", false);
            if (resS.getSize() != 113_115_008L) return new Problem("sharedassets1.assets.resS", false);
            if (!contentValid(zip, assets, assetsSize == 50_251_684L
                    ? "64c5156116e20fe645acc133bfae7ab1fdd3a7bbc99f915559efc0640be0349a"
                    : "d9c955e43af9151f4d9d4e3ae9328ff2582bde7a1c9aa4580ddb2ba95ad66b35"))
                return new Problem("sharedassets1.assets", false);
            if (!contentValid(zip, resS, "43c08c5f3228f725f01567bacfabfbb6d2ff50afd7a0536c5a9e1953f6e86fea"))
                return new Problem("sharedassets1.assets.resS", false);
            for (int bundleIndex = 0; bundleIndex < bundles.length; bundleIndex++) {
                // A bundle must be from 1 byte to 8 MiB (8 × 1024 × 1024 = 8,388,608 bytes). A
                // size or content failure is reported as the same not-missing Problem.
                if (bundleEntries[bundleIndex].getSize() <= 0L || bundleEntries[bundleIndex].getSize() > 8L * 1024L * 1024L
                        || !contentValid(zip, bundleEntries[bundleIndex], windowsBundle[bundleIndex]
                        ? OriginalLocalizationManifest.WINDOWS_SHA256[bundleIndex] : OriginalLocalizationManifest.SHA256[bundleIndex]))
                    return new Problem(bundles[bundleIndex], false);
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts the path at the archive root, directly under Dorritia_Data/, or under a
     * Dorritia_Data folder at any depth, e.g. "Game/Dorritia_Data/sharedassets1.assets".
     * Whole-name comparison keeps "sharedassets1.assets" from matching the ".resS" file.
     */
    private static boolean matches(String name, String relativePath) {
        return name.equals(relativePath) || name.equals("Dorritia_Data/" + relativePath)
                || name.endsWith("/Dorritia_Data/" + relativePath);
    }

    /**
     * Turns any exception from reading or hashing into false. A read error on a found entry is
     * therefore reported as a wrong-content Problem instead of making problem return null.
     */
    private static boolean contentValid(ZipFile zip, ZipEntry entry, String expectedSha256) {
        try {
            return OriginalZipContentCheck.valid(zip, entry, expectedSha256);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Applies the same acceptance rules as problem, but checks sizes during the scan, so a
     * wrong-size match fails at once. Any exception, including one from OriginalZipContentCheck,
     * gives false.
     */
    static boolean valid(File zipFile) {
        String[] bundles = OriginalLocalizationManifest.BUNDLES;
        String[] bundleHashes = OriginalLocalizationManifest.SHA256;
        String[] windowsHashes = OriginalLocalizationManifest.WINDOWS_SHA256;
        // The three manifest arrays are read by the same index, so unequal lengths fail before any
        // indexing.
        if (bundles.length != bundleHashes.length || bundles.length != windowsHashes.length) return false;
        int[] bundleMatches = new int[bundles.length];
        ZipEntry[] bundleEntries = new ZipEntry[bundles.length];
        boolean[] windowsBundle = new boolean[bundles.length];
        int entryCount = 0;
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            ZipEntry assets = null;
            ZipEntry resS = null;
            int assetsCount = 0;
            int resSCount = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Counted before the name is examined, so the 20,001st entry fails. This is the
                // same 20,000 limit problem keeps.
                if (++entryCount > 20_000) return false;
                String name = entry.getName();
                if (name.startsWith("/") || name.contains("\\") || name.contains(":")) return false;
                for (String part : name.split("/")) if (part.equals(".") || part.equals("..")) return false;
                if (name.equals("sharedassets1.assets")
                        || name.equals("Dorritia_Data/sharedassets1.assets")
                        || name.endsWith("/Dorritia_Data/sharedassets1.assets")) {
                    // The pre-increment makes the second match fail immediately, so a duplicate is
                    // rejected during the scan.
                    if ((entry.getSize() != 56_239_204L && entry.getSize() != 50_251_684L)
                            || ++assetsCount != 1) return false;
                    assets = entry;
                }
                if (name.equals("sharedassets1.assets.resS")
                        || name.equals("Dorritia_Data/sharedassets1.assets.resS")
                        || name.endsWith("/Dorritia_Data/sharedassets1.assets.resS")) {
                    if (entry.getSize() != 113_115_008L || ++resSCount != 1) return false;
                    resS = entry;
                }
                for (int bundleIndex = 0; bundleIndex < bundles.length; bundleIndex++) {
                    String linuxPath = "StreamingAssets/aa/StandaloneLinux64/" + bundles[bundleIndex];
                    String windowsPath = "StreamingAssets/aa/StandaloneWindows64/" + bundles[bundleIndex];
                    boolean exactWindowsBundle = name.equals(windowsPath)
                            || name.equals("Dorritia_Data/" + windowsPath)
                            || name.endsWith("/Dorritia_Data/" + windowsPath);
                    if (!exactWindowsBundle && !name.equals(linuxPath) && !name.equals("Dorritia_Data/" + linuxPath)
                            && !name.endsWith("/Dorritia_Data/" + linuxPath)) continue;
                    // The same 8 MiB bound as in problem applies, and a Windows plus a Linux copy
                    // of one bundle raise its count to 2.
                    if (entry.getSize() <= 0L || entry.getSize() > 8L * 1024L * 1024L
                            || ++bundleMatches[bundleIndex] != 1) return false;
                    bundleEntries[bundleIndex] = entry;
                    windowsBundle[bundleIndex] = exactWindowsBundle;
                }
            }
            // A bundle never seen leaves its count at 0 and fails here. Passing guarantees every
            // bundleEntries slot is filled for the hash loop. The count check on the next line
            // does the same for assets and resS.
            for (int count : bundleMatches) if (count != 1) return false;
            if (assetsCount != 1 || resSCount != 1) return false;
            String expectedAssetHash = assets.getSize() == 50_251_684L
                    ? "64c5156116e20fe645acc133bfae7ab1fdd3a7bbc99f915559efc0640be0349a"
                    : "d9c955e43af9151f4d9d4e3ae9328ff2582bde7a1c9aa4580ddb2ba95ad66b35";
            if (!OriginalZipContentCheck.valid(zip, assets, expectedAssetHash)
                    || !OriginalZipContentCheck.valid(zip, resS,
                    "43c08c5f3228f725f01567bacfabfbb6d2ff50afd7a0536c5a9e1953f6e86fea")) return false;
            for (int bundleIndex = 0; bundleIndex < bundleEntries.length; bundleIndex++) {
                if (!OriginalZipContentCheck.valid(zip, bundleEntries[bundleIndex],
                        windowsBundle[bundleIndex] ? windowsHashes[bundleIndex] : bundleHashes[bundleIndex])) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A quick presence test by name for the two asset files only. It applies no size, hash, path
     * or duplicate checks. Any exception, such as a file that is not a zip, gives false.
     */
    static boolean looksLikeSteamZip(File zipFile) {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            boolean assets = false;
            boolean resS = false;
            int entryCount = 0;
            while (entries.hasMoreElements()) {
                // The count is taken before directories are skipped, so directory entries also
                // count toward the 20,000 limit.
                if (++entryCount > 20_000) return false;
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) continue;
                String name = entry.getName();
                assets |= name.equals("sharedassets1.assets")
                        || name.equals("Dorritia_Data/sharedassets1.assets")
                        || name.endsWith("/Dorritia_Data/sharedassets1.assets");
                resS |= name.equals("sharedassets1.assets.resS")
                        || name.equals("Dorritia_Data/sharedassets1.assets.resS")
                        || name.endsWith("/Dorritia_Data/sharedassets1.assets.resS");
            }
            return assets && resS;
        } catch (Exception ignored) {
            return false;
        }
    }

    private OriginalGameDataValidator() {
    }
}
