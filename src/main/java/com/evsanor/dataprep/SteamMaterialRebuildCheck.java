/*
 * Runs `restore` on the template, Steam ZIP, plan and output paths from the command line. The
 * fifth argument says whether success (`pass`) or an `IOException` (`reject`) is expected. A
 * rejection counts only if no output path exists afterwards, checked without following links. Any
 * other outcome, or any other mode word, rethrows or fails with an `AssertionError`.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

public final class SteamMaterialRebuildCheck {
    public static void main(
        String[] arguments
    ) throws Exception {
        if (arguments.length != 5) {
            throw new IllegalArgumentException(
                "template steam plan output"
                    + " pass|reject");
        }
        File output = new File(arguments[3]);
        try {
            SteamMaterialRebuild.restore(
                new File(arguments[0]),
                new File(arguments[1]),
                new File(arguments[2]),
                output);
            if (!arguments[4].equals("pass")) {
                throw new AssertionError(
                    "invalid input accepted");
            }
            System.out.println(
                "PASS: exact material base restored");
        } catch (IOException expected) {
            // An `IOException` in `pass` mode, or one that left the output behind, is rethrown
            // unchanged.
            if (!arguments[4].equals("reject")
                || Files.exists(
                    output.toPath(),
                    LinkOption.NOFOLLOW_LINKS)) {
                throw expected;
            }
            System.out.println(
                "PASS: invalid material input"
                    + " rejected without output");
        }
    }
}
