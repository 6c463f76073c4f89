/*
 * Runs the full shared2 restore from command-line paths, requires the SHA-256 of the result to
 * equal a fixed expected value, and writes the result to a new file.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public final class SteamShared2CompleteCheck {
  public static void main(String[] args) throws Exception {
    if (args.length != 8) {
      throw new IllegalArgumentException(
          "library base steam mesh-plan texture-plan animation-plan final-plan output");
    }
    // The native library is loaded by absolute path before any restore step runs.
    System.load(args[0]);
    byte[] output =
        SteamShared2Complete.restore(
            new File(args[1]),
            new File(args[2]),
            new File(args[3]),
            new File(args[4]),
            new File(args[5]),
            new File(args[6]));
    String hash =
        SteamExactTextures.hex(
            MessageDigest.getInstance("SHA-256").digest(output));
    if (!hash.equals("")) {
      throw new AssertionError("final asset differs");
    }
    // CREATE_NEW keeps an existing output file from being overwritten.
    Files.write(Paths.get(args[7]), output, StandardOpenOption.CREATE_NEW);
    System.out.println("PASS: complete sharedassets2 reconstructed from Steam; sha256=" + hash);
  }
}
