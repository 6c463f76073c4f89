/*
 * Extracts the clip from the first two ZIP arguments and requires both to be 8740 bytes and
 * identical. Every further argument must make extract throw IOException, and its message is
 * printed.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;

public final class SteamBufferingClipCheck {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			throw new IllegalArgumentException(
					"two valid ZIPs and at least one invalid ZIP required");
		}
		final byte[] linux = SteamBufferingClip.extract(new File(args[0]));
		final byte[] windows = SteamBufferingClip.extract(new File(args[1]));
		if (linux.length != 8740 || !java.security.MessageDigest.isEqual(
				linux, windows)) {
			throw new AssertionError("clip differs between platforms");
		}
		for (int i = 2; i < args.length; i++) {
			try {
				SteamBufferingClip.extract(new File(args[i]));
				// AssertionError is not an IOException, so accepting an invalid ZIP escapes the
				// catch and fails the check.
				throw new AssertionError("invalid ZIP accepted: " + args[i]);
			} catch (final IOException expected) {
				System.out.println("Rejected " + new File(args[i]).getName()
						+ ": " + expected.getMessage());
			}
		}
		System.out.println(
				"PASS: pinned Windows/Linux video extraction and rejection of invalid ZIPs");
	}
}
