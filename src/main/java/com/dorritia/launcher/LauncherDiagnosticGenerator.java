/*
 * Builds a prepared data file from a Steam ZIP using inputs bundled under the evsanor-diagnostic
 * asset folder. prepare copies those assets into a fresh directory under the app cache, with a
 * size cap on each file, and checks that the plan archive holds exactly 50 well-named entries. It
 * then passes everything to SteamFullDiagnosticPreparation. When the runtime-rebase.zip or
 * runtime-video-only asset is present, that step writes an intermediate file, which
 * SteamRuntimeRebase or SteamVideoStorage turns into the final output. Stage names go to the
 * optional progress callback, and the temporary directory is deleted whether preparation succeeds
 * or fails.
 */
package com.dorritia.launcher;

import android.content.Context;

import com.evsanor.dataprep.SteamDiagnosticInputCheck;
import com.evsanor.dataprep.SteamFullDiagnosticPreparation;
import com.evsanor.dataprep.SteamRuntimeRebase;
import com.evsanor.dataprep.SteamVideoStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Created by reflection in LauncherDiagnosticIntegration.create, which looks this class up by name
 * and calls its (Context, Consumer) constructor.
 */
final class LauncherDiagnosticGenerator
        implements LauncherPreparedSteamImport.Generator {

    /**
     * Asset folder prefix: each asset path below is ROOT plus a file name, and the same string is
     * passed to AssetManager.list.
     */
    private static final String ROOT = "evsanor-diagnostic/";
    /**
     * The application context is kept instead of the one passed in, so the generator does not hold
     * a shorter-lived context such as an activity.
     */
    private final Context context;
    /**
     * May be null; every call site checks it before forwarding a stage name.
     */
    private final Consumer<String> progress;

    LauncherDiagnosticGenerator(Context context, Consumer<String> progress) {
        this.context = context.getApplicationContext();
        this.progress = progress;
    }

    /**
     * Streams input into output and fails when more than maximum bytes arrive or when none arrive
     * at all. Written bytes are forced to disk before the file closes. The input is not closed
     * here, so a ZipInputStream caller can move on to its next entry.
     */
    private static void copy(InputStream input, File output, long maximum)
            throws IOException {
        try (FileOutputStream raw = new FileOutputStream(output)) {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0L;
            for (int read; (read = input.read(buffer)) != -1;) {
                if (read == 0) continue;
                // Compares the read size against the room left rather than adding it to copied, so
                // the check cannot overflow. With a 4 MiB cap (4194304) and 4194000 bytes already
                // copied, a 65536-byte read exceeds the 304 bytes left and throws.
                if (read > maximum - copied) {
                    throw new IOException("diagnostic input too large");
                }
                raw.write(buffer, 0, read);
                copied += read;
            }
            // An empty asset or ZIP entry is rejected after its output file was created; in
            // prepare that file lies inside the temporary directory that the finally block
            // removes.
            if (copied == 0L) throw new IOException("empty diagnostic input");
            raw.getFD().sync();
        }
    }

    /**
     * Deletes a file or directory tree and does nothing when root is absent. The existence check
     * does not follow links, so a dangling link at root is still deleted. walkFileTree does not
     * follow links either, so a link inside the tree is deleted itself rather than its target.
     */
    private static void remove(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error)
                    throws IOException {
                // Files were deleted before their directory is reached, so the directory is empty
                // here. An error from listing it is rethrown instead of deleting a partly visited
                // directory.
                if (error != null) throw error;
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    @Override
    public void prepare(File steamZip, File output) throws IOException {
        // Each call gets its own uniquely named directory, so runs do not share inputs; everything
        // created below stays there until the finally block.
        Path temp = Files.createTempDirectory(
                context.getCacheDir().toPath(),
                ".evsanor-full-diagnostic-input-");
        try {
            File shared = temp.resolve("shared0.zip").toFile();
            File base = temp.resolve("base.obb").toFile();
            // plans is the single directory handed to the preparation step for every plan file,
            // both the optional loose ones and those from plans.zip.
            File plans = temp.resolve("plans").toFile();
            if (!plans.mkdir()) throw new IOException("cannot create diagnostic inputs");
            // shared0.zip and base.obb are required: AssetManager.open throws an IOException when
            // an asset is absent, which aborts preparation.
            try (InputStream input = context.getAssets().open(ROOT + "shared0.zip")) {
                copy(input, shared, 4L * 1024L * 1024L);
            }
            try (InputStream input = context.getAssets().open(ROOT + "base.obb")) {
                copy(input, base, 16L * 1024L * 1024L);
            }
            // The three loose plan files are optional and copied only when the folder listing
            // names them, each capped at 2 MiB.
            String[] assetNames = context.getAssets().list(ROOT);
            if (assetNames != null && Arrays.asList(assetNames)
                    .contains("scene-component-plan.bin")) {
                try (InputStream input = context.getAssets().open(
                        ROOT + "scene-component-plan.bin")) {
                    copy(input, new File(plans, "scene-component-plan.bin"),
                            2L * 1024L * 1024L);
                }
            }
            if (assetNames != null && Arrays.asList(assetNames)
                    .contains("shared-component-plan.bin")) {
                try (InputStream input = context.getAssets().open(
                        ROOT + "shared-component-plan.bin")) {
                    copy(input, new File(plans, "shared-component-plan.bin"),
                            2L * 1024L * 1024L);
                }
            }
            if (assetNames != null && Arrays.asList(assetNames)
                    .contains("material-plan.bin")) {
                try (InputStream input = context.getAssets().open(
                        ROOT + "material-plan.bin")) {
                    copy(input, new File(plans, "material-plan.bin"),
                            2L * 1024L * 1024L);
                }
            }
            Set<String> names = new HashSet<>();
            int count = 0;
            try (ZipInputStream zip = new ZipInputStream(
                    context.getAssets().open(ROOT + "plans.zip"))) {
                // Each entry must be a plain file whose name uses only lowercase letters, digits
                // and hyphens with a .bin or .zip extension, must not repeat, and must fit in 8
                // MiB. The pattern allows no slash, so every entry lands directly in plans. A 51st
                // entry fails inside this loop.
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                    String name = entry.getName();
                    if (entry.isDirectory() || !name.matches("[a-z0-9-]+\\.(bin|zip)")
                            || !names.add(name) || ++count > 50) {
                        throw new IOException("invalid diagnostic plan archive");
                    }
                    // copy reads only the current entry's data, because ZipInputStream reports end
                    // of stream at each entry boundary.
                    copy(zip, new File(plans, name), 8L * 1024L * 1024L);
                    zip.closeEntry();
                }
            }
            // Archives with fewer than 50 entries are rejected here; for example, 49 valid entries
            // fail.
            if (count != 50) throw new IOException("incomplete diagnostic plan archive");
            assetNames = context.getAssets().list(ROOT);
            // The presence of runtime-rebase.zip or runtime-video-only selects a second step. Both
            // at once are rejected, because each step would write output from the same
            // intermediate file.
            boolean rebase = assetNames != null && Arrays.asList(assetNames)
                    .contains("runtime-rebase.zip");
            boolean videoOnly = assetNames != null && Arrays.asList(assetNames)
                    .contains("runtime-video-only");
            if (rebase && videoOnly) {
                throw new IOException("conflicting runtime preparation modes");
            }
            File previousRuntime = null;
            File rebasePatch = null;
            if (rebase || videoOnly) {
                // In either mode the full preparation writes previous-runtime.obb in the temporary
                // directory, and only the second step writes output.
                previousRuntime = temp.resolve("previous-runtime.obb").toFile();
            }
            if (rebase) {
                rebasePatch = temp.resolve("runtime-rebase.zip").toFile();
                try (InputStream input = context.getAssets().open(ROOT + "runtime-rebase.zip")) {
                    copy(input, rebasePatch, 4L * 1024L * 1024L);
                }
            }
            File fullOutput;
            try {
                // Fail early if the texture converter library is missing.
                System.loadLibrary("evsanor_texture");
                // Without a second step, the full preparation writes straight to output.
                fullOutput = rebase || videoOnly ? previousRuntime : output;
            } catch (UnsatisfiedLinkError error) {
                throw new IOException("cannot load texture converter", error);
            }
            try {
                // Stage names pass through a lambda that checks progress for null, so the
                // preparation step always receives a callback even when none was given.
                SteamFullDiagnosticPreparation.prepare(
                        shared, base, steamZip, plans, fullOutput,
                        stage -> {
                            if (progress != null) progress.accept(stage);
                        });
                if (rebase) {
                    if (progress != null) progress.accept("Adaptando datos para el runtime");
                    SteamRuntimeRebase.rebase(previousRuntime, rebasePatch, output);
                }
                if (videoOnly) {
                    if (progress != null) progress.accept("Preparando video");
                    SteamVideoStorage.prepare(previousRuntime, output);
                }
            } catch (SteamDiagnosticInputCheck.Failure failure) {
                boolean spanish = Locale.getDefault()
                        .getLanguage().equals("es");
                String message = failure.missing
                        ? (spanish ? "Falta el archivo " : "Missing file ")
                        : (spanish ? "Archivo incompatible o dañado: "
                                : "Unsupported or damaged file: ");
                throw new IOException(message + failure.file, failure);
            }
        } finally {
            // Runs after both success and failure, so copied assets, plan files and the
            // intermediate runtime file do not outlive the call.
            remove(temp);
        }
    }
}
