/*
 * Opens the system document picker for a ZIP, copies the chosen document into the app cache under
 * a 1 MiB cap, and reports the outcome to the Unity object "AndroidModImportReceiver" through
 * OnPickerResult before closing. onCreate launches the picker only on a fresh start, and
 * onActivityResult does the copy. Results for this request reach the receiver through finishWith
 * as "ok", "cancel" or a string starting with "error:".
 */
package com.dorritia.modpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class ModPickerActivity extends Activity {
    /**
     * onActivityResult compares against this code to ignore results that belong to other requests.
     */
    private static final int PICK_ZIP = 918;
    /**
     * 1 MiB, compared with the running byte total during the copy.
     */
    private static final int LIMIT = 1024 * 1024;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A recreated instance launched the picker before recreation, so it waits for that result
        // instead of opening a second picker.
        if (saved != null) return;
        try {
            Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            request.addCategory(Intent.CATEGORY_OPENABLE);
            request.setType("*/*");
            // setType is a wildcard, so this extra list is what narrows the documents offered.
            request.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                "application/zip",
                "application/x-zip-compressed",
                "application/octet-stream"
            });
            request.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(request, PICK_ZIP);
        } catch (Exception ignored) {
            finishWith("error:selector unavailable");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent picker) {
        super.onActivityResult(requestCode, resultCode, picker);
        if (requestCode != PICK_ZIP) return;
        if (resultCode != RESULT_OK || picker == null || picker.getData() == null) {
            finishWith("cancel");
            return;
        }
        // The copy goes to a .partial file and is renamed to the .zip name only after a complete
        // read within the limit, so a half-written copy never sits under the final name.
        File target = new File(getCacheDir(), "dorritia-mod-import.partial");
        File ready = new File(getCacheDir(), "dorritia-mod-import.zip");
        // Leftovers from an earlier import are removed so neither file can be mistaken for this
        // one.
        target.delete();
        ready.delete();
        try (InputStream input = getContentResolver().openInputStream(picker.getData());
             FileOutputStream output = new FileOutputStream(target)) {
            if (input == null) {
                throw new IllegalStateException("empty document");
            }
            byte[] buffer = new byte[8192];
            int total = 0;
            int size;
            while ((size = input.read(buffer)) != -1) {
                total += size;
                // The check runs before the write, so no more than LIMIT bytes reach the file; for
                // example, a 1,048,577-byte document fails on the chunk that crosses the cap.
                if (total > LIMIT) {
                    throw new IllegalStateException("ZIP exceeds 1 MiB");
                }
                output.write(buffer, 0, size);
            }
        } catch (Exception e) {
            target.delete();
            ready.delete();
            // The error text is the exception's simple class name, e.g.
            // "error:IllegalStateException" for a null stream or an oversized document.
            finishWith("error:" + e.getClass().getSimpleName());
            return;
        }
        if (!target.renameTo(ready)) {
            target.delete();
            ready.delete();
            // A failed rename is reported with the same class name the copy failures above use.
            finishWith("error:" + IllegalStateException.class.getSimpleName());
            return;
        }
        finishWith("ok");
    }

    /**
     * Sends the result string to the named Unity object and method, then closes the activity.
     */
    private void finishWith(String result) {
        UnityPlayer.UnitySendMessage("AndroidModImportReceiver", "OnPickerResult", result);
        finish();
    }
}
