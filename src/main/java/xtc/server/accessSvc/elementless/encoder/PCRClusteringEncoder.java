package xtc.server.accessSvc.elementless.encoder;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.elementless.ElLocator;
import xtc.server.accessSvc.elementless.ElNode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;

/**
 * Converts a content node (text or attribute) into a key/value pair of a CAS index and back, with
 * the entries of equal keys ordered by path (PCR clustering). The key is the (at most
 * 64-character) value of the node in the key type, the value holds PCR, document ID (in
 * collections of documents) and DeweyID.
 */
public class PCRClusteringEncoder implements IndexEncoder<ElNode> {

	private final ElCollection collection;

	/**
	 * Decides how encodeKey parses the node value and how decodeContent prints it back. Any type
	 * other than INTEGER, DOUBLE and LONG is handled as a string.
	 */
	private final FieldType keyType;

	/**
	 * @param keyType {@code FieldType.STRING}, {@code FieldType.DOUBLE}, {@code FieldType.INTEGER}
	 *            or {@code FieldType.LONG}
	 */
	public PCRClusteringEncoder(final ElCollection collection, final FieldType keyType) {
		this.collection = collection;
		this.keyType = keyType;
	}

	private boolean withDocID() {
		return collection.getSingleLocator() == null;
	}

	@Override
	public ElNode decode(final XTCtransaction transaction, final byte[] key, final byte[] value)
			throws DocumentException {
		final boolean withDocID = withDocID();
		// The value always leads with the PCR, then the document ID in collections, then the
		// DeweyID.
		final ElLocator locator = withDocID ? collection.getLocator(ElementlessEncoding.decodeDocID(true, value))
				: collection.getSingleLocator();
		final XTCdeweyID deweyID = ElementlessEncoding.decodeDeweyID(true, withDocID, locator.getID(), value);
		final String content = decodeContent(key);
		// content cut to 64 characters: read the node
		if (content.length() == 64)
			return locator.getDocumentNode(transaction).getNode(transaction, deweyID);
		// A DeweyID that is not an attribute is rebuilt as a text node.
		final byte type = deweyID.isAttribute() ? XTCnode.NODETYPE_ATTRIBUTE : XTCnode.NODETYPE_TEXT;
		final PsNode psNode = locator.getPathSynopsis().get(transaction, ElementlessEncoding.decodePCR(true, value));
		return new ElNode(locator, deweyID, type, content, psNode);
	}

	@Override
	public byte[] encodeKey(final XTCtransaction transaction, final ElNode node) throws DocumentException {
		final String content = node.getValue(transaction);
		switch (keyType) {
		case INTEGER:
			// Numeric keys parse the trimmed value; text that is not a number throws
			// NumberFormatException.
			return XTCcalc.getBytes(Integer.parseInt(content.trim()));
		case DOUBLE:
			return XTCcalc.getBytes(Double.parseDouble(content.trim()));
		case LONG:
			return XTCcalc.getBytes(Long.parseLong(content.trim()));
		default:
			// String keys keep at most the first 64 characters. decode reloads every node whose
			// key has exactly 64, including values that were exactly 64 long.
			return XTCcalc.getBytes((content.length() > 64) ? content.substring(0, 64) : content);
		}
	}

	@Override
	public byte[] encodeValue(final XTCtransaction transaction, final ElNode node) throws DocumentException {
		// The PCR comes first, so values under an equal key sort by path.
		return ElementlessEncoding.encode(true, withDocID(), node.getPCR(), node.getDeweyID());
	}

	private String decodeContent(final byte[] key) {
		switch (keyType) {
		case INTEGER:
			// Numbers come back in canonical form: "007" as INTEGER reads as "7", so rebuilt
			// content can differ from the stored text.
			return Integer.toString(XTCcalc.getInt(key));
		case DOUBLE:
			return Double.toString(XTCcalc.getDouble(key));
		case LONG:
			return Long.toString(XTCcalc.getLong(key));
		default:
			return XTCcalc.getString(key);
		}
	}

	/**
	 * For values that hold a document ID: "DeweyID(PCR)".
	 */
	public static String collectionValueToString(final byte[] value) {
		return ElementlessEncoding.toString(true, true, value);
	}

	/**
	 * For values without a document ID: "DeweyID(PCR)".
	 */
	public static String valueToString(final byte[] value) {
		return ElementlessEncoding.toString(true, false, value);
	}

	@Override
	public FieldType getValueType() {
		return withDocID() ? FieldType.CAS_COLLECTION_PCRCLUSTERING : FieldType.CAS_PCRCLUSTERING;
	}

	@Override
	public FieldType getKeyType() {
		return keyType;
	}

	@Override
	public int getUnitID() {
		return collection.getID().value();
	}

	@Override
	public boolean sortKey() {
		return true;
	}

	@Override
	public boolean sortValue() {
		// Values are sorted too, which orders equal keys by PCR, then document ID, then DeweyID.
		return true;
	}
}
