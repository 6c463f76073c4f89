/*
 * Assembles the diagnostic archive from three path arguments (partial, asset, output) and checks
 * that it holds 1,072 entries and an "INCOMPLETE" comment.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.util.zip.ZipFile;

public final class SteamShared0DiagnosticObbCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 3) throw new IllegalArgumentException("partial asset output");
        SteamShared0DiagnosticObb.assemble(new File(arguments[0]), new File(arguments[1]), new File(arguments[2]));
        try (ZipFile generated = new ZipFile(arguments[2])) {
            // 1,072 is 946 partial entries plus 126 splits, so only the 946-entry partial input
            // passes here.
            if (generated.size() != 1_072 || !generated.getComment().contains("INCOMPLETE")) throw new AssertionError("incorrect diagnostic archive");
        }
        System.out.println("PASS: shared0 added to incomplete diagnostic OBB");
    }
}
