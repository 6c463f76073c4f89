package com.dorritia.launcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the launcher as Android does and drives it through its views, pickers and dialogs. */
final class LauncherTests {
    private LauncherTests() {}

    /**
     * The device: a shared storage volume for the data file, and the static import gate without
     * results from an earlier test, as in a new process.
     */
    static Context device() {
        Context context = RuntimeEnvironment.getApplication();
        if (context.getObbDir() == null) ShadowEnvironment.addExternalDir("storage");
        LauncherImportGate gate = ReflectionHelpers.getStaticField(SplitDataLauncher.class, "IMPORT_GATE");
        gate.begin();
        gate.finish();
        return context;
    }

    static SplitDataLauncher start() {
        device();
        SplitDataLauncher activity = Robolectric.buildActivity(SplitDataLauncher.class).setup().get();
        until(() -> text(activity, "Checking data").isEmpty());
        return activity;
    }

    /** Runs the main looper until the condition holds, while the launcher's worker threads run. */
    static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean();) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the first text view that contains part, or "" when none does. */
    static String text(Activity activity, String part) {
        TextView found = find(activity.getWindow().getDecorView(), shown -> shown.contains(part));
        return found == null ? "" : found.getText().toString();
    }

    /** The first text view, depth first, whose text passes the test, or null. */
    private static TextView find(View view, Predicate<String> test) {
        if (view instanceof TextView && test.test(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) return found;
        }
        return null;
    }

    static String waitFor(Activity activity, String part) {
        try {
            until(() -> !text(activity, part).isEmpty());
        } catch (AssertionError e) {
            print(activity.getWindow().getDecorView(), "");
            throw new AssertionError("not shown: " + part, e);
        }
        return text(activity, part);
    }

    static <T extends View> T view(Activity activity, Class<T> type, String label) {
        return type.cast(find(activity.getWindow().getDecorView(), label::equals));
    }

    static void click(Activity activity, String label) {
        view(activity, Button.class, label).performClick();
    }

    /** Answers the picker the launcher opened last with the given file. */
    static void pick(Activity activity, File file) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(file)));
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogText() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Prints what the screen shows: each text, and for buttons whether they are enabled. */
    static void print(View view, String indent) {
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText()
                + (view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? " (chosen)" : "") : "")
                + (view instanceof Button ? (view.isEnabled() ? " [enabled]" : " [disabled]") : ""));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }

    /** Writes a ZIP of name, text pairs. */
    static File zip(File file, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return file;
    }
}
