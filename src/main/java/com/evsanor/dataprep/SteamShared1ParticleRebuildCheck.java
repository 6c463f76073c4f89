/*
 * Command-line check that runs SteamShared1ParticleRebuild.restore on a template, a Steam ZIP and
 * an output path, then compares the outcome with the fourth argument. With pass, restore must
 * return normally; with reject, it must throw IOException and leave nothing at the output path.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/** Tests the package-level Steam particle reconstruction boundary. */
public final class SteamShared1ParticleRebuildCheck {

    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 4) {
            throw new IllegalArgumentException("template steam output pass|reject");
        }
        File output = new File(arguments[2]);
        try {
            SteamShared1ParticleRebuild.restore(new File(arguments[0]),
                    new File(arguments[1]), output);
            if (!arguments[3].equals("pass")) {
                throw new AssertionError("invalid input accepted");
            }
            System.out.println("PASS: exact shared1 particle base restored");
        } catch (IOException e) {
            // An IOException in pass mode, or one that left a file or link at the output in reject
            // mode, is rethrown as a failure.
            if (!arguments[3].equals("reject") || Files.exists(output.toPath(),
                    LinkOption.NOFOLLOW_LINKS)) {
                throw e;
            }
            System.out.println("PASS: invalid shared1 particle input rejected without output");
        }
    }
}
