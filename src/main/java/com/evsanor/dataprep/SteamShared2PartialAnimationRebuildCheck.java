/*
 * Runs the partial animation restore and checks the outcome against the expected mode in argument
 * 3. A "reject" run passes only if an IOException occurred and no output exists.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

public final class SteamShared2PartialAnimationRebuildCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 4) {
            throw new IllegalArgumentException("template steam output pass|reject");
        }
        File output = new File(arguments[2]);
        try {
            SteamShared2PartialAnimationRebuild.restore(
                    new File(arguments[0]), new File(arguments[1]), output);
            // A successful restore counts as a failure when rejection was expected.
            if (!arguments[3].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
            System.out.println("PASS: exact partially scrubbed base restored");
        } catch (IOException expected) {
            // If the restore fails when "pass" was expected, or leaves an output behind, the
            // original exception is rethrown.
            if (!arguments[3].equals("reject") || Files.exists(output.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                throw expected;
            }
            System.out.println("PASS: invalid partial animation source rejected without output");
        }
    }
}
