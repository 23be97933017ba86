package xtc.driver.transfer.compression;

/**
 * Compression applied to a stream sent between client and server.
 */
public enum Compression {
  /** the stream is sent as it is */
  NONE,
  /** the stream is sent gzip compressed */
  GZIP
}
