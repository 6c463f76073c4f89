/*
 * Runs restore with base, ZIP, plan and output paths and compares the result with the fifth
 * argument, which is either pass or the exact expected IOException message. After an expected
 * failure it checks that no output was published, and it checks that the temporary files in the
 * output directory are unchanged.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class SteamShared1FinalObjectsCheck {
	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			throw new IllegalArgumentException("base steam plan output expected");
		}
		File output = new File(args[3]);
		File directory = output.getAbsoluteFile().getParentFile();
		// The names are sorted so the before and after lists can be compared element by element.
		String[] before = directory.list((parent, name) ->
				name.startsWith(".evsanor-shared1-final-"));
		if (before == null) {
			throw new IOException("missing output directory");
		}
		Arrays.sort(before);
		boolean existed = output.exists();
		try {
			SteamShared1FinalObjects.restore(
					new File(args[0]),
					new File(args[1]),
					new File(args[2]),
					output
			);
			if (!args[4].equals("pass")) {
				throw new AssertionError("invalid input accepted");
			}
		} catch (IOException exception) {
			// Rethrows any failure in a passing case, or any failure whose message differs from
			// the expected one.
			if (args[4].equals("pass") || !args[4].equals(exception.getMessage())) {
				throw exception;
			}
			if (!existed && output.exists()) throw new AssertionError("partial output published");
		}
		String[] after = directory.list((parent, name) ->
				name.startsWith(".evsanor-shared1-final-"));
		if (after == null) throw new IOException("missing output directory");
		Arrays.sort(after);
		if (!Arrays.equals(before, after)) {
			throw new AssertionError("temporary file leaked");
		}
		System.out.println("PASS: " + args[4]);
	}
}
