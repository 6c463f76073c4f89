/*
 * Rebuilds one complete diagnostic data file from a base APK, a base OBB, a Steam ZIP and a
 * directory of named plan files, and publishes it only if its SHA-256 matches an expected value.
 * prepare checks the inputs and creates a hidden staging directory beside the output. It then runs
 * a chain of restore and assemble stages, where each stage's output file is the next stage's
 * input, and deletes each intermediate once it has been consumed. The output path is written only
 * by the final move after verification, and staging is removed whether the run succeeds or fails.
 * Stage texts go to an optional callback.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Assembles the complete diagnostic rebuild. */
public final class SteamFullDiagnosticPreparation {
    /**
     * Each PLAN/OUTPUT pair ties the SHA-256 of one accepted animation-private plan to the SHA-256
     * the complete output must have when prepare runs with that plan; prepare compares the plan
     * hash against the six PLAN constants in order.
     */
    private static final String FIRST_ANIMATION_UNIT_PLAN_SHA256 =
            "72b2f5bbff0e255c2fa14af35d73b22a2c81f65bb5725cc92c00e09cffd3a975";
    private static final String FIRST_ANIMATION_UNIT_OUTPUT_SHA256 =
            "632b8fca82f42c8971e5484a32d704568b345c6baa304a9254435f848ac94a29";
    private static final String SECOND_ANIMATION_UNIT_PLAN_SHA256 =
            "857857af2a38b4452112d58c8e157f2448a5e8b58838159ef93b762676d64a33";
    private static final String SECOND_ANIMATION_UNIT_OUTPUT_SHA256 =
            "a2c93164b591dc75c67b4cd2bd1f67bc3ede3c68a869559a4c68b9959fb4d65f";
    private static final String THIRD_ANIMATION_UNIT_PLAN_SHA256 =
            "c744c59fa5d60e6f73285e8277c7615db8fd38201298d6466ca7d4bde47a04a7";
    private static final String THIRD_ANIMATION_UNIT_OUTPUT_SHA256 =
            "334ca54ad010cb754b11e548bd5401d83dc7f4f7853aa9c6a294692e248d1fc1";
    private static final String FOURTH_ANIMATION_UNIT_PLAN_SHA256 =
            "4c31e0fa6c7c9b95bfbbccac7cc2786e6ed5e5d4d6faa59ddaf4b0a4f6528cfb";
    private static final String FOURTH_ANIMATION_UNIT_OUTPUT_SHA256 =
            "d81d59963ef4f7664638f59b96fb5c6735b12a4b4ae340d0edbc8cbd5731e564";
    private static final String FIFTH_ANIMATION_UNIT_PLAN_SHA256 =
            "5234be766f35adcef52b6b8114d0273f0be1f5a60d3e89d78e9e90a14e12ba89";
    private static final String FIFTH_ANIMATION_UNIT_OUTPUT_SHA256 =
            "30c2ee4f9c979a6dd0a963e0fa83967225f7b8eb68c3425e0bf739f7455db99d";
    private static final String SIXTH_ANIMATION_UNIT_PLAN_SHA256 =
            "4c7f8b9ac3561896589ceae08e074a6e6a0f0216e9347fcfc8e05ef52d62da0a";
    private static final String SIXTH_ANIMATION_UNIT_OUTPUT_SHA256 =
            "576d0f7edf17c550d6ea3af4c623604c54984fbdc1c7a9c8d71839dc6aa6568a";
    /**
     * Expected output hash when the animation plan matches none of the six PLAN constants and the
     * base is not the reduced one.
     */
    private static final String VALIDATED_OUTPUT_SHA256 =
            "ceb0bc511c8ce043761733ab7486448e8dcefddace0183ad8fb28e1d420091b9";

