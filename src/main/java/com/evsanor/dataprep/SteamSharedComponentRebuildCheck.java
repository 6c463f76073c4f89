/*
 * Command-line check that runs SteamSharedComponentRebuild.restore with five arguments. Mode
 * "pass" requires success. Mode "reject" requires an IOException with no output file left behind,
 * and any other outcome throws.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/** Checks that the shared component base is restored or rejected as expected. */
public final class SteamSharedComponentRebuildCheck {
  public static void main(String[] args) throws Exception {
    if (args.length != 5) {
      throw new IllegalArgumentException("template steam plan output pass|reject");
    }
    File output = new File(args[3]);
    try {
      SteamSharedComponentRebuild.restore(
          new File(args[0]), new File(args[1]), new File(args[2]), output);
      // A success under any mode but "pass" is an error.
      if (!args[4].equals("pass")) {
        throw new AssertionError("invalid input accepted");
      }
      System.out.println("PASS: exact shared component base restored");
    } catch (IOException e) {
      // The IOException is rethrown unless rejection was expected and no output, not even a
      // symlink, exists.
      if (!args[4].equals("reject") || Files.exists(output.toPath(), LinkOption.NOFOLLOW_LINKS)) {
        throw e;
      }
      System.out.println("PASS: invalid shared component input rejected without output");
    }
  }
}
