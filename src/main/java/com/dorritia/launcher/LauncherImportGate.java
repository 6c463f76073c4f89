/*
 * Tracks one import at a time and the results it leaves behind, with every method synchronized on
 * the gate itself. begin claims the gate, clears the previous run's results and notices, and
 * increments the generation counter. finish releases the gate and wakes threads waiting in
 * awaitIdle. While busy, the setters record stage, failures and the mod result. Once idle, those
 * setters do nothing and stage reads null, while failures and results stay readable until the next
 * begin.
 */
package com.dorritia.launcher;

final class LauncherImportGate {

    private boolean busy;
    private String stage;
    private String steamFailure;
    private String profileFailure;
    private String modImported;
    private String modFailure;
    private boolean modRestoration;
    private boolean modRecoveryNotice;
    private boolean profileRecoveryNotice;
    /**
     * Incremented by each successful begin, so two reads differ whenever a new import began
     * between them.
     */
    private long generation;

    synchronized boolean begin() {
        if (busy) return false;
        busy = true;
        stage = null;
        steamFailure = null;
        profileFailure = null;
        modImported = null;
        modFailure = null;
        modRestoration = false;
        modRecoveryNotice = false;
        profileRecoveryNotice = false;
        generation++;
        return true;
    }

    synchronized boolean isBusy() {
        return busy;
    }

    synchronized long generation() {
        return generation;
    }

    synchronized void stage(String value) {
        if (busy) stage = value;
    }

    synchronized String stage() {
        return busy ? stage : null;
    }

    synchronized void steamFailure(String value) {
        if (busy) steamFailure = value;
    }

    synchronized String steamFailure() {
        return steamFailure;
    }

    synchronized void profileFailure(String value) {
        if (busy) profileFailure = value;
    }

    synchronized String profileFailure() {
        return profileFailure;
    }

    synchronized void modResult(String imported, String failed, boolean restoration) {
        if (!busy) return;
        modImported = imported;
        modFailure = failed;
        modRestoration = restoration;
    }

    synchronized String modImported() {
        return modImported;
    }

    synchronized String modFailure() {
        return modFailure;
    }

    synchronized boolean modRestoration() {
        return modRestoration;
    }

    /**
     * Clears the mod result whether or not an import is running.
     */
    synchronized void clearModResult() {
        modImported = null;
        modFailure = null;
        modRestoration = false;
    }

    /**
     * Unlike the setters above, recovery notices are recorded even when idle, and only begin
     * clears them.
     */
    synchronized void noteModRecovery() {
        modRecoveryNotice = true;
    }

    synchronized boolean hasModRecoveryNotice() {
        return modRecoveryNotice;
    }

    synchronized void noteProfileRecovery() {
        profileRecoveryNotice = true;
    }

    synchronized boolean hasProfileRecoveryNotice() {
        return profileRecoveryNotice;
    }

    /**
     * The loop re-checks busy after each wake-up, so a spurious wake-up, or a new begin before
     * this thread runs, keeps the caller waiting.
     */
    synchronized void awaitIdle() throws InterruptedException {
        while (busy) wait();
    }

    synchronized void finish() {
        // Calling finish twice, or without begin, throws, so each successful begin needs exactly
        // one finish.
        if (!busy) throw new IllegalStateException("no import in progress");
        busy = false;
        stage = null;
        notifyAll();
    }
}
