/*
 * Checks the picker activity the game starts: it asks for a document, copies the chosen file into
 * the cache and reports the result. The report is read back from the last log line under the
 * UnityPlayer tag, shaped as receiver.method(argument).
 */
package com.dorritia.modpicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModPickerActivityTest {
    /** Starts the picker as the game does, answers it with a file of the given size. */
    private static String pick(int size) throws Exception {
        // Clears older logs, so the last UnityPlayer line belongs to this pick.
        ShadowLog.clear();
        Activity picker = Robolectric.buildActivity(ModPickerActivity.class).setup().get();
        // The picker asks for a document as soon as it is set up, with no click needed.
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        File chosen = new File(picker.getFilesDir(), "chosen.zip");
        Files.write(chosen.toPath(), new byte[size]);
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(chosen)));
        // The picker finishes after answering, whatever the outcome.
        assertTrue(picker.isFinishing());
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("UnityPlayer");
        return sent.get(sent.size() - 1).msg;
    }

    @Test
    public void copiesTheZipAndReportsOkButRefusesOneOverOneMebibyte() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File ready = new File(cache, "dorritia-mod-import.zip");
        // Exactly 1 MiB, 1048576 bytes, is accepted and copied byte for byte.
        assertEquals("AndroidModImportReceiver.OnPickerResult(ok)", pick(1024 * 1024));
        assertArrayEquals(new byte[1024 * 1024], Files.readAllBytes(ready.toPath()));

        // One byte more, 1048577, is refused, and the report names the exception class.
        assertEquals("AndroidModImportReceiver.OnPickerResult(error:IllegalStateException)",
            pick(1024 * 1024 + 1));
        assertFalse(ready.exists());
        // Neither the finished copy nor its partial file is left after a refusal.
        assertFalse(new File(cache, "dorritia-mod-import.partial").exists());
    }
}
