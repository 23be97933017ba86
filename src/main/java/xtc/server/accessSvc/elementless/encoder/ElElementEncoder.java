/*
 * Converts element nodes into entries of the element index and back. The key is the node's DeweyID
 * bytes, with the document ID in front when the collection has no single locator; decode reads
 * that document ID back to find the locator. The value is the node's PCR as a 4-byte big-endian
 * int from ElementlessEncoding, and decode turns it back into the path synopsis node.
 */
package xtc.server.accessSvc.elementless.encoder;

import xtc.driver.DocID;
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
 * Converts an element into an entry of the element index (of one element name) and back: the
 * key is the DeweyID (after the document ID in collections of documents), the value the PCR.
 */
public class ElElementEncoder implements IndexEncoder<ElNode> {

	private final ElCollection collection;

	public ElElementEncoder(final ElCollection collection) {
		this.collection = collection;
	}

	private boolean withDocID() {
		// A single locator means keys carry no document ID; otherwise every key starts with one,
		// and encodeKey, decode and getKeyType all follow this same test.
		return collection.getSingleLocator() == null;
	}

	@Override
	public ElNode decode(final XTCtransaction transaction, final byte[] key, final byte[] value)
			throws DocumentException {
		final boolean withDocID = withDocID();
		final ElLocator locator = withDocID ? collection.getLocator(DocID.fromBytes(key, 0)) : collection
				.getSingleLocator();
		// The DeweyID is the key without its leading document ID: with a 4-byte document ID, a
		// 10-byte key gives a 6-byte DeweyID copied from offset 4.
		final byte[] id = new byte[key.length - (withDocID ? DocID.getSize() : 0)];
		System.arraycopy(key, key.length - id.length, id, 0, id.length);
		final XTCdeweyID deweyID = new XTCdeweyID(locator.getID(), id);
		// The element is rebuilt without a value, and its path comes from looking up the stored
		// PCR in the locator's path synopsis.
		return new ElNode(locator, deweyID, XTCnode.NODETYPE_ELEMENT, null, locator.getPathSynopsis().get(
				transaction, ElementlessEncoding.getInt(value, 0)));
	}

	@Override
	public byte[] encodeKey(final XTCtransaction transaction, final ElNode node) throws DocumentException {
		final byte[] id = node.getDeweyID().toBytes();
		if (!withDocID())
			return id;
		final byte[] key = new byte[DocID.getSize() + id.length];
		// Document ID first, DeweyID behind it, the order decode expects when it reads the
		// document ID at offset 0.
		node.getDeweyID().getDocID().toBytes(key, 0);
		System.arraycopy(id, 0, key, DocID.getSize(), id.length);
		return key;
	}

	@Override
	public byte[] encodeValue(final XTCtransaction transaction, final ElNode node) throws DocumentException {
		final byte[] value = new byte[ElementlessEncoding.PCR_SIZE];
		ElementlessEncoding.putInt(value, 0, node.getPCR());
		return value;
	}

	@Override
	public FieldType getKeyType() {
		// The key type has to match the key layout, since keys that carry a document ID have it in
		// front of the DeweyID bytes.
		return withDocID() ? FieldType.FULLDEWEYID : FieldType.DEWEYID;
	}

	@Override
	public FieldType getValueType() {
		return FieldType.INTEGER;
	}

	@Override
	public int getUnitID() {
		// Entries are filed under the collection's ID, so one element index serves all documents
		// of the collection.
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
