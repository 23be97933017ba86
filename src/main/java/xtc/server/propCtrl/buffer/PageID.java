package xtc.server.propCtrl.buffer;

import java.io.Serializable;

/**
 * Immutable identifier of a page: the number of the container (block space) that holds it and the
 * number of its block in that container, packed into one int of 4 bytes. The container number takes
 * the upper 8 bits (system container 0 plus up to 250 user containers), the block number the lower
 * 24 bits. The packed int is what {@link #value()} returns and what document and index IDs are made
 * of; {@link #getBytes()} gives it in big-endian order, so byte forms compare like ints.
 */
public final class PageID implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Number of bytes of the serialized form.
	 */
	private static final int SIZE = 4;

	private static final int BLOCK_BITS = 24;

	/**
	 * 0xFFFFFF, so block numbers run from 0 to 16777215.
	 */
	private static final int BLOCK_MASK = (1 << BLOCK_BITS) - 1;

	private final int value;

	/**
	 * Creates a page ID from its packed int form, as returned by {@link #value()}.
	 */
	public PageID(int value) {
		this.value = value;
	}

	/**
	 * Creates the page ID of the given block in the given container.
	 */
	public PageID(int containerNo, int blockNo) {
		// Only the low 8 bits of containerNo survive the shift, and blockNo is cut to 24 bits, so
		// neither spills into the other; container 2, block 5 gives 0x02000005, i.e. 33554437.
		this.value = (containerNo << BLOCK_BITS) | (blockNo & BLOCK_MASK);
	}

	/**
	 * @return the packed int form of this page ID
	 */
	public int value() {
		return value;
	}

	public int getContainerNo() {
		// An unsigned shift, so containers 128 to 255 come back positive even though the packed
		// int is then negative.
		return value >>> BLOCK_BITS;
	}

	public int getBlockNo() {
		return value & BLOCK_MASK;
	}

	/**
	 * @return the 4 bytes of the packed form, big-endian
	 */
	public byte[] getBytes() {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}

	/**
	 * @return the length of the byte form in bytes
	 */
	public static int getSize() {
		return SIZE;
	}

	/**
	 * Reads a page ID from the first 4 bytes of the array.
	 * 
	 * @return the page ID, or null if the array is null or shorter than 4 bytes
	 */
	public static PageID fromBytes(byte[] bytes) {
		if (bytes == null || bytes.length < SIZE) {
			return null;
		}
		// Each byte is masked with 0xFF so it is not sign-extended; this reads back exactly what
		// getBytes writes.
		return new PageID(((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16)
				| ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF));
	}

	/**
	 * Parses the form written by {@link #toString()} ("containerNo:blockNo"), or a plain packed
	 * int.
	 * 
	 * @return the page ID, or null for a null string
	 * @throws NumberFormatException
	 *             if the string is neither form
	 */
	public static PageID fromString(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		int sep = s.indexOf(':');
		if (sep < 0) {
			// Without a colon the text is taken as the packed int.
			return new PageID(Integer.parseInt(s));
		}
		return new PageID(Integer.parseInt(s.substring(0, sep)), Integer
				.parseInt(s.substring(sep + 1)));
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof PageID) && ((PageID) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return getContainerNo() + ":" + getBlockNo();
	}
}
