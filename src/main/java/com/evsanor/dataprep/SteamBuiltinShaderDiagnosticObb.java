/*
 * Copies a pinned diagnostic ZIP entry by entry into a temporary file in the target's directory.
 * The single shader entry returned by SteamBuiltinShaderResources.restore replaces the matching
 * entry's data. STORED entries keep their CRC and are padded so their data starts on a 4-byte
 * boundary. The finished temporary file is reopened to verify its count, comment and shader bytes
 * before it is moved onto the target. The temporary file is deleted in every outcome.
 */
package com.evsanor.dataprep;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Rebuilds a pinned diagnostic OBB with the restored builtin shader resources. The result is deliberately a
 * non-playable diagnostic.
 */
public final class SteamBuiltinShaderDiagnosticObb {

	private static final String PARTIAL =
		"dac213eef5ec96dc370223059b50f1121ad29ab6277e2fd9eafbc80d39c626ec";

	private static final String BANDIT_DIRECT_PARTIAL =
		"2594d13801384f1c5bd406bd94e0161f32ca6bb77627ef25f88d551338fadc6e";

	private static final String KNIGHT_DIRECT_PARTIAL =
		"437be29101d07b30a33d29e3df5a2f7f36102509b3aa91276e2f9d47f3afb37e";
	private static final String BATCH_DIRECT_PARTIAL =
		"7b5fadfe98a928b3ae4bbd25e12c83b97a3fdd4008e43fce94aa33ed0443e88e";
	private static final String BATCH2_DIRECT_PARTIAL =
		"e5306c8b551003985a1dc39fc60bc3c79f5874d73152f8ec5c0764035e493a14";
	private static final String BATCH3_DIRECT_PARTIAL =
		"733508cbb6d02bfeb0eccf3e427b90a0370ffd6f251fe27f9b08d2a816307802";
	private static final String SHARED_DIRECT_PARTIAL =
		"86e77b1a9be32cef944bb80475a27ab568f36211ae190b0f3986d5b09d6242fa";
	/**
	 * Both the input and the output archive must carry exactly this ZIP comment.
	 */
	private static final String COMMENT =
		"EVSANOR INCOMPLETE DIAGNOSTIC - NOT PLAYABLE";

