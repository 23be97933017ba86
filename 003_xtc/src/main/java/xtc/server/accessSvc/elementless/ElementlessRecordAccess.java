package xtc.server.accessSvc.elementless;

import java.nio.charset.StandardCharsets;

import xtc.server.util.compression.TextCompressor;

/**
 * The record of a node in the document index of the elementless (path-oriented) storage. Only
 * text, attribute, comment and processing instruction nodes and elements without any content
 * have records; the other elements follow from the DeweyIDs of their descendants and from the
 * path synopsis. A record holds the node type, the PCR of the node's path (for text, comments
 * and processing instructions the path of the parent element), whether the value is compressed,
 * and the value as UTF-8 or compressed text.
 */
public final class ElementlessRecordAccess {

	private static final int TYPE_OFFSET = 0;
	private static final int PCR_OFFSET = 1;
	private static final int FLAGS_OFFSET = 5;
	private static final int VALUE_OFFSET = 6;

	private static final byte FLAG_VALUE = 1;
	private static final byte FLAG_COMPRESSED = 2;

	private ElementlessRecordAccess() {
	}

	/**
	 * @param pcr the PCR of the path of the node (of the parent for text nodes)
	 * @param type the node type
	 * @param value the value, null for elements
	 * @param compressor compresses the value; null: stored as UTF-8
	 */
	public static byte[] createRecord(final int pcr, final byte type, final String value,
			final TextCompressor compressor) {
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
		record[PCR_OFFSET] = (byte) (pcr >>> 24);
		record[PCR_OFFSET + 1] = (byte) (pcr >>> 16);
		record[PCR_OFFSET + 2] = (byte) (pcr >>> 8);
		record[PCR_OFFSET + 3] = (byte) pcr;
		record[FLAGS_OFFSET] = flags;
		System.arraycopy(valueBytes, 0, record, VALUE_OFFSET, valueBytes.length);
		return record;
	}

	/**
	 * A record with an uncompressed value.
	 */
	public static byte[] createRecord(final int pcr, final byte type, final String value) {
		return createRecord(pcr, type, value, null);
	}

	public static byte getType(final byte[] record) {
		return record[TYPE_OFFSET];
	}

	public static int getPCR(final byte[] record) {
		return ((record[PCR_OFFSET] & 0xFF) << 24) | ((record[PCR_OFFSET + 1] & 0xFF) << 16)
				| ((record[PCR_OFFSET + 2] & 0xFF) << 8) | (record[PCR_OFFSET + 3] & 0xFF);
	}

	/**
	 * @return the value, null if the node has none
	 */
	public static String getValue(final byte[] record, final TextCompressor compressor) {
		final byte flags = record[FLAGS_OFFSET];
		if ((flags & FLAG_VALUE) == 0)
			return null;
		final byte[] valueBytes = new byte[record.length - VALUE_OFFSET];
		System.arraycopy(record, VALUE_OFFSET, valueBytes, 0, valueBytes.length);
		if ((flags & FLAG_COMPRESSED) != 0) {
			if (compressor == null)
				throw new IllegalStateException("Compressed value without compressor.");
			return compressor.decode(valueBytes);
		}
		return new String(valueBytes, StandardCharsets.UTF_8);
	}

	public static String toString(final byte[] record) {
		if (record == null || record.length < VALUE_OFFSET)
			return "[invalid record]";
		final boolean compressed = (record[FLAGS_OFFSET] & FLAG_COMPRESSED) != 0;
		return String.format("type=%s pcr=%s value=%s", getType(record), getPCR(record), compressed ? String.format(
				"[%s compressed bytes]", record.length - VALUE_OFFSET) : getValue(record, null));
	}
}
