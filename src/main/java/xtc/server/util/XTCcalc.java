package xtc.server.util;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;

/**
 * Conversions between values and their byte forms. Numbers are stored big-endian (most
 * significant byte first); an int takes only as many bytes as its value needs (1 to 4), so
 * <code>getInt(getBytes(i)) == i</code>. Strings are stored as UTF-8. Bit sets are stored least
 * significant bit first: bit n is bit n%8 of byte n/8.
 */
public class XTCcalc {

  /** compare rules of {@link #compare(byte[], byte[], int)}, the compareIDs of the FieldTypes */
  private static final int COMPARE_INTEGER = 1;

  private static final int COMPARE_DOUBLE = 5;

  private static final int COMPARE_LONG = 6;

  /**
   * @return the value in as few bytes as it needs, e.g. 1 byte for 0..255, 4 bytes for a
   *         negative value
   */
  public static byte[] getBytes(int value) {
    int length = 4;
    // Leading zero bytes are dropped. 300 (0x12C) gives 2 bytes {0x01, 0x2C}, 0 gives {0x00}, and
    // any negative value keeps all 4 bytes.
    while (length > 1 && (value >>> ((length - 1) * 8)) == 0)
      length--;
    return getBytes(length, value);
  }

  /**
   * @return the lowest <code>length</code> bytes of the value
   */
  public static byte[] getBytes(int length, int value) {
    byte[] bytes = new byte[length];
    // Filled from the end, so bytes[0] is the most significant. Bytes above length are dropped:
    // getBytes(1, 300) gives {0x2C}.
    for (int i = length - 1; i >= 0; i--) {
      bytes[i] = (byte) value;
      value >>>= 8;
    }
    return bytes;
  }

  /**
   * @return the value in 8 bytes
   */
  public static byte[] getBytes(long value) {
    byte[] bytes = new byte[8];
    for (int i = 7; i >= 0; i--) {
      bytes[i] = (byte) value;
      value >>>= 8;
    }
    return bytes;
  }

  /**
   * @return the IEEE 754 bits of the value in 8 bytes
   */
  public static byte[] getBytes(double value) {
    return getBytes(Double.doubleToLongBits(value));
  }

