/*
 * Runs SteamChestBaseRebuild.restore on the template, Steam ZIP and output paths given as
 * arguments, and checks the outcome against the fourth argument, pass or reject.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

public final class SteamChestBaseRebuildCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            throw new IllegalArgumentException(
                "template steam output pass|reject");
        }
        File output = new File(args[2]);
        try {
            SteamChestBaseRebuild.restore(new File(args[0]), new File(args[1]), output);
            if (!args[3].equals("pass")) throw new AssertionError("invalid input accepted");
            System.out.println("PASS: exact chest base restored");
        } catch (IOException error) {
            // A rejection passes only when it was expected and nothing, not even a link, exists at
            // the output path.
            if (!args[3].equals("reject") || Files.exists(output.toPath(),
                LinkOption.NOFOLLOW_LINKS)) throw error;
            System.out.println("PASS: invalid chest source rejected without output");
        }
    }
}
