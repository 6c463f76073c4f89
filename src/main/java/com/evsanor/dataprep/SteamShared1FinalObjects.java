/*
 * Rebuilds a fixed-length asset file. restore first checks the plan file against the PLAN hash and
 * parses it into Row records, each with its own Edit list for each root layout. It then copies a
 * base file into a temporary file beside the output and overwrites each row's byte range with an
 * object taken from one of two ZIP entries. The ZIP layout is chosen by entry size, and
 * SteamExactTextures.collect fills each row's source buffer. Each object is checked by hash before
 * and after it is written, and the temporary file is renamed onto the output only after the whole
 * file matches the plan's output hash.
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
import java.nio.charset.StandardCharsets;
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

public final class SteamShared1FinalObjects {
	private static final int LENGTH = 122379840;
	private static final String PLAN =
			"ff164a12cce569fa3f54ad427e7068ce6257fa863cefbbbee9ee8a05776fec9b";
	private static final String[] NAMES = { "sharedassets1.assets", "level1" };

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException exception) {
			throw new AssertionError(exception);
		}
	}

	/**
	 * Hashes the whole file from offset 0, whatever the current position is; a read that returns 0
	 * bytes is skipped, not treated as the end.
	 */
	private static byte[] fileHash(RandomAccessFile file) throws IOException {
		MessageDigest digest = digest();
		byte[] buffer = new byte[65536];
		file.seek(0L);
		while (true) {
			int count = file.read(buffer);
			if (count == -1) {
				return digest.digest();
			}
			if (count > 0) {
				digest.update(buffer, 0, count);
			}
		}
	}

	// Rewrites the serialized clip path to "Assets/VideoClip/<filename>", keeping 4-byte alignment.
	private static byte[] videoPath(byte[] source, int length) throws IOException {
		ByteBuffer input = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
		// The data starts with a little-endian name length at offset 0, followed by the name bytes
		// padded to 4, with the path length directly after them.
		int nameSize = input.getInt(0);
		if (nameSize < 0 || nameSize > 256) {
			throw new IOException("invalid video name");
		}
		// Example: for nameSize 5 the name pads to 8 bytes after the 4-byte count, so the path
		// length sits at 12 and the path bytes start at 16.
		int pathHeader = ((nameSize + 3) & ~3) + 4;
		if (pathHeader > source.length - 4) {
			throw new IOException("missing video path");
		}
		int pathSize = input.getInt(pathHeader);
		int pathStart = pathHeader + 4;
		if (pathSize <= 0 || pathSize > 512 || pathStart + pathSize > source.length) {
			throw new IOException("invalid video path");
		}
		// Keeps the last slash so only the final filename survives; a path with no slash, or one
		// ending in a slash, is rejected.
		int slash = -1;
		for (int index = 0; index < pathSize; ++index) {
			if (source[pathStart + index] == (byte)'/') {
				slash = index;
			}
		}
		if (slash < 0 || slash == pathSize - 1) {
			throw new IOException("invalid video filename");
		}
		byte[] prefix = "Assets/VideoClip/".getBytes(StandardCharsets.US_ASCII);
		int tail = pathSize - slash - 1;
		int newSize = prefix.length + tail;
		// Example: the 12-byte path "a/b/clip.mp4" has slash 3 and tail 8, so newSize is 17 + 8 =
		// 25. From pathStart 16 the old rest resumes at 28 and the new rest at 44, so length must
		// equal source.length + 16.
		int oldTail = pathStart + ((pathSize + 3) & ~3);
		int newTail = pathStart + ((newSize + 3) & ~3);
		if (oldTail > source.length || source.length + newTail - oldTail != length) {
			throw new IOException("video path size differs");
		}
		byte[] prepared = new byte[length];
		// Everything before the path length, including the name, is kept as is; the padding after
		// the new path stays zero because the array is newly allocated.
		System.arraycopy(source, 0, prepared, 0, pathHeader);
		ByteBuffer.wrap(prepared).order(ByteOrder.LITTLE_ENDIAN).putInt(pathHeader, newSize);
		System.arraycopy(prefix, 0, prepared, pathStart, prefix.length);
		System.arraycopy(
				source,
				pathStart + slash + 1,
				prepared,
				pathStart + prefix.length,
				tail
		);
		// Everything after the old padded path moves by newTail - oldTail bytes.
		System.arraycopy(source, oldTail, prepared, newTail, source.length - oldTail);
		return prepared;
	}

	public static void restore(
			File base,
			File zip,
			File plan,
			File output) throws IOException {
		// The plan must hash to PLAN before any of its fields are parsed.
		byte[] raw = SteamExactTextures.file(plan, 8192);
		if (!SteamExactTextures.hex(SteamExactTextures.hash(raw)).equals(PLAN)) {
			throw new IOException("incompatible final object plan");
		}
		// The output's parent directory must exist and the output must not exist, not even as a
		// dangling link, so nothing is overwritten.
		Path target = output.toPath().toAbsolutePath();
		Path directory = target.getParent();
		if (directory == null
				|| !Files.isDirectory(directory)
				|| Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
			throw new IOException("output must be new");
		}
		try (
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw))
		) {
			// The header is an 8-byte magic, the expected file length and a row count of exactly
			// 2.
			if (!Arrays.equals(
					SteamExactTextures.bytes(in, 8),
					new byte[] { 'O', 'B', 'S', '1', 'F', '0', '0', '1' }
					)
					|| (in.readInt() != LENGTH || in.readInt() != 2)) {
				throw new IOException("invalid final object plan");
			}
			byte[] baseHash = SteamExactTextures.bytes(in, 32);
			byte[] outputHash = SteamExactTextures.bytes(in, 32);
			// Indexed by [root layout (0 = Linux, 1 = Windows)][source file].
			long[][] sizes = new long[2][2];
			byte[][][] hash = new byte[2][2][];
			for (int root = 0; root < 2; ++root) {
				for (int sourceFile = 0; sourceFile < 2; ++sourceFile) {
					sizes[root][sourceFile] = in.readLong();
					hash[root][sourceFile] = SteamExactTextures.bytes(in, 32);
				}
			}
			List<Row> rows = new ArrayList<>();
			List<SteamExactTextures.Texture> sources = new ArrayList<>();
			long previous = 0L;
			// Each row holds fixed fields, one source hash per layout, a target hash and a prior
			// hash, followed by the edits for each layout.
			for (int index = 0; index < 2; ++index) {
				Row row = new Row();
				row.dst = in.readInt();
				row.size = in.readInt();
				row.sourceSize = in.readInt();
				row.file = in.readInt();
				row.kind = in.readInt();
				row.source = new SteamExactTextures.Texture();
				row.source.linuxOffset = in.readLong();
				row.source.windowsOffset = in.readLong();
				row.sourceHash = new byte[][] {
					SteamExactTextures.bytes(in, 32),
					SteamExactTextures.bytes(in, 32)
				};
				row.targetHash = SteamExactTextures.bytes(in, 32);
				row.priorHash = SteamExactTextures.bytes(in, 32);
				row.source.size = row.sourceSize;
				// Both layouts read a row from the same source file index; only the offsets
				// differ.
				row.source.linuxFile = row.source.windowsFile = row.file;
				// Rows must be ascending and must not overlap. Comparing dst with LENGTH - size
				// avoids int overflow, and each offset must leave room for sourceSize bytes in
				// that layout's file.
				if (row.dst < previous
						|| row.size <= 0
						|| row.size > 8192
						|| row.dst > LENGTH - row.size
						|| row.sourceSize <= 0
						|| row.sourceSize > 8192
						|| row.file < 0
						|| row.file > 1
						|| row.kind < 0
						|| row.kind > 1
						|| row.source.linuxOffset < 0
						|| row.source.windowsOffset < 0
						|| row.source.linuxOffset > sizes[0][row.file] - row.source.size
						|| row.source.windowsOffset > sizes[1][row.file] - row.source.size) {
					throw new IOException("invalid final object range");
				}
				previous = (long)row.dst + row.size;
				row.edits = new List[] { new ArrayList<>(), new ArrayList<>() };
				for (int root = 0; root < 2; ++root) {
					int count = in.readInt();
					if (count < 0 || count > 16) {
						throw new IOException("invalid final object edits");
					}
					int last = -1;
					// Edit positions must strictly increase and lie inside the object, so each
					// layout changes at most 16 distinct bytes.
					for (int editIndex = 0; editIndex < count; ++editIndex) {
						Edit edit = new Edit();
						edit.pos = in.readInt();
						edit.value = in.readUnsignedByte();
						if (edit.pos <= last || edit.pos >= row.size) {
							throw new IOException("invalid final object edit");
						}
						last = edit.pos;
						row.edits[root].add(edit);
					}
				}
				// collect fills this buffer later, through the shared sources list.
				row.source.data = new byte[row.source.size];
				sources.add(row.source);
				rows.add(row);
			}
			// The plan must end exactly after the second row.
			if (in.read() != -1) {
				throw new IOException("trailing final object plan");
			}
			if (Files.isSymbolicLink(base.toPath())
					|| !Files.isRegularFile(base.toPath(), LinkOption.NOFOLLOW_LINKS)
					|| base.length() != LENGTH) {
				throw new IOException("invalid base asset");
			}
			// Created in the output directory so the final move renames the file within that
			// directory.
			Path temporary = Files.createTempFile(
					directory,
					".evsanor-shared1-final-",
					".tmp"
			);
			boolean ready = false;
			try (
					RandomAccessFile destination = new RandomAccessFile(
							temporary.toFile(),
							"rw");
					InputStream input = Files.newInputStream(base.toPath());
					ZipFile archive = new ZipFile(zip)
			) {
				byte[] buffer = new byte[65536];
				MessageDigest baseDigest = digest();
				long copied = 0L;
				while (true) {
					int count = input.read(buffer);
					if (count == -1) {
						break;
					}
					if (count == 0) {
						continue;
					}
					// Stops if the base yields more than LENGTH bytes.
					if (count > LENGTH - copied) {
						throw new IOException("base too large");
					}
					destination.write(buffer, 0, count);
					baseDigest.update(buffer, 0, count);
					copied += count;
				}
				if (copied != LENGTH
						|| !MessageDigest.isEqual(baseDigest.digest(), baseHash)) {
					throw new IOException("base asset differs");
				}
				ZipEntry[] entries = new ZipEntry[2];
				Set<String> names = new HashSet<>();
				Enumeration<? extends ZipEntry> all = archive.entries();
				String root = null;
				while (all.hasMoreElements()) {
					ZipEntry entry = all.nextElement();
					String name = entry.getName();
					// Entry names are limited to 20000 and must be relative, unique, and free of
					// backslashes, colons and empty or dot segments.
					if (names.size() >= 20000
							|| name.startsWith("/")
							|| name.indexOf('\\') >= 0
							|| name.indexOf(':') >= 0
							|| !names.add(name)) {
						throw new IOException("unsafe Steam ZIP");
					}
					for (String part : name.split("/")) {
						if (part.isEmpty() || part.equals(".") || part.equals("..")) {
							throw new IOException("unsafe Steam path");
						}
					}
					// An entry matches when rootFor returns non-null. Each source name may match
					// only once, and all matches must share one root string.
					for (int index = 0; index < 2; ++index) {
						String found = SteamExactTextures.rootFor(name, NAMES[index]);
						if (found == null) {
							continue;
						}
						if (entries[index] != null || (root != null && !root.equals(found))) {
							throw new IOException("conflicting Steam roots");
						}
						entries[index] = entry;
						root = found;
					}
				}
				if (entries[0] == null || entries[1] == null) {
					throw new IOException("missing Steam asset");
				}
				// The layout is chosen by the first entry's size alone; if both layouts list the
				// same size, layout 0 wins.
				int rootIndex = entries[0].getSize() == sizes[0][0]
						? 0
						: entries[0].getSize() == sizes[1][0] ? 1 : -1;
				if (rootIndex < 0) {
					throw new IOException("unsupported Steam asset");
				}
				for (int sourceFile = 0; sourceFile < 2; ++sourceFile) {
					SteamExactTextures.collect(
							archive,
							entries[sourceFile],
							sizes[rootIndex][sourceFile],
							hash[rootIndex][sourceFile],
							sourceFile,
							rootIndex == 1,
							sources
					);
				}
				for (Row row : rows) {
					SteamExactTextures.Texture texture = row.source;
					// Each source must be filled completely and must match the hash for the chosen
					// layout.
					if (texture.filled != texture.size
							|| !MessageDigest.isEqual(
									SteamExactTextures.hash(texture.data),
									row.sourceHash[rootIndex])) {
						throw new IOException("final source differs");
					}
					// Kind 1 rewrites the clip path; kind 0 works on a copy.
					byte[] object = row.kind == 1
							? videoPath(texture.data, row.size)
							: texture.data.clone();
					if (object.length != row.size) {
						throw new IOException("final object size differs");
					}
					for (Edit edit : row.edits[rootIndex]) {
						// An edit that would leave the byte unchanged is rejected.
						if ((object[edit.pos] & 0xff) == edit.value) {
							throw new IOException("redundant final edit");
						}
						object[edit.pos] = (byte)edit.value;
					}
					if (!MessageDigest.isEqual(SteamExactTextures.hash(object), row.targetHash)) {
						throw new IOException("final object differs");
					}
					// The bytes being replaced must match priorHash, so the base region is what
					// the plan expects.
					byte[] prior = new byte[row.size];
					destination.seek(row.dst);
					destination.readFully(prior);
					if (!MessageDigest.isEqual(SteamExactTextures.hash(prior), row.priorHash)) {
						throw new IOException("retained object differs");
					}
					destination.seek(row.dst);
					destination.write(object);
				}
				if (destination.length() != LENGTH
						|| !MessageDigest.isEqual(fileHash(destination), outputHash)) {
					throw new IOException("complete shared1 asset differs");
				}
				// The file is synced and closed before the move; Files.move without options fails
				// if the target has appeared in the meantime.
				destination.getFD().sync();
				destination.close();
				Files.move(temporary, target);
				ready = true;
			} finally {
				// On any failure the temporary file is removed and the output is never created.
				if (!ready) {
					Files.deleteIfExists(temporary);
				}
			}
		}
	}

	private SteamShared1FinalObjects() {}

	/**
	 * dst and size locate the object in the output, sourceSize its length in the archive, file
	 * indexes NAMES, and kind selects a plain copy (0) or a path rewrite (1).
	 */
	private static final class Row {
		int dst;
		int size;
		int sourceSize;
		int file;
		int kind;
		SteamExactTextures.Texture source;
		byte[][] sourceHash;
		byte[] targetHash;
		byte[] priorHash;
		List<Edit>[] edits;
	}

	/**
	 * pos is a byte offset within the object; value is the new unsigned byte.
	 */
	private static final class Edit {
		int pos;
		int value;
	}
}
