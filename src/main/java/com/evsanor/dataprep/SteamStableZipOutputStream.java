/*
 * Replaces ZipOutputStream's protected deflater with a SteamStableDeflater at the default level,
 * ending the replaced one first so its native memory is freed.
 */
package com.evsanor.dataprep;

import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

/** ZIP output stream that compresses through SteamStableDeflater. */
public final class SteamStableZipOutputStream extends ZipOutputStream {
  public SteamStableZipOutputStream(OutputStream output) {
    super(output);
    def.end();
    def = new SteamStableDeflater(Deflater.DEFAULT_COMPRESSION);
  }
}
