/*
 * Runs assemble with the first four arguments; the fifth is either "pass" or the exact IOException
 * message expected. A pass must produce a 1081-entry archive whose comment contains INCOMPLETE. An
 * expected failure must match its message and must not create an output that did not exist before.
 * In both cases, the sorted list of ".evsanor-builtin-obb-" files must be the same before and
 * after.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class SteamBuiltinShaderDiagnosticObbCheck {

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			throw new IllegalArgumentException(
					"partial pack plan output expected");
		}
		final File output = new File(args[3]);
		final File parent = output.getAbsoluteFile().getParentFile();
		final String[] before = parent.list((directory, name) ->
				name.startsWith(".evsanor-builtin-obb-"));
		if (before == null) {
			throw new IOException("missing directory");
		}
		// Sorting makes the before and after listings comparable regardless of directory order.
		java.util.Arrays.sort(before);
		final boolean existed = output.exists();
		try {
			SteamBuiltinShaderDiagnosticObb.assemble(new File(args[0]),
					new File(args[1]), new File(args[2]), output);
			if (!args[4].equals("pass")) {
				throw new AssertionError("invalid input accepted");
			}
			try (ZipFile zip = new ZipFile(output)) {
				// The 1078-entry compact input cannot pass this check, even if assemble accepts
				// it.
				if (zip.size() != 1081
						|| !zip.getComment().contains("INCOMPLETE")) {
					throw new AssertionError("incorrect diagnostic OBB");
				}
			}
		} catch (final IOException error) {
			// Rethrows any failure in a "pass" run, or one whose message differs from the expected
			// text.
			if (args[4].equals("pass") || !args[4].equals(error.getMessage())) {
				throw error;
			}
			if (!existed && output.exists()) {
				throw new AssertionError("partial output published");
			}
		}
		final String[] after = parent.list((directory, name) ->
				name.startsWith(".evsanor-builtin-obb-"));
		if (after == null) {
			throw new IOException("missing directory");
		}
		java.util.Arrays.sort(after);
		if (!java.util.Arrays.equals(before, after)) {
			throw new AssertionError("temporary files leaked");
		}
		System.out.println("PASS: " + args[4]);
	}
}
