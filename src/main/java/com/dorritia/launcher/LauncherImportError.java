/*
 * Turns an import failure into a short message for the user, in Spanish or English. Running out of
 * storage is looked for anywhere in the cause chain. The other known failures are matched by the
 * exact message of the top-level exception. Anything unrecognized falls back to that message or,
 * when it is null or empty, to the exception's simple class name.
 */
package com.dorritia.launcher;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.util.IdentityHashMap;
import java.util.Locale;

final class LauncherImportError {

    private LauncherImportError() {}

    static String describe(Throwable error, boolean spanish) {
        // Tracks visited causes so that cyclic cause chains end.
        IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<>();
        // Identity rather than equals decides whether a cause was visited, so each distinct
        // exception object is checked once.
        for (Throwable cause = error; cause != null && seen.put(cause, Boolean.TRUE) == null;
                cause = cause.getCause()) {
            String message = cause.getMessage();
            // Storage exhaustion is recognized by an ErrnoException carrying ENOSPC, or by a
            // message naming ENOSPC or, ignoring case, no space left on device. For example, an
            // IOException whose cause is an ErrnoException with ENOSPC gives the storage message
            // even when its own message is ZIP too large, because this check runs first.
            if ((cause instanceof ErrnoException
                    && ((ErrnoException) cause).errno == OsConstants.ENOSPC)
                    || (message != null && (message.contains("ENOSPC")
                            || message.toLowerCase(Locale.ROOT)
                                    .contains("no space left on device")))) {
                return spanish
                        ? "No hay espacio suficiente. Liberá espacio y volvé a intentarlo."
                        : "Not enough storage. Free some space and try again.";
            }
        }
        // The remaining checks read only the outer exception's message and compare it exactly, so
        // a known message carried by a wrapped cause is not recognized here.
        String message = error.getMessage();
        if ("ZIP too large".equals(message)) {
            return spanish ? "El ZIP supera el tamaño permitido."
                    : "The ZIP exceeds the allowed size.";
        }
        if ("empty ZIP".equals(message)) {
            return spanish ? "El archivo seleccionado está vacío. Elegí el ZIP de datos de Steam."
                    : "The selected file is empty. Choose the Steam data ZIP.";
        }
        if ("incompatible ZIP".equals(message)) {
            return spanish ? "El ZIP está incompleto, dañado o pertenece a una versión no compatible."
                    : "The ZIP is incomplete, damaged or from an unsupported version.";
        }
        if ("cannot open selected file".equals(message)) {
            return spanish ? "No se pudo abrir el archivo seleccionado. Intentá seleccionarlo de nuevo."
                    : "Could not open the selected file. Try selecting it again.";
        }
        if ("native converter unavailable".equals(message)) {
            return spanish ? "No se pudo iniciar el conversor de datos en este dispositivo. Los datos anteriores se conservaron."
                    : "Could not start the data converter on this device. The previous data was kept.";
        }
        if ("missing file or size mismatch".equals(message)
                || "missing content files".equals(message)) {
            return spanish ? "Al mod le faltan archivos o no coinciden con su manifiesto. Descargalo o creá el ZIP de nuevo."
                    : "The mod is missing files or they do not match its manifest. Download it or create the ZIP again.";
        }
        if ("missing manifest".equals(message)) {
            return spanish ? "El ZIP no contiene un manifiesto de mod. Elegí un ZIP de mod compatible."
                    : "The ZIP has no mod manifest. Choose a compatible mod ZIP.";
        }
        if ("ZIP entry damaged".equals(message) || "content hash mismatch".equals(message)
                || "previous mod is damaged".equals(message)) {
            return spanish ? "El archivo está dañado o incompleto. Volvé a descargarlo o creá el ZIP de nuevo."
                    : "The file is damaged or incomplete. Download it again or recreate the ZIP.";
        }
        // For example, an IOException with no message is shown as IOException.
        return message == null || message.isEmpty() ? error.getClass().getSimpleName() : message;
    }
}
