/*
 * Runs one assembly as a command-line check, given input, Steam ZIP, plan, output and an expected
 * outcome. The run passes only if that outcome holds: either "pass" with a valid 1081-entry
 * archive, or an IOException whose message equals the expected text and that left no new output.
 * In both cases, the set of ".evsanor-preload-obb-" files in the output directory must be the same
 * before and after the run.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipFile;

public final class SteamPreloadDiagnosticObbCheck {
  /**
   * Arguments are input, Steam ZIP, plan, output, and the expected outcome: "pass" or the exact
   * IOException message.
   */
  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      throw new IllegalArgumentException("partial steam plan output expected");
    }
    File output = new File(args[3]);
    File parent = output.getAbsoluteFile().getParentFile();
    // A snapshot of leftover temporary files, compared at the end to detect leaks.
    String[] before =
        parent.list((dir, name) -> name.startsWith(".evsanor-preload-obb-"));
    if (before == null) {
      throw new IOException("missing directory");
    }
    Arrays.sort(before);
    // Recorded before the run, so that an output file that was there beforehand is not blamed on a
    // rejected run.
    boolean existed = output.exists();
    try {
      SteamPreloadDiagnosticObb.assemble(
          new File(args[0]), new File(args[1]), new File(args[2]), output);
      if (!args[4].equals("pass")) {
        throw new AssertionError("invalid input accepted");
      }
      try (ZipFile zip = new ZipFile(output)) {
        if (zip.size() != 1081 || !zip.getComment().contains("INCOMPLETE")) {
          throw new AssertionError("incorrect diagnostic OBB");
        }
      }
    } catch (IOException failure) {
      // An unexpected exception, or any exception when "pass" was expected, is rethrown unchanged.
      if (args[4].equals("pass") || !args[4].equals(failure.getMessage())) {
        throw failure;
      }
      // A rejected run must leave no output file behind, unless one was there before it.
      if (!existed && output.exists()) {
        throw new AssertionError("partial output published");
      }
    }
    String[] after =
        parent.list((dir, name) -> name.startsWith(".evsanor-preload-obb-"));
    if (after == null) {
      throw new IOException("missing directory");
    }
    Arrays.sort(after);
    if (!Arrays.equals(before, after)) {
      throw new AssertionError("temporary files leaked");
    }
    System.out.println("PASS: " + args[4]);
  }
}
