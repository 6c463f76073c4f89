/*
 * Exercises LauncherModImporter and LauncherModRecovery, both directly and through the launcher's
 * buttons and dialogs, against the app's external Mods folder and the "dorritia_mod_state"
 * preferences that swap writes. mod() builds ZIPs in memory whose listed hash can be made to
 * disagree with the stored script, which drives the hash refusal. Each test installs, updates,
 * restores, refuses or recovers mods, then reads lua/main.lua back from the installed and
 * .previous folders. It also checks the enabled flags in the preferences.
 */
package com.dorritia.launcher;

import static com.dorritia.launcher.LauncherTests.click;
import static com.dorritia.launcher.LauncherTests.dialog;
import static com.dorritia.launcher.LauncherTests.pick;
import static com.dorritia.launcher.LauncherTests.start;
import static com.dorritia.launcher.LauncherTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherModTest {
    private final Context context = LauncherTests.device();
    private final File mods = new File(context.getExternalFilesDir(null), "Mods");
    /**
     * This preference file is the one the importer saves each id into as disabled, so the
     * assertions on its flags see what swap and the mod dialog stored.
     */
    private final SharedPreferences state = context.getSharedPreferences("dorritia_mod_state", 0);

    /**
     * Lower-case two-digit hex gives exactly the 64-character form the importer's files()
     * requires.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", value & 255));
        }
        return hex.toString();
    }

    private static String manifest(String id, String script, String listedScript) throws Exception {
        byte[] listed = listedScript.getBytes(StandardCharsets.UTF_8);
        // The listed size is script.length(), which equals the UTF-8 byte count only for ASCII
        // scripts like these. The hash comes from listedScript, so mod("coins", "v2", "other")
        // passes the size check of 2 bytes and fails the hash check.
        return "{\"id\":\"" + id + "\",\"api\":1,\"hook\":\"xp_multiplier\",\"files\":[{\"path\":"
            + "\"lua/main.lua\",\"size\":" + script.length() + ",\"sha256\":\"" + sha256(listed) + "\"}]}";
    }

    /** A mod ZIP: manifest.json listing lua/main.lua, whose listed hash is that of listedScript. */
    private static byte[] mod(String id, String script, String listedScript) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest(id, script, listedScript).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("lua/main.lua"));
            zip.write(script.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private File file(String name, byte[] bytes) throws IOException {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private String script(String folder) throws IOException {
        return new String(Files.readAllBytes(new File(mods, folder + "/lua/main.lua").toPath()),
            StandardCharsets.UTF_8);
    }

    @Test
    public void modImportsListsSavesUpdatesAndRestoresItsPreviousVersion() throws Exception {
        SplitDataLauncher activity = start();
        click(activity, "Import mod");
        // The first import is saved as disabled; the mod dialog below then ticks the only item and
        // saves it, which turns the flag true.
        pick(activity, file("v1.zip", mod("coins", "v1", "v1")));
        waitFor(activity, "Mod imported or updated and disabled: coins");

        click(activity, "Choose mods");
        assertEquals("coins", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(activity, "Mod choices saved.");
        assertTrue(state.getBoolean("coins", false));

        click(activity, "Import mod");
        // Updating moves the v1 folder to .previous/coins, and swap stores the id as disabled
        // again even though it was enabled.
        pick(activity, file("v2.zip", mod("coins", "v2", "v2")));
        waitFor(activity, "Mod imported or updated and disabled: coins");
        assertEquals("v2", script("coins"));
        assertEquals("v1", script(".previous/coins"));
        assertFalse("an update is disabled again", state.getBoolean("coins", true));

        click(activity, "Choose mods");
        // The neutral button leads to a list whose item 1 the test expects to start a restore.
        // That restore swaps v1 back in and leaves v2 as the new previous version.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("coins", shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0);
        waitFor(activity, "Previous version restored and disabled: coins");
        assertEquals("v1", script("coins"));
        assertEquals("v2", script(".previous/coins"));
    }

    @Test
    public void damagedModIsRefusedWithItsMessageAndTheInstalledOneStays() throws Exception {
        SplitDataLauncher activity = start();
        // v1 is installed directly so the failed import has an installed mod to leave untouched.
        // The listed hash of "other" makes check throw once all of "v2" is read, and install then
        // removes the staging folder.
        LauncherModImporter.install(new ByteArrayInputStream(mod("coins", "v1", "v1")), mods, state);
        click(activity, "Import mod");
        pick(activity, file("bad.zip", mod("coins", "v2", "other")));
        assertEquals("Could not import mod: The file is damaged or incomplete. Download it again or recreate the ZIP.",
            waitFor(activity, "Could not import mod"));
        assertEquals("v1", script("coins"));
        assertFalse(new File(mods, ".staging/coins").exists());
    }

    /** Each refusal the importer's rules make, with the message LauncherImportError maps. */
    @Test
    public void importerRefusesZipsThatBreakItsRules() throws Exception {
        // Each pair gives the expected message and the manifest.json text, or null for an archive
        // with only readme.txt. The last two cases rely on the manifest rules, since "../a" does
        // not match the id pattern.
        String[][] cases = {
            {"missing manifest", null},
            {"missing file or size mismatch", "{\"id\":\"a\",\"api\":1,\"hook\":\"xp_multiplier\",\"files\":"
                + "[{\"path\":\"gone.lua\",\"size\":1,\"sha256\":\"" + sha256(new byte[1]) + "\"}]}"},
            {"missing content files", "{\"id\":\"a\",\"api\":3,\"kind\":\"content\"}"},
            {"invalid mod manifest", "{\"id\":\"a\",\"api\":2,\"hooks\":[\"stat_add:Luck\",\"stat_add:Luck\"]}"},
            {"invalid mod manifest", "{\"id\":\"../a\",\"api\":1,\"hook\":\"xp_multiplier\"}"},
        };
        for (String[] refusal : cases) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry(refusal[1] == null ? "readme.txt" : "manifest.json"));
                // For the null case, String.valueOf writes the text "null" into readme.txt, so the
                // archive has an entry but no manifest.
                zip.write(String.valueOf(refusal[1]).getBytes(StandardCharsets.UTF_8));
            }
            assertRefused(refusal[0], bytes.toByteArray());
        }
        byte[] good = mod("a", "x", "x");
        byte[] damaged = good.clone();
        // A bit is flipped just past the entry name "lua/main.lua", in the bytes stored for that
        // entry. The test expects reading them to fail as a damaged entry rather than a hash
        // mismatch.
        damaged[new String(good, StandardCharsets.ISO_8859_1).indexOf("lua/main.lua") + 12] ^= 1;
        assertRefused("ZIP entry damaged", damaged);
        // One byte over the 1 MiB ZIP_LIMIT is refused by read before any entry is parsed.
        assertRefused("ZIP too large", new byte[1024 * 1024 + 1]);
        assertFalse(new File(mods, "a").exists());
    }

    private void assertRefused(String message, byte[] zip) {
        try {
            LauncherModImporter.install(new ByteArrayInputStream(zip), mods, state);
            fail("accepted: " + message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * coins gets v1 then v2, and v2's script is overwritten with "v3" so its hash no longer
     * matches. gems is moved from Mods into .staging to look like a swap cut off before its last
     * rename.
     */
    @Test
    public void startUpRecoversAHalfDoneSwapAndADamagedInstall() throws Exception {
        LauncherModImporter.install(new ByteArrayInputStream(mod("coins", "v1", "v1")), mods, state);
        LauncherModImporter.install(new ByteArrayInputStream(mod("coins", "v2", "v2")), mods, state);
        Files.write(new File(mods, "coins/lua/main.lua").toPath(), "v3".getBytes());
        LauncherModImporter.install(new ByteArrayInputStream(mod("gems", "g1", "g1")), mods, state);
        File staged = new File(mods, ".staging/gems");
        staged.getParentFile().mkdirs();
        assertTrue(new File(mods, "gems").renameTo(staged));

        SplitDataLauncher activity = start();
        // Startup is expected to run recovery. It finishes gems, since no installed gems exists
        // and the staged copy is intact, and it sets the damaged coins aside before restoring the
        // intact v1 from .previous.
        waitFor(activity, "Damaged mods were recovered or set aside. Check your mods.");
        assertEquals("previous version replaces the damaged one", "v1", script("coins"));
        assertEquals("the staged install is finished", "g1", script("gems"));
        String[] damaged = new File(mods, ".damaged").list();
        // Only the damaged coins folder is set aside, as the staged gems was renamed into place,
        // so .damaged holds one coins-<uuid> folder with the "v3" script.
        assertEquals(1, damaged.length);
        assertArrayEquals("v3".getBytes(), Files.readAllBytes(
            new File(mods, ".damaged/" + damaged[0] + "/lua/main.lua").toPath()));
    }
}
