package com.evsanor.dataprep;

/**
 * Parallel tables read by SteamShared1ParticleRebuild: index i in every array describes one masked
 * range (its TARGET offset and SIZE, its Linux and Windows source offsets and SHA-256 hex digests,
 * and its zlib-wrapped Base64 bit mask). The values come from the game's files and are not in this
 * tree, so every table is empty: the rebuild restores no range and refuses at its final digest.
 */
final class SteamShared1ParticleMasks {
    static final int[] TARGET = {};
    static final int[] SIZE = {};
    static final int[] LINUX = {};
    static final int[] WINDOWS = {};
    static final String[] LINUX_SHA = {};
    static final String[] WINDOWS_SHA = {};
    static final String[] MASKS = {};

    private SteamShared1ParticleMasks() {
    }
}
