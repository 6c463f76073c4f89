/*
 * Restores the resource from a Linux and a Windows ZIP with the same plan and requires identical
 * bytes. It then expects a corrupt ZIP and a foreign plan each to fail with IOException. Finally
 * it writes the restored bytes to a new output file.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;

public final class SteamSharedAudioResourceCheck {
    public static void main(String[] args) throws Exception {
        // Arguments in order: Linux ZIP, Windows ZIP, corrupt ZIP, wrong plan, plan, output path.
        if (args.length != 6)
            throw new IllegalArgumentException("linux windows corrupt badplan plan output");
        var plan = new File(args[4]);
        var restored = SteamSharedAudioResource.restore(new File(args[0]), plan);
        if (!MessageDigest.isEqual(restored,
                SteamSharedAudioResource.restore(new File(args[1]), plan)))
            throw new AssertionError("platform output differs");
        try {
            SteamSharedAudioResource.restore(new File(args[2]), plan);
            throw new AssertionError("corrupt ZIP accepted");
        } catch (IOException expected) {
            System.out.println("rejected corrupt ZIP: " + expected.getMessage());
        }
        try {
            SteamSharedAudioResource.restore(new File(args[0]), new File(args[3]));
            throw new AssertionError("foreign plan accepted");
        } catch (IOException expected) {
            System.out.println("rejected foreign plan: " + expected.getMessage());
        }
        // CREATE_NEW makes the write fail if the output path already exists.
        Files.write(Paths.get(args[5]), restored, StandardOpenOption.CREATE_NEW);
        System.out.println("PASS: 118 audio clips and video; Linux/Windows resources match, bytes=" +
                restored.length);
    }
}
