/*
 * Command-line check that repacks every "*.bundle.raw" file in one directory with its matching
 * ".header" file from another. Each result goes into a new output directory. The run passes only
 * if exactly 17 bundles are repacked.
 */
package com.evsanor.dataprep;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class SteamUnityFsRepackCheck {
  public static void main(String[] args) throws Exception {
    if (args.length != 3) {
      throw new IllegalArgumentException("headers raws output");
    }
    Path headers = Paths.get(args[0]);
    Path raws = Paths.get(args[1]);
    Path output = Paths.get(args[2]);
    // createDirectory throws if the output directory already exists.
    Files.createDirectory(output);
    int checked = 0;
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(raws, "*.bundle.raw")) {
      for (Path raw : stream) {
        String rawName = raw.getFileName().toString();
        // Drops ".raw": "x.bundle.raw" becomes "x.bundle", the name used for the header lookup and
        // the output file.
        String name = rawName.substring(0, rawName.length() - 4);
        byte[] repacked =
            SteamUnityFsRepack.repack(
                Files.readAllBytes(headers.resolve(name + ".header")), Files.readAllBytes(raw));
        // CREATE_NEW fails rather than overwrite an existing file.
        Files.write(output.resolve(name), repacked, StandardOpenOption.CREATE_NEW);
        checked++;
      }
    }
    // Counted only after the loop, so bundles already written stay on disk when the count is
    // wrong.
    if (checked != 17) {
      throw new IOException("missing locales");
    }
    System.out.println("PASS: " + checked + " diagnostic bundles repacked");
  }
}
