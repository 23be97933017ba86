package xtc.driver;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Immutable wrapper around an int document ID. Equality, hashing and string form use only that
 * int.
 */
public final class DocID implements Serializable, Comparable<DocID> {
	private static final long serialVersionUID = 23L;
	
  /**
   * This document id's logical value.
   */
  private final int docID;


  /**
   * Create a new document identifier from the specified payload.
   *
   * @param id This document id's payload.
   */
  public DocID(int id) {
    docID = id;
  }


  /**
   * Select the hash code for this document identifier.
   *
   * @return The hash code.
   */
  @Override
  public int hashCode() {
    return docID;
  }


  /**
   * Determine whether the specified object is equal to this document
   * identifier.
   *
   * @param arg The reference object.
   * @return <code>true</code> if the object is equal to this document
   *   identifier.
   */
  @Override
  public boolean equals(Object arg) {
    return (arg instanceof DocID) && (((DocID)arg).docID == docID);
  }


  /**
   * Create a new document identifier from the specified string.
   *
   * @param str The string representation.
   */
  public static DocID parse(String str) throws java.text.ParseException {
    try {
      // Accepts any decimal int, negatives and 0 included. Null, non-numeric or out-of-range input
      // gives a ParseException at offset 0.
      return new DocID(Integer.parseInt(str));
    } catch (NumberFormatException x) {
      throw new java.text.ParseException(
        String.format("Invalid document identifier '%s'.", str),
        0);
    }
  }


  /**
   * Get a byte array representation of this document identifier.
   *
   * @return The array representation.
   */
  public byte[] getBytes() {
    // 4 bytes, the same as getSize().
    byte[] buffer = new byte[4];
    
    toBytes(buffer);

    return buffer;
  }


  /**
   * Serialize this document idientifier into the specified buffer.
   *
   * The buffer must hold at least as many bytes as this document
   * identifier occupies, that is, 4 bytes.  Different from {@link
   * #getBytes} this method enables clients to reuse buffers
   * repeatedly.
   *
   * @param buffer The buffer.
   */
  public void toBytes(byte[] buffer) {
    toBytes(buffer, 0);
  }


  /**
   * Serialize this document identifier into the specified buffer
   * starting with the given offset.
   *
   * The buffer must hold an at least as many bytes as this document
   * identifier occupies, that is, 4 bytes.  Different from {@link
   * #getBytes} this method enables clients to reuse buffers
   * repeatedly.
   *
   * @param buffer The buffer.
   * @param off The offset at which to serialize this identifier.
   */
  public void toBytes(byte[] buffer, int off) {
    // Big-endian, most significant byte first. For example, ID 258 (0x00000102) is written as 00
    // 00 01 02. Indices off to off+3 must lie inside the buffer, or an
    // ArrayIndexOutOfBoundsException is thrown.
    buffer[off]   = (byte)((docID >> 24) & 0xff);
    buffer[off+1] = (byte)((docID >> 16) & 0xff);
    buffer[off+2] = (byte)((docID >>  8) & 0xff);
    buffer[off+3] = (byte)((docID      ) & 0xff);
  }


  /**
   * Get a document identifier for the specified array.
   *
   * @param buffer The buffer.
   * @return The corresponding document identifier.
   */
  public static DocID fromBytes(byte[] buffer) {
    return fromBytes(buffer, 0);
  }


  /**
   * Get a document identifier for the specified array.
   *
   * @param buffer The buffer.
   * @param off The offset at which to parse this identifier.
   * @return The corresponding document identifier, or null for 0.
   */
  public static DocID fromBytes(byte[] buffer, int off) {
    // Masking with 0xff stops sign extension. Without it, byte 0x80 would become -128 and set all
    // the higher bits.
    int id =
      (buffer[off] & 0xff)      << 24 |
      (buffer[off+1] & 0xff)    << 16 |
      (buffer[off+2] & 0xff)    <<  8 |
      (buffer[off+3] & 0xff);

    // Four zero bytes decode to null, not to a DocID. So new DocID(0) does not survive a
    // getBytes/fromBytes round trip.
    return (0 != id) ? new DocID(id) : null;
  }


  /**
   * Get the value of this document identifier.
   *
   * @return The logical identifier.
   */
  public int value() {
    return docID;
  }


  /**
   * Get the size of a document identifier.
   *
   * @return The number of bytes occupied by a document identifier.
   */
  public static int getSize() {
    return 4;
  }

  /**
   * Compare this document identifier to the specified object.
   *
   * @param wid the object to compare.
   * @return a negative integer, zero, or a positive integer as this
   *         object is less than, equal to, or greater than the
   *         specified object.
   */
  public int compareTo(DocID wid) {
    return this.docID - wid.docID;
  }

  /**
   * Get the string representation of this document identifier.
   *
   * @return The string representation.
   */
  public String toString() {
    return Integer.toString(docID);
  }
  


}
