/*
 * Command-line check for SteamPartialObbStage diagnostic assembly with eleven arguments. A plan
 * given in place of the third audio input must make assembly fail without creating invalid.obb.
 * The same base, plan and audio are then assembled from Linux and Windows preparation data and
 * ZIPs, and the two archives must have equal SHA-256 digests. The check fails if any temporary
 * files with the stage prefixes remain in the parent directory.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/** Checks that a bad plan is rejected and that both platforms assemble identical archives. */
public final class SteamThreeAudioObbCheck {
  /**
   * Streams the file through SHA-256 in 64 KiB reads.
   */
  private static byte[] hash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65_536];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (read > 0) {
          digest.update(buffer, 0, read);
        }
      }
    }
    return digest.digest();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 11) {
      throw new IllegalArgumentException(
          "base linux-prep windows-prep partial-plan linux-zip windows-zip "
              + "audio1 audio2 audio4 foreign-plan parent");
    }
    File base = new File(args[0]);
    File linuxPrep = new File(args[1]);
    File windowsPrep = new File(args[2]);
    File partialPlan = new File(args[3]);
    File linuxZip = new File(args[4]);
    File windowsZip = new File(args[5]);
    File audio1 = new File(args[6]);
    File audio2 = new File(args[7]);
    File audio4 = new File(args[8]);
    File foreignPlan = new File(args[9]);
    File parent = new File(args[10]);
    File invalid = new File(parent, "invalid.obb");
    try {
      // foreignPlan takes audio4's position here, so this assembly is expected to throw.
      SteamPartialObbStage.assembleThreeAudioFromSteamDiagnostic(
          base, linuxPrep, partialPlan, linuxZip, audio1, audio2, foreignPlan, invalid);
      throw new AssertionError("bad third plan accepted");
    } catch (IOException expected) {
      if (invalid.exists()) {
        throw new AssertionError("incomplete output published");
      }
      System.out.println("rejected bad third plan: " + expected.getMessage());
    }

    File linux = new File(parent, "linux.obb");
    File windows = new File(parent, "windows.obb");
    SteamPartialObbStage.assembleThreeAudioFromSteamDiagnostic(
        base, linuxPrep, partialPlan, linuxZip, audio1, audio2, audio4, linux);
    SteamPartialObbStage.assembleThreeAudioFromSteamDiagnostic(
        base, windowsPrep, partialPlan, windowsZip, audio1, audio2, audio4, windows);
    if (!MessageDigest.isEqual(hash(linux), hash(windows))) {
      throw new AssertionError("platform archives differ");
    }
    File[] leftovers =
        parent.listFiles(
            (dir, name) ->
                name.startsWith(".evsanor-partial-obb-")
                    || name.startsWith(".evsanor-shared-audio-"));
    // listFiles returns null if parent is not a readable directory, which also counts as failure.
    if (leftovers == null || leftovers.length != 0) {
      throw new AssertionError("temporary data remains");
    }
    System.out.println(
        "PASS: partial OBB with three shared audio resources matches across Steam platforms");
  }
}
