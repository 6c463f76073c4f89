/*
 * Decides whether the bundled diagnostic generator can be used and builds it by reflection.
 * available requires the evsanor-diagnostic/marker asset to hold exactly the marker text, and
 * requires the generator class to load and implement LauncherPreparedSteamImport.Generator. create
 * then instantiates that class through its (Context, Consumer) constructor.
 */
package com.dorritia.launcher;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

final class LauncherDiagnosticIntegration {

    private static final String CLASS =
            "com.dorritia.launcher.LauncherDiagnosticGenerator";
    private static final String MARKER = "EVSANOR_PRIVATE_DIAGNOSTIC_V1";

    private LauncherDiagnosticIntegration() {}

    static boolean available(Context context) {
        try (InputStream input = context.getAssets().open("evsanor-diagnostic/marker")) {
            byte[] bytes = new byte[64];
            int used = 0;
            // Loops because a single read may return fewer bytes than asked; at most 64 bytes are
            // read.
            while (used < bytes.length) {
                int read = input.read(bytes, used, bytes.length - used);
                if (read == -1) break;
                if (read > 0) used += read;
            }
            // The text must match exactly and be followed by end of stream. A longer asset
            // therefore fails on the comparison or on the extra byte, and any read or
            // class-loading error yields false.
            return MARKER.equals(new String(bytes, 0, used, StandardCharsets.US_ASCII))
                    && input.read() == -1
                    && LauncherPreparedSteamImport.Generator.class
                            .isAssignableFrom(Class.forName(CLASS));
        } catch (IOException | ClassNotFoundException
                | LinkageError | SecurityException error) {
            return false;
        }
    }

    static LauncherPreparedSteamImport.Generator create(
            Context context, Consumer<String> progress) throws IOException {
        try {
            Constructor<?> constructor = Class.forName(CLASS)
                    .getDeclaredConstructor(Context.class, Consumer.class);
            // setAccessible lifts the access check on the package-private constructor. Reflective
            // and linkage failures become an IOException.
            constructor.setAccessible(true);
            return (LauncherPreparedSteamImport.Generator) constructor.newInstance(
                    context, progress);
        } catch (ReflectiveOperationException | LinkageError
                | SecurityException error) {
            throw new IOException("cannot start diagnostic preparer", error);
        }
    }
}
