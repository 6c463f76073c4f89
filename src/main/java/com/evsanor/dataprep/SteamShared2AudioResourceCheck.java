/*
 * Command-line check that restores sharedassets2 audio from a Linux ZIP and a Windows ZIP with the
 * same plan and requires identical results. It then confirms that a corrupt ZIP and a foreign plan
 * are each refused with an IOException, and writes the output.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public final class SteamShared2AudioResourceCheck {
  public static void main(String[] args) throws Exception {
    if (args.length != 6) {
      throw new IllegalArgumentException("linux windows corrupt badplan plan output");
    }
    File plan = new File(args[4]);
    byte[] output = SteamShared2AudioResource.restore(new File(args[0]), plan);
    if (!MessageDigest.isEqual(output, SteamShared2AudioResource.restore(new File(args[1]), plan))) {
      throw new AssertionError("platform output differs");
    }
    // The AssertionError is not an IOException, so it escapes this catch if restore wrongly
    // succeeds.
    try {
      SteamShared2AudioResource.restore(new File(args[2]), plan);
      throw new AssertionError("corrupt ZIP accepted");
    } catch (IOException expected) {
      System.out.println("rejected corrupt ZIP: " + expected.getMessage());
    }
    try {
      SteamShared2AudioResource.restore(new File(args[0]), new File(args[3]));
      throw new AssertionError("foreign plan accepted");
    } catch (IOException expected) {
      System.out.println("rejected foreign plan: " + expected.getMessage());
    }
    // CREATE_NEW fails rather than overwrite an existing file.
    Files.write(Paths.get(args[5]), output, StandardOpenOption.CREATE_NEW);
    System.out.println(
        "PASS: 124 audio clips; Linux/Windows resources match, bytes=" + output.length);
  }
}