    /**
     * Plan names resolved to <name>.bin in the plan directory. prepare passes them by index: 0–6
     * go to the texture preparation, 7–15 to the map and audio stage and 16–19 to the shared0
     * restore, so reordering this array changes which file each stage receives.
     */
    private static final String[] FIRST_PLANS = {
            "scene", "audio", "mesh", "exact", "animation-direct", "converted",
            "extra-derived", "partial", "shared-audio1", "shared-audio2", "shared-audio4",
            "map", "shared2-mesh", "shared2-texture", "shared2-animation",
            "shared2-final", "shared0-font", "shared0-atlas", "shared0-metadata",
            "shared0-final"
    };
    /**
     * Passed as a whole array to SteamShared1Complete.restore, which receives them in this order.
     */
    private static final String[] SHARED_PLANS = {
            "shared1-layout", "shared1-material", "shared1-mesh",
            "shared1-mesh-metadata", "shared1-mesh-flags",
            "shared1-mesh-stream", "shared1-exact",
            "shared1-rgba", "shared1-converted", "shared1-etc",
            "shared1-bc-rgba", "shared1-alias", "shared1-matched",
            "shared1-alpha", "shared1-large", "shared1-renamed",
            "shared1-last", "shared1-normal", "shared1-shaders",
            "shared1-animation", "shared1-cubemap", "shared1-outline",
            "shared1-final"
    };
    /**
     * Indices 0 and 1 feed localization, 2 is the animation plan whose hash selects the expected
     * output, 3 feeds the builtin shader stage and 4 the preload stage.
     */
    private static final String[] LAST_PLANS = {
            "localization", "localization-obb", "animation-private",
            "builtin-shaders", "preload"
    };

    /**
     * Receives each stage's text before that stage starts; prepare accepts null and then reports
     * nothing.
     */
    public interface Progress { void stage(String text); }

