/*
 * Runs the launcher under a Robolectric runner that points the resource APK property at the
 * diagnostic package instead of the launcher one. The two tests then drive the activity through
 * the LauncherTests helpers and check the texts it shows: the Steam import refusal and an example
 * third-party notice.
 */
package com.dorritia.launcher;

import static com.dorritia.launcher.LauncherTests.click;
import static com.dorritia.launcher.LauncherTests.dialog;
import static com.dorritia.launcher.LauncherTests.pick;
import static com.dorritia.launcher.LauncherTests.start;
import static com.dorritia.launcher.LauncherTests.text;
import static com.dorritia.launcher.LauncherTests.waitFor;
import static com.dorritia.launcher.LauncherTests.zip;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** The launcher in a diagnostic build: the app with the assets under src/test/assets. */
@RunWith(DiagnosticBuildTest.DiagnosticBuild.class)
public class DiagnosticBuildTest {
    /**
     * The RunWith annotation above names this runner, so every test in the class starts from the
     * altered build properties instead of the default ones.
     */
    public static final class DiagnosticBuild extends RobolectricTestRunner {
        public DiagnosticBuild(Class<?> test) throws InitializationError {
            super(test);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            // All inherited properties are copied first, so the resource APK path is the only
            // entry that differs from a normal run.
            properties.putAll(super.getBuildSystemApiProperties());
            // Only the "launcher.ap_" part of the path is rewritten to "diagnostic.ap_", so the
            // rest of the build output location stays as the build system gave it.
            properties.setProperty("android_resource_apk", properties
                .getProperty("android_resource_apk").replace("launcher.ap_", "diagnostic.ap_"));
            return properties;
        }
    }

    @Test
    public void steamImportExplainsTheMissingGameFile() throws Exception {
        SplitDataLauncher activity = start();
        assertEquals("Choose the ZIP of your Steam copy to prepare the game data.",
            text(activity, "Steam copy"));
        click(activity, "Import Steam game");
        // The picked ZIP holds nothing but a readme under Dorritia_Data, so the test expects the
        // refusal to name the missing sharedassets1.assets.
        pick(activity, zip(new File(activity.getCacheDir(), "steam.zip"), "Dorritia_Data/readme.txt", "x"));
        assertEquals("Could not prepare ZIP: Missing file sharedassets1.assets",
            waitFor(activity, "Could not prepare ZIP"));
    }

    @Test
    public void thirdPartyNoticesOpen() {
        SplitDataLauncher activity = start();
        click(activity, "Third-party notices");
        // Clicking the first notice opens a second dialog, and dialog() is read again afterwards,
        // expecting that newer dialog with the example asset's name as title and its text as
        // message.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("example-notice.txt", shadowOf(dialog()).getTitle().toString());
        assertEquals("Example texture notice.\n", shadowOf(dialog()).getMessage().toString());
    }
}
