package xtc.server.accessSvc.elementless.encoder;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.elementless.ElLocator;
import xtc.server.accessSvc.elementless.ElNode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * Converts an element or attribute into the key of a path index and back. The keys are ordered
 * by path (PCR clustering): PCR, document ID (in collections of documents), DeweyID. The value is empty.
 */
public class PCRClusterPathEncoder implements IndexEncoder<ElNode> {

	/**
	 * One shared empty value, because everything the encoder needs is in the key.
	 */
	private static final byte[] EMPTY = new byte[0];

	private final ElCollection collection;

	/** Whether the keys start with the PCR (else they end with it). */
	private final boolean pcrFirst;

	public PCRClusterPathEncoder(final ElCollection collection) {
		// The public constructor leads with the PCR; the subclass passes false.
		this(collection, true);
	}

	protected PCRClusterPathEncoder(final ElCollection collection, final boolean pcrFirst) {
		this.collection = collection;
		this.pcrFirst = pcrFirst;
	}

	protected boolean withDocID() {
		// Keys carry a document ID only when the collection has no single locator.
		return collection.getSingleLocator() == null;
	}

	@Override
	public ElNode decode(final XTCtransaction transaction, final byte[] key, final byte[] value)
			throws DocumentException {
		final boolean withDocID = withDocID();
		final ElLocator locator = withDocID ? collection.getLocator(ElementlessEncoding.decodeDocID(pcrFirst, key))
				: collection.getSingleLocator();
		final XTCdeweyID deweyID = ElementlessEncoding.decodeDeweyID(pcrFirst, withDocID, locator.getID(), key);
		// An attribute is read from its document because the key holds no value. An element is
		// rebuilt from the key alone.
		if (deweyID.isAttribute())
			return locator.getDocumentNode(transaction).getNode(transaction, deweyID);
		return new ElNode(locator, deweyID, XTCnode.NODETYPE_ELEMENT, null, locator.getPathSynopsis().get(
				transaction, ElementlessEncoding.decodePCR(pcrFirst, key)));
	}

	@Override
	public byte[] encodeKey(final XTCtransaction transaction, final ElNode node) throws DocumentException {
		// With the PCR first, keys run PCR, document ID, DeweyID, so all nodes of one path lie
		// together.
		return ElementlessEncoding.encode(pcrFirst, withDocID(), node.getPCR(), node.getDeweyID());
	}

	@Override
	public byte[] encodeValue(final XTCtransaction transaction, final ElNode node) throws DocumentException {
		return EMPTY;
	}

	/**
	 * For keys that hold a document ID: "DeweyID(PCR)".
	 */
	public static String collectionValueToString(final byte[] key) {
		// Reads the PCR-first layout only; SplidClusterPathEncoder has its own.
		return ElementlessEncoding.toString(true, true, key);
	}

	/**
	 * For keys without a document ID: "DeweyID(PCR)".
	 */
	public static String valueToString(final byte[] key) {
		return ElementlessEncoding.toString(true, false, key);
	}

	@Override
	public FieldType getKeyType() {
		// Must match the layout encodeKey writes, with or without the document ID.
		return withDocID() ? FieldType.PATH_COLLECTION_PCRCLUSTERING : FieldType.PATH_PCRCLUSTERING;
	}

	@Override
	public FieldType getValueType() {
		return FieldType.NULL;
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
		return false;
	}
}
