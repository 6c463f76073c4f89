/*
 * Feeds made-up files to the shared1 texture chain and to the preparation check's main, asserting
 * which check stops each and that neither writes output.
 */
package com.evsanor.dataprep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Made-up files end at the first input check on their way, with nothing left behind. */
public class SteamMadeUpInputTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shared1ChainStopsAtLayoutPlan() throws Exception {
        File madeUp = folder.newFile("made-up");
        Files.write(madeUp.toPath(), "not a plan".getBytes("US-ASCII"));
        File[] plans = new File[18];
        Arrays.fill(plans, madeUp);
        // One text file serves as every input and as all 18 plans; the layout plan check refuses
        // it first.
        IOException refused = assertThrows(IOException.class, () -> SteamShared1TextureChain
                .restore(madeUp, madeUp, plans, new File(folder.getRoot(), "out")));
        assertEquals("invalid layout plan", refused.getMessage());
        // Only the input file remains: the out directory was never created.
        assertArrayEquals(new String[] {"made-up"}, folder.getRoot().list());
    }

    @Test
    public void preparationPrototypeCheckStopsAtSteamZip() throws Exception {
        String[] arguments = new String[14];
        // newFile runs once, so one empty file serves as all 13 inputs.
        Arrays.fill(arguments, folder.newFile().getPath());
        arguments[13] = folder.newFolder().getPath();
        IOException refused = assertThrows(IOException.class,
                () -> SteamPreparationPrototypeCheck.main(arguments));
        assertEquals("invalid Steam ZIP size", refused.getMessage());
        // The output folder stays empty after the size check fails.
        assertArrayEquals(new String[0], new File(arguments[13]).list());
    }
}
