/*
 * Acceptance driver for the preparation entry point. It first feeds five invalid input
 * combinations and requires each one to throw IOException without creating the target. It then
 * prepares the same inputs from the Linux and Windows ZIPs and requires the two trees to match
 * byte for byte across six folders. Finally it checks that an existing target is not replaced,
 * races two threads onto one new target expecting exactly one publish, and confirms that no
 * staging directory is left in the output parent. Any unmet expectation ends the run with an
 * AssertionError.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class SteamPreparationPrototypeCheck {
    /**
     * Runs prepare on inputs that should be rejected, so success is itself an error, and after a
     * rejection the target must not exist. Every case reuses the same target: if one call left it
     * behind, later calls would throw because the output already exists, and their checks here
     * would then fail.
     */
    private static void fail(File base, File zip, File scene, File audio, File mesh, File texture, File animation, File output)
            throws Exception {
        try {
            SteamPreparationPrototype.prepare(base, zip, scene, audio, mesh, texture, animation, output);
            throw new AssertionError("invalid preparation accepted");
        } catch (IOException expected) {
            if (output.exists()) {
                throw new AssertionError("partial output published");
            }
            System.out.println("Rejected: " + expected.getMessage());
        }
    }

    public static void main(String[] arguments) throws Exception {
        // Fourteen paths are expected in the order given in the message; prepare creates the
        // output folders beneath the last one.
        if (arguments.length != 14) {
            throw new IllegalArgumentException("base, Linux ZIP, Windows ZIP, mixed ZIP, partial plan, scene plan, audio plan, mesh plan, bad mesh plan, texture plan, bad texture plan, animation plan, bad animation plan, output parent");
        }
        final File base = new File(arguments[0]);
        final File linux = new File(arguments[1]);
        final File windows = new File(arguments[2]);
        final File mixed = new File(arguments[3]);
        final File partial = new File(arguments[4]);
        final File scene = new File(arguments[5]);
        final File audio = new File(arguments[6]);
        final File mesh = new File(arguments[7]);
        final File badMesh = new File(arguments[8]);
        final File texture = new File(arguments[9]);
        final File badTexture = new File(arguments[10]);
        final File animation = new File(arguments[11]);
        final File badAnimation = new File(arguments[12]);
        final File parent = new File(arguments[13]);
        final File linuxOutput = new File(parent, "linux");
        final File windowsOutput = new File(parent, "windows");
        final File invalidOutput = new File(parent, "invalid");

        // Each case changes one input of the valid Windows set: a mixed-platform ZIP, a partial
        // scene plan, then bad mesh, texture and animation plans.
        fail(base, mixed, scene, audio, mesh, texture, animation, invalidOutput);
        fail(base, windows, partial, audio, mesh, texture, animation, invalidOutput);
        fail(base, windows, scene, audio, badMesh, texture, animation, invalidOutput);
        fail(base, windows, scene, audio, mesh, badTexture, animation, invalidOutput);
        fail(base, windows, scene, audio, mesh, texture, badAnimation, invalidOutput);
        SteamPreparationPrototype.prepare(base, linux, scene, audio, mesh, texture, animation, linuxOutput);
        SteamPreparationPrototype.prepare(base, windows, scene, audio, mesh, texture, animation, windowsOutput);
        // Every Linux file is matched by name with its Windows counterpart; 261 is the base total
        // of 3 scenes, 126 audio, 50 meshes, 56 textures, 25 animations and 1 video.
        int compared = 0;
        for (String category : new String[]{"scenes", "audio", "meshes", "textures", "animations", "video"}) {
            final File[] values = new File(linuxOutput, category).listFiles();
            // listFiles returns null when the folder is missing or cannot be read.
            if (values == null) {
                throw new AssertionError("missing output");
            }
            for (File linuxValue : values) {
                final File windowsValue = new File(new File(windowsOutput, category), linuxValue.getName());
                // MessageDigest.isEqual serves here as a plain comparison of the two files' full
                // contents.
                if (!windowsValue.isFile() || !MessageDigest.isEqual(
                        Files.readAllBytes(linuxValue.toPath()), Files.readAllBytes(windowsValue.toPath()))) {
                    throw new AssertionError("output differs: " + linuxValue);
                }
                compared++;
            }
        }
        if (compared != 261) {
            throw new AssertionError("unexpected output count");
        }
        // Preparing again onto the already published Windows target must throw, because prepare
        // accepts only a new directory.
        try {
            SteamPreparationPrototype.prepare(base, windows, scene, audio, mesh, texture, animation, windowsOutput);
            throw new AssertionError("existing output replaced");
        } catch (IOException expected) {
            // Existing output must not be replaced.
        }

        final File concurrentOutput = new File(parent, "raced");
        // Both workers wait on the latch and are released together, so their calls overlap.
        // Because prepare is synchronized, they run one after the other, and the second finds the
        // target already present.
        final CountDownLatch ready = new CountDownLatch(1);
        final AtomicInteger published = new AtomicInteger();
        final AtomicInteger rejected = new AtomicInteger();
        // Holds any non-IOException failure from a worker so the main thread can report it after
        // joining.
        final AtomicReference<Throwable> unexpected = new AtomicReference<>();
        final Runnable worker = () -> {
            try {
                ready.await();
                SteamPreparationPrototype.prepare(base, windows, scene, audio, mesh, texture, animation, concurrentOutput);
                published.incrementAndGet();
            } catch (IOException expected) {
                rejected.incrementAndGet();
            } catch (Throwable unexpectedFailure) {
                unexpected.set(unexpectedFailure);
            }
        };
        final Thread first = new Thread(worker);
        final Thread second = new Thread(worker);
        first.start();
        second.start();
        ready.countDown();
        first.join();
        second.join();
        // Requires exactly one publish and one rejection, and the published tree must contain
        // scenes/level1.
        if (unexpected.get() != null || published.get() != 1 || rejected.get() != 1
                || !new File(concurrentOutput, "scenes/level1").isFile()) {
            throw new AssertionError("concurrent publication failed", unexpected.get());
        }
        // Filters the output parent by the prefix prepareInternal gives its staging directories;
        // after every run, rejected ones included, none may remain.
        final File[] staging = parent.listFiles((directory, name) -> name.startsWith(".evsanor-preparation-"));
        if (staging == null || staging.length != 0) {
            throw new AssertionError("temporary output left behind");
        }
        System.out.println("PASS: scene/audio/mesh/texture/animation/video preparation; 261 Linux/Windows outputs match; concurrent publish protected");
    }
}
