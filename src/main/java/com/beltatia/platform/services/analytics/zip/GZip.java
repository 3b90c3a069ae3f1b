package com.beltatia.platform.services.analytics.zip;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class GZip {

  /**
   * Gzips the bytes. Empty input gives an empty array (nothing to send), a failure null.
   */
  public byte[] zip(byte[] data) {
    if (data.length == 0) {
      return new byte[0];
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
      gzip.write(data);
    } catch (IOException e) {
      return null;
    }
    return bytes.toByteArray();
  }
}
