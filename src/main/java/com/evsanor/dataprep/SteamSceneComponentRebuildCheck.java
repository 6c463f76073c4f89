/*
 * Command-line check that runs restore with the arguments template, steam, plan, output and an
 * expected outcome of pass or reject, and fails unless the actual outcome matches.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

public final class SteamSceneComponentRebuildCheck {
    public static void main(String[] values) throws Exception {
        if (values.length != 5) {
            throw new IllegalArgumentException("template steam plan output pass|reject");
        }
        File output = new File(values[3]);
        try {
            SteamSceneComponentRebuild.restore(
                    new File(values[0]),
                    new File(values[1]),
                    new File(values[2]),
                    output);
            // If restore succeeds while rejection was expected, the check raises AssertionError.
            if (!values[4].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
            System.out.println("PASS: exact scene base restored");
        } catch (IOException error) {
            // A rejection counts only if it was expected and left no file at output; otherwise the
            // original IOException is rethrown.
            if (!values[4].equals("reject")
                    || Files.exists(output.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                throw error;
            }
            System.out.println("PASS: invalid scene input rejected without output");
        }
    }
}
