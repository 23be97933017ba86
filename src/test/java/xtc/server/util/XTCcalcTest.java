/*
 * Checks the byte forms XTCcalc writes and reads back, and how FieldType orders them as index
 * keys. Ints take one to four bytes, most significant first, so the comparators must order forms
 * of different lengths by value.
 */
package xtc.server.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import org.junit.Test;

import xtc.server.accessSvc.index.FieldType;

/**
 * The byte forms that index keys, records, temp files and compressed texts are built from.
 */
public class XTCcalcTest {

	@Test
	public void intsTakeOnlyTheBytesTheyNeed() {
		// 0 and 255 fit one byte, 256 needs two and 65536 needs three; a negative int keeps all
		// four because its top byte is nonzero.
		assertEquals(1, XTCcalc.getBytes(0).length);
		assertEquals(1, XTCcalc.getBytes(255).length);
		assertEquals(2, XTCcalc.getBytes(256).length);
		assertEquals(3, XTCcalc.getBytes(1 << 16).length);
		assertEquals(4, XTCcalc.getBytes(-1).length);
		for (int value : new int[] { 0, 1, 255, 256, 65535, 524287, Integer.MAX_VALUE, -1,
				Integer.MIN_VALUE })
			assertEquals(value, XTCcalc.getInt(XTCcalc.getBytes(value)));
		// most significant byte first, as the sort temp files and the word books read them
		assertArrayEquals(new byte[] { 1, 2 }, XTCcalc.getBytes(258));
		// 258 is 0x0102, so the bytes 1, 2 read back as 1*256 + 2.
		assertEquals(258, XTCcalc.getInt((byte) 1, (byte) 2));
		// Bytes after the first are read unsigned, so 7, 0xff, 0xff gives 0x7ffff and not a
		// negative value.
		assertEquals(0x7ffff, XTCcalc.getInt((byte) 7, (byte) 0xff, (byte) 0xff));
		assertEquals(0x01020304, XTCcalc.getIntAtOffset(new byte[] { 9, 1, 2, 3, 4 }, 1));
		// The four-byte form of 515 puts 0x02, 0x03 in its last two bytes, so reading two bytes
		// from offset 2 gives 515 back.
		assertEquals(515, XTCcalc.getInt(XTCcalc.getBytes(4, 515), 2, 2));
		assertEquals(-2L, XTCcalc.getLong(XTCcalc.getBytes(-2L)));
		assertEquals(0.25, XTCcalc.getDouble(XTCcalc.getBytes(0.25)), 0);
		assertEquals("Grüße", XTCcalc.getString(XTCcalc.getBytes("Grüße")));
	}

	@Test
	public void intKeysCompareByValueWhateverTheirLength() {
		// the code table of a compressor is read back from an INTEGER index in key order
		assertTrue(FieldType.INTEGER.compare(XTCcalc.getBytes(256), XTCcalc.getBytes(2)) > 0);
		assertTrue(FieldType.INTEGER.compare(XTCcalc.getBytes(-1), XTCcalc.getBytes(1)) < 0);
		// A padded four-byte 7 and the one-byte 7 compare equal, so keys need not share a length.
		assertEquals(0, FieldType.INTEGER.compare(XTCcalc.getBytes(7), XTCcalc.getBytes(4, 7)));
		assertTrue(FieldType.LONG.compare(XTCcalc.getBytes(-5L), XTCcalc.getBytes(3L)) < 0);
		assertTrue(FieldType.DOUBLE.compare(XTCcalc.getBytes(-0.5), XTCcalc.getBytes(0.25)) < 0);
		// strings and byte arrays: unsigned bytes, a prefix first
		assertTrue(FieldType.STRING.compare(XTCcalc.getBytes("ab"), XTCcalc.getBytes("abc")) < 0);
		assertTrue(FieldType.BYTEARRAY.compare(new byte[] { (byte) 0x80 }, new byte[] { 0x7f }) > 0);
		assertEquals(0, FieldType.BYTEARRAY.compareAsPrefix(new byte[] { 1, 2 }, new byte[] { 1, 2, 3 }));
	}

	@Test
	public void bytesOfAnInt() {
		// Byte index 3 is the most significant, so 0x7f lands in the top byte.
		int id = XTCcalc.setByte(0, 3, Byte.MAX_VALUE);
		assertEquals(0x7f000000, id);
		assertEquals(Byte.MAX_VALUE, XTCcalc.getByte3(id + 5));
		assertEquals((byte) 0x56, XTCcalc.getByte0(0x123456));
		assertEquals((byte) 0x34, XTCcalc.getByte1(0x123456));
		assertEquals((byte) 0x12, XTCcalc.getByte2(0x123456));
	}

	@Test
	public void bitSetsKeepTheirBitsAndLength() {
		BitSet bits = new BitSet();
		bits.set(0);
		bits.set(9);
		bits.set(15);
		byte[] bytes = XTCcalc.getBytes(bits);
		// Bit 0 sets 0x01 in the first byte, and bits 9 and 15 are bits 1 and 7 of the second:
		// 0x02 + 0x80 = 0x82.
		assertArrayEquals(new byte[] { 1, (byte) 0x82 }, bytes);
		assertEquals(bits, XTCcalc.getBitSet(bytes));
	}
}
