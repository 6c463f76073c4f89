/*
 * Command-line check for SteamAnimationResources.restore with eight arguments. It restores from
 * the same base and plan with two family archives and requires the expected count, identical names
 * and byte-identical content from both. It then requires rejection of two other plans and of a
 * corrupt family archive, printing each rejection message and finally the byte total.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;

public final class SteamAnimationResourcesCheck {
    public static void main(String[] args) throws Exception {
        if (args.length != 8) {
            throw new IllegalArgumentException(
                "base, Linux ZIP, Windows ZIP, corrupt ZIP, " +
                    "bad plan, texture plan, animation plan, expected count"
            );
        }
        File base = new File(args[0]);
        File animationPlan = new File(args[6]);
        Map<String, byte[]> linux = SteamAnimationResources.restore(
            base,
            new File(args[1]),
            animationPlan
        );
        Map<String, byte[]> windows = SteamAnimationResources.restore(
            base,
            new File(args[2]),
            animationPlan
        );
        int expected = Integer.parseInt(args[7]);
        // The Windows size needs no separate check, since equal key sets give it the same count.
        if (
            linux.size() != expected ||
            !linux.keySet().equals(windows.keySet())
        ) {
            throw new AssertionError("missing animations");
        }
        long bytes = 0;
        for (String name : linux.keySet()) {
            if (
                !MessageDigest.isEqual(linux.get(name), windows.get(name))
            ) {
                throw new AssertionError("platform output differs: " + name);
            }
            // The total counts only the Linux results, which by this point equal the Windows ones.
            bytes += linux.get(name).length;
        }
        // args[4] and args[5] are both tried as the animation plan, with the Windows archive as
        // family.
        for (String bad : new String[] {args[4], args[5]}) {
            try {
                SteamAnimationResources.restore(
                    base,
                    new File(args[2]),
                    new File(bad)
                );
                // AssertionError is not an IOException, so it escapes the catch and fails the run.
                throw new AssertionError("invalid plan accepted");
            } catch (IOException rejected) {
                System.out.println("Rejected plan: " + rejected.getMessage());
            }
        }
        try {
            // The corrupt archive is paired with the good plan, so any rejection comes from the
            // source data.
            SteamAnimationResources.restore(
                base,
                new File(args[3]),
                animationPlan
            );
            throw new AssertionError("corrupt source accepted");
        } catch (IOException rejected) {
            System.out.println(
                "Rejected corrupt source: " + rejected.getMessage()
            );
        }
        System.out.println(
            "PASS: " + expected + " animations, " + bytes +
                " bytes; Linux/Windows match"
        );
    }
}
