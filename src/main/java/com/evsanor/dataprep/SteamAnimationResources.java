/*
 * Checks an animation plan file by its SHA-256, then restores animations through
 * SteamExactTextures.restoreAnimations and requires exactly the count that the plan's digest
 * implies. check returns 25 for PLAN_SHA and 108 for each of the seven other listed digests.
 * restore passes "count is 108" as the last argument and compares the returned map's size.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public final class SteamAnimationResources {
    private static final String PLAN_SHA =
        "c44f6ec24a439fe9d2ab86cdeaf888f64024c95977764fef15a1d1353fc2d241";
    private static final String PRIVATE_PLAN_SHA =
        "c6344331782f79bcc2c26dfb10ecfc942ef435c6e31bd237a5bca49c9b8aeaec";
    private static final String BANDIT_DIRECT_PLAN_SHA =
        "4c7f8b9ac3561896589ceae08e074a6e6a0f0216e9347fcfc8e05ef52d62da0a";
    private static final String KNIGHT_DIRECT_PLAN_SHA =
        "5234be766f35adcef52b6b8114d0273f0be1f5a60d3e89d78e9e90a14e12ba89";
    private static final String BATCH_DIRECT_PLAN_SHA =
        "4c31e0fa6c7c9b95bfbbccac7cc2786e6ed5e5d4d6faa59ddaf4b0a4f6528cfb";
    private static final String BATCH2_DIRECT_PLAN_SHA =
        "c744c59fa5d60e6f73285e8277c7615db8fd38201298d6466ca7d4bde47a04a7";
    private static final String BATCH3_DIRECT_PLAN_SHA =
        "857857af2a38b4452112d58c8e157f2448a5e8b58838159ef93b762676d64a33";
    private static final String SHARED_DIRECT_PLAN_SHA =
        "72b2f5bbff0e255c2fa14af35d73b22a2c81f65bb5725cc92c00e09cffd3a975";

    private SteamAnimationResources() {
    }

    /**
     * The size gate of 1 byte to 1 MiB keeps readAllBytes bounded, so missing, empty or oversized
     * files fail before hashing.
     */
    private static int check(File file) throws IOException {
        if (!file.isFile() || file.length() <= 0 || file.length() > 1024 * 1024) {
            throw new IOException("invalid animation plan");
        }
        try {
            byte[] value = MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(file.toPath()));
            // Writes the high nibble, then the low nibble, in lowercase. For byte -89 (0xA7), 167
            // >>> 4 = 10 gives 'a' and 167 & 15 = 7 gives '7'.
            char[] hex = "0123456789abcdef".toCharArray();
            char[] chars = new char[value.length * 2];
            for (int index = 0; index < value.length; index++) {
                int output = index * 2;
                chars[output] = hex[(value[index] & 0xff) >>> 4];
                chars[output + 1] = hex[value[index] & 15];
            }
            String digest = new String(chars);
            if (digest.equals(PLAN_SHA)) return 25;
            if (
                digest.equals(PRIVATE_PLAN_SHA) ||
                digest.equals(BANDIT_DIRECT_PLAN_SHA) ||
                digest.equals(KNIGHT_DIRECT_PLAN_SHA) ||
                digest.equals(BATCH_DIRECT_PLAN_SHA) ||
                digest.equals(BATCH2_DIRECT_PLAN_SHA) ||
                digest.equals(BATCH3_DIRECT_PLAN_SHA) ||
                digest.equals(SHARED_DIRECT_PLAN_SHA)
            ) {
                return 108;
            }
            // Any other digest is refused, however well-formed the file is.
            throw new IOException("incompatible animation plan");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    public static Map<String, byte[]> restore(
        File plan,
        File family,
        File animationPlan
    ) throws IOException {
        int expected = check(animationPlan);
        Map<String, byte[]> result = SteamExactTextures.restoreAnimations(
            plan,
            family,
            animationPlan,
            expected == 108
        );
        // Rejects a restore that returned fewer or more entries than the plan's count.
        if (result.size() != expected) {
            throw new IOException("incomplete animation set");
        }
        return result;
    }
}
