package xtc.server.accessSvc.full;

import java.nio.charset.StandardCharsets;

import xtc.server.util.compression.TextCompressor;

/**
 * The record of a node in the document index of the full storage: the node type, the vocabulary
 * ID of the name (-1: none), whether the value is compressed, and the value (elements: none) as
 * UTF-8 or compressed text. The records of the elementless storage have the same layout
 * ({@link xtc.server.accessSvc.elementless.ElementlessRecordAccess}).
 */
public class FullRecordAccess {

	/**
	 * Record layout: byte 0 is the node type, bytes 1-4 the vocabulary ID (big-endian), byte 5 the
	 * flags, and from byte 6 the value bytes.
	 */
	private static final int TYPE_OFFSET = 0;
	private static final int VOCID_OFFSET = 1;
	private static final int FLAGS_OFFSET = 5;
	private static final int VALUE_OFFSET = 6;

	private static final byte FLAG_VALUE = 1;
	private static final byte FLAG_COMPRESSED = 2;

	protected FullRecordAccess() {
	}

	/**
	 * @param vocID the vocabulary ID of the name, -1 if the node has none
	 * @param type the node type
	 * @param value the value, null if the node has none
	 * @param compressor compresses the value; null: stored as UTF-8
	 */
	public static byte[] createRecord(final int vocID, final byte type, final String value,
			final TextCompressor compressor) {
		// Without a value, FLAG_VALUE stays clear and the record is just the 6 header bytes.
		byte flags = 0;
		byte[] valueBytes = new byte[0];
		if (value != null) {
			flags |= FLAG_VALUE;
			if (compressor != null) {
				flags |= FLAG_COMPRESSED;
				valueBytes = compressor.encode(value);
			} else {
				valueBytes = value.getBytes(StandardCharsets.UTF_8);
			}
		}
		final byte[] record = new byte[VALUE_OFFSET + valueBytes.length];
		record[TYPE_OFFSET] = type;
		// Stored big-endian; e.g. vocID 258 gives 00 00 01 02, and -1 gives FF FF FF FF.
		record[VOCID_OFFSET] = (byte) (vocID >>> 24);
		record[VOCID_OFFSET + 1] = (byte) (vocID >>> 16);
		record[VOCID_OFFSET + 2] = (byte) (vocID >>> 8);
		record[VOCID_OFFSET + 3] = (byte) vocID;
		record[FLAGS_OFFSET] = flags;
		System.arraycopy(valueBytes, 0, record, VALUE_OFFSET, valueBytes.length);
		return record;
	}

	public static byte getType(final byte[] record) {
		return record[TYPE_OFFSET];
	}

	public static int getVocID(final byte[] record) {
		// The masks are needed because Java bytes are signed; an unmasked 0xFF byte would
		// sign-extend and overwrite the higher bytes.
		return ((record[VOCID_OFFSET] & 0xFF) << 24) | ((record[VOCID_OFFSET + 1] & 0xFF) << 16)
				| ((record[VOCID_OFFSET + 2] & 0xFF) << 8) | (record[VOCID_OFFSET + 3] & 0xFF);
	}

	/**
	 * @return the value, null if the node has none
	 */
	public static String getValue(final byte[] record, final TextCompressor compressor) {
		final byte flags = record[FLAGS_OFFSET];
		// The flag, not the length, tells null from an empty string: both leave no value bytes.
		if ((flags & FLAG_VALUE) == 0)
			return null;
		final byte[] valueBytes = new byte[record.length - VALUE_OFFSET];
		System.arraycopy(record, VALUE_OFFSET, valueBytes, 0, valueBytes.length);
		if ((flags & FLAG_COMPRESSED) != 0) {
			// Compressed bytes cannot be read as UTF-8, so a compressor must be supplied.
			if (compressor == null)
				throw new IllegalStateException("Compressed value without compressor.");
			return compressor.decode(valueBytes);
		}
		return new String(valueBytes, StandardCharsets.UTF_8);
	}

	public static String toString(final byte[] record) {
		return toString(record, "vocID");
	}

	/**
	 * @param idName the name of the int after the node type
	 */
	protected static String toString(final byte[] record, final String idName) {
		// Records shorter than the header would make the reads below go out of bounds.
		if (record == null || record.length < VALUE_OFFSET)
			return "[invalid record]";
		// Compressed values are only counted, since getValue is called here without a compressor
		// and would throw on them.
		final boolean compressed = (record[FLAGS_OFFSET] & FLAG_COMPRESSED) != 0;
		return String.format("type=%s %s=%s value=%s", getType(record), idName, getVocID(record),
				compressed ? String.format("[%s compressed bytes]", record.length - VALUE_OFFSET) : getValue(record,
						null));
	}
}