	private static final String PREFIX = "assets/bin/Data/";

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (final NoSuchAlgorithmException error) {
			throw new AssertionError(error);
		}
	}

	private static String hashFile(final File file) throws IOException {
		final MessageDigest digest = digest();
		final byte[] buffer = new byte[65536];
		try (InputStream in = new FileInputStream(file)) {
			for (int length; (length = in.read(buffer)) != -1;) {
				if (length > 0) {
					digest.update(buffer, 0, length);
				}
			}
		}
		// Returns the digest as a hex string via SteamExactTextures.hex, for comparison with the
		// pinned constants.
		return SteamExactTextures.hex(digest.digest());
	}

	public static void assemble(final File directPartial,
			final File packDirectory, final File bundlePlan,
			final File output) throws IOException {
		final java.nio.file.Path target = output.toPath().toAbsolutePath();
		final java.nio.file.Path parent = target.getParent();
		// NOFOLLOW_LINKS makes even a dangling symbolic link at the target count as existing.
		if (parent == null || !java.nio.file.Files.isDirectory(parent)
				|| java.nio.file.Files.exists(target,
				java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("output must be new");
		}
		if (java.nio.file.Files.isSymbolicLink(directPartial.toPath())
				|| !directPartial.isFile()) {
			throw new IOException("incompatible diagnostic input");
		}
		final String inputHash = hashFile(directPartial);
		// This input holds 1078 entries, every other accepted one 1081.
		final boolean compact = inputHash.equals(
				"1c428223770af8f9ef67fc3c261fae8589b95712b2a45dcd1f33312e68650d50");
		final int expected = compact ? 1078 : 1081;
		if (!compact
				&& !inputHash.equals(PARTIAL)
				&& !inputHash.equals(BANDIT_DIRECT_PARTIAL)
				&& !inputHash.equals(KNIGHT_DIRECT_PARTIAL)
				&& !inputHash.equals(BATCH_DIRECT_PARTIAL)
				&& !inputHash.equals(BATCH2_DIRECT_PARTIAL)
				&& !inputHash.equals(BATCH3_DIRECT_PARTIAL)
				&& !inputHash.equals(SHARED_DIRECT_PARTIAL)) {
			throw new IOException("incompatible diagnostic input");
		}
		// The restore must yield exactly one shader, keyed by 32 lowercase hex characters, which
		// is stored under PREFIX.
		final Map<String, byte[]> shaders = SteamBuiltinShaderResources.restore(
				directPartial, packDirectory, bundlePlan);
		final Map<String, byte[]> shaderEntries = new HashMap<String, byte[]>();
		if (shaders.size() != 1) {
			throw new IOException("expected builtin shader asset");
		}
		for (final Map.Entry<String, byte[]> entry : shaders.entrySet()) {
			if (!entry.getKey().matches("[0-9a-f]{32}")
					|| shaderEntries.put(PREFIX + entry.getKey(),
					entry.getValue()) != null) {
				throw new IOException("invalid shader entry");
			}
		}
		// Creating the temporary file beside the target keeps the final move within one directory.
		final java.nio.file.Path temporary =
				java.nio.file.Files.createTempFile(parent,
				".evsanor-builtin-obb-", ".tmp");
		try {
			final byte[] buffer = new byte[65536];
			final Set<String> seen = new HashSet<String>();
			final Set<String> shaderSeen = new HashSet<String>();
			try (ZipFile zip = new ZipFile(directPartial);
					Counted counted = new Counted(new BufferedOutputStream(
							java.nio.file.Files.newOutputStream(temporary)));
					ZipOutputStream zout = new SteamStableZipOutputStream(counted)) {
				// The entry count and comment are checked before anything is copied.
				if (zip.size() != expected || !COMMENT.equals(zip.getComment())) {
					throw new IOException("invalid diagnostic archive");
				}
				zout.setComment(COMMENT);
				for (final Enumeration<? extends ZipEntry> entries =
						zip.entries(); entries.hasMoreElements();) {
					final ZipEntry source = entries.nextElement();
					final String name = source.getName();
					// Rejects duplicate names, directories, unknown sizes and entries larger than
					// 64 MiB (67108864 bytes).
					if (!seen.add(name) || source.isDirectory()
							|| source.getSize() < 0L
							|| source.getSize() > 67108864L) {
						throw new IOException("invalid input entry");
					}
					final byte[] payload = shaderEntries.get(name);
					// The shader entry must be DEFLATED, since its new payload length differs from
					// the source and only deflated entries can omit a preset size. It must also
					// appear only once.
					if (payload != null
							&& (source.getMethod() != ZipEntry.DEFLATED
							|| !shaderSeen.add(name))) {
						throw new IOException("invalid shader entry method");
					}
					final ZipEntry copy = new ZipEntry(name);
					copy.setTime(SteamZipTime.fixed());
					copy.setMethod(source.getMethod());
					// STORED entries need their size and CRC set before putNextEntry, so they are
					// copied from the source.
					if (source.getMethod() == ZipEntry.STORED) {
						copy.setSize(source.getSize());
						copy.setCompressedSize(source.getSize());
						copy.setCrc(source.getCrc());
						final int nameBytes = name.getBytes(java.nio.charset
								.StandardCharsets.UTF_8).length;
						// count is the offset where this local header starts: 30 fixed header
						// bytes plus the name plus a 4-byte extra-field header. For example, with
						// count 1000 and a 20-byte name, unpadded is 1054, padding is 2, and the
						// data begins at 1056.
						final long unpadded = counted.count + 30L + nameBytes + 4L;
						final int padding = (int) ((4L - unpadded % 4L) % 4L);
						final byte[] extra = new byte[4 + padding];
						extra[0] = 0x35;
						extra[1] = (byte) 0xd9;
						// Bytes 2 and 3 hold the little-endian length of the padding that follows,
						// and byte 3 stays 0.
						extra[2] = (byte) padding;
						copy.setExtra(extra);
					} else if (source.getMethod() != ZipEntry.DEFLATED) {
						throw new IOException("unsupported ZIP method");
					}
					zout.putNextEntry(copy);
					if (payload != null) {
						zout.write(payload);
					} else {
						final CRC32 crc = new CRC32();
						long written = 0L;
						try (InputStream in = zip.getInputStream(source)) {
							for (int length; (length = in.read(buffer)) != -1;) {
								if (length == 0) {
									continue;
								}
								// Copied bytes are bounded by the declared size, then size and CRC
								// must match exactly.
								if (length > source.getSize() - written) {
									throw new IOException("entry too large");
								}
								zout.write(buffer, 0, length);
								crc.update(buffer, 0, length);
								written += length;
							}
						}
						if (written != source.getSize()
								|| crc.getValue() != source.getCrc()) {
							throw new IOException("entry differs");
						}
					}
					zout.closeEntry();
				}
				// Every input entry has to be copied, and the shader entry must actually have been
				// found in the archive.
				if (seen.size() != expected || !shaderSeen.equals(
						shaderEntries.keySet())) {
					throw new IOException("missing shader entries");
				}
			}

			// Reopens the written file so that only an archive that reads back correctly is
			// published.
			try (ZipFile check = new ZipFile(temporary.toFile())) {
				if (check.size() != expected
						|| !COMMENT.equals(check.getComment())) {
					throw new IOException("invalid output archive");
				}
				for (final Map.Entry<String, byte[]> entry :
						shaderEntries.entrySet()) {
					if (!MessageDigest.isEqual(SteamExactTextures.hash(
							SteamExactTextures.entry(check,
							check.getEntry(entry.getKey()), 1 << 23)),
							SteamExactTextures.hash(entry.getValue()))) {
						throw new IOException("output shader differs");
					}
				}
			}
			// Without REPLACE_EXISTING, the move fails if the target appeared in the meantime.
			java.nio.file.Files.move(temporary, target);
		} finally {
			// After a successful move this does nothing; after any failure it removes the partial
			// archive.
			java.nio.file.Files.deleteIfExists(temporary);
		}
	}

	/**
	 * Counts every byte passed through, so the padding above knows the current archive offset. It
	 * sits above the buffer, so the count includes bytes not yet flushed to disk.
	 */
	private static final class Counted extends java.io.FilterOutputStream {

		long count;

		Counted(final java.io.OutputStream out) {
			super(out);
		}

		@Override
		public void write(final int value) throws IOException {
			out.write(value);
			count += 1L;
		}

		@Override
		public void write(final byte[] bytes, final int offset,
				final int length) throws IOException {
			out.write(bytes, offset, length);
			// Overriding the bulk write passes the whole range on at once and counts it once.
			count += length;
		}
	}

	private SteamBuiltinShaderDiagnosticObb() {
	}
}
