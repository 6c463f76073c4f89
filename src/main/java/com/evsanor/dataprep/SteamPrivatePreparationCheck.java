/*
 * Checks that private animation preparation stays out of ordinary mode and gives the same results
 * from both platform archives. It first calls ordinary preparation with the private plan and
 * expects an IOException with no output left behind. It then runs the private diagnostic once from
 * the Linux input and once from the Windows ZIP, into sibling directories under the output parent.
 * Next it compares the six category folders file by file and checks fixed totals. Last, it
 * confirms that a rerun into existing output is refused.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class SteamPrivatePreparationCheck {
  public static void main(String[] args) throws Exception {
    // The nine paths are positional, in the order listed in the exception message.
    if (args.length != 9) {
      throw new IllegalArgumentException(
          "base, Linux ZIP, Windows ZIP, scene plan, audio plan, mesh plan, "
              + "texture plan, private animation plan, output parent");
    }
    File base = new File(args[0]);
    File linux = new File(args[1]);
    File windowsZip = new File(args[2]);
    File scenePlan = new File(args[3]);
    File audioPlan = new File(args[4]);
    File meshPlan = new File(args[5]);
    File texturePlan = new File(args[6]);
    File privatePlan = new File(args[7]);
    File parent = new File(args[8]);
    File linuxOutput = new File(parent, "linux");
    File windowsOutput = new File(parent, "windows");
    File ordinary = new File(parent, "ordinary-must-reject");
    try {
      SteamPreparationPrototype.prepare(
          base, windowsZip, scenePlan, audioPlan, meshPlan, texturePlan,
          privatePlan, ordinary);
      throw new AssertionError("ordinary preparation accepted private plan");
    } catch (IOException expected) {
      // An IOException alone is not enough, because the rejection must also happen before the
      // target directory is created.
      if (ordinary.exists()) throw new AssertionError("private data published in ordinary mode");
      System.out.println("Ordinary mode rejected private plan: " + expected.getMessage());
    }
    SteamPreparationPrototype.preparePrivateAnimationDiagnostic(
        base, linux, scenePlan, audioPlan, meshPlan, texturePlan, privatePlan,
        linuxOutput);
    SteamPreparationPrototype.preparePrivateAnimationDiagnostic(
        base, windowsZip, scenePlan, audioPlan, meshPlan, texturePlan,
        privatePlan, windowsOutput);
    String[] categories = {"scenes", "audio", "meshes", "textures", "animations", "video"};
    int compared = 0;
    for (String category : categories) {
      // listFiles gives null when the category directory is missing or not a directory, so any
      // absent category fails here.
      File[] outputs = new File(linuxOutput, category).listFiles();
      if (outputs == null) {
        throw new AssertionError("missing output");
      }
      // The Linux listing drives the loop, and each Windows counterpart is looked up by the same
      // category and file name.
      for (File first : outputs) {
        File second = new File(new File(windowsOutput, category), first.getName());
        // MessageDigest.isEqual is used here only as a byte-array equality test on whole files
        // read into memory.
        if (!second.isFile() || !MessageDigest.isEqual(
            Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()))) {
          throw new AssertionError("output differs: " + first);
        }
        compared++;
      }
    }
    // The 344 counts compared files across all six categories, while the 108 counts the Windows
    // animations directory on its own.
    if (compared != 344 || new File(windowsOutput, "animations").list().length != 108) {
      throw new AssertionError("unexpected output count");
    }
    // A second run into the existing Windows output must fail with IOException instead of
    // replacing it, and must leave no ".evsanor-preparation-" temporary entries in the parent.
    try {
      SteamPreparationPrototype.preparePrivateAnimationDiagnostic(
          base, windowsZip, scenePlan, audioPlan, meshPlan, texturePlan,
          privatePlan, windowsOutput);
      throw new AssertionError("existing output replaced");
    } catch (IOException expected) {
      File[] temporary = parent.listFiles((file, name) -> name.startsWith(".evsanor-preparation-"));
      // A null listing, meaning the parent could not be read, is treated as a failure too.
      if (temporary == null || temporary.length != 0) {
        throw new AssertionError("temporary output left behind");
      }
    }
    System.out.println("PASS: private diagnostic; 344 Linux/Windows outputs match, including 108 animations");
  }
}
