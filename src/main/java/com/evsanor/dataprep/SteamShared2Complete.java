/*
 * Chains four restoration stages, each taking the previous stage's bytes along with the same Steam
 * ZIP and its own plan.
 */
package com.evsanor.dataprep;

import java.io.File;
import java.io.IOException;

/** Applies the shared2 mesh, texture, animation and final texture restorations in order. */
public final class SteamShared2Complete {
  public static byte[] restore(
      File baseAsset,
      File steamAssetZip,
      File meshPlan,
      File texturePlan,
      File animationPlan,
      File finalTexturePlan)
      throws IOException {
    // Only the mesh stage reads the base asset file; the later stages build on in-memory output.
    byte[] meshes = SteamShared2Meshes.restorePartial(baseAsset, steamAssetZip, meshPlan);
    byte[] textures = SteamShared2Textures.restorePartial(meshes, steamAssetZip, texturePlan);
    byte[] animations = SteamShared2Animations.restorePartial(textures, steamAssetZip, animationPlan);
    return SteamShared2FinalTextures.restore(animations, steamAssetZip, finalTexturePlan);
  }

  private SteamShared2Complete() {}
}
