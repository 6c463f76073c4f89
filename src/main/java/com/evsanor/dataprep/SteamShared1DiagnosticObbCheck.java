/*
 * Runs the assembly on three command-line paths, then reopens the result and requires 1,081
 * entries and a comment containing INCOMPLETE. That count comes only from the 1,072-entry partial,
 * so the 1,069-entry variant fails this check.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.util.zip.ZipFile;

public final class SteamShared1DiagnosticObbCheck {

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            throw new IllegalArgumentException("partial asset output");
        }
        SteamShared1DiagnosticObb.assemble(
            new File(args[0]), new File(args[1]), new File(args[2]));
        try (ZipFile zip = new ZipFile(args[2])) {
            if (zip.size() != 1_081 || !zip.getComment().contains("INCOMPLETE")) {
                throw new AssertionError("incorrect diagnostic archive");
            }
        }
        System.out.println("PASS: shared1 added to incomplete diagnostic OBB");
    }
}
