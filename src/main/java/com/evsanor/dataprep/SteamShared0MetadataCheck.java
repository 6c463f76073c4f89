/*
 * Runs SteamShared0Metadata.restore on the first four arguments and treats the fifth as the
 * expected outcome: "pass", or the exact message of the IOException that must be thrown. It lists
 * the ".evsanor-metadata-" temp files in the output folder before and after the call, so a leaked
 * temp file fails the run.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public final class SteamShared0MetadataCheck {

  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      throw new IllegalArgumentException("base steam plan output expected");
    }
    File output = new File(args[3]);
    File parent = output.getAbsoluteFile().getParentFile();
    String[] before = parent.list((dir, name) -> name.startsWith(".evsanor-metadata-"));
    if (before == null) {
      throw new IOException("missing output directory");
    }
    Arrays.sort(before);
    boolean existed = output.exists();
    try {
      SteamShared0Metadata.restore(new File(args[0]), new File(args[1]),
          new File(args[2]), output);
      if (!args[4].equals("pass")) {
        throw new AssertionError("invalid input accepted");
      }
    } catch (IOException error) {
      // A failure in a "pass" run, or one with a different message, is rethrown unchanged; an
      // expected failure must not create an output that was absent before.
      if (args[4].equals("pass") || !args[4].equals(error.getMessage())) {
        throw error;
      }
      if (!existed && output.exists()) {
        throw new AssertionError("partial output published");
      }
    }
    String[] after = parent.list((dir, name) -> name.startsWith(".evsanor-metadata-"));
    if (after == null) {
      throw new IOException("missing output directory");
    }
    Arrays.sort(after);
    if (!Arrays.equals(before, after)) {
      throw new AssertionError("temporary file leaked");
    }
    System.out.println("PASS: " + args[4]);
  }
}
