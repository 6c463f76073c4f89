/*
 * Deflater whose compression runs in a native stream held as a long handle, with the inherited JDK
 * stream ended in the constructor. finish() only sets a flag, and the flag is passed into each
 * native compress call. The metric ids 0 to 3 answer needsInput, finished, bytes read and bytes
 * written. A handle of 0 marks the stream closed; open() then makes every guarded method throw
 * IllegalStateException.
 */
package com.evsanor.dataprep;

import java.util.zip.Deflater;

/** Deflater backed by one native zlib stream from the evsanor_zlib library. */
public final class SteamStableDeflater extends Deflater {
  static {
    // Loaded once when the class is initialized; a missing library fails class loading.
    System.loadLibrary("evsanor_zlib");
  }

  private final int configuredLevel;
  private long handle;
  private boolean finishing;

  public SteamStableDeflater(int level) {
    super(level, true);
    // Ends the superclass's own zlib stream so it does not hold native memory alongside the native
    // handle.
    super.end();
    configuredLevel = level;
    // init returns 0 on failure, which the next check turns into an exception.
    handle = init(level);
    if (handle == 0) {
      throw new IllegalStateException("cannot create stable deflater");
    }
  }

  private void open() {
    if (handle == 0) {
      throw new IllegalStateException("closed stable deflater");
    }
  }

  @Override
  public synchronized void setInput(byte[] input, int off, int len) {
    open();
    if (input == null) {
      throw new NullPointerException();
    }
    // Input is refused after finish() until reset() clears the flag.
    if (finishing) {
      throw new IllegalStateException("deflater finished");
    }
    input(handle, input, off, len);
  }

  @Override
  public synchronized void setInput(byte[] input) {
    setInput(input, 0, input.length);
  }

  @Override
  public synchronized boolean needsInput() {
    open();
    return metric(handle, 0) != 0;
  }

  @Override
  public synchronized void finish() {
    open();
    finishing = true;
  }

  @Override
  public synchronized boolean finished() {
    open();
    return metric(handle, 1) != 0;
  }

  @Override
  public synchronized int deflate(byte[] output, int off, int len) {
    open();
    if (output == null) {
      throw new NullPointerException();
    }
    // Passing the finishing flag lets the native stream end the output once all input is consumed.
    return compress(handle, output, off, len, finishing);
  }

  @Override
  public synchronized int deflate(byte[] output) {
    return deflate(output, 0, output.length);
  }

  @Override
  public synchronized int deflate(byte[] output, int off, int len, int flush) {
    // Only NO_FLUSH is supported.
    if (flush != NO_FLUSH) {
      throw new UnsupportedOperationException("flush mode");
    }
    return deflate(output, off, len);
  }

  @Override
  public synchronized long getBytesRead() {
    open();
    return metric(handle, 2);
  }

  @Override
  public synchronized long getBytesWritten() {
    open();
    return metric(handle, 3);
  }

  @Override
  public synchronized int getTotalIn() {
    // The cast truncates counts above Integer.MAX_VALUE, as the int totals of Deflater do.
    return (int) getBytesRead();
  }

  @Override
  public synchronized int getTotalOut() {
    return (int) getBytesWritten();
  }

  @Override
  public synchronized void reset() {
    open();
    resetNative(handle);
    finishing = false;
  }

  @Override
  public synchronized void end() {
    // Safe to call twice; the handle is cleared so the native stream is closed only once.
    if (handle != 0) {
      closeNative(handle);
      handle = 0;
    }
  }

  @Override
  public synchronized void setLevel(int level) {
    // The native stream's level is fixed at construction.
    if (level != configuredLevel) {
      throw new UnsupportedOperationException("compression level");
    }
  }

  private static native long init(int level);

  private static native void input(long handle, byte[] input, int off, int len);

  private static native int compress(
      long handle, byte[] output, int off, int len, boolean finish);

  private static native long metric(long handle, int id);

  private static native void resetNative(long handle);

  private static native void closeNative(long handle);
}
