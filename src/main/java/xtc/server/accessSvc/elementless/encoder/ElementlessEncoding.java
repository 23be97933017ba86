package xtc.server.accessSvc.elementless.encoder;

import xtc.driver.DocID;
import xtc.server.nodeSvc.XTCdeweyID;

/**
 * The byte layouts shared by the index encoders of the elementless storage: a PCR (4 bytes),
 * a document ID (4 bytes, in collections of documents) and a DeweyID (the rest).
 */
final class ElementlessEncoding {

	static final int PCR_SIZE = 4;

	private ElementlessEncoding() {
	}

	/**
	 * Big-endian: 258 is written as 00 00 01 02.
	 */
	static void putInt(final byte[] bytes, final int offset, final int value) {
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset + 1] = (byte) (value >>> 16);
		bytes[offset + 2] = (byte) (value >>> 8);
		bytes[offset + 3] = (byte) value;
	}

	static int getInt(final byte[] bytes, final int offset) {
		// The 0xFF masks stop bytes of 0x80 and above from sign-extending over the higher bytes.
		return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8)
				| (bytes[offset + 3] & 0xFF);
	}

	/**
	 * @return pcr, docID and DeweyID in the given order ("p": PCR first, "s": DeweyID first, PCR
	 *         last); the document ID is written if withDocID
	 */
	static byte[] encode(final boolean pcrFirst, final boolean withDocID, final int pcr, final XTCdeweyID deweyID) {
		final byte[] id = deweyID.toBytes();
		final int docSize = withDocID ? DocID.getSize() : 0;
		// Example: PCR first, no document ID and a 6-byte DeweyID give 4 + 6 = 10 bytes, with the
		// PCR in bytes 0 to 3 and the DeweyID in 4 to 9.
		final byte[] bytes = new byte[PCR_SIZE + docSize + id.length];
		int offset = 0;
		if (pcrFirst) {
			putInt(bytes, 0, pcr);
			offset = PCR_SIZE;
		}
		if (withDocID) {
			deweyID.getDocID().toBytes(bytes, offset);
			offset += docSize;
		}
		System.arraycopy(id, 0, bytes, offset, id.length);
		// Otherwise the PCR fills the last four bytes, behind the DeweyID.
		if (!pcrFirst)
			putInt(bytes, bytes.length - PCR_SIZE, pcr);
		return bytes;
	}

	static int decodePCR(final boolean pcrFirst, final byte[] bytes) {
		return getInt(bytes, pcrFirst ? 0 : bytes.length - PCR_SIZE);
	}

	/**
	 * @return the document ID (collections of documents only)
	 */
	static DocID decodeDocID(final boolean pcrFirst, final byte[] bytes) {
		// The document ID follows a leading PCR; otherwise it starts the bytes.
		return DocID.fromBytes(bytes, pcrFirst ? PCR_SIZE : 0);
	}

	static XTCdeweyID decodeDeweyID(final boolean pcrFirst, final boolean withDocID, final DocID docID,
			final byte[] bytes) {
		// The DeweyID lies between the PCR and document ID in front and, when the PCR trails, the
		// last four bytes.
		final int start = (pcrFirst ? PCR_SIZE : 0) + (withDocID ? DocID.getSize() : 0);
		final int end = pcrFirst ? bytes.length : bytes.length - PCR_SIZE;
		final byte[] id = new byte[end - start];
		System.arraycopy(bytes, start, id, 0, id.length);
		return new XTCdeweyID(docID, id);
	}

	static String toString(final boolean pcrFirst, final boolean withDocID, final byte[] bytes) {
		final DocID docID = withDocID ? decodeDocID(pcrFirst, bytes) : null;
		return String.format("%s(%s)", decodeDeweyID(pcrFirst, withDocID, docID, bytes), decodePCR(pcrFirst, bytes));
	}
}