    /**
     * Maps a plan name to <directory>/<name>.bin and fails with the name in the message unless
     * that path is a regular file and not a symbolic link; for example "map" must be the plain
     * file map.bin.
     */
    private static File plan(Path directory, String name) throws IOException {
        Path plan = directory.resolve(name + ".bin");
        if (Files.isSymbolicLink(plan)
                || !Files.isRegularFile(plan, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("missing preparation input: " + name);
        }
        return plan.toFile();
    }

    /**
     * Same check as plan, but the name is used as given, for inputs such as the shader pack ZIPs
     * that carry their own extension.
     */
    private static File resource(Path directory, String name) throws IOException {
        Path resource = directory.resolve(name);
        if (Files.isSymbolicLink(resource)
                || !Files.isRegularFile(resource, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("missing preparation input: " + name);
        }
        return resource.toFile();
    }

    private static void update(Progress progress, String text) {
        if (progress != null) {
            progress.stage(text);
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB reads, so large OBB files are never held in
     * memory, and returns the digest as text from SteamExactTextures.hex for comparison with the
     * constants above.
     */
    private static String sha(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            try (InputStream input = Files.newInputStream(file)) {
                while (true) {
                    int read = input.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    // A zero-byte read adds nothing to the digest; only -1 ends the loop.
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                }
            }
            return SteamExactTextures.hex(digest.digest());
        } catch (NoSuchAlgorithmException error) {
            // SHA-256 is a required algorithm on every Java platform, so this branch signals a
            // broken runtime rather than bad input.
            throw new AssertionError(error);
        }
    }

    /**
     * Deletes a file or a whole directory tree, and ignores a path that does not exist, not even
     * as a dangling link. walkFileTree does not follow symbolic links by default, so a link inside
     * the tree is deleted as a link and its target is left alone.
     */
    private static void remove(Path target) throws IOException {
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        Files.walkFileTree(target, new SimpleFileVisitor<Path>() {
            // Directories are deleted after their contents. An error from reading a directory is
            // rethrown, which stops the walk and makes remove fail.
            @Override public FileVisitResult postVisitDirectory(
                    Path directory, IOException error) throws IOException {
                if (error != null) {
                    throw error;
                }
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(
                    Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Synchronized, so only one preparation runs at a time through this class. Every input check
     * runs before the staging directory is created, so a rejected call leaves nothing behind;
     * after that point the finally block removes staging whether the pipeline succeeds or throws.
     */
    public static synchronized void prepare(File baseApk, File baseObb, File steamZip,
                                            File planDirectory, File completeOutput,
                                            Progress progress) throws IOException {
        Path planDirectoryPath = planDirectory.toPath().toAbsolutePath();
        Path output = completeOutput.toPath().toAbsolutePath();
        Path parent = output.getParent();
        // Rejects a plan directory that is a link or not a directory, an output without an
        // existing parent, and any output path that already exists, even as a link, so an earlier
        // result is never overwritten.
        if (Files.isSymbolicLink(planDirectoryPath)
                || !Files.isDirectory(planDirectoryPath, LinkOption.NOFOLLOW_LINKS)
                || parent == null || !Files.isDirectory(parent)
                || Files.exists(output, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("invalid input directory or output");
        }
        update(progress, "Verificando archivos del ZIP");
        SteamDiagnosticInputCheck.validate(steamZip);
        File[] firstPlans = new File[FIRST_PLANS.length];
        File[] sharedPlans = new File[SHARED_PLANS.length];
        File[] lastPlans = new File[LAST_PLANS.length];
        // All plans are resolved up front, so a missing one fails before any slow stage runs.
        for (int index = 0; index < firstPlans.length; index++) {
            firstPlans[index] = plan(planDirectoryPath, FIRST_PLANS[index]);
        }
        for (int index = 0; index < sharedPlans.length; index++) {
            sharedPlans[index] = plan(planDirectoryPath, SHARED_PLANS[index]);
        }
        for (int index = 0; index < lastPlans.length; index++) {
            lastPlans[index] = plan(planDirectoryPath, LAST_PLANS[index]);
        }
        File shaderPack = resource(planDirectoryPath, "shared1-shader-pack.zip");
        File builtinShaderPack = resource(planDirectoryPath, "builtin-shader-pack.zip");
        // Staging lives in the output's own parent, so the final Files.move stays within that
        // directory; the fixed prefix is what the check program lists to detect leftovers.
        Path staging = Files.createTempDirectory(
                parent, ".evsanor-full-diagnostic-");
        Path prepared = staging.resolve("prepared");
        Path partialMap = staging.resolve("partial.obb");
        Path shared0Assets = staging.resolve("shared0.assets");
        Path shared0Complete = staging.resolve("shared0.obb");
        Path shared1Assets = staging.resolve("shared1.assets");
        Path shared1Complete = staging.resolve("shared1.obb");
        Path localizedComplete = staging.resolve("locales.obb");
        Path animationComplete = staging.resolve("animations.obb");
        Path builtinShaderComplete = staging.resolve("builtin.obb");
        Path complete = staging.resolve("complete.obb");
        try {
            update(progress, "Preparando recursos originales");
            // Each check hashes the current base again. When the hash equals that rebuild's
            // SCRUBBED value, the base is restored into a new staging file that becomes the base
            // for the next check. Order matters because each SCRUBBED value is compared against
            // the output of the steps before it. A base that matches none of them passes through
            // unchanged.
            File localizedBase = baseObb;
            if (sha(localizedBase.toPath()).equals(SteamMaterialRebuild.SCRUBBED)) {
                File rebuilt = staging.resolve("materials-restored-base.obb").toFile();
                SteamMaterialRebuild.restore(
                        baseObb, steamZip, resource(planDirectoryPath, "material-plan.bin"),
                        rebuilt);
                localizedBase = rebuilt;
            }
            if (sha(localizedBase.toPath()).equals(SteamSharedComponentRebuild.SCRUBBED)) {
                File rebuilt = staging.resolve(
                        "shared-components-restored-base.obb").toFile();
                SteamSharedComponentRebuild.restore(localizedBase, steamZip,
                        resource(planDirectoryPath, "shared-component-plan.bin"), rebuilt);
                localizedBase = rebuilt;
            }
            if (sha(localizedBase.toPath()).equals(SteamSceneComponentRebuild.SCRUBBED)) {
                File rebuilt = staging.resolve(
                        "scene-components-restored-base.obb").toFile();
                SteamSceneComponentRebuild.restore(localizedBase, steamZip,
                        resource(planDirectoryPath, "scene-component-plan.bin"), rebuilt);
                localizedBase = rebuilt;
            }
            if (sha(localizedBase.toPath()).equals(SteamShared1ParticleRebuild.SCRUBBED)) {
                File rebuilt = staging.resolve(
                        "shared1-particle-restored-base.obb").toFile();
                SteamShared1ParticleRebuild.restore(localizedBase, steamZip, rebuilt);
                localizedBase = rebuilt;
            }
            if (sha(localizedBase.toPath()).equals(SteamShared2ParticleRebuild.SCRUBBED)) {
                File rebuilt = staging.resolve("particle-restored-base.obb").toFile();
                SteamShared2ParticleRebuild.restore(localizedBase, steamZip, rebuilt);
                localizedBase = rebuilt;
            }
            if (sha(localizedBase.toPath()).equals(SteamShared2PartialAnimationRebuild.SCRUBBED)) {
                File rebuilt = staging.resolve(
                        "partial-animation-restored-base.obb").toFile();
                SteamShared2PartialAnimationRebuild.restore(
                        localizedBase, steamZip, rebuilt);
                localizedBase = rebuilt;
            }
            if (sha(localizedBase.toPath()).equals(SteamChestBaseRebuild.SCRUBBED)) {
                File rebuilt = staging.resolve("chest-restored-base.obb").toFile();
                SteamChestBaseRebuild.restore(localizedBase, steamZip, rebuilt);
                localizedBase = rebuilt;
            }
            // This restore always runs. restored stays in staging until the end because the
            // texture, map, shared1 and animation stages all read it.
            File restored = staging.resolve("restored-base.obb").toFile();
            SteamDiagnosticBaseRebuild.restore(localizedBase, steamZip, restored);
            SteamPreparationPrototype.prepareWithDerivedTextures(
                    restored, steamZip, firstPlans[0], firstPlans[1], firstPlans[2],
                    firstPlans[3], firstPlans[4], firstPlans[5], firstPlans[6],
                    prepared.toFile());
            update(progress, "Preparando mapas y audio");
            SteamPartialObbStage.assembleShared2AndMapDiagnostic(
                    restored, prepared.toFile(), firstPlans[7], steamZip,
                    firstPlans[8], firstPlans[9], firstPlans[10], firstPlans[11],
                    firstPlans[12], firstPlans[13], firstPlans[14], firstPlans[15],
                    partialMap.toFile());
            // remove handles prepared whether the texture stage left a file or a directory tree.
            remove(prepared);
            update(progress, "Preparando recursos principales");
            SteamShared0Complete.restore(baseApk, steamZip, firstPlans[16],
                    firstPlans[17], firstPlans[18], firstPlans[19],
                    shared0Assets.toFile());
            SteamShared0DiagnosticObb.assemble(
                    partialMap.toFile(), shared0Assets.toFile(),
                    shared0Complete.toFile());
            // Each intermediate is deleted right after the next stage consumes it, so only a few
            // large files sit in staging at any time.
            Files.delete(partialMap);
            Files.delete(shared0Assets);
            update(progress, "Preparando texturas y efectos");
            SteamShared1Complete.restore(restored, steamZip, sharedPlans, shaderPack,
                    shared1Assets.toFile());
            SteamShared1DiagnosticObb.assemble(
                    shared0Complete.toFile(), shared1Assets.toFile(),
                    shared1Complete.toFile());
            Files.delete(shared0Complete);
            Files.delete(shared1Assets);
            update(progress, "Preparando idiomas");
            SteamLocalizationObbPreparation.prepare(
                    shared1Complete.toFile(), steamZip, lastPlans[0], lastPlans[1],
                    localizedComplete.toFile());
            Files.delete(shared1Complete);
            update(progress, "Preparando animaciones");
            SteamAnimationDiagnosticObb.assemble(
                    localizedComplete.toFile(), restored, steamZip, lastPlans[2],
                    animationComplete.toFile());
            Files.delete(localizedComplete);
            update(progress, "Preparando shaders");
            SteamBuiltinShaderDiagnosticObb.assemble(
                    animationComplete.toFile(), builtinShaderPack, lastPlans[3],
                    builtinShaderComplete.toFile());
            Files.delete(animationComplete);
            update(progress, "Preparando objetos y efectos");
            SteamPreloadDiagnosticObb.assemble(
                    builtinShaderComplete.toFile(), steamZip, lastPlans[4],
                    complete.toFile());
            Files.delete(builtinShaderComplete);
            update(progress, "Verificando datos");
            // The expected hash is picked from the animation plan. A base whose final hash equals
            // the reduced value accepts only the first plan and has its own expected output.
            // Otherwise the plan hash is matched against the six PLAN constants in order, and an
            // unknown plan falls back to VALIDATED_OUTPUT_SHA256. For example, a normal base with
            // the third plan requires THIRD_ANIMATION_UNIT_OUTPUT_SHA256.
            String animationPlanSha256 = sha(lastPlans[2].toPath());
            // localizedBase is the base after the restore chain, which is baseObb itself when no
            // SCRUBBED hash matched.
            boolean reducedIntermediateBase = sha(localizedBase.toPath()).equals(
                    "3f6f96ef96a2b976d6862d37f7b5c4a06c15eb4ef5bcbd8efa49af17da8aeb76");
            if (reducedIntermediateBase
                    && !animationPlanSha256.equals(FIRST_ANIMATION_UNIT_PLAN_SHA256)) {
                throw new IOException("incompatible reduced-base animation plan");
            }
            String expectedOutput = reducedIntermediateBase
                    ? "b74cbadedf8a03eeb2cdeb4a6db9eda66dddd4ed4aa457e9ea80508d2e1aa230"
                    : animationPlanSha256.equals(FIRST_ANIMATION_UNIT_PLAN_SHA256)
                    ? FIRST_ANIMATION_UNIT_OUTPUT_SHA256
                    : animationPlanSha256.equals(SECOND_ANIMATION_UNIT_PLAN_SHA256)
                    ? SECOND_ANIMATION_UNIT_OUTPUT_SHA256
                    : animationPlanSha256.equals(THIRD_ANIMATION_UNIT_PLAN_SHA256)
                    ? THIRD_ANIMATION_UNIT_OUTPUT_SHA256
                    : animationPlanSha256.equals(FOURTH_ANIMATION_UNIT_PLAN_SHA256)
                    ? FOURTH_ANIMATION_UNIT_OUTPUT_SHA256
                    : animationPlanSha256.equals(FIFTH_ANIMATION_UNIT_PLAN_SHA256)
                    ? FIFTH_ANIMATION_UNIT_OUTPUT_SHA256
                    : animationPlanSha256.equals(SIXTH_ANIMATION_UNIT_PLAN_SHA256)
                    ? SIXTH_ANIMATION_UNIT_OUTPUT_SHA256
                    : VALIDATED_OUTPUT_SHA256;
            // A mismatch throws before the move, so the output path is never created and the
            // finally block discards complete.obb with the rest of staging.
            if (!sha(complete).equals(expectedOutput)) {
                throw new IOException("diagnostic output differs");
            }
            // Without copy options this move fails if the output path appeared after the initial
            // check.
            Files.move(complete, output);
        } finally {
            remove(staging);
        }
    }

    private SteamFullDiagnosticPreparation() {
    }
}
