/*
 * Exercises the launcher's main screen under Robolectric: data checks, Steam import, the control
 * choice handshake with the game, gamepad keys, the Play intent, help and the toasts the game
 * triggers. Each test seeds files before start() so the start-up checks find them: a data file in
 * the OBB directory, a config.json under the external files directory, or a queued texts ZIP in
 * the cache. Assertions read the screen through the shared helpers, or read the started intents,
 * preferences and toasts.
 */
package com.dorritia.launcher;

import static com.dorritia.launcher.LauncherTests.click;
import static com.dorritia.launcher.LauncherTests.dialog;
import static com.dorritia.launcher.LauncherTests.pick;
import static com.dorritia.launcher.LauncherTests.start;
import static com.dorritia.launcher.LauncherTests.text;
import static com.dorritia.launcher.LauncherTests.view;
import static com.dorritia.launcher.LauncherTests.waitFor;
import static com.dorritia.launcher.LauncherTests.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.RadioButton;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplitDataLauncherTest {
    private final Context context = LauncherTests.device();

    /**
     * Path of the data file in the OBB directory; the failed-choice test seeds it to show that
     * refused files leave it alone.
     */
    private File target() {
        return new File(context.getObbDir(), "main.1.com.dorritia.launcher.obb");
    }

    /**
     * Wraps settings in the game's config object; config("{\"touch_controls\":1}") writes
     * {"cfControlSettings":{"touch_controls":1}}.
     */
    private File config(String settings) throws Exception {
        File config = new File(context.getExternalFilesDir(null), "Saves/LocalDir/config.json");
        // Saves/LocalDir does not exist on a fresh device, so the write would fail without it.
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("{\"cfControlSettings\":" + settings + "}")
            .getBytes(StandardCharsets.UTF_8));
        return config;
    }

    /** The README's start command runs this test: it prints the screen after start-up. */
    @Test
    public void opensScreenWithPlayDisabledWithoutValidData() {
        SplitDataLauncher activity = start();
        LauncherTests.print(activity.getWindow().getDecorView(), "");
        assertEquals("Choose EvsaNor-data.zip prepared on a PC or this build's Android data file (.obb).",
            text(activity, "Choose EvsaNor"));
        assertFalse(view(activity, Button.class, "Play").isEnabled());
        assertTrue(view(activity, Button.class, "Choose data").isEnabled());
        // view returns null when no button carries the label, since casting null gives null.
        assertNull(view(activity, Button.class, "Third-party notices"));
        assertFalse(view(activity, RadioButton.class, "Touch controls").isChecked());
    }

    @Test
    public void chosenFilesThatFailTheirChecksLeaveEarlierDataInPlace() throws Exception {
        File data = target();
        data.getParentFile().mkdirs();
        // Three bytes stand as the earlier data; they must still be there after every refusal
        // below.
        Files.write(data.toPath(), new byte[]{1, 2, 3});
        SplitDataLauncher activity = start();
        File dir = context.getCacheDir();

        click(activity, "Choose data");
        // A ZIP holding only a text file is recognised neither as a bundle nor as Steam data.
        pick(activity, zip(new File(dir, "other.zip"), "readme.txt", "hello"));
        assertEquals("Could not prepare data: not a compatible Android data file",
            waitFor(activity, "Could not prepare data"));

        click(activity, "Choose data");
        // Uses the bundle's expected entry names with bodies of a few letters, so the file is
        // taken as a bundle and then refused as damaged.
        pick(activity, zip(new File(dir, "bundle.zip"),
            LauncherDataBundle.OBB, "obb", LauncherDataBundle.STEAM, "zip"));
        assertEquals("Could not prepare data: incompatible or damaged data bundle",
            waitFor(activity, "damaged data bundle"));

        click(activity, "Choose data");
        // Steam asset names with one-byte bodies reach the Steam check and fail it.
        pick(activity, zip(new File(dir, "steam.zip"), "Dorritia_Data/sharedassets1.assets", "a",
            "Dorritia_Data/sharedassets1.assets.resS", "b"));
        assertEquals("Could not prepare data: ZIP incomplete, damaged or from an unsupported version",
            waitFor(activity, "unsupported version"));

        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(data.toPath()));
        // No refused Steam ZIP may leave a texts import queued for the game.
        assertFalse(new File(dir, "dorritia-original-texts.pending.zip").exists());
        assertFalse(view(activity, Button.class, "Play").isEnabled());
    }

    @Test
    public void steamImportRefusesAZipThatFailsItsPinnedCheck() throws Exception {
        SplitDataLauncher activity = start();
        click(activity, "Import Steam game");
        pick(activity, zip(new File(context.getCacheDir(), "steam.zip"),
            "Dorritia_Data/sharedassets1.assets", "a"));
        assertEquals("Could not prepare ZIP: ZIP incomplete, damaged or from an unsupported version",
            waitFor(activity, "Could not prepare ZIP"));
        // The button is enabled again after the refusal, so the user can retry.
        assertTrue(view(activity, Button.class, "Import Steam game").isEnabled());
    }

    @Test
    public void touchChoiceStaysPendingUntilTheGameAcknowledgesIt() throws Exception {
        SplitDataLauncher activity = start();
        view(activity, RadioButton.class, "Touch controls").performClick();
        SharedPreferences prefs = context.getSharedPreferences("evsanor_launcher", 0);
        // The choice is only pending until the game confirms it.
        assertEquals(1, prefs.getInt("pending_touch_mode", -1));

        // Set as the current game activity before the static calls, as when the game makes them.
        UnityPlayer.currentActivity = activity;
        // No config.json exists yet, so the game's file has no touch choice to confirm.
        assertFalse("config still says 0", SplitDataLauncher.acknowledgeControlChoice(1));
        config("{\"touch_controls\":1}");
        // The config now says 1, so an acknowledgement of 0 disagrees and returns false.
        assertFalse(SplitDataLauncher.acknowledgeControlChoice(0));
        assertTrue(SplitDataLauncher.acknowledgeControlChoice(1));
        // A matching acknowledgement clears the pending choice.
        assertFalse(prefs.contains("pending_touch_mode"));

        // With nothing pending, a new screen takes its radio state from config.json.
        assertTrue("a new screen reads the game's choice",
            view(start(), RadioButton.class, "Touch controls").isChecked());
    }

    @Test
    public void swappedMenuButtonsTurnGamepadAIntoBack() throws Exception {
        SplitDataLauncher plain = start();
        // Both down and up are sent, since either may be the event the launcher acts on.
        plain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        plain.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertFalse(plain.isFinishing());

        config("{\"swap_menu_buttons\":1}");
        SplitDataLauncher swapped = start();
        swapped.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        swapped.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        // With swap_menu_buttons set to 1, A acts as back and closes the launcher.
        assertTrue(swapped.isFinishing());
    }

    @Test
    public void playStartsTheGameWithTheTouchAndSteamImportExtras() throws Exception {
        File queued = new File(context.getCacheDir(), "dorritia-original-texts.pending.zip");
        // The queued file's contents are not read here; its presence alone sets the import extra.
        Files.write(queued.toPath(), new byte[]{1});
        SplitDataLauncher activity = start();
        view(activity, RadioButton.class, "Touch controls").performClick();
        view(activity, Button.class, "Play").performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.unity3d.player.UnityPlayerGameActivity", game.getComponent().getClassName());
        // The touch choice made on screen travels to the game as an intent extra.
        assertEquals(1, game.getIntExtra("dorritia_launcher_touch_mode", -1));
        assertTrue(game.getBooleanExtra("dorritia_import_original_texts", false));
        // The launcher closes once the game is started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gameDataHelpOpens() {
        SplitDataLauncher activity = start();
        click(activity, "Game data help");
        assertEquals("Prepare game data", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void callsFromTheGameShowToasts() {
        UnityPlayer.currentActivity = start();
        SplitDataLauncher.showImportResult(true);
        // Toasts arrive through the main looper, so until polls rather than checking once.
        LauncherTests.until(() -> ShadowToast.showedToast("Text and textures imported"));
        SplitDataLauncher.showProfileImportResult("interrupted");
        LauncherTests.until(() -> ShadowToast.showedToast(
            "Profile import was interrupted; check your profile before retrying"));
        // Any other result, such as "other", gets the general failure toast.
        SplitDataLauncher.showProfileImportResult("other");
        LauncherTests.until(() -> ShadowToast.showedToast("Could not import the profile"));
    }
}
