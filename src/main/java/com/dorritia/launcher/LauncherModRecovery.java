package com.dorritia.launcher;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Settles mod installs that LauncherModImporter left half-done or that were damaged since, and
 * restores a mod's previous version. Folders that are set aside go to
 * Mods/.damaged/<id>-<random UUID>, so nothing that might still be wanted is deleted.
 */
final class LauncherModRecovery {
    private static final String DAMAGED = ".damaged";

    private LauncherModRecovery() {}

    /**
     * A leftover staging folder finishes its swap when the installed folder is gone and the staged
     * copy is intact; otherwise it is set aside, so a valid install is never replaced here. An
     * installed folder with a manifest that is no longer intact is set aside, and its previous
     * version takes its place when that one is intact. Folders without a manifest are not mods
     * this launcher installed and are left alone. Returns how many folders were repaired or set
     * aside; a missing Mods folder gives 0.
     */
    static int recover(File mods) throws IOException {
        int count = 0;
        File[] staged = new File(mods, LauncherModImporter.STAGING).listFiles();
        for (File folder : staged == null ? new File[0] : staged) {
            File installed = new File(mods, folder.getName());
            if (installed.exists() || !LauncherModImporter.intact(folder, folder.getName())) {
                setAside(mods, folder);
            } else if (!folder.renameTo(installed)) {
                throw new IOException("cannot finish mod install");
            }
            count++;
        }
        File[] installed = mods.listFiles(File::isDirectory);
        for (File folder : installed == null ? new File[0] : installed) {
            String id = folder.getName();
            if (id.startsWith(".") || !new File(folder, "manifest.json").exists()
                    || LauncherModImporter.intact(folder, id)) {
                continue;
            }
            setAside(mods, folder);
            File previous = new File(new File(mods, LauncherModImporter.PREVIOUS), id);
            if (LauncherModImporter.intact(previous, id) && !previous.renameTo(folder)) {
                throw new IOException("cannot restore previous mod");
            }
            count++;
        }
        return count;
    }

    /**
     * Ids that have a previous version on record, sorted; none when there is no history yet.
     */
    static ArrayList<String> previousIds(File mods) throws IOException {
        File history = new File(mods, LauncherModImporter.PREVIOUS);
        ArrayList<String> ids = new ArrayList<>();
        if (!history.exists()) return ids;
        String[] names = history.list();
        if (names == null) throw new IOException("cannot read mod history");
        Arrays.sort(names);
        ids.addAll(Arrays.asList(names));
        return ids;
    }

    /**
     * Moves the intact previous version into staging and swaps it in like an import, so the
     * version it replaces becomes the new previous one and the restored mod is saved as disabled.
     */
    static void restorePrevious(File mods, String id, SharedPreferences state)
            throws IOException {
        File previous = new File(new File(mods, LauncherModImporter.PREVIOUS), id);
        if (!LauncherModImporter.intact(previous, id)) {
            throw new IOException("previous mod is damaged");
        }
        File staged = new File(new File(mods, LauncherModImporter.STAGING), id);
        LauncherModImporter.remove(staged);
        File parent = staged.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs() || !previous.renameTo(staged)) {
            throw new IOException("cannot restore previous mod");
        }
        LauncherModImporter.swap(mods, id, state);
    }

    private static void setAside(File mods, File folder) throws IOException {
        File damaged = new File(mods, DAMAGED);
        if (!damaged.isDirectory() && !damaged.mkdirs()
                || !folder.renameTo(new File(damaged, folder.getName() + "-" + UUID.randomUUID()))) {
            throw new IOException("cannot set damaged mod aside");
        }
    }
}
