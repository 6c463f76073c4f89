/*
 * Loads a native library, assembles the diagnostic OBB from twelve input files, and then opens the
 * result to confirm its shape.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.util.zip.ZipFile;

public final class SteamShared2ObbCheck {
    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 14) {
            throw new IllegalArgumentException("library base prep partial steam audio1 audio2 audio4 map mesh texture animation final output");
        }
        // The library at the path in argument 0 is loaded before assembly runs.
        System.load(arguments[0]);
        SteamPartialObbStage.assembleShared2AndMapDiagnostic(new File(arguments[1]), new File(arguments[2]), new File(arguments[3]),
                new File(arguments[4]), new File(arguments[5]), new File(arguments[6]), new File(arguments[7]),
                new File(arguments[8]), new File(arguments[9]), new File(arguments[10]), new File(arguments[11]),
                new File(arguments[12]), new File(arguments[13]));
        try (ZipFile zip = new ZipFile(arguments[13])) {
            // The archive is accepted only if it has exactly 946 entries and a ZIP comment
            // containing "INCOMPLETE".
            if (zip.size() != 946 || !zip.getComment().contains("INCOMPLETE")) {
                throw new AssertionError("invalid diagnostic archive");
            }
        }
        System.out.println("PASS: reconstructed shared2, map and audio in incomplete diagnostic OBB");
    }
}
