/*
 * Drives the launcher's profile import and export through its real screen under Robolectric. Each
 * test presses a button, answers the dialog that follows, hands a file to the picker, then waits
 * for the status text the launcher shows. The files on disk carry state between steps: a queued
 * profile in the app's files directory, or an account folder under the external files directory.
 * Profile files are made with encrypt, which uses the validator's own key and IV, so the validator
 * reads them as it reads the game's files.
 */
package com.dorritia.launcher;

import static com.dorritia.launcher.LauncherTests.click;
import static com.dorritia.launcher.LauncherTests.dialog;
import static com.dorritia.launcher.LauncherTests.pick;
import static com.dorritia.launcher.LauncherTests.start;
import static com.dorritia.launcher.LauncherTests.waitFor;
import static com.dorritia.launcher.LauncherTests.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LauncherProfileTest {
    /**
     * JSON bodies for the two files every profile ZIP in these tests carries. Encrypted, the
     * 31-byte PROGRESSION pads to 32 bytes and gives 44 Base64 characters; the 12-byte STATS pads
     * to 16 and gives 24.
     */
    private static final String PROGRESSION = "{\"silver\":12,\"achievements\":[]}";
    private static final String STATS = "{\"stats\":{}}";
    /**
     * device() also resets the static import gate. JUnit builds a new instance for each test, so
     * this runs before every test method.
     */
    private final Context context = LauncherTests.device();

    /** Encrypts as the game stores its profile files, the form LauncherProfileZipValidator reads. */
    private static String encrypt(String json) throws Exception {
        // Reads the validator's private KEY and IV by reflection, so the test files match what it
        // decrypts; renaming either field breaks this helper.
        byte[] key = ReflectionHelpers.getStaticField(LauncherProfileZipValidator.class, "KEY");
        byte[] iv = ReflectionHelpers.getStaticField(LauncherProfileZipValidator.class, "IV");
        // CBC with PKCS5 padding always adds 1 to 16 bytes, and the Base64 output keeps the stored
        // file as text.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so the picker request exists
        // before pick looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileImportRefusesADamagedZipAndQueuesAValidOne() throws Exception {
        SplitDataLauncher activity = start();
        // The positive answer to the import dialog opens the file picker that pick then answers.
        click(activity, "Import profile");
        press(AlertDialog.BUTTON_POSITIVE);
        // progression.json holds plain text rather than encrypted Base64, so this ZIP must be
        // refused even though stats.json is valid.
        pick(activity, zip(new File(context.getCacheDir(), "bad.zip"),
            "progression.json", "not encrypted", "stats.json", encrypt(STATS)));
        assertEquals("Could not prepare profile: profile ZIP is incomplete, damaged or unsupported",
            waitFor(activity, "Could not prepare profile"));

        click(activity, "Import profile");
        press(AlertDialog.BUTTON_POSITIVE);
        // Both files sit under save/ here, and the import is still accepted, so the entries need
        // not be at the ZIP's root.
        pick(activity, zip(new File(context.getCacheDir(), "good.zip"),
            "save/progression.json", encrypt(PROGRESSION), "save/stats.json", encrypt(STATS)));
        waitFor(activity, "Profile queued; it will be applied when the game starts.");
        // A valid import is only queued; the pending ZIP waits in the files directory for the
        // game's next start.
        assertTrue(new File(context.getFilesDir(), "dorritia-profile.pending.zip").isFile());
    }

    @Test
    public void damagedQueuedProfileIsSetAsideAndExports() throws Exception {
        // Three bytes that begin like a ZIP but are far too short to be one.
        byte[] damaged = {'P', 'K', 0};
        // Written before start so the launcher meets the damaged queued profile during its
        // start-up checks.
        Files.write(new File(context.getFilesDir(), "dorritia-profile.pending.zip").toPath(), damaged);
        SplitDataLauncher activity = start();
        waitFor(activity, "A profile that could not be validated was set aside. You can import your profile again.");

        click(activity, "Import profile");
        // The neutral button leads to a list dialog, and item 0 picks the set-aside file for
        // export.
        press(AlertDialog.BUTTON_NEUTRAL);
        shadowOf(dialog()).clickOnItem(0);
        File destination = new File(context.getCacheDir(), "exported.zip");
        pick(activity, destination);
        waitFor(activity, "File exported. The set-aside original was kept.");
        // The export copies the set-aside bytes unchanged, damaged or not.
        assertArrayEquals(damaged, Files.readAllBytes(destination.toPath()));
        // The pending name is gone even though the status reports that the original was kept.
        assertFalse(new File(context.getFilesDir(), "dorritia-profile.pending.zip").exists());
    }

    @Test
    public void progressExportsFromTheAccountFolder() throws Exception {
        // Account folder whose name ends in 1234, the digits the export list is expected to show.
        File account = new File(context.getExternalFilesDir(null), "Saves/CloudDir/76561190001234");
        account.mkdirs();
        // Base64 output is ASCII, so the platform default charset writes the same bytes as any
        // other.
        Files.write(new File(account, "progression.json").toPath(), encrypt(PROGRESSION).getBytes());
        Files.write(new File(account, "stats.json").toPath(), encrypt(STATS).getBytes());
        SplitDataLauncher activity = start();
        click(activity, "Export progress");
        press(AlertDialog.BUTTON_POSITIVE);
        // The list labels the account by the last four digits of its folder name.
        assertEquals("Profile ending in 1234", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0);
        File destination = new File(context.getCacheDir(), "progress.zip");
        pick(activity, destination);
        waitFor(activity, "Progress exported. Keep the ZIP private.");
        // The exported ZIP passes the same validator that guards imports.
        assertTrue(LauncherProfileZipValidator.valid(destination));
    }
}
