package com.dorritia.launcher;

import android.content.SharedPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installs a mod ZIP as Mods/<id>. The ZIP holds manifest.json at its root, whose "id" names the
 * folder and which must pass the rules showMods applies, and every other file the manifest lists
 * in "files" with its size and SHA-256, for example
 * {"path": "textures/coin.png", "size": 2048, "sha256": "<64 lowercase hex digits>"}. Everything
 * is checked against the ZIP's entries (size, CRC, hash) in a staging folder before an installed
 * mod is replaced; unlisted entries are not installed. The replaced folder is kept as that id's
 * previous version in Mods/.previous, and the new mod is saved as disabled.
 */
final class LauncherModImporter {
    /** The mod picker's limit, so a ZIP the game can bring in can also be imported here. */
    private static final long ZIP_LIMIT = 1024L * 1024L;
    private static final int MANIFEST_LIMIT = 64 * 1024;
    /**
     * Ids start with a letter, digit, '_' or '-', so they never name the dot folders below and
     * never carry a path separator.
     */
    private static final String ID = "[A-Za-z0-9_-][A-Za-z0-9._-]{0,63}";
    static final String STAGING = ".staging";
    static final String PREVIOUS = ".previous";

    private LauncherModImporter() {}

    /**
     * Reads the ZIP twice from memory: first for its names and manifest, then to write the listed
     * files into Mods/.staging/<id> while checking them. Any failure removes the staging folder
     * and leaves the installed mod as it was. Returns the mod id.
     */
    static String install(InputStream input, File mods, SharedPreferences state)
            throws IOException {
        byte[] zip = read(input, ZIP_LIMIT, "ZIP too large");
        byte[] manifestBytes = null;
        HashSet<String> names = new HashSet<>();
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null;) {
                String name = entry.getName();
                // The same unsafe-path rules as the profile and Steam ZIP readers, plus no
                // repeated names, fail the whole archive.
                if (!safePath(name) || !names.add(name)) throw new IOException("unsafe ZIP entry");
                if (name.equals("manifest.json")) {
                    manifestBytes = read(entries, MANIFEST_LIMIT, "manifest too large");
                }
            }
        } catch (ZipException | EOFException e) {
            throw new IOException("ZIP entry damaged", e);
        }
        if (manifestBytes == null) throw new IOException("missing manifest");
        JSONObject manifest = manifest(manifestBytes);
        String id = manifest.optString("id");
        Map<String, JSONObject> files = files(manifest);
        File staged = new File(new File(mods, STAGING), id);
        remove(staged);
        try {
            if (!staged.mkdirs()) throw new IOException("mod storage unavailable");
            try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry entry; (entry = entries.getNextEntry()) != null;) {
                    JSONObject file = files.remove(entry.getName());
                    if (file == null) continue;
                    File target = new File(staged, entry.getName());
                    File parent = target.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("mod storage unavailable");
                    }
                    try (OutputStream output = new FileOutputStream(target)) {
                        check(entries, file, output);
                    }
                }
            } catch (ZipException | EOFException e) {
                throw new IOException("ZIP entry damaged", e);
            }
            if (!files.isEmpty()) throw new IOException("missing file or size mismatch");
            Files.write(new File(staged, "manifest.json").toPath(), manifestBytes);
            swap(mods, id, state);
        } catch (IOException | RuntimeException e) {
            remove(staged);
            throw e;
        }
        return id;
    }

    /**
     * Saves id as disabled, moves the installed Mods/<id> (if any) to Mods/.previous/<id> in place
     * of an older previous version, then renames Mods/.staging/<id> into Mods/<id>. If that last
     * rename fails, the replaced folder is put back.
     */
    static void swap(File mods, String id, SharedPreferences state) throws IOException {
        File staged = new File(new File(mods, STAGING), id);
        File installed = new File(mods, id);
        File previous = new File(new File(mods, PREVIOUS), id);
        if (!state.edit().putBoolean(id, false).commit()) {
            throw new IOException("cannot save mod state");
        }
        boolean replacing = installed.exists();
        if (replacing) {
            remove(previous);
            File history = previous.getParentFile();
            if (!history.isDirectory() && !history.mkdirs()
                    || !installed.renameTo(previous)) {
                throw new IOException("cannot preserve previous mod");
            }
        }
        if (!staged.renameTo(installed)) {
            if (replacing) previous.renameTo(installed);
            throw new IOException("cannot install mod");
        }
    }

    /**
     * True when folder holds a manifest for id that passes the rules and every file it lists
     * with the listed size and SHA-256. Any read or parse failure gives false.
     */
    static boolean intact(File folder, String id) {
        try {
            File manifestFile = new File(folder, "manifest.json");
            if (!manifestFile.isFile() || manifestFile.length() > MANIFEST_LIMIT) return false;
            JSONObject manifest = manifest(Files.readAllBytes(manifestFile.toPath()));
            if (!manifest.optString("id").equals(id)) return false;
            for (Map.Entry<String, JSONObject> file : files(manifest).entrySet()) {
                try (InputStream input = new FileInputStream(new File(folder, file.getKey()))) {
                    check(input, file.getValue(), null);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Deletes a file or a folder tree; a symbolic link is deleted itself, not followed.
     */
    static void remove(File file) throws IOException {
        if (!Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) remove(child);
        }
        Files.deleteIfExists(file.toPath());
    }

    /**
     * The id must be a safe folder name, and the manifest must have valid hooks or be an api 3
     * "content" mod, as showMods requires before listing it.
     */
    private static JSONObject manifest(byte[] bytes) throws IOException {
        try {
            JSONObject value = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (value.optString("id", "").matches(ID)
                    && (SplitDataLauncher.validModHooks(value) || content(value))) {
                return value;
            }
        } catch (JSONException e) {
            throw new IOException("invalid mod manifest", e);
        }
        throw new IOException("invalid mod manifest");
    }

    private static boolean content(JSONObject manifest) {
        return manifest.optInt("api") == 3 && "content".equals(manifest.optString("kind"));
    }

    /**
     * Listed paths follow the unsafe-path rules, name files only once, and never manifest.json.
     * A content mod must list at least one file.
     */
    private static Map<String, JSONObject> files(JSONObject manifest) throws IOException {
        Map<String, JSONObject> files = new LinkedHashMap<>();
        JSONArray list = manifest.optJSONArray("files");
        for (int index = 0; list != null && index < list.length(); index++) {
            JSONObject file = list.optJSONObject(index);
            String path = file == null ? "" : file.optString("path", "");
            if (!safePath(path) || path.isEmpty() || path.endsWith("/")
                    || path.equals("manifest.json") || file.optLong("size", -1) < 0
                    || !file.optString("sha256").matches("[0-9a-f]{64}")
                    || files.put(path, file) != null) {
                throw new IOException("invalid mod manifest");
            }
        }
        if (files.isEmpty() && content(manifest)) throw new IOException("missing content files");
        return files;
    }

    private static boolean safePath(String name) {
        if (name.startsWith("/") || name.contains("\\") || name.contains(":")) return false;
        for (String part : name.split("/")) if (part.equals(".") || part.equals("..")) return false;
        return true;
    }

    /** Reads all of input, refusing it with the given message once it passes limit bytes. */
    private static byte[] read(InputStream input, long limit, String refusal) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        for (int read; (read = input.read(block)) != -1;) {
            if (output.size() + read > limit) throw new IOException(refusal);
            output.write(block, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Streams one file, copying it to output unless that is null, and stops as soon as it runs
     * past the listed size. A short file fails the size check, different bytes the hash check.
     */
    private static void check(InputStream input, JSONObject file, OutputStream output)
            throws IOException {
        long size = file.optLong("size");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
        long total = 0;
        byte[] block = new byte[8192];
        for (int read; (read = input.read(block)) != -1;) {
            if (read > size - total) throw new IOException("missing file or size mismatch");
            total += read;
            digest.update(block, 0, read);
            if (output != null) output.write(block, 0, read);
        }
        if (total != size) throw new IOException("missing file or size mismatch");
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        if (!hex.toString().equals(file.optString("sha256"))) {
            throw new IOException("content hash mismatch");
        }
    }
}
