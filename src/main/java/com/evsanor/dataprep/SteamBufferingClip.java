/*
 * Opens a game ZIP of at most 1 GiB and rejects absolute, backslashed, colon-bearing, dotted,
 * empty-segment or duplicate names. It requires exactly one sharedassets1.assets and one
 * sharedassets1.resource, both under the same Dorritia_Data root. The asset's declared size picks
 * the Windows or Linux pin, and both entries must match that platform's SHA-256. While the
 * resource is being hashed, its bytes at the clip window are copied out. On Windows, 7 metadata
 * bytes are rewritten before the clip is checked against the single CLIP_HASH.
 */
package com.evsanor.dataprep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Extracts a pinned video clip from Steam game data. */
public final class SteamBufferingClip {

	private static final String WINDOWS_ASSET =
			"64c5156116e20fe645acc133bfae7ab1fdd3a7bbc99f915559efc0640be0349a";
	private static final String LINUX_ASSET =
			"d9c955e43af9151f4d9d4e3ae9328ff2582bde7a1c9aa4580ddb2ba95ad66b35";
	private static final String WINDOWS_RESOURCE =
			"29c8f2252d881f0ad039c58a30e8773a45b65ed3a3cbee9f31789350dc12d50d";
	private static final String LINUX_RESOURCE =
			"28f6806a1ca59ab2b7aa77b6d7ba1492b0cbd76d6518caa6bad70e4762c45d5c";
	private static final String CLIP_HASH =
			"020a724dccd35bfd6d2cbab07b40e6a8b4be19dc3433dbdf37f185f49f276be1";
	/**
	 * The clip window ends at 60836960 + 8740 = 60845700, which equals RESOURCE_SIZE, so the clip
	 * is the last 8740 bytes of the resource.
	 */
	private static final long CLIP_OFFSET = 60836960L;
	private static final int CLIP_SIZE = 8740;
	private static final int WINDOWS_PATCH = 252;
	private static final long RESOURCE_SIZE = 60845700L;

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException error) {
			throw new AssertionError(error);
		}
	}

	/**
	 * Writes each byte as two lowercase hex digits, high nibble first; for example, 0xA3 gives
	 * "a3".
	 */
	private static String hex(byte[] bytes) {
		final char[] characters = "0123456789abcdef".toCharArray();
		final char[] output = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			final int value = bytes[i] & 255;
			output[i * 2] = characters[value >>> 4];
			output[i * 2 + 1] = characters[value & 15];
		}
		return new String(output);
	}

	/**
	 * Returns the path up to and including "Dorritia_Data/" for a match, "" for the bare name, or
	 * null otherwise. For example, "Game/Dorritia_Data/sharedassets1.assets" gives
	 * "Game/Dorritia_Data/".
	 */
	private static String rootFor(final String name, final String suffix) {
		// A bare name at the archive top level counts as a match with an empty root.
		if (name.equals(suffix)) {
			return "";
		}
		if (!name.equals("Dorritia_Data/" + suffix)
				&& !name.endsWith("/Dorritia_Data/" + suffix)) {
			return null;
		}
		return name.substring(0, name.length() - suffix.length());
	}

	private static String hashEntry(final ZipFile zip, final ZipEntry entry,
			final long size, final ByteArrayOutputStream clip)
			throws IOException {
		// The entry's declared size must equal the expected one before any data is read.
		if (entry.isDirectory() || entry.getSize() != size) {
			throw new IOException("unexpected entry size");
		}
		final MessageDigest digest = digest();
		final byte[] buffer = new byte[65536];
		long written = 0L;
		try (InputStream in = zip.getInputStream(entry)) {
			for (int length; (length = in.read(buffer)) != -1;) {
				if (length == 0) {
					continue;
				}
				// Stops at the first byte beyond the declared size, so a lying header cannot
				// stream extra data into the digest.
				if (length > size - written) {
					throw new IOException("entry exceeds expected size");
				}
				digest.update(buffer, 0, length);
				if (clip != null) {
					// The window is intersected with the current chunk. With written = 60800000
					// and length = 65536, begin is 60836960 and end is min(60865536, 60845700) =
					// 60845700. That copies 8740 bytes starting at buffer offset 36960, and both
					// casts stay below 65536.
					final long begin = Math.max(written, CLIP_OFFSET);
					final long end = Math.min(written + length,
							CLIP_OFFSET + CLIP_SIZE);
					if (begin < end) {
						clip.write(buffer, (int) (begin - written),
								(int) (end - begin));
					}
				}
				written += length;
			}
		}
		// A stream that ends early fails here even if its partial digest might otherwise be
		// returned.
		if (written != size) {
			throw new IOException("truncated entry");
		}
		return hex(digest.digest());
	}

	/** Returns the clip only for the two pinned Linux/Windows builds. */
	public static byte[] extract(final File input) throws IOException {
		if (!input.isFile() || input.length() <= 0L
				|| input.length() > (1L << 30)) {
			throw new IOException("unsupported archive size");
		}
		try (ZipFile zip = new ZipFile(input)) {
			final Set<String> names = new HashSet<String>();
			ZipEntry asset = null;
			ZipEntry resource = null;
			String assetRoot = null;
			String resourceRoot = null;
			for (final Enumeration<? extends ZipEntry> entries =
					zip.entries(); entries.hasMoreElements();) {
				final ZipEntry entry = entries.nextElement();
				final String name = entry.getName();
				// Caps the archive at 20000 names; names.add returning false signals a duplicate.
				if (names.size() >= 20000 || name.startsWith("/")
						|| name.indexOf('\\') >= 0 || name.indexOf(':') >= 0
						|| !names.add(name)) {
					throw new IOException(
							"unsafe or duplicate archive entry");
				}
				// Each path segment must be a plain name, not ".", "..", or empty.
				for (final String part : name.split("/")) {
					if (part.equals(".") || part.equals("..") || part.isEmpty()) {
						throw new IOException("unsafe archive path");
					}
				}
				final String candidateAsset = rootFor(name,
						"sharedassets1.assets");
				if (candidateAsset != null) {
					if (asset != null) {
						throw new IOException("multiple asset roots");
					}
					asset = entry;
					assetRoot = candidateAsset;
				}
				final String candidateResource = rootFor(name,
						"sharedassets1.resource");
				if (candidateResource != null) {
					if (resource != null) {
						throw new IOException("multiple resource roots");
					}
					resource = entry;
					resourceRoot = candidateResource;
				}
			}
			// Both files must exist and share a root, so a stray copy in another folder cannot
			// pair with the real one.
			if (asset == null || resource == null
					|| !assetRoot.equals(resourceRoot)) {
				throw new IOException("missing or conflicting game data");
			}
			final boolean windows;
			// Only these two exact asset sizes are accepted, and each selects its own pinned
			// digests.
			if (asset.getSize() == 50251684L) {
				windows = true;
			} else if (asset.getSize() == 56239204L) {
				windows = false;
			} else {
				throw new IOException("unsupported game asset");
			}
			if (!hashEntry(zip, asset, asset.getSize(), null).equals(
					windows ? WINDOWS_ASSET : LINUX_ASSET)) {
				throw new IOException("incompatible game asset");
			}
			final ByteArrayOutputStream clip =
					new ByteArrayOutputStream(CLIP_SIZE);
			// The resource must be exactly RESOURCE_SIZE long, which guarantees the whole clip
			// window is read.
			if (!hashEntry(zip, resource, RESOURCE_SIZE, clip).equals(
					windows ? WINDOWS_RESOURCE : LINUX_RESOURCE)) {
				throw new IOException("incompatible game resource");
			}
			final byte[] bytes = clip.toByteArray();
			if (bytes.length != CLIP_SIZE) {
				throw new IOException("short clip");
			}
			if (windows) {
				// Bytes 252 through 258 must all be 180 and are set to 112, after which the
				// Windows clip has to hash the same as the Linux one.
				for (int index = 0; index < 7; index++) {
					final int offset = WINDOWS_PATCH + index;
					if ((bytes[offset] & 255) != 180) {
						throw new IOException("unexpected video metadata");
					}
					bytes[offset] = 112;
				}
			}
			final MessageDigest hash = digest();
			hash.update(bytes);
			if (!hex(hash.digest()).equals(CLIP_HASH)) {
				throw new IOException("clip checksum differs");
			}
			return bytes;
		}
	}

	private SteamBufferingClip() {
	}
}
