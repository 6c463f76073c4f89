/*
 * Tests SteamStableDeflater and SteamStableZipOutputStream. The deflater must give the same raw
 * deflate bytes for the same input and level, and must follow Deflater's order of finish, reset
 * and end. The zip stream must write entries that ZipFile reads back unchanged. Seeded samples
 * make every run compress the same data.
 */
package com.evsanor.dataprep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

public class SteamStableDeflaterTest {
  /** 200 KB of repetitive text with random words, so it compresses over many 4096-byte calls. */
  private static byte[] sample(long seed) {
    Random random = new Random(seed);
    StringBuilder text = new StringBuilder();
    while (text.length() < 200_000) {
      text.append("entry ").append(random.nextInt(1000)).append(' ');
    }
    return text.toString().getBytes();
  }

  /** Compresses the way the rebuild stages do: one setInput, finish, 4096-byte deflate calls. */
  private static byte[] deflate(Deflater deflater, byte[] data) throws IOException {
    deflater.setInput(data);
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    while (!deflater.finished()) {
      int count = deflater.deflate(buffer);
      // Once finish is called, a call that returns no bytes before the stream is finished is an
      // error, and throwing keeps the loop from spinning.
      if (count == 0) {
        throw new IOException("cannot compress");
      }
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }

  // A stream that never finishes would loop forever in ZipOutputStream.
  @Test(timeout = 10_000)
  public void zipReadsBackByteForByte() throws Exception {
    byte[] first = sample(1);
    byte[] second = sample(2);
    File file = File.createTempFile("stable", ".zip");
    file.deleteOnExit();
    try (ZipOutputStream zip = new SteamStableZipOutputStream(new FileOutputStream(file))) {
      // Chunked writes, one whole-array write and an entry with no data cover several write paths,
      // each entry being closed by the next putNextEntry or by close.
      zip.putNextEntry(new ZipEntry("first"));
      // One buffer reused for every write, as the stages copy entries.
      byte[] chunk = new byte[1000];
      for (int at = 0; at < first.length; at += chunk.length) {
        int count = Math.min(chunk.length, first.length - at);
        System.arraycopy(first, at, chunk, 0, count);
        zip.write(chunk, 0, count);
      }
      zip.putNextEntry(new ZipEntry("second"));
      zip.write(second);
      // This entry is closed only when try-with-resources closes the stream, and it must read back
      // as zero bytes.
      zip.putNextEntry(new ZipEntry("empty"));
    }
    try (ZipFile zip = new ZipFile(file)) {
      String[] names = {"first", "second", "empty"};
      byte[][] contents = {first, second, new byte[0]};
      for (int i = 0; i < names.length; i++) {
        try (InputStream in = zip.getInputStream(zip.getEntry(names[i]))) {
          assertArrayEquals(contents[i], in.readAllBytes());
        }
      }
    }
  }

  @Test
  public void sameInputGivesSameRawStream() throws Exception {
    byte[] data = sample(3);
    Deflater deflater = new SteamStableDeflater(6);
    byte[] once = deflate(deflater, data);
    deflater.end();
    // A fresh instance must repeat the first instance's bytes exactly.
    byte[] twice = deflate(new SteamStableDeflater(6), data);
    assertArrayEquals(once, twice);
    // The stream is raw deflate, so only a nowrap inflater reads it.
    Inflater inflater = new Inflater(true);
    inflater.setInput(once);
    byte[] back = new byte[data.length];
    // The buffer is exactly data.length, so a complete stream fills it in one call.
    inflater.inflate(back);
    assertArrayEquals(data, back);
  }

  @Test
  public void finishResetAndEnd() throws IOException {
    Deflater deflater = new SteamStableDeflater(6);
    byte[] data = sample(4);
    byte[] first = deflate(deflater, data);
    // After finish, the deflater refuses new input until reset, and after reset it must produce
    // the first stream byte for byte.
    assertThrows(IllegalStateException.class, () -> deflater.setInput(data));
    deflater.reset();
    assertArrayEquals(first, deflate(deflater, data));
    deflater.end();
    // A second end is allowed, but any later use throws IllegalStateException.
    deflater.end();
    assertThrows(IllegalStateException.class, deflater::needsInput);
  }
}
