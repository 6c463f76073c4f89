/*
 * Runs the game launcher screen. It brings in game data (a prepared data bundle, an Android data
 * file, or a Steam ZIP), queues a profile ZIP, imports, restores and toggles mods, exports
 * progress, records the touch-control choice, and then starts the Unity game activity. Every
 * import or export brackets its worker thread with the static IMPORT_GATE (begin, then finish) and
 * holds DATA_LOCK while it touches files. Results return through runOnUiThread and are dropped
 * when the activity is finishing or the gate's generation has changed. checkData runs at start: it
 * repairs half-finished file swaps and decides whether Play is enabled.
 */
package com.dorritia.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipFile;

import np.dcc.protect.EntryPoint;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SplitDataLauncher extends Activity {
    static {
        EntryPoint.stub(23);
    }

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to route each
     * picker result to its import or export path.
     */
    private static final int PICK = 461;
    private static final int PICK_STEAM = 462;
    private static final int PICK_PROFILE = 463;
    private static final int PICK_MOD = 464;
    private static final int EXPORT_PROFILE_RECOVERY = 465;
    private static final int EXPORT_CURRENT_PROFILE = 466;
    /**
     * Shared-preferences file that holds the pending control choice until the game confirms it
     * through acknowledgeControlChoice.
     */
    private static final String LAUNCHER_PREFS = "evsanor_launcher";
    private static final String PENDING_CONTROL = "pending_touch_mode";
    /**
     * Byte caps: 1 GiB for a Steam ZIP, 16 MiB for a profile ZIP, MAX_BUNDLE_BYTES for any file
     * copied in through the general data picker, and 512 MiB for a file that valid will accept.
     */
    private static final long MAX_STEAM_BYTES = 1024L * 1024L * 1024L;
    private static final long MAX_PROFILE_BYTES = 16L * 1024L * 1024L;
    private static final long MAX_BUNDLE_BYTES = 1611661312L;
    private static final long MAX_BYTES = 512L * 1024L * 1024L;
    /**
     * Asset directory whose entries are listed, sorted and shown as the third-party notice
     * dialogs.
     */
    private static final String NOTICE_DIR =
        "evsanor-diagnostic/notices";
    /**
     * Held by every background import or export and by checkData's recovery pass, so the file
     * renames and repairs of two operations never interleave within this process.
     */
    private static final Object DATA_LOCK = new Object();
    /**
     * Static, so it outlives activity recreation: a new instance still sees a busy import, its
     * generation, stage text and stored failures, and can display them.
     */
    private static final LauncherImportGate IMPORT_GATE =
        new LauncherImportGate();
    /**
     * Serializes writes of the pending control value against acknowledgeControlChoice, which may
     * be called from the game side.
     */
    private static final Object CONTROL_LOCK = new Object();
    /**
     * Stat names accepted after a "stat_add:" or "stat_mul:" prefix in a mod hook; hookStat
     * rejects any other suffix.
     */
    private static final HashSet<String> LUA_STATS = new HashSet<>(
        Arrays.asList(
        "MaxHealth", "HealthRegen", "Shield", "Thorns", "Armor",
        "Evasion", "Evolve", "DamageReductionMultiplier",
        "DamageCooldownMultiplier", "SizeMultiplier", "DurationMultiplier",
        "ProjectileSpeedMultiplier", "DamageMultiplier",
        "EffectDurationMultiplier", "AttackSpeed", "Projectiles",
        "Lifesteal", "CritChance", "CritDamage", "FireDamage",
        "IceDamage", "LightningDamage", "EliteDamageMultiplier",
        "KnockbackMultiplier", "MoveSpeedMultiplier", "JumpHeight",
        "FallDamageReduction", "Slam", "PickupRange", "Luck",
        "GoldIncreaseMultiplier", "XpIncreaseMultiplier",
        "ChestIncreaseMultiplier", "ChestPriceMultiplier",
        "ShopPriceReduction", "Holiness", "Wickedness", "Difficulty",
        "EliteSpawnIncrease", "PowerupBoostMultiplier",
        "PowerupChance", "BurnChance", "FreezeChance",
        "WeaponBurstCooldown", "ProjectileBounces", "ExtraJumps",
        "Overheal", "HealingMultiplier", "SilverIncreaseMultiplier",
        "EnemyAmountMultiplier", "EnemySizeMultiplier",
        "EnemySpeedMultiplier", "EnemyHpMultiplier",
        "EnemyDamageMultiplier", "EnemyScalingMultiplier",
        "PoisonDamageMultiplier"));
    /**
     * When true, every user-facing string uses its Spanish variant; the static toast methods
     * decide this from the default locale instead.
     */
    private boolean es;
    /**
     * When true, swappedKey rewrites gamepad A and B presses both in the activity and in every
     * dialog opened through showDialog.
     */
    private boolean swapMenuButtons;
    private TextView message;
    private Button choose;
    private Button chooseSteam;
    private Button chooseProfile;
    private Button exportCurrentProfile;
    private Button play;
    private Button mods;
    private Button importModButton;
    private TextView modHint;
    private RadioGroup controls;
    /**
     * 1 for touch controls, 0 otherwise; it is only persisted and sent to the game when
     * controlChanged is set.
     */
    private int touchMode;
    private boolean controlChanged;
    /**
     * Last readiness passed to setReady; the mod, profile and export completions pass it back to
     * setReady so the buttons come back in the same state.
     */
    private boolean dataReady;
    /**
     * Hold the chosen profile id or account while the system document picker is open;
     * onSaveInstanceState keeps them, because the result may arrive in a recreated instance.
     */
    private String exportProfileId;
    private String exportCurrentAccount;

    /**
     * Static entry point that shows the outcome of the text and texture import on whatever
     * activity UnityPlayer reports as current. It does nothing when there is none, and the toast
     * is posted to that activity's UI thread.
     */
    public static void showImportResult(boolean imported) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        boolean spanish = Locale.getDefault().getLanguage().equals("es");
        String text = imported ? (spanish ? "Textos y texturas importados" : "Text and textures imported")
            : (spanish
                ? "No se pudieron importar los textos y texturas. Volvé a abrir el juego para reintentar."
                : "Could not import text and textures. Reopen the game to retry.");
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Maps the status string to a toast: "success" and "interrupted" have their own messages, and
     * any other value gets the generic failure text.
     */
    public static void showProfileImportResult(String status) {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        boolean spanish = Locale.getDefault().getLanguage().equals("es");
        String text;
        if (status.equals("success")) {
            text = spanish ? "Perfil importado; se conservó una copia anterior"
                : "Profile imported; previous profile backed up";
        } else if (status.equals("interrupted")) {
            text = spanish
                ? "Importación de perfil interrumpida: revisá el perfil antes de volver a intentarlo"
                : "Profile import was interrupted; check your profile before retrying";
        } else {
            text = spanish ? "No se pudo importar el perfil"
                : "Could not import the profile";
        }
        activity.runOnUiThread(() -> Toast.makeText(
            activity, text, Toast.LENGTH_LONG).show());
    }

    /**
     * Builds the screen in code: a data card, a profile card, a mods card, the control choice, the
     * notices button (only when the build has notices) and Play. The view fields used by every
     * handler below (message, the buttons, modHint, controls) hold views before any handler runs.
     * A recreated activity keeps its unsent control choice and picker round trips; otherwise the
     * touch choice comes from the game's config. checkData then decides readiness.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        es = Locale.getDefault().getLanguage().equals("es");
        swapMenuButtons = readControlSetting("swap_menu_buttons") != 0;
        if (saved != null && saved.containsKey("touchMode")) {
            touchMode = saved.getInt("touchMode");
            controlChanged = saved.getBoolean("controlChanged");
            exportProfileId = saved.getString("exportProfileId");
            exportCurrentAccount = saved.getString("exportCurrentAccount");
        } else {
            touchMode = readTouchMode();
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(12), dp(12), dp(12));
        root.setBackgroundColor(Color.rgb(0x1f, 0x08, 0x2b));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.bottomMargin = dp(8);

        LinearLayout data = card();
        data.addView(cardTitle(es ? "Datos del juego" : "Game data"));
        message = new TextView(this);
        message.setTextColor(Color.rgb(0xff, 0xf7, 0xea));
        message.setText(es ? "Verificando datos…" : "Checking data…");
        data.addView(message);
        choose = addButton(data, es ? "Seleccionar datos" : "Choose data",
            this::onOpenPickerClick);
        chooseSteam = addButton(data, es ? "Importar juego de Steam" : "Import Steam game",
            this::onOpenSteamPickerClick);
        addButton(data, es ? "Cómo preparar los datos" : "Game data help",
            this::onGameDataHelpClick);
        root.addView(data, cardParams);

        LinearLayout profile = card();
        profile.addView(cardTitle(es ? "Perfil" : "Profile"));
        chooseProfile = addButton(profile, es ? "Importar perfil" : "Import profile",
            this::onConfirmProfilePickerClick);
        exportCurrentProfile = addButton(profile, es ? "Exportar progreso" : "Export progress",
            this::onChooseCurrentProfileClick);
        root.addView(profile, cardParams);

        LinearLayout modCard = card();
        modCard.addView(cardTitle("Mods"));
        mods = addButton(modCard, es ? "Elegir mods" : "Choose mods", this::onShowModsClick);
        importModButton = addButton(modCard, es ? "Importar mod" : "Import mod",
            this::onOpenModPickerClick);
        modHint = new TextView(this);
        modHint.setTextColor(Color.rgb(0xff, 0xf7, 0xea));
        modHint.setText(es ? "Los mods importados empiezan desactivados."
            : "Imported mods start disabled.");
        modCard.addView(modHint);
        root.addView(modCard, cardParams);

        LinearLayout controlCard = card();
        controlCard.addView(cardTitle(es ? "Controles" : "Controls"));
        controls = new RadioGroup(this);
        RadioButton touch = new RadioButton(this);
        touch.setId(View.generateViewId());
        touch.setText(es ? "Controles táctiles" : "Touch controls");
        RadioButton gamepad = new RadioButton(this);
        gamepad.setId(View.generateViewId());
        gamepad.setText(es ? "Mando o teclado" : "Gamepad or keyboard");
        for (RadioButton option : new RadioButton[]{touch, gamepad}) {
            option.setTextColor(Color.rgb(0xff, 0xf7, 0xea));
            styleControlOption(option);
            controls.addView(option);
        }
        controls.check(touchMode == 1 ? touch.getId() : gamepad.getId());
        SharedPreferences prefs = getSharedPreferences(LAUNCHER_PREFS, MODE_PRIVATE);
        controls.setOnCheckedChangeListener((group, checkedId) ->
            onTouchModeChanged(touch, prefs, group, checkedId));
        controlCard.addView(controls);
        root.addView(controlCard, cardParams);

        if (hasTextureNotices()) {
            addButton(root, es ? "Avisos de terceros" : "Third-party notices",
                this::onTextureNoticesClick);
        }
        play = new Button(this);
        play.setText(es ? "Jugar" : "Play");
        play.setEnabled(false);
        play.setOnClickListener(this::onLaunchGameClick);
        stylePlay(play);
        LinearLayout.LayoutParams playParams = buttonParams();
        playParams.height = dp(56);
        root.addView(play, playParams);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        checkData();
    }

    /** Adds a secondary button with its label and click handler to parent. */
    private Button addButton(LinearLayout parent, String text, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(click);
        styleButton(button, false);
        parent.addView(button, buttonParams());
        return button;
    }

    private void onTextureNoticesClick(View v) { showTextureNotices(); }

    private void onGameDataHelpClick(View v) { showGameDataHelp(); }

    /**
     * Stores 1 only when the checked id is the touch option, marks the choice as changed, and
     * commits synchronously under CONTROL_LOCK so it cannot interleave with an acknowledgement. A
     * failed commit only shows a message; the in-memory touchMode still applies, and launchGame
     * tries the write again.
     */
    private void onTouchModeChanged(
        RadioButton touch, SharedPreferences prefs,
        RadioGroup group, int checkedId
    ) {
        touchMode = checkedId == touch.getId() ? 1 : 0;
        controlChanged = true;
        synchronized (CONTROL_LOCK) {
            if (!prefs.edit().putInt(
                PENDING_CONTROL, touchMode).commit()) {
                message.setText(es
                    ? "No se pudo guardar la selección de controles."
                    : "Could not save the control selection.");
            }
        }
    }

    private void onOpenPickerClick(View v) { openPicker(); }

    private void onOpenSteamPickerClick(View v) { openSteamPicker(); }

    private void onConfirmProfilePickerClick(View v) { confirmProfilePicker(); }

    private void onChooseCurrentProfileClick(View v) { chooseCurrentProfile(); }

    private void onOpenModPickerClick(View v) { openModPicker(); }

    private void onShowModsClick(View v) { showMods(); }

    private void onLaunchGameClick(View v) { launchGame(); }

    /**
     * Decides readiness in the background after any running import ends. If an import is already
     * running, the buttons are disabled first and the progress poller is started, so the screen
     * shows the current stage while this check waits.
     */
    private void checkData() {
        LauncherImportGate gate = IMPORT_GATE;
        if (gate.isBusy()) {
            setImportBusy();
            message.setText(es
                ? "Importación en curso…"
                : "Import in progress…");
            watchImportProgress(gate.generation());
        }
        new Thread(() -> {
            // The generation is read before waiting. If a new import begins during the wait or the
            // recovery, the UI step sees a different value and starts a fresh check instead of
            // showing stale readiness.
            final long generation = gate.generation();
            try {
                gate.awaitIdle();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            File file = target();
            boolean ready;
            boolean recoveryFailed;
            boolean profileRecoveryFailed = false;
            synchronized (DATA_LOCK) {
                try {
                    // Bundle transaction recovery and split-file repair of the data file only run
                    // when a target path exists; embeddedData returns false, so this depends on
                    // target() alone.
                    if (!embeddedData() && file != null) {
                        LauncherDataBundle.recoverTransaction(
                            file, pendingSteam());
                        SplitFileRecovery.recover(file, this::valid);
                    }
                    // Mod recovery needs external storage, so a missing directory throws and the
                    // whole pass counts as failed. Any recovered mod is noted in the gate so the
                    // UI can show the damaged-mods notice.
                    File external = getExternalFilesDir(null);
                    if (external == null) {
                        throw new IOException("mod storage unavailable");
                    }
                    if (LauncherModRecovery.recover(
                        new File(external, "Mods")) > 0) {
                        gate.noteModRecovery();
                    }
                    // Steam ZIP recovery and moving a profile queued under the old cache location
                    // both run before the pending profile is examined, so the persistent queue is
                    // settled first.
                    recoverSteamZip();
                    migrateCachedProfile();
                    File pendingProfile = pendingProfile();
                    // A queued profile that fails validation is moved into profile-recovery before
                    // split-file recovery runs, and the gate records it so the set-aside message
                    // appears.
                    if (pendingProfile.exists()
                        && !plausibleProfileZip(pendingProfile)) {
                        preserveDamagedProfile(pendingProfile);
                        IMPORT_GATE.noteProfileRecovery();
                    }
                    try {
                        SplitFileRecovery.recover(pendingProfile(),
                            this::plausibleProfileZip);
                        profileRecoveryFailed = false;
                    } catch (IOException e) {
                        // If the queued profile still exists, the error is rethrown and the whole
                        // recovery counts as failed. Only when it is gone does this become a soft
                        // failure: the backup is set aside if it no longer validates, and Play can
                        // still be enabled.
                        if (pendingProfile().exists()) throw e;
                        File previousProfile = SplitFileRecovery.backupFor(
                            pendingProfile());
                        if (previousProfile.exists()
                            && !plausibleProfileZip(previousProfile)) {
                            try {
                                preserveDamagedProfile(previousProfile);
                                IMPORT_GATE.noteProfileRecovery();
                            } catch (IOException preserve) {
                                Log.w("DorritiaLauncher",
                                    "Profile preservation: "
                                    + preserve.getMessage());
                            }
                        }
                        Log.w("DorritiaLauncher",
                            "Profile recovery: " + e.getMessage());
                        profileRecoveryFailed = true;
                    }
                    // Removing partial temporary files is best effort; a failure here is logged
                    // and does not mark recovery as failed.
                    try {
                        LauncherDataBundle.cleanupPartials(
                            file, getCacheDir(), pendingSteam());
                    } catch (IOException cleanup) {
                        Log.w("DorritiaLauncher",
                            "Temporary data cleanup: " + cleanup.getMessage());
                    }
                    recoveryFailed = false;
                } catch (Exception e) {
                    Log.w("DorritiaLauncher", "Data recovery: " + e.getMessage());
                    recoveryFailed = true;
                }
                // Computed inside the lock so that valid() sees the files after recovery and
                // before any other import can change them.
                ready = !recoveryFailed && (embeddedData()
                    || file != null && this.valid(file));
            }
            boolean result = ready;
            boolean failed = recoveryFailed;
            boolean profileFailed = profileRecoveryFailed;
            runOnUiThread(() -> {
                // The result is dropped when the activity is closing, an import is running, or the
                // generation moved on; for a live activity the check runs again, so the newest
                // state decides the buttons.
                if (isFinishing() || isDestroyed()
                    || gate.isBusy()
                    || gate.generation() != generation) {
                    if (!isFinishing() && !isDestroyed()) {
                        checkData();
                    }
                } else {
                    // setReady writes the base message first; the failure and notice helpers then
                    // overwrite it, and the recovery messages below overwrite those. The last
                    // writer's text is what the user sees.
                    setReady(result);
                    showSteamImportFailure();
                    showProfileImportFailure();
                    showModImportResult();
                    showModRecoveryNotice();
                    // Precedence: a failed recovery, then a set-aside profile (worded by whether a
                    // queued profile remains), then a profile recovery that failed without
                    // blocking play.
                    if (failed) {
                        message.setText(es
                            ? "No se pudo completar la recuperación de datos, perfil o mods. Cerrá y volvé a abrir EvsaNor; no borres los archivos."
                            : "Could not complete data, profile or mod recovery. Close and reopen EvsaNor; do not delete the files.");
                    } else if (gate.hasProfileRecoveryNotice()) {
                        message.setText(
                            pendingProfile().isFile() ? (es
                                ? "Se apartó un perfil que no se pudo validar. Revisá el perfil preparado antes de jugar."
                                : "A profile that could not be validated was set aside. Check the queued profile before playing.")
                            : (es
                                ? "Se apartó un perfil que no se pudo validar. Podés volver a importar tu perfil."
                                : "A profile that could not be validated was set aside. You can import your profile again."));
                    } else if (profileFailed) {
                        message.setText(es
                            ? "No se pudo recuperar un perfil anterior. Se conservaron los archivos; podés seguir jugando."
                            : "Could not recover an earlier profile. The files were kept; you can still play.");
                    }
                }
            });
        }, "dorritia-data-check").start();
    }

    /**
     * Callers must already have taken the gate with begin(). finish runs exactly once, either in
     * the worker's finally block or right here when creating or starting the thread throws, and
     * the exception is then rethrown.
     */
    private void runImport(Runnable operation, String name) {
        try {
            new Thread(() -> {
                try {
                    operation.run();
                } finally {
                    IMPORT_GATE.finish();
                }
            }, name).start();
        } catch (RuntimeException | Error e) {
            IMPORT_GATE.finish();
            throw e;
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding half up: 12 dp at density 2.75 gives
     * 33 + 0.5 = 33.5, truncated to 33.
     */
    private int dp(float dp) {
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rounded rectangle with a 12 dp corner radius and a 2 dp border; every card and button
     * background is built from it.
     */
    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /**
     * Vertical container with fixed padding and a purple fill and border, used to group launcher
     * sections.
     */
    private LinearLayout card() {
        LinearLayout value = new LinearLayout(this);
        value.setOrientation(LinearLayout.VERTICAL);
        value.setPadding(dp(10), dp(8),
            dp(10), dp(8));
        value.setBackground(shape(
            Color.rgb(0x39, 0x15, 0x49),
            Color.rgb(0x7e, 0x34, 0x93)));
        return value;
    }

    private TextView cardTitle(String text) {
        TextView title = new TextView(this);
        title.setText(text);
        title.setTextColor(Color.rgb(0xff, 0xf7, 0xea));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextSize(16);
        return title;
    }

    private LinearLayout.LayoutParams buttonParams() {
        LinearLayout.LayoutParams value =
            new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(37));
        value.topMargin = dp(4);
        return value;
    }

    /**
     * The first matching state wins: the negated enabled attribute matches disabled buttons and
     * gives them grey text, and the empty state set matches everything else.
     */
    private ColorStateList buttonText(int enabledColor) {
        return new ColorStateList(
            new int[][] {new int[]{-android.R.attr.state_enabled},
                new int[0]},
            new int[] {Color.rgb(0xa2, 0x8f, 0xa6), enabledColor});
    }

    /**
     * Background states are added in order disabled, focused, default. StateListDrawable picks the
     * first match, so a disabled button that has focus still looks disabled.
     */
    private void styleButton(Button button, boolean primary) {
        int fill = primary
            ? Color.rgb(0xbe, 0xf5, 0x23)
            : Color.rgb(0x5b, 0x26, 0x6e);
        button.setTextColor(buttonText(primary
            ? Color.rgb(0x1f, 0x08, 0x2b)
            : Color.WHITE));
        button.setTextSize(12);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setAllCaps(false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(dp(5), 0, dp(5), 0);
        StateListDrawable value = new StateListDrawable();
        value.addState(new int[]{-android.R.attr.state_enabled},
            shape(Color.rgb(0x3a, 0x2b, 0x3f),
                Color.rgb(0x60, 0x4c, 0x65)));
        // The focused state gets a bright border so gamepad and D-pad users can see which button
        // has focus.
        value.addState(new int[]{android.R.attr.state_focused},
            shape(primary ? Color.rgb(0xff, 0xf9, 0xcd) : fill,
                Color.rgb(0xcd, 0xff, 0x2a)));
        value.addState(new int[0],
            shape(fill, primary
                ? Color.rgb(0xdc, 0xff, 0x60)
                : Color.rgb(0x8a, 0x42, 0x9a)));
        button.setBackground(value);
    }

    /**
     * Reuses the primary styling, then replaces the text size, text colour and background to make
     * Play the largest and orange button.
     */
    private void stylePlay(Button button) {
        styleButton(button, true);
        button.setTextSize(22);
        button.setTextColor(buttonText(Color.rgb(0x2a, 0x09, 0x30)));
        StateListDrawable value = new StateListDrawable();
        value.addState(new int[]{-android.R.attr.state_enabled},
            shape(Color.rgb(0x3a, 0x2b, 0x3f),
                Color.rgb(0x60, 0x4c, 0x65)));
        value.addState(new int[]{android.R.attr.state_focused},
            shape(Color.rgb(0xff, 0xa9, 0x14),
                Color.rgb(0xdb, 0xff, 0x32)));
        value.addState(new int[0],
            shape(Color.rgb(0xff, 0xa9, 0x14),
                Color.rgb(0xff, 0xd9, 0x69)));
        button.setBackground(value);
    }

    /**
     * Radio options are transparent unless focused; the focused frame is the only visible sign of
     * gamepad focus on them.
     */
    private void styleControlOption(RadioButton option) {
        StateListDrawable value = new StateListDrawable();
        value.addState(new int[]{android.R.attr.state_focused},
            shape(Color.rgb(0x4b, 0x1c, 0x5c),
                Color.rgb(0xcd, 0xff, 0x2a)));
        value.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        option.setBackground(value);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the unsent control choice and any picker round trip in progress, so a recreated
        // activity can still send the mode and match the export result.
        outState.putInt("touchMode", touchMode);
        outState.putBoolean("controlChanged", controlChanged);
        outState.putString("exportProfileId", exportProfileId);
        outState.putString("exportCurrentAccount", exportCurrentAccount);
        super.onSaveInstanceState(outState);
    }

    /**
     * Any non-zero stored value counts as touch mode; a missing or unreadable setting gives 0.
     */
    private int readTouchMode() {
        return readControlSetting("touch_controls") != 0 ? 1 : 0;
    }

    private int readControlSetting(String key) {
        Integer value = readControlSetting(this, key);
        return value == null ? 0 : value;
    }

    /**
     * Reads cfControlSettings[key] from Saves/LocalDir/config.json. The 256 KiB cap is checked
     * against the file length and again while reading, in case the file grows between the two. A
     * missing directory or file, bad JSON, a missing key or an I/O error all return null.
     */
    private static Integer readControlSetting(Activity activity, String key) {
        try {
            File directory = activity.getExternalFilesDir(null);
            if (directory == null) return null;
            File config = new File(
                directory, "Saves/LocalDir/config.json");
            if (!config.isFile() || config.length() > 256L * 1024L) {
                return null;
            }
            try (InputStream input = new FileInputStream(config)) {
                ByteArrayOutputStream output =
                    new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > 256 * 1024) return null;
                    output.write(buffer, 0, count);
                }
                JSONObject root = new JSONObject(new String(
                    output.toByteArray(), StandardCharsets.UTF_8));
                return root.getJSONObject("cfControlSettings")
                    .getInt(key);
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns true only when a pending value exists, equals the given value, and config.json
     * already records the same touch_controls value; only then is the pending key removed.
     * Example: with pending 1 and config 1, calling with 1 removes the key; calling with 0 returns
     * false and leaves it.
     */
    public static boolean acknowledgeControlChoice(int value) {
        if (value != 0 && value != 1) return false;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return false;
        synchronized (CONTROL_LOCK) {
            SharedPreferences prefs = activity.getSharedPreferences(
                LAUNCHER_PREFS, MODE_PRIVATE);
            Integer actual = readControlSetting(
                activity, "touch_controls");
            if (!prefs.contains(PENDING_CONTROL)
                || prefs.getInt(PENDING_CONTROL, -1) != value
                || actual == null || actual != value) {
                return false;
            }
            return prefs.edit().remove(PENDING_CONTROL).commit();
        }
    }

    // Maps gamepad A/B to select/back when the menu buttons are swapped.
    private KeyEvent swappedKey(KeyEvent event) {
        if (!swapMenuButtons) return null;
        int keyCode = event.getKeyCode();
        if (keyCode != KeyEvent.KEYCODE_BUTTON_A
            && keyCode != KeyEvent.KEYCODE_BUTTON_B) {
            return null;
        }
        // B becomes DPAD_CENTER (select) and A becomes BACK. Times, action, repeat count, meta
        // state, device, scan code, flags and source are copied, so down and up events stay
        // paired.
        return new KeyEvent(event.getDownTime(), event.getEventTime(),
            event.getAction(),
            keyCode == KeyEvent.KEYCODE_BUTTON_B
                ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_BACK,
            event.getRepeatCount(), event.getMetaState(),
            event.getDeviceId(), event.getScanCode(),
            event.getFlags(), event.getSource());
    }

    /**
     * Only A and B are replaced while swapping is on; every other event reaches the default
     * dispatch unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyEvent swapped = swappedKey(event);
        return super.dispatchKeyEvent(swapped == null ? event : swapped);
    }

    /**
     * Dialog key events do not pass through the activity's dispatchKeyEvent, so each dialog
     * re-dispatches the swapped event itself. The swapped keys map to null in swappedKey, so
     * re-dispatching does not loop, and unswapped keys return false for normal handling.
     */
    private void showDialog(AlertDialog dialog) {
        dialog.setOnKeyListener((current, keyCode, event) -> {
            KeyEvent swapped = swappedKey(event);
            return swapped != null && dialog.dispatchKeyEvent(swapped);
        });
        dialog.show();
    }

    /**
     * True only when the notice asset directory lists at least one entry; a listing error counts
     * as none.
     */
    private boolean hasTextureNotices() {
        try {
            String[] notices = getAssets().list(NOTICE_DIR);
            return notices != null && notices.length > 0;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * An empty or missing listing is turned into an IOException so that it shows the same
     * read-error dialog as a failed listing.
     */
    private void showTextureNotices() {
        try {
            String[] notices = getAssets().list(NOTICE_DIR);
            if (notices == null || notices.length == 0) {
                throw new IOException("No notices found");
            }
            Arrays.sort(notices);
            showDialog(new AlertDialog.Builder(this)
                .setTitle(es ? "Avisos de terceros"
                    : "Third-party notices")
                .setItems(notices, (dialog, which) ->
                    showTextureNotice(notices[which]))
                .setNegativeButton(es ? "Cerrar" : "Close", null)
                .create());
        } catch (IOException ignored) {
            showDialog(new AlertDialog.Builder(this)
                .setMessage(es ? "No se pudieron leer los avisos."
                    : "Could not read the notices.")
                .setPositiveButton("OK", null)
                .create());
        }
    }

    /**
     * Reads one notice up to 128 KiB and decodes it as UTF-8. Both Back and the error dialog's OK
     * reopen the list, so the user returns to the selection.
     */
    private void showTextureNotice(String name) {
        try (InputStream input = getAssets().open(NOTICE_DIR + "/" + name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > 128 * 1024) {
                    throw new IOException("Notice too large");
                }
                output.write(buffer, 0, count);
            }
            showDialog(new AlertDialog.Builder(this)
                .setTitle(name)
                .setMessage(new String(
                    output.toByteArray(), StandardCharsets.UTF_8))
                .setNegativeButton(es ? "Volver" : "Back",
                    (backDialog, backWhich) -> showTextureNotices())
                .create());
        } catch (IOException ignored) {
            showDialog(new AlertDialog.Builder(this)
                .setMessage(es ? "No se pudo leer el aviso."
                    : "Could not read the notice.")
                .setPositiveButton("OK", (okDialog, okWhich) ->
                    showTextureNotices())
                .create());
        }
    }

    /**
     * Runs mod recovery before listing, so damaged installs are repaired or set aside first. Only
     * subdirectories whose manifest is at most 64 KiB, whose id equals the directory name, and
     * that have valid hooks or are api 3 "content" mods appear; unreadable ones are skipped
     * silently.
     */
    private void showMods() {
        try {
            File external = getExternalFilesDir(null);
            if (external == null) throw new Exception("storage unavailable");
            File mods = new File(external, "Mods");
            if (LauncherModRecovery.recover(mods) > 0) {
                IMPORT_GATE.noteModRecovery();
                showModRecoveryNotice();
            }
            File[] candidates = mods.listFiles(File::isDirectory);
            if (candidates == null) candidates = new File[0];
            Arrays.sort(candidates,
                Comparator.comparing(File::getName));
            ArrayList<String> ids = new ArrayList<>();
            ArrayList<Boolean> defaults = new ArrayList<>();
            ArrayList<Boolean> usesLegacyState = new ArrayList<>();
            for (File directory : candidates) {
                File manifest = new File(directory, "manifest.json");
                if (!manifest.isFile() || manifest.length() > 64 * 1024) {
                    continue;
                }
                try (InputStream input = new FileInputStream(manifest);
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (output.size() + count > 64 * 1024) {
                            throw new Exception("manifest too large");
                        }
                        output.write(buffer, 0, count);
                    }
                    JSONObject value = new JSONObject(new String(
                        output.toByteArray(), StandardCharsets.UTF_8));
                    String id = value.optString("id", "");
                    if (id.equals(directory.getName())
                        && (validModHooks(value)
                            || value.optInt("api") == 3
                                && "content".equals(value.optString("kind")))) {
                        // Content mods always start unchecked and ignore legacy state; other mods
                        // take their manifest's "enabled" flag as the default.
                        boolean isContent = value.optInt("api") == 3
                            && "content".equals(value.optString("kind"));
                        ids.add(id);
                        defaults.add(!isContent
                            && value.optBoolean("enabled", false));
                        usesLegacyState.add(!isContent);
                    }
                } catch (Exception ignored) {}
            }
            if (ids.isEmpty()) {
                showDialog(new AlertDialog.Builder(this)
                    .setTitle("Mods")
                    .setMessage(es ? "No hay mods disponibles."
                        : "No mods available.")
                    .setNegativeButton(es ? "Cerrar" : "Close", null)
                    .setPositiveButton(es ? "Importar / restaurar"
                            : "Import / restore",
                        (dialog, which) -> showModActions(mods))
                    .create());
                return;
            }
            SharedPreferences state = getSharedPreferences(
                "dorritia_mod_state", MODE_PRIVATE);
            SharedPreferences legacy = getSharedPreferences(
                getPackageName() + ".v2.playerprefs", MODE_PRIVATE);
            boolean[] checked = new boolean[ids.size()];
            boolean[] initial = new boolean[ids.size()];
            for (int index = 0; index < ids.size(); index++) {
                // Legacy key: Base64 (no wrap) of the UTF-8 id, appended to the prefix, then
                // URI-encoded. For id "ab" that is "YWI=", giving "dorritia.lua.enabled.YWI%3D".
                String legacyKey = Uri.encode("dorritia.lua.enabled."
                    + Base64.encodeToString(
                    ids.get(index).getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP));
                // Lookup order: dorritia_mod_state by id, then the legacy player-prefs integer
                // (non-zero means on) for non-content mods, then the manifest default.
                boolean fallback = usesLegacyState.get(index)
                    && legacy.contains(legacyKey)
                    ? legacy.getInt(legacyKey, 0) != 0
                    : defaults.get(index);
                // initial keeps the starting state so that Save writes only the entries the user
                // actually toggled.
                checked[index] = initial[index] = state
                    .getBoolean(ids.get(index), fallback);
            }
            showDialog(new AlertDialog.Builder(this)
                .setTitle("Mods")
                .setMultiChoiceItems(ids.toArray(new String[0]),
                    checked, (dialog, which, isChecked) ->
                    checked[which] = isChecked)
                .setNeutralButton(es ? "Importar / restaurar"
                    : "Import / restore",
                    (dialog, which) -> showModActions(mods))
                .setNegativeButton(es ? "Cancelar" : "Cancel", null)
                .setPositiveButton(es ? "Guardar" : "Save",
                    (dialog, which) -> {
                        SharedPreferences.Editor editor = state.edit();
                        boolean changed = false;
                        for (int index = 0; index < ids.size(); index++) {
                            if (checked[index] != initial[index]) {
                                editor.putBoolean(
                                    ids.get(index), checked[index]);
                                changed = true;
                            }
                        }
                        // The gate's stored mod result is cleared only after a successful commit,
                        // so showModImportResult stops replaying an older import message over the
                        // saved choice.
                        if (changed) {
                            if (!editor.commit()) {
                                showDialog(new AlertDialog.Builder(this)
                                    .setMessage(es
                                        ? "No se pudieron guardar los mods."
                                        : "Could not save mod choices.")
                                    .setPositiveButton("OK", null)
                                    .create());
                            } else {
                                IMPORT_GATE.clearModResult();
                                modHint.setText(es
                                    ? "Selección de mods guardada."
                                    : "Mod choices saved.");
                            }
                        }
                    })
                .create());
        } catch (Exception e) {
            showDialog(new AlertDialog.Builder(this)
                .setMessage((es ? "No se pudieron leer los mods: "
                    : "Could not read mods: ") + e.getMessage())
                .setPositiveButton("OK", null)
                .create());
        }
    }

    /**
     * Without earlier versions on record, this goes straight to the ZIP picker; otherwise it
     * offers importing or choosing a stored id to restore. A history read error shows a dialog and
     * starts nothing.
     */
    private void showModActions(File mods) {
        ArrayList<String> previous;
        try {
            previous = LauncherModRecovery.previousIds(mods);
        } catch (IOException e) {
            showDialog(new AlertDialog.Builder(this)
                .setTitle("Mods")
                .setMessage(es ? "No se pudo leer el historial de mods."
                    : "Could not read mod history.")
                .setPositiveButton("OK", null)
                .create());
            return;
        }
        if (previous.isEmpty()) {
            openModPicker();
            return;
        }
        showDialog(new AlertDialog.Builder(this)
            .setTitle("Mods")
            .setItems(new String[]{
                    es ? "Importar ZIP" : "Import ZIP",
                    es ? "Restaurar versión anterior"
                        : "Restore previous version"},
                (dialog, which) -> {
                    if (which == 0) {
                        openModPicker();
                    } else {
                        showDialog(new AlertDialog.Builder(this)
                            .setTitle(es
                                ? "Restaurar versión anterior"
                                : "Restore previous version")
                            .setItems(previous.toArray(new String[0]),
                                (restoreDialog, restoreWhich) ->
                                    restoreMod(mods,
                                        previous.get(restoreWhich)))
                            .setNegativeButton(
                                es ? "Cancelar" : "Cancel", null)
                            .create());
                    }
                })
            .setNegativeButton(es ? "Cancelar" : "Cancel", null)
            .create());
    }

    /**
     * Rules: "refresh" may only be absent, null, or the string "level_up" with api 2. Api 1 needs
     * a single mappable "hook". Api 2 needs 1 to 112 hooks, each mappable, with no repeated stat
     * and operation pair. Any other api fails.
     */
    static boolean validModHooks(JSONObject value) {
        int api = value.optInt("api", 0);
        if (value.has("refresh") && !value.isNull("refresh")
            && (!(value.opt("refresh") instanceof String)
                || api != 2
                || !"level_up".equals(
                    value.optString("refresh")))) {
            return false;
        }
        if (api == 1) {
            return hookStat(value.optString("hook", "")) != null;
        }
        JSONArray hooks = value.optJSONArray("hooks");
        if (api != 2 || hooks == null
            || hooks.length() < 1 || hooks.length() > 112) {
            return false;
        }
        HashSet<String> uniqueHooks = new HashSet<>();
        for (int index = 0; index < hooks.length(); index++) {
            String row = hooks.optString(index, "");
            String stat = hookStat(row);
            // Named hooks count as multipliers, so "xp_multiplier" together with
            // "stat_mul:XpIncreaseMultiplier" both give "XpIncreaseMultiplier:mul" and the
            // manifest is rejected, while "stat_add:Luck" with "stat_mul:Luck" passes.
            if (stat == null || !uniqueHooks.add(
                stat + (row.startsWith("stat_add:") ? ":add" : ":mul"))) {
                return false;
            }
        }
        return true;
    }

    private static String hookStat(String hook) {
        switch (hook) {
            case "xp_multiplier": return "XpIncreaseMultiplier";
            case "move_speed_multiplier": return "MoveSpeedMultiplier";
            case "gold_multiplier": return "GoldIncreaseMultiplier";
            case "damage_multiplier": return "DamageMultiplier";
            case "attack_speed_multiplier": return "AttackSpeed";
            case "pickup_range_multiplier": return "PickupRange";
            default:
                if (!hook.startsWith("stat_add:")
                    && !hook.startsWith("stat_mul:")) {
                    return null;
                }
                // Both prefixes are nine characters long, so substring(9) leaves the stat name,
                // for example "stat_add:Luck" gives "Luck".
                String stat = hook.substring(9);
                return LUA_STATS.contains(stat) ? stat : null;
        }
    }

    /**
     * Clears keep-screen-on set by setImportBusy and re-enables every action, with Play enabled
     * only when ready. Focus goes to Play when ready, otherwise to the import button the current
     * mode expects.
     */
    private void setReady(boolean ready) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dataReady = ready;
        if (!ready) {
            // When not ready, the message depends on whether a Steam ZIP is already queued and
            // whether diagnostic integration is available; together these select one of four
            // texts.
            if (pendingSteam().isFile()
                && LauncherDiagnosticIntegration.available(this)) {
                message.setText(es
                    ? "No se encontraron los datos preparados. Volvé a importar tu ZIP de Steam."
                    : "Prepared game data was not found. Import your Steam ZIP again.");
            } else if (pendingSteam().isFile()) {
                message.setText(es
                    ? "ZIP de Steam preparado. Falta seleccionar EvsaNor-data.zip preparado en la PC o el OBB de esta versión."
                    : "Steam ZIP queued. Still needed: EvsaNor-data.zip prepared on a PC or this build's OBB.");
            } else if (LauncherDiagnosticIntegration.available(this)) {
                message.setText(es
                    ? "Seleccioná el ZIP de tu copia de Steam para preparar los datos del juego."
                    : "Choose the ZIP of your Steam copy to prepare the game data.");
            } else {
                message.setText(es
                    ? "Seleccioná EvsaNor-data.zip preparado en la PC o el archivo Android (.obb) de esta versión."
                    : "Choose EvsaNor-data.zip prepared on a PC or this build's Android data file (.obb).");
            }
        } else {
            String status = embeddedData()
                ? (es ? "Datos incluidos" : "Data included")
                : (es ? "Datos listos" : "Data ready");
            if (pendingSteam().isFile()) {
                status += es
                    ? " · textos y texturas preparados"
                    : " · text and textures queued";
            }
            if (pendingProfile().isFile())
                status += es ? " · perfil preparado"
                    : " · profile queued";
            message.setText(status);
        }
        // Added after the not-ready text so the user knows a queued profile is still waiting for
        // the game to start.
        if (!ready && pendingProfile().isFile()) {
            message.append(es
                ? "\nPerfil preparado; se aplicará al iniciar el juego."
                : "\nProfile queued; it will be applied when the game starts.");
        }
        choose.setText(LauncherDiagnosticIntegration.available(this)
            ? (es ? "Importar datos Android preparados"
            : "Import prepared Android data")
            : (ready ? (es ? "Cambiar datos" : "Change data")
            : (es ? "Seleccionar datos" : "Choose data")));
        choose.setEnabled(true);
        chooseSteam.setEnabled(true);
        chooseProfile.setEnabled(true);
        exportCurrentProfile.setEnabled(true);
        play.setEnabled(ready);
        mods.setEnabled(true);
        importModButton.setEnabled(true);
        (ready ? play : LauncherDiagnosticIntegration.available(this)
            ? chooseSteam : choose).requestFocus();
    }

    /**
     * Keeps the screen on during long imports and disables every action, so the user cannot start
     * a second import or launch while files are being swapped.
     */
    private void setImportBusy() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        choose.setEnabled(false);
        chooseSteam.setEnabled(false);
        chooseProfile.setEnabled(false);
        exportCurrentProfile.setEnabled(false);
        play.setEnabled(false);
        mods.setEnabled(false);
        importModButton.setEnabled(false);
    }

    /**
     * Failures are kept in the static gate, so a recreated activity shows them after checkData;
     * returns without changes when none is stored.
     */
    private void showSteamImportFailure() {
        String failure = IMPORT_GATE.steamFailure();
        if (failure == null) return;
        message.setText((es
            ? "No se pudo preparar el ZIP: " : "Could not prepare ZIP: ") + failure);
        chooseSteam.requestFocus();
    }

    private void showProfileImportFailure() {
        String failure = IMPORT_GATE.profileFailure();
        if (failure == null) return;
        message.setText((es
            ? "No se pudo preparar el perfil: " : "Could not prepare profile: ")
            + failure);
        chooseProfile.requestFocus();
    }

    /**
     * A failure takes precedence over a success. The restoration flag from the gate picks restore
     * wording instead of import wording, and focus moves to the button that matches the outcome.
     */
    private void showModImportResult() {
        LauncherImportGate gate = IMPORT_GATE;
        String failure = gate.modFailure();
        String imported = gate.modImported();
        boolean restored = gate.modRestoration();
        if (failure != null) {
            modHint.setText(restored
                ? ((es ? "No se pudo restaurar el mod: "
                    : "Could not restore mod: ") + failure)
                : ((es ? "No se pudo importar el mod: "
                    : "Could not import mod: ") + failure));
            importModButton.requestFocus();
        } else if (imported != null) {
            modHint.setText(restored
                ? ((es ? "Versión anterior restaurada y desactivada: "
                    : "Previous version restored and disabled: ") + imported)
                : ((es ? "Mod importado o actualizado y desactivado: "
                    : "Mod imported or updated and disabled: ")
                    + imported));
            mods.requestFocus();
        }
    }

    private void showModRecoveryNotice() {
        if (!IMPORT_GATE.hasModRecoveryNotice()) return;
        modHint.setText(es
            ? "Se recuperaron o apartaron mods dañados. Revisá tus mods."
            : "Damaged mods were recovered or set aside. Check your mods.");
    }

    /**
     * Stage names arrive in Spanish from the gate. Spanish users get the name plus an ellipsis,
     * English users get a fixed translation, and unknown stages fall back to a generic line.
     */
    private String progressText(String stage) {
        if (stage == null) {
            return es ? "Importación en curso…" : "Import in progress…";
        }
        if (es) return stage + "…";
        switch (stage) {
            case "Preparando shaders": return "Preparing shaders…";
            case "Verificando datos": return "Verifying game data…";
            case "Preparando recursos originales":
                return "Preparing original assets…";
            case "Preparando objetos y efectos":
                return "Preparing objects and effects…";
            case "Preparando texturas y efectos":
                return "Preparing textures and effects…";
            case "Verificando archivos del ZIP": return "Checking ZIP files…";
            case "Preparando recursos principales":
                return "Preparing core assets…";
            case "Adaptando datos para el runtime":
                return "Adapting data for the runtime…";
            case "Preparando mapas y audio":
                return "Preparing maps and audio…";
            case "Preparando video": return "Preparing video…";
            case "Preparando animaciones": return "Preparing animations…";
            case "Preparando idiomas": return "Preparing languages…";
            default: return "Preparing game data…";
        }
    }

    /**
     * Polls every 500 ms by posting on the message view and re-posting itself. It stops once the
     * activity is closing, the gate is idle, or the generation differs from the one being watched.
     */
    private void watchImportProgress(long generation) {
        final Runnable[] update = new Runnable[1];
        update[0] = new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()
                    || !IMPORT_GATE.isBusy()
                    || IMPORT_GATE.generation() != generation) return;
                message.setText(progressText(IMPORT_GATE.stage()));
                message.postDelayed(this, 500);
            }
        };
        message.postDelayed(update[0], 500);
    }

    /**
     * Builds the data-file path from the OBB directory and installed version code, for example
     * main.42.<package>.obb for versionCode 42; any lookup failure returns null.
     */
    private File target() {
        try {
            File external = getObbDir();
            if (external == null) return null;
            long code = getPackageManager()
                .getPackageInfo(getPackageName(), 0).versionCode;
            return new File(external,
                "main." + code + "." + getPackageName() + ".obb");
        } catch (Exception ignored) { return null; }
    }

    /**
     * Accepts only files between 1 byte and 512 MiB that contain both level split entries and the
     * shared localization bundle. The whole file must then hash, as SHA-256 in lowercase hex, to
     * one of the fixed accepted digests; any exception means invalid.
     */
    private boolean valid(File file) {
        if (!file.isFile() || file.length() <= 0
            || file.length() > MAX_BYTES) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            if (zip.getEntry("assets/bin/Data/level1.split0") == null
                || zip.getEntry("assets/bin/Data/level2.split0") == null
                || zip.getEntry("assets/aa/Android/"
                    + "localization-assets-shared_assets_all.bundle")
                    == null) {
                return false;
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, count);
                }
            }
            StringBuilder hex = new StringBuilder(64);
            // Masking with 255 makes negative bytes format as two hex digits, so the string is
            // always 64 characters.
            for (byte value : digest.digest()) {
                hex.append(String.format(Locale.ROOT,
                        "%02x", value & 255));
            }
            String actual = hex.toString();
            return actual.equals(SplitExpectedData.SHA256)
                || actual.equals(SplitExpectedData.LEGACY_SHA256)
                || actual.equals(SplitExpectedData.SECOND_LEGACY_SHA256)
                || actual.equals(SplitExpectedData.THIRD_LEGACY_SHA256)
                || actual.equals(SplitExpectedData.FOURTH_LEGACY_SHA256)
                || actual.equals(SplitExpectedData.FIFTH_LEGACY_SHA256)
                || actual.equals(SplitExpectedData.SIXTH_LEGACY_SHA256);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Accepts any MIME type, because data files are identified later by their content; a picker
     * launch failure only shows a message.
     */
    private void openPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, PICK);
        } catch (Exception ignored) {
            message.setText(es
                ? "No se pudo abrir el selector de archivos."
                : "Could not open the file picker.");
        }
    }

    /**
     * Queued Steam ZIP; its presence decides the "queued" message parts and the import flag sent
     * to the game on launch.
     */
    private File pendingSteam() {
        return new File(getCacheDir(), "dorritia-original-texts.pending.zip");
    }

    /**
     * Two repair passes: one with the default backup naming, and one with the explicit ".previous"
     * backup that stageSteamZip uses. Both keep only archives that pass the Steam ZIP validator.
     */
    private void recoverSteamZip() throws IOException {
        File archive = pendingSteam();
        SplitFileRecovery.recover(archive, this::plausibleSteamZip);
        SplitFileRecovery.recover(archive,
            new File(getCacheDir(), "dorritia-original-texts.previous"),
            this::plausibleSteamZip);
    }

    private void openSteamPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, PICK_STEAM);
        } catch (Exception ignored) {
            message.setText(es
                ? "No se pudo abrir el selector de archivos."
                : "Could not open the file picker.");
        }
    }

    /**
     * Help text depends on mode: embedded data, full Steam-based preparation when diagnostic
     * integration is available, or a PC-prepared package otherwise.
     */
    private void showGameDataHelp() {
        String body;
        if (embeddedData()) {
            body = es
                ? "Esta compilación ya incluye datos del juego. Podés seleccionar un ZIP de Steam compatible para importar textos y texturas adicionales."
                : "This build already includes game data. You can select a compatible Steam ZIP to import additional text and textures.";
        } else if (LauncherDiagnosticIntegration.available(this)) {
            body = es
                ? "En tu PC, abrí la carpeta de Dorritia desde Steam y comprimí la carpeta Dorritia_Data en un archivo ZIP. Copiá el ZIP a este dispositivo y elegilo en «Importar juego de Steam».\n\nSe necesita una copia y versión compatibles. La preparación puede tardar y necesita espacio libre adicional. El ZIP contiene archivos del juego; mantenelo para uso personal."
                : "On your PC, open the Dorritia folder from Steam and compress the Dorritia_Data folder into a ZIP file. Copy the ZIP to this device and choose it under ‘Import Steam game’.\n\nA compatible game copy and version are required. Preparation can take time and needs extra free space. The ZIP contains game files; keep it for personal use.";
        } else {
            body = es
                ? "Esta versión necesita un paquete Android preparado en la PC. Seleccionalo con «Seleccionar datos». También podés elegir el ZIP de Steam para importar textos y texturas.\n\nSe necesita una copia y versión compatibles; mantené los archivos del juego para uso personal."
                : "This build needs an Android data package prepared on a PC. Select it using ‘Choose data’. You can also choose a Steam ZIP to import text and textures.\n\nA compatible game copy and version are required; keep game files for personal use.";
        }
        showDialog(new AlertDialog.Builder(this)
            .setTitle(es ? "Preparar datos del juego" : "Prepare game data")
            .setMessage(body)
            .setPositiveButton("OK", null)
            .create());
    }

    /**
     * On Android 8.0 and later it suggests the Downloads folder of primary storage as the starting
     * location; earlier versions open the picker wherever it chooses.
     */
    private void openModPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents",
                        "primary:Download"));
            }
            startActivityForResult(intent, PICK_MOD);
        } catch (Exception ignored) {
            modHint.setText(es
                ? "No se pudo abrir el selector de archivos."
                : "Could not open the file picker.");
        }
    }

    /**
     * The gate was taken in onActivityResult. The install runs under DATA_LOCK and records its
     * result in the gate even if the activity is gone, so a later screen can still report it.
     */
    private void importMod(Uri source) {
        setImportBusy();
        final long generation = IMPORT_GATE.generation();
        modHint.setText(es ? "Importando mod…" : "Importing mod…");
        runImport(() -> {
            String id = null;
            String failure = null;
            synchronized (DATA_LOCK) {
                try (InputStream input =
                         getContentResolver().openInputStream(source)) {
                    if (input == null) {
                        throw new Exception("cannot open selected file");
                    }
                    File external = getExternalFilesDir(null);
                    if (external == null) {
                        throw new Exception("storage unavailable");
                    }
                    id = LauncherModImporter.install(input,
                        new File(external, "Mods"),
                        getSharedPreferences("dorritia_mod_state",
                            MODE_PRIVATE));
                } catch (Exception e) {
                    failure = LauncherImportError.describe(e, es);
                }
                IMPORT_GATE.modResult(id, failure, false);
            }
            String resultId = id;
            String resultFailure = failure;
            // Skipped if the activity closed or a newer operation changed the generation.
            // Otherwise it restores the buttons, updates the hint, and shows a dialog whose OK
            // reopens the mod list.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()
                    || IMPORT_GATE.generation() != generation) return;
                setReady(dataReady);
                showModImportResult();
                showDialog(new AlertDialog.Builder(this)
                    .setTitle("Mods")
                    .setMessage(resultFailure == null
                        ? ((es ? "Importado o actualizado y desactivado: "
                            : "Imported or updated and disabled: ") + resultId)
                        : ((es ? "No se pudo importar: "
                            : "Import failed: ") + resultFailure))
                    .setPositiveButton("OK", (dialog, which) -> showMods())
                    .create());
            });
        }, "evsanor-mod-import");
    }

    /**
     * Started from a dialog rather than from onActivityResult, so it takes the gate itself and
     * refuses while another import is running.
     */
    private void restoreMod(File mods, String modId) {
        LauncherImportGate gate = IMPORT_GATE;
        if (!gate.begin()) {
            modHint.setText(es
                ? "Ya hay una importación en curso."
                : "An import is already in progress.");
            return;
        }
        setImportBusy();
        final long generation = gate.generation();
        modHint.setText(es
            ? "Restaurando mod…" : "Restoring mod…");
        runImport(() -> {
            String failure = null;
            synchronized (DATA_LOCK) {
                try {
                    LauncherModRecovery.restorePrevious(mods, modId,
                        getSharedPreferences("dorritia_mod_state",
                        MODE_PRIVATE));
                } catch (Exception e) {
                    failure = LauncherImportError.describe(e, es);
                }
                // Only a successful restore reports the id; the true flag makes the shown wording
                // speak of restoration.
                IMPORT_GATE.modResult(
                    failure == null ? modId : null, failure, true);
            }
            String resultFailure = failure;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()
                    || IMPORT_GATE.generation() != generation) return;
                setReady(dataReady);
                showModImportResult();
                String text = resultFailure == null
                    ? ((es ? "Versión anterior restaurada y desactivada: "
                        : "Previous version restored and disabled: ") + modId)
                    : ((es ? "No se pudo restaurar: "
                        : "Could not restore: ") + resultFailure);
                showDialog(new AlertDialog.Builder(this)
                    .setTitle("Mods")
                    .setMessage(text)
                    .setPositiveButton("OK", (dialog, which) -> showMods())
                    .create());
            });
        }, "evsanor-mod-restore");
    }

    private boolean plausibleSteamZip(File file) {
        return OriginalGameDataValidator.valid(file);
    }

    /**
     * Writes to a ".partial" file, then moves it into the pending path with a ".previous" backup,
     * within the Steam size cap. The installer's "incompatible ZIP" error is replaced by a
     * readable message, with the original kept as its cause.
     */
    private void stageSteamZip(InputStream selected)
        throws Exception {
        File incoming = new File(getCacheDir(),
            "dorritia-original-texts.partial");
        try {
            LauncherSteamZipInstaller.install(selected, incoming,
                pendingSteam(), new File(getCacheDir(),
                    "dorritia-original-texts.previous"),
                this::plausibleSteamZip, MAX_STEAM_BYTES);
        } catch (IOException e) {
            if ("incompatible ZIP".equals(e.getMessage())) {
                throw new IOException(es
                    ? "ZIP incompleto, dañado o de una versión no compatible"
                    : "ZIP incomplete, damaged or from an unsupported version",
                    e);
            }
            throw e;
        }
    }

    private void prepareSteamZip(Uri source) {
        setImportBusy();
        LauncherImportGate gate = IMPORT_GATE;
        final long generation = gate.generation();
        // Hybrid mode builds the full game data into the target data file from the Steam ZIP and
        // reports stages through the gate; otherwise the ZIP is only queued for the text and
        // texture import.
        boolean hybrid = LauncherDiagnosticIntegration.available(this);
        message.setText(hybrid
            ? (es ? "Preparando datos del juego…"
                : "Preparing game data…")
            : (es ? "Preparando ZIP de textos y texturas…"
                : "Preparing text and textures ZIP…"));
        if (hybrid) watchImportProgress(gate.generation());
        runImport(() -> {
            String importFailure = null;
            synchronized (DATA_LOCK) {
                try (InputStream raw =
                         getContentResolver().openInputStream(source)) {
                    if (raw == null) {
                        throw new Exception("cannot open selected file");
                    }
                    if (hybrid) {
                        File external = target();
                        if (external == null) {
                            throw new IOException("data storage unavailable");
                        }
                        LauncherPreparedSteamImport.install(
                            raw, getCacheDir(), external, pendingSteam(),
                            this::plausibleSteamZip, this::valid,
                            MAX_STEAM_BYTES,
                            LauncherDiagnosticIntegration.create(this,
                                IMPORT_GATE::stage),
                            archive -> {
                                // Turns a validator problem into the text shown to the user:
                                // "Missing file X" or "Unsupported or damaged file: X"; null means
                                // no problem.
                                OriginalGameDataValidator.Problem problem =
                                    OriginalGameDataValidator.problem(
                                        archive);
                                if (problem == null) return null;
                                return (problem.missing
                                    ? (es
                                        ? "Falta el archivo "
                                        : "Missing file ")
                                    : (es
                                        ? "Archivo incompatible o dañado: "
                                        : "Unsupported or damaged file: "))
                                    + problem.file;
                            });
                    } else {
                        stageSteamZip(raw);
                    }
                } catch (Exception e) {
                    importFailure = LauncherImportError.describe(
                        e, es);
                    // Stored in the gate so that showSteamImportFailure can display it even on a
                    // recreated activity.
                    IMPORT_GATE.steamFailure(importFailure);
                }
            }
            String failure = importFailure;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()
                    || IMPORT_GATE.generation() != generation) return;
                // A hybrid success changes the data file, so readiness is recomputed through
                // checkData; the other outcomes only restore the buttons.
                if (failure == null && hybrid) checkData();
                else if (failure == null) setReady(dataReady);
                else {
                    setReady(dataReady);
                    showSteamImportFailure();
                }
            });
        }, "dorritia-steam-zip");
    }

    /**
     * Profile queue kept in the files directory; migrateCachedProfile moves entries from the older
     * cache location here.
     */
    private File pendingProfile() {
        return new File(getFilesDir(),
            "dorritia-profile.pending.zip");
    }

    /**
     * Implausible cached files and backups are set aside before repair. If a cached profile
     * survives while a persistent queue or its backup exists, the cached one is set aside instead
     * of overwriting; otherwise it is renamed into place and a failed rename throws.
     */
    private void migrateCachedProfile() throws IOException {
        File cached = new File(getCacheDir(),
            "dorritia-profile.pending.zip");
        File cachedBackup = SplitFileRecovery.backupFor(cached);
        if (cached.exists() && !plausibleProfileZip(cached)) {
            preserveDamagedProfile(cached);
            IMPORT_GATE.noteProfileRecovery();
        }
        if (cachedBackup.exists()
            && !plausibleProfileZip(cachedBackup)) {
            preserveDamagedProfile(cachedBackup);
            IMPORT_GATE.noteProfileRecovery();
        }
        SplitFileRecovery.recover(cached, this::plausibleProfileZip);
        if (!cached.exists()) return;
        File persistent = pendingProfile();
        if (persistent.exists()
            || SplitFileRecovery.backupFor(persistent).exists()) {
            preserveDamagedProfile(cached);
            IMPORT_GATE.noteProfileRecovery();
            return;
        }
        if (!cached.renameTo(persistent)) {
            throw new IOException("Could not move the queued profile to persistent storage");
        }
    }

    /**
     * Each preserved file goes to profile-recovery/<random UUID>/profile.zip, so files never
     * collide. If the move fails, the empty directory is removed and an IOException is raised.
     */
    private void preserveDamagedProfile(File source) throws IOException {
        File root = new File(getFilesDir(), "profile-recovery");
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("profile recovery directory unavailable");
        }
        File destination = new File(root, UUID.randomUUID().toString());
        if (!destination.mkdir()) {
            throw new IOException("profile recovery destination unavailable");
        }
        if (!source.renameTo(new File(destination, "profile.zip"))) {
            destination.delete();
            throw new IOException("could not preserve profile backup");
        }
    }

    /**
     * Labels show at most the last four characters of each account, so "123456789" appears as
     * "6789" and shorter ids appear whole. The chosen account is stored before the picker opens
     * and cleared again if it cannot open.
     */
    private void chooseCurrentProfile() {
        try {
            ArrayList<String> profiles = LauncherProfileExport.accounts(
                getExternalFilesDir(null));
            if (profiles.isEmpty()) {
                showDialog(new AlertDialog.Builder(this)
                    .setMessage(es
                        ? "Todavía no hay un progreso completo para exportar."
                        : "There is no complete progress to export yet.")
                    .setPositiveButton("OK", null)
                    .create());
                return;
            }
            String[] names = new String[profiles.size()];
            for (int index = 0; index < names.length; index++) {
                String account = profiles.get(index);
                names[index] = (es
                        ? "Perfil terminado en "
                        : "Profile ending in ")
                    + account.substring(Math.max(0, account.length() - 4));
            }
            showDialog(new AlertDialog.Builder(this)
                .setTitle(es ? "Exportar progreso" : "Export progress")
                .setMessage(es
                    ? "Cerrá el juego completamente antes de exportar. El ZIP es privado y contiene progreso, no controles ni mods."
                    : "Close the game completely before exporting. The ZIP is private and contains progress, not controls or mods.")
                .setPositiveButton(es ? "Continuar" : "Continue",
                    (dialog, which) -> showDialog(new AlertDialog.Builder(this)
                        .setTitle(es ? "Elegí un perfil" : "Choose a profile")
                        .setItems(names, (picker, index) -> {
                            exportCurrentAccount = profiles.get(index);
                            try {
                                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .setType("application/zip");
                                intent.putExtra(Intent.EXTRA_TITLE,
                                    "EvsaNor-progress.zip");
                                startActivityForResult(intent, EXPORT_CURRENT_PROFILE);
                            } catch (Exception ignored) {
                                exportCurrentAccount = null;
                                message.setText(es
                                    ? "No se pudo abrir el selector de archivos."
                                    : "Could not open the file picker.");
                            }
                        })
                        .setNegativeButton(es ? "Cancelar" : "Cancel", null)
                        .create()))
                .setNegativeButton(es ? "Cancelar" : "Cancel", null)
                .create());
        } catch (IOException ignored) {
            message.setText(es
                ? "No se pudieron leer los perfiles."
                : "Could not read profiles.");
        }
    }

    /**
     * Stages the export into a temporary ZIP in the cache, copies it to the chosen document in
     * "wt" mode, which truncates it first, and deletes the temporary file in every case.
     */
    private void exportCurrentProfile(Uri destination, String account) {
        setImportBusy();
        message.setText(es
            ? "Exportando progreso…" : "Exporting progress…");
        final long generation = IMPORT_GATE.generation();
        runImport(() -> {
            String status = null;
            synchronized (DATA_LOCK) {
                File temporary = null;
                try {
                    temporary = File.createTempFile(
                        "evsanor-profile-export-", ".zip", getCacheDir());
                    LauncherProfileExport.stage(
                        getExternalFilesDir(null), account, temporary);
                    try (InputStream input = new FileInputStream(temporary);
                         OutputStream output = getContentResolver()
                             .openOutputStream(destination, "wt")) {
                        if (output == null) {
                            throw new IOException("cannot open destination");
                        }
                        byte[] buffer = new byte[65536];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            if (count > 0) output.write(buffer, 0, count);
                        }
                        output.flush();
                    }
                } catch (Exception e) {
                    status = LauncherImportError.describe(e, es);
                } finally {
                    if (temporary != null) temporary.delete();
                }
            }
            String error = status;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()
                    || IMPORT_GATE.generation() != generation) return;
                setReady(dataReady);
                message.setText(error == null
                    ? (es ? "Progreso exportado. Guardá el ZIP en privado."
                        : "Progress exported. Keep the ZIP private.")
                    : ((es
                        ? "No se pudo exportar; el destino puede estar incompleto: "
                        : "Export failed; the destination may be incomplete: ")
                        + error));
            });
        }, "evsanor-current-profile-export");
    }

    /**
     * The set-aside button and extra warning appear only when recoverable profile files exist.
     */
    private void confirmProfilePicker() {
        String warning = es
            ? "Importar reemplaza el progreso de esta instalación y conserva una copia anterior. No cambia tus controles. Se aplica al iniciar el juego completamente; si sigue abierto, cerralo y volvé a abrirlo."
            : "Import replaces this installation's progress and keeps a backup. Your controls are preserved. It applies when the game starts fresh; if it is still open, fully close and reopen it.";
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle(es ? "Importar perfil" : "Import profile")
            .setMessage(warning)
            .setNegativeButton(es ? "Cancelar" : "Cancel", null)
            .setPositiveButton(es ? "Elegir ZIP" : "Choose ZIP",
                (current, which) -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, PICK_PROFILE);
                } catch (Exception ignored) {
                    message.setText(es
                        ? "No se pudo abrir el selector de archivos."
                        : "Could not open the file picker.");
                }
            });
        ArrayList<File> recovered = recoveredProfileFiles();
        if (!recovered.isEmpty()) {
            dialog.setMessage(warning + (es
                ? " Los archivos apartados pueden estar dañados; exportarlos no los restaura."
                : " Set-aside files may be damaged; exporting them does not restore them."));
            dialog.setNeutralButton(es
                    ? "Archivos apartados" : "Set-aside files",
                (current, which) -> showRecoveredProfiles());
        }
        showDialog(dialog.create());
    }

    /**
     * Accepts only child directories whose names are canonical lowercase UUIDs, since an uppercase
     * name fails the round-trip comparison. Canonical paths must keep the directory directly under
     * the root and the ZIP directly inside it, so links pointing elsewhere are skipped. The result
     * is sorted newest first.
     */
    private ArrayList<File> recoveredProfileFiles() {
        ArrayList<File> result = new ArrayList<>();
        File root = new File(getFilesDir(), "profile-recovery");
        File[] children = root.listFiles();
        if (children == null) return result;
        for (File child : children) {
            try {
                String id = child.getName();
                if (!UUID.fromString(id).toString().equals(id)) continue;
                File file = new File(child, "profile.zip");
                if (child.getCanonicalFile().getParentFile()
                        .equals(root.getCanonicalFile())
                    && file.getCanonicalFile().getParentFile()
                        .equals(child.getCanonicalFile())
                    && file.isFile()) {
                    result.add(file);
                }
            } catch (Exception ignored) {}
        }
        result.sort((first, second) -> Long.compare(
            second.lastModified(), first.lastModified()));
        return result;
    }

    private void showRecoveredProfiles() {
        final ArrayList<File> files = recoveredProfileFiles();
        if (files.isEmpty()) {
            showDialog(new AlertDialog.Builder(this)
                .setMessage(es
                    ? "No hay archivos de perfil disponibles para exportar."
                    : "No profile files are available to export.")
                .setPositiveButton("OK", null)
                .create());
            return;
        }
        String[] labels = new String[files.size()];
        DateFormat formatter = DateFormat.getDateTimeInstance();
        for (int index = 0; index < files.size(); index++) {
            File file = files.get(index);
            // Labels combine the modification time with the first eight characters of the UUID
            // directory name.
            labels[index] = formatter.format(new Date(file.lastModified()))
                + " · " + file.getParentFile().getName().substring(0, 8);
        }
        showDialog(new AlertDialog.Builder(this)
            .setTitle(es
                ? "Exportar archivo apartado" : "Export set-aside file")
            .setItems(labels, (dialog, which) -> {
                exportProfileId = files.get(which).getParentFile().getName();
                try {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip");
                    intent.putExtra(Intent.EXTRA_TITLE,
                        "EvsaNor-profile-recovery-"
                            + exportProfileId.substring(0, 8) + ".zip");
                    startActivityForResult(intent,
                        EXPORT_PROFILE_RECOVERY);
                } catch (Exception ignored) {
                    exportProfileId = null;
                    message.setText(es
                        ? "No se pudo abrir el selector de archivos."
                        : "Could not open the file picker.");
                }
            })
            .setNegativeButton(es ? "Cancelar" : "Cancel", null)
            .create());
    }

    /**
     * Looks the file up again by directory id when the export runs, instead of using a stored
     * File, and copies it without touching the set-aside original.
     */
    private void exportRecoveredProfile(Uri destination, String profileId) {
        setImportBusy();
        message.setText(es ? "Exportando perfil…" : "Exporting profile…");
        final long generation = IMPORT_GATE.generation();
        runImport(() -> {
            String status = null;
            synchronized (DATA_LOCK) {
                try {
                    File source = null;
                    for (File candidate : recoveredProfileFiles()) {
                        if (candidate.getParentFile().getName()
                            .equals(profileId)) {
                            source = candidate;
                            break;
                        }
                    }
                    if (source == null) {
                        throw new IOException("profile file unavailable");
                    }
                    try (InputStream input = new FileInputStream(source);
                         OutputStream output = getContentResolver()
                             .openOutputStream(destination, "wt")) {
                        if (output == null) {
                            throw new IOException("cannot open destination");
                        }
                        byte[] buffer = new byte[65536];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            if (count > 0) output.write(buffer, 0, count);
                        }
                        output.flush();
                    }
                } catch (Exception e) {
                    status = LauncherImportError.describe(
                        e, es);
                }
            }
            String error = status;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()
                    || IMPORT_GATE.generation() != generation) return;
                setReady(dataReady);
                message.setText(error == null
                    ? (es
                        ? "Archivo exportado. El original apartado se conservó."
                        : "File exported. The set-aside original was kept.")
                    : ((es
                        ? "No se pudo exportar; el destino puede estar incompleto: "
                        : "Export failed; the destination may be incomplete: ")
                        + error));
            });
        }, "evsanor-profile-export");
    }

    private boolean plausibleProfileZip(File file) {
        return LauncherProfileZipValidator.valid(file);
    }

    /**
     * Copies the selection to a ".partial" file with a 16 MiB cap, forces it to disk, and
     * validates it. It then swaps it into the queue: the old queue becomes the backup, the new
     * file becomes the queue, and the backup is deleted. Any failure records the message in the
     * gate and removes the partial file.
     */
    private void prepareProfileZip(Uri source) {
        setImportBusy();
        final long generation = IMPORT_GATE.generation();
        message.setText(es ? "Preparando perfil…" : "Preparing profile…");
        runImport(() -> {
            File staged = pendingProfile();
            File temporary = new File(getFilesDir(),
                "dorritia-profile.partial");
            File previous = SplitFileRecovery.backupFor(staged);
            String status = null;
            synchronized (DATA_LOCK) {
                try {
                    if (temporary.exists() && !temporary.delete()) {
                        throw new Exception("temporary file unavailable");
                    }
                    try (InputStream input =
                             getContentResolver().openInputStream(source);
                         FileOutputStream output =
                             new FileOutputStream(temporary)) {
                        if (input == null) {
                            throw new Exception("cannot open selected file");
                        }
                        byte[] buffer = new byte[65536];
                        int count;
                        long copied = 0;
                        while ((count = input.read(buffer)) != -1) {
                            copied += count;
                            if (copied > MAX_PROFILE_BYTES) {
                                throw new Exception("ZIP too large");
                            }
                            output.write(buffer, 0, count);
                        }
                        // Syncing before validation and rename means the renamed queue file holds
                        // all the copied bytes, not only what was buffered.
                        output.getFD().sync();
                    }
                    if (!plausibleProfileZip(temporary)) {
                        throw new Exception(es
                            ? "el ZIP de perfil está incompleto, dañado o no es compatible"
                            : "profile ZIP is incomplete, damaged or unsupported");
                    }
                    SplitFileRecovery.recover(staged,
                        this::plausibleProfileZip);
                    // A backup still present after repair means an earlier swap was not settled;
                    // stopping here keeps it from being overwritten.
                    if (previous.exists()) {
                        throw new Exception("previous ZIP backup exists");
                    }
                    boolean hadPrevious = staged.exists();
                    if (hadPrevious && !staged.renameTo(previous)) {
                        throw new Exception("cannot preserve previous ZIP");
                    }
                    // If installing the new file fails, the old queue is renamed back. For
                    // example, with queued A and new B: A becomes the backup, B fails to move, and
                    // A returns to the queue.
                    if (!temporary.renameTo(staged)) {
                        if (hadPrevious) previous.renameTo(staged);
                        throw new Exception("cannot prepare ZIP");
                    }
                    if (hadPrevious) previous.delete();
                } catch (Exception e) {
                    status = LauncherImportError.describe(e, es);
                    IMPORT_GATE.profileFailure(status);
                    temporary.delete();
                }
            }
            String failure = status;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()
                    || IMPORT_GATE.generation() != generation) return;
                if (failure == null) setReady(dataReady);
                else {
                    setReady(dataReady);
                    showProfileImportFailure();
                }
            });
        }, "dorritia-profile-zip");
    }
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Both export requests consume their stored id before checking the result, so a cancelled
        // picker leaves nothing stale behind; they then take the gate before writing.
        if (request == EXPORT_CURRENT_PROFILE) {
            String account = exportCurrentAccount;
            exportCurrentAccount = null;
            if (result == RESULT_OK && data != null && data.getData() != null
                && account != null) {
                if (IMPORT_GATE.begin()) {
                    exportCurrentProfile(data.getData(), account);
                } else {
                    message.setText(es
                        ? "Ya hay una importación en curso."
                        : "An import is already in progress.");
                }
            }
            return;
        }
        if (request == EXPORT_PROFILE_RECOVERY) {
            String profileId = exportProfileId;
            exportProfileId = null;
            if (result == RESULT_OK && data != null && data.getData() != null
                && profileId != null) {
                if (IMPORT_GATE.begin()) {
                    exportRecoveredProfile(data.getData(), profileId);
                } else {
                    message.setText(es
                        ? "Ya hay una importación en curso."
                        : "An import is already in progress.");
                }
            }
            return;
        }
        // Cancelled pickers and unknown request codes return before the gate is taken, so nothing
        // needs to be finished.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        if (request != PICK && request != PICK_STEAM
            && request != PICK_PROFILE && request != PICK_MOD) {
            return;
        }
        if (!IMPORT_GATE.begin()) {
            message.setText(es
                ? "Ya hay una importación en curso."
                : "An import is already in progress.");
            return;
        }
        if (request == PICK_STEAM) {
            prepareSteamZip(data.getData());
            return;
        }
        if (request == PICK_PROFILE) {
            prepareProfileZip(data.getData());
            return;
        }
        if (request == PICK_MOD) {
            importMod(data.getData());
            return;
        }
        // General data import. The selection is copied next to the target data file as a
        // ".partial" file, within MAX_BUNDLE_BYTES, and then classified by content.
        setImportBusy();
        message.setText(es ? "Preparando datos…" : "Preparing data…");
        final Uri source = data.getData();
        runImport(() -> {
            File file = target();
            File temporary = file == null ? null
                : new File(file.getParentFile(),
                    file.getName() + ".partial");
            File previous = file == null ? null
                : new File(file.getParentFile(),
                    file.getName() + ".previous");
            String status = null;
            boolean steamQueued = false;
            synchronized (DATA_LOCK) {
                try {
                    if (file == null
                        || !file.getParentFile().isDirectory()
                            && !file.getParentFile().mkdirs()) {
                        throw new Exception("data directory unavailable");
                    }
                    if (temporary.exists() && !temporary.delete()) {
                        throw new Exception("cannot clear temporary file");
                    }
                    try (InputStream input =
                             getContentResolver().openInputStream(source);
                         FileOutputStream output =
                             new FileOutputStream(temporary)) {
                        if (input == null) {
                            throw new Exception("cannot open selected file");
                        }
                        byte[] buffer = new byte[65536];
                        int count;
                        long copied = 0;
                        while ((count = input.read(buffer)) != -1) {
                            copied += count;
                            if (copied > MAX_BUNDLE_BYTES) {
                                throw new Exception("file too large");
                            }
                            output.write(buffer, 0, count);
                        }
                        output.getFD().sync();
                    }
                    // Checked in order: prepared bundle, then Steam ZIP, then a directly valid
                    // data file. A Steam ZIP is only queued and leaves the data file untouched; a
                    // data file is swapped in with the same backup-and-rollback steps as the
                    // profile queue.
                    if (LauncherDataBundle.looksLikeBundle(temporary)) {
                        LauncherDataBundle.install(temporary, file,
                            pendingSteam(), this::valid,
                            this::plausibleSteamZip);
                        if (!temporary.delete()) {
                            Log.w("DorritiaLauncher",
                                "Could not clear imported bundle");
                        }
                    } else if (OriginalGameDataValidator
                        .looksLikeSteamZip(temporary)) {
                        try (InputStream copy =
                                 new FileInputStream(temporary)) {
                            stageSteamZip(copy);
                        }
                        if (!temporary.delete()) {
                            Log.w("DorritiaLauncher",
                                "Could not clear selected ZIP copy");
                        }
                        steamQueued = true;
                    } else if (valid(temporary)) {
                        SplitFileRecovery.recover(file, this::valid);
                        if (previous.exists()) {
                            throw new Exception("previous data backup exists");
                        }
                        boolean hadPrevious = file.exists();
                        if (hadPrevious && !file.renameTo(previous)) {
                            throw new Exception("cannot preserve previous data");
                        }
                        if (!temporary.renameTo(file)) {
                            if (hadPrevious) previous.renameTo(file);
                            throw new Exception("cannot install data");
                        }
                        if (hadPrevious) previous.delete();
                    } else {
                        throw new Exception(es
                            ? "el archivo no es compatible con esta versión"
                            : "not a compatible Android data file");
                    }
                } catch (Exception e) {
                    status = LauncherImportError.describe(e, es);
                    if (temporary != null) temporary.delete();
                }
            }
            String failure = status;
            boolean queued = steamQueued;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // A queued Steam ZIP keeps the previous readiness and explains what is still
                // needed; an installed bundle or data file marks the launcher ready.
                if (failure == null && queued) {
                    setReady(dataReady);
                    message.setText((dataReady
                            ? (es
                                ? "ZIP de Steam preparado: textos y texturas se importarán al jugar."
                                : "Steam ZIP queued: text and textures will import when you play.")
                            : (es
                                ? "ZIP de Steam preparado. Falta seleccionar EvsaNor-data.zip preparado en la PC o el OBB de esta versión."
                                : "Steam ZIP queued. Still needed: EvsaNor-data.zip prepared on a PC or this build's OBB.")));
                } else if (failure == null) setReady(true);
                else {
                    setReady(dataReady);
                    message.setText((es
                        ? "No se pudieron preparar los datos: "
                        : "Could not prepare data: ") + failure);
                    choose.requestFocus();
                }
            });
        }, "dorritia-data-import");
    }

    /**
     * Persists the control choice once more before launching and aborts if that commit fails, so
     * the game never starts without the value it is expected to acknowledge. The intent carries
     * the touch mode and the Steam-import flag, and finish() closes the launcher.
     */
    private void launchGame() {
        if (controlChanged) {
            synchronized (CONTROL_LOCK) {
                if (!getSharedPreferences(LAUNCHER_PREFS, MODE_PRIVATE)
                    .edit().putInt(PENDING_CONTROL, touchMode).commit()) {
                    message.setText(es
                        ? "No se pudo guardar la selección de controles."
                        : "Could not save the control selection.");
                    return;
                }
            }
        }
        Intent intent = new Intent();
        intent.setClassName(getPackageName(),
            "com.unity3d.player.UnityPlayerGameActivity");
        if (controlChanged)
            intent.putExtra("dorritia_launcher_touch_mode", touchMode);
        if (pendingSteam().isFile())
            intent.putExtra("dorritia_import_original_texts", true);
        startActivity(intent);
        finish();
    }

    /**
     * Returns false, so readiness always comes from the target data file passing valid().
     */
    private static boolean embeddedData() {
        return false;
    }
}
