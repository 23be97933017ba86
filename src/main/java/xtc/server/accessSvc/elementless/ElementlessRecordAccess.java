package xtc.server.accessSvc.elementless;

import xtc.server.accessSvc.full.FullRecordAccess;

/**
 * The record of a node in the document index of the elementless (path-oriented) storage. Only
 * text, attribute, comment and processing instruction nodes and elements without any content
 * have records; the other elements follow from the DeweyIDs of their descendants and from the
 * path synopsis. A record holds the node type, the PCR of the node's path (for text, comments
 * and processing instructions the path of the parent element), whether the value is compressed,
 * and the value as UTF-8 or compressed text: the layout of {@link FullRecordAccess} with the PCR
 * in place of the vocabulary ID (createRecord takes the PCR there).
 */
public final class ElementlessRecordAccess extends FullRecordAccess {

	/**
	 * Holds static methods only.
	 */
	private ElementlessRecordAccess() {
	}

	/**
	 * A record with an uncompressed value.
	 */
	public static byte[] createRecord(final int pcr, final byte type, final String value) {
		// A null compressor leaves the value uncompressed.
		return createRecord(pcr, type, value, null);
	}

	public static int getPCR(final byte[] record) {
		// The PCR sits in the field where the full layout keeps the vocabulary ID.
		return getVocID(record);
	}

	public static String toString(final byte[] record) {
		// Prints that field labelled as pcr.
		return toString(record, "pcr");
	}
}
