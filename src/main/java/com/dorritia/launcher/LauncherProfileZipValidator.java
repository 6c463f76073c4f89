/*
 * Accepts a ZIP only if it holds exactly one progression.json and one stats.json in the same
 * folder, each decrypting to a JSON object of the expected shape. valid scans the entries under
 * limits on archive size, entry count, names and entry sizes. It then reads the two matching
 * entries through read, which checks their declared length and CRC and decodes strict UTF-8.
 * decrypt strips whitespace, Base64-decodes, AES-decrypts with the class's fixed key and IV, and
 * parses a single JSON object. Any failure along the way, including exceptions, makes valid return
 * false.
 */
package com.dorritia.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class LauncherProfileZipValidator {
    private static final byte[] KEY = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };
    private static final byte[] IV = {
            55, -122, 78, -15, 92, 36, -68, 10,
            -53, -58, 14, 57, 120, -17, 31, 6
    };
    /**
     * Whole-archive cap of 16 MiB; FILE_LIMIT separately caps each of the two profile entries at 8
     * MiB.
     */
    private static final long ZIP_LIMIT = 16L * 1024L * 1024L;
    private static final long FILE_LIMIT = 8L * 1024L * 1024L;
    private LauncherProfileZipValidator() {}
    static boolean valid(File zipFile) {
        if (!zipFile.isFile() || zipFile.length() <= 0 || zipFile.length() > ZIP_LIMIT) return false;
        try (var zip = new ZipFile(zipFile)) {
            var entries = zip.entries(); var count = 0;
            String prefix = null; ZipEntry progression = null, stats = null;
            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();
                // Every entry counts toward the limit of 128, including directories and ignored
                // files.
                if (++count > 128) return false;
                var name = entry.getName();
                // Rejects absolute names, backslashes, colons and any "." or ".." component before
                // an entry is considered further.
                if (name.startsWith("/") || name.contains("\\") || name.contains(":")) return false;
                for (var component : name.split("/"))
                    if (component.equals(".") || component.equals("..")) return false;
                if (entry.isDirectory()) continue;
                // For "a/b/stats.json", file is "stats.json" and folder is "a/b/"; for a root
                // entry "stats.json", folder is "".
                var file = name.substring(name.lastIndexOf('/') + 1);
                var folder = name.substring(0, name.length() - file.length());
                // Other files are allowed but ignored, apart from counting toward the entry limit.
                if (!file.equals("progression.json") && !file.equals("stats.json")) continue;
                // ZipEntry reports -1 for an unknown size or CRC, so entries that do not declare
                // both are rejected.
                if (entry.getSize() <= 0 || entry.getSize() > FILE_LIMIT || entry.getCrc() < 0)
                    return false;
                // The first matching entry sets the folder, and the other file must be in that
                // same folder.
                if (prefix == null) prefix = folder; else if (!prefix.equals(folder)) return false;
                if (file.equals("progression.json")) {
                    // A second progression.json (or stats.json below) in the shared folder rejects
                    // the archive.
                    if (progression != null) return false; progression = entry;
                } else {
                    if (stats != null) return false; stats = entry;
                }
            }
            if (progression == null || stats == null) return false;
            var progressionJson = decrypt(read(zip, progression));
            var statsJson = decrypt(read(zip, stats));
            var silver = progressionJson.opt("silver");
            // silver must be an integral number as parsed by org.json, achievements must be an
            // array and stats an object, and the remaining keys are checked by optionalObject.
            return (silver instanceof Integer || silver instanceof Long)
                    && progressionJson.opt("achievements") instanceof JSONArray
                    && optionalObject(progressionJson, "shopItems")
                    && optionalObject(progressionJson, "characterProgression")
                    && statsJson.opt("stats") instanceof JSONObject
                    && optionalObject(statsJson, "times")
                    && optionalObject(statsJson, "enemyLogs");
        } catch (Exception e) { return false; }
    }
    private static boolean optionalObject(JSONObject object, String name) {
        // A missing key is accepted; a key that is present must hold an object, so a JSON null
        // fails.
        return !object.has(name) || object.opt(name) instanceof JSONObject;
    }
    private static String read(ZipFile zip, ZipEntry entry) throws IOException {
        var buffer = new ByteArrayOutputStream(); var crc = new CRC32(); long total = 0;
        try (var input = zip.getInputStream(entry)) {
            var block = new byte[64 * 1024];
            while (true) {
                var read = input.read(block);
                if (read < 0) break;
                if (read == 0) continue;
                // Checks both the global cap and the declared size before adding; with a declared
                // size of 100, total 95 and read 10, 10 > 5 throws.
                if (read > FILE_LIMIT - total || read > entry.getSize() - total)
                    throw new IOException("profile entry too large");
                total += read; crc.update(block, 0, read); buffer.write(block, 0, read);
            }
        }
        // The byte count and the CRC must match what the entry header declared.
        if (total != entry.getSize() || crc.getValue() != entry.getCrc())
            throw new IOException("profile entry damaged");
        // REPORT makes invalid UTF-8 throw rather than be replaced by substitute characters.
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(buffer.toByteArray())).toString();
    }
    private static JSONObject decrypt(String value) throws Exception {
        // Base64 payload may be wrapped; strip whitespace before decoding.
        var characters = new StringBuilder(value.length());
        for (var i = 0; i < value.length(); i++) {
            var c = value.charAt(i);
            // Only spaces, tabs, CR and LF are removed; any other non-Base64 character makes the
            // basic decoder throw.
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') characters.append(c);
        }
        var cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Decrypting with the wrong key or corrupt data usually fails the PKCS5 padding check in
        // doFinal and throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        var bytes = cipher.doFinal(Base64.getDecoder().decode(characters.toString()));
        var json = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
        var tokener = new JSONTokener(json); var parsed = tokener.nextValue();
        // nextClean returns 0 only at end of input, so anything other than whitespace after the
        // object is rejected.
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0)
            throw new IOException("invalid profile JSON");
        return (JSONObject) parsed;
    }
}
