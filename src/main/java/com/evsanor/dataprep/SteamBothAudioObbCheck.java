/*
 * Runs SteamPartialObbStage.assembleBothAudioFromSteamDiagnostic three times against one parent
 * directory. The first run swaps in the bad second audio plan and must throw IOException without
 * leaving its output file. The next two runs use the Linux and Windows inputs with the good plans.
 * Their outputs must be byte-identical by SHA-256. Finally, no temporary file with either working
 * prefix may remain in the parent directory.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public final class SteamBothAudioObbCheck {

	/**
	 * Streams the file in 64 KiB chunks and returns the raw digest bytes, so two files can be
	 * compared without any hex conversion.
	 */
	private static byte[] hash(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[65536];
			for (int length; (length = in.read(buffer)) != -1;) {
				if (length > 0) {
					digest.update(buffer, 0, length);
				}
			}
		}
		return digest.digest();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 10) {
			throw new IllegalArgumentException(
					"base linux-prep windows-prep partial-plan linux-zip windows-zip "
							+ "audio1-plan audio2-plan bad-plan parent");
		}
		File base = new File(args[0]);
		File linuxPrep = new File(args[1]);
		File windowsPrep = new File(args[2]);
		File planFile = new File(args[3]);
		File linuxZip = new File(args[4]);
		File windowsZip = new File(args[5]);
		File audioPlan = new File(args[6]);
		// args[7], the valid second plan, is only read after the bad plan has been rejected.
		File badAudioPlan = new File(args[8]);
		File parent = new File(args[9]);
		File invalid = new File(parent, "invalid.obb");
		File linux = new File(parent, "linux.obb");
		File windows = new File(parent, "windows.obb");
		try {
			SteamPartialObbStage.assembleBothAudioFromSteamDiagnostic(base,
					linuxPrep, planFile, linuxZip, audioPlan, badAudioPlan,
					invalid);
			throw new AssertionError("bad second plan accepted");
		} catch (IOException expected) {
			// A rejected run must not leave even a partial archive at the output path.
			if (invalid.exists()) {
				throw new AssertionError("incomplete output published");
			}
			System.out.println("rejected bad second plan: " + expected.getMessage());
		}
		File audio2Plan = new File(args[7]);
		SteamPartialObbStage.assembleBothAudioFromSteamDiagnostic(base,
				linuxPrep, planFile, linuxZip, audioPlan, audio2Plan, linux);
		SteamPartialObbStage.assembleBothAudioFromSteamDiagnostic(base,
				windowsPrep, planFile, windowsZip, audioPlan, audio2Plan, windows);
		// Both platform runs take the same plans, so their archives must hash identically.
		if (!MessageDigest.isEqual(hash(linux), hash(windows))) {
			throw new AssertionError("platform archives differ");
		}
		// listFiles returns null when the parent cannot be listed, and that case also counts as a
		// failure.
		File[] temporary = parent.listFiles((directory, name) ->
				name.startsWith(".evsanor-partial-obb-")
				|| name.startsWith(".evsanor-shared-audio-"));
		if (temporary == null || temporary.length != 0) {
			throw new AssertionError("temporary data remains");
		}
		System.out.println(
				"PASS: partial OBB with both shared audio resources matches across Steam platforms");
	}
}
