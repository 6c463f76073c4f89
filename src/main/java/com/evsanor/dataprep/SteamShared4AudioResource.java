package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;

/** Restores the sharedassets4 audio resource through the shared restore path. */
public final class SteamShared4AudioResource {
    /**
     * All checks and failures come from restoreShared; this method adds no validation of its own.
     */
    public static byte[] restore(File zip, File trustedPlan)
            throws IOException {
        return SteamShared2AudioResource.restoreShared(zip, trustedPlan, true);
    }

    private SteamShared4AudioResource() {
    }
}