  public static byte[] getBytes(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * @return the bits, bit n in byte n/8 at weight 1<<(n%8); as many bytes as the highest set bit
   *         needs
   */
  public static byte[] getBytes(BitSet bits) {
    // (length + 7) / 8 rounds up to whole bytes, so an empty BitSet gives an empty array. Bits {0,
    // 9} give {0x01, 0x02}.
    byte[] bytes = new byte[(bits.length() + 7) / 8];
    for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1))
      bytes[i / 8] |= (1 << (i % 8));
    return bytes;
  }

  public static BitSet getBitSet(byte[] bytes) {
    // A trailing zero byte sets no bit. Converting back with getBytes can therefore give a shorter
    // array than the input.
    BitSet bits = new BitSet(bytes.length * 8);
    for (int i = 0; i < bytes.length * 8; i++) {
      if ((bytes[i / 8] & (1 << (i % 8))) != 0)
        bits.set(i);
    }
    return bits;
  }

  /**
   * @param bytes 1 to 4 bytes, most significant first
   * @return the int they hold (4 bytes give the sign, fewer give a value >= 0)
   */
  public static int getInt(byte... bytes) {
    return getInt(bytes, 0, bytes.length);
  }

  /**
   * @return the int held by <code>length</code> (1 to 4) bytes starting at offset
   */
  public static int getInt(byte[] bytes, int offset, int length) {
    if (length < 1 || length > 4)
      throw new IllegalArgumentException("An int takes 1 to 4 bytes, not " + length + ".");
    int value = 0;
    // The & 0xff stops each byte from being sign-extended. {0xFF} gives 255, and {0xFF, 0xFF,
    // 0xFF, 0xFF} gives -1.
    for (int i = offset; i < offset + length; i++)
      value = (value << 8) | (bytes[i] & 0xff);
    return value;
  }

  /**
   * @return the int held by the 4 bytes starting at offset
   */
  public static int getIntAtOffset(byte[] bytes, int offset) {
    return getInt(bytes, offset, 4);
  }

  /**
   * @param bytes 1 to 8 bytes, most significant first
   */
  public static long getLong(byte[] bytes) {
    // Only 8 bytes can give a negative result. Fewer bytes leave the top bits zero.
    if (bytes.length < 1 || bytes.length > 8)
      throw new IllegalArgumentException("A long takes 1 to 8 bytes, not " + bytes.length + ".");
    long value = 0;
    for (int i = 0; i < bytes.length; i++)
      value = (value << 8) | (bytes[i] & 0xff);
    return value;
  }

  public static double getDouble(byte[] bytes) {
    return getDouble(bytes, 0);
  }

  /**
   * @return the double held by the 8 bytes starting at offset
   */
  public static double getDouble(byte[] bytes, int offset) {
    // Exactly 8 bytes are read from offset, and any bytes after them are ignored. With fewer than
    // 8 bytes, an ArrayIndexOutOfBoundsException is thrown.
    long bits = 0;
    for (int i = offset; i < offset + 8; i++)
      bits = (bits << 8) | (bytes[i] & 0xff);
    return Double.longBitsToDouble(bits);
  }

  public static String getString(byte[] bytes) {
    return (bytes == null) ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  /** @return the lowest byte of the value */
  public static byte getByte0(int value) {
    return (byte) value;
  }

  public static byte getByte1(int value) {
    return (byte) (value >>> 8);
  }

  public static byte getByte2(int value) {
    return (byte) (value >>> 16);
  }

  /** @return the highest byte of the value */
  public static byte getByte3(int value) {
    return (byte) (value >>> 24);
  }

  /**
   * @param byteNo 0 (lowest byte) to 3 (highest byte)
   * @return the value with its byte number byteNo replaced by b
   */
  public static int setByte(int value, int byteNo, byte b) {
    int shift = byteNo * 8;
    // setByte(0x11223344, 1, (byte) 0xAA) gives 0x1122AA44. The & 0xff keeps a negative byte from
    // setting the higher bytes.
    return (value & ~(0xff << shift)) | ((b & 0xff) << shift);
  }

  /**
   * Compares two byte forms by the rule compareID (1: int, 5: double, 6: long, by their
   * values), everything else byte by byte (unsigned), a shorter array that is a
   * prefix of the other being the smaller one.
   */
  public static int compare(byte[] value1, byte[] value2, int compareID) {
    switch (compareID) {
    case COMPARE_INTEGER:
      // Both values must be 1 to 4 bytes long, or getInt throws. The double rule needs at least 8
      // bytes, and the long rule 1 to 8 bytes.
      return Integer.compare(getInt(value1), getInt(value2));
    case COMPARE_DOUBLE:
      return Double.compare(getDouble(value1), getDouble(value2));
    case COMPARE_LONG:
      return Long.compare(getLong(value1), getLong(value2));
    default:
      return compareBytes(value1, value2, false);
    }
  }

  /**
   * Compares byte by byte (unsigned) over the length of the shorter array: 0 if one is a prefix
   * of the other.
   */
  public static int compareAsPrefix(byte[] value1, byte[] value2) {
    return compareBytes(value1, value2, true);
  }

  private static int compareBytes(byte[] value1, byte[] value2, boolean asPrefix) {
    int length = Math.min(value1.length, value2.length);
    for (int i = 0; i < length; i++) {
      // Both bytes are read unsigned, so the difference is -255..255 and only its sign matters to
      // callers.
      int diff = (value1[i] & 0xff) - (value2[i] & 0xff);
      if (diff != 0)
        return diff;
    }
    // {1, 2} against {1, 2, 3} gives -1, or 0 when compared as a prefix.
    return asPrefix ? 0 : value1.length - value2.length;
  }
}
