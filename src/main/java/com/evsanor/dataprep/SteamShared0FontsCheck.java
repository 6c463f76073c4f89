/*
 * Runs SteamShared0Fonts.restore on the first four arguments and checks the outcome against the
 * fifth, which is either "pass" or the exact IOException message expected. Around the call it
 * lists the files in the output folder whose names start with ".evsanor-shared0-", and fails if
 * that set changes.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class SteamShared0FontsCheck {

  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      throw new IllegalArgumentException("base-apk steam-zip plan output expected (pass or error message)");
    }
    File output = new File(args[3]);
    File parent = output.getAbsoluteFile().getParentFile();
    String[] before = parent.list((dir, name) -> name.startsWith(".evsanor-shared0-"));
    if (before == null) {
      throw new IOException("cannot inspect output directory");
    }
    Arrays.sort(before);
    boolean existed = output.exists();
    try {
      SteamShared0Fonts.restore(new File(args[0]), new File(args[1]),
          new File(args[2]), output);
      if (!args[4].equals("pass")) {
        throw new AssertionError("invalid input accepted");
      }
      // A passing run must also leave a file of exactly 132,028,896 bytes.
      if (output.length() != 132_028_896L) {
        throw new AssertionError("invalid result size");
      }
    } catch (IOException error) {
      // A failure in a "pass" run, or one whose message differs from the expected one, is rethrown
      // unchanged; an expected failure must not create an output file that was absent before.
      if (args[4].equals("pass") || !args[4].equals(error.getMessage())) {
        throw error;
      }
      if (!existed && output.exists()) {
        throw new AssertionError("partial output published");
      }
    }
    String[] after = parent.list((dir, name) -> name.startsWith(".evsanor-shared0-"));
    if (after == null) {
      throw new IOException("cannot inspect output directory");
    }
    Arrays.sort(after);
    if (!Arrays.equals(before, after)) {
      throw new AssertionError("temporary file leaked");
    }
    System.out.println("PASS: " + args[4]);
  }
}
