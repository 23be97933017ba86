/*
 * Turns stored full-storage records into FullNode objects, and supplies the document node and root
 * node of one document. fromBytes reads the type, vocabulary ID and value through
 * FullRecordAccess, resolving names with the collection's dictionary and reading values with its
 * text compressor.
 */
package xtc.server.accessSvc.full;

import xtc.driver.DocID;
import xtc.server.accessSvc.record.RecordLocator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * RecordLocator implementation which provides conversion methods for Node and byte-array
 * 
 */
public class FullLocator extends RecordLocator<FullNode> {

	/**
	 * Typed copy of the collection so the dictionary and text compressor are reachable here.
	 */
	final FullCollection collection;

	public FullLocator(FullCollection collection, DocID docID, PageID rootPageID) {
		super(collection, docID, rootPageID);
		this.collection = collection;
	}

	@Override
	public FullNode fromBytes(XTCtransaction transaction, XTCdeweyID deweyID, byte[] physicalRecord) throws DocumentException {
		byte recordType = FullRecordAccess.getType(physicalRecord);
		int vocID = FullRecordAccess.getVocID(physicalRecord);
		String name = "";
		String value = null;
		// A vocabulary ID of -1 means the record has no name; name then stays the empty string,
		// not null.
		if (vocID != -1) {
			name = collection.getDictionary().resolveVocabularyName(transaction, vocID);
		}
		// records of type 0 carry no value
		if (recordType != 0) {
			value = FullRecordAccess.getValue(physicalRecord, collection.getTextCompressor());
		}
		return new FullNode(this, deweyID, recordType, name, value, vocID);
	}

	@Override
	public FullNode getDocumentNode(XTCtransaction transaction) throws DocumentException {
		// The document node is constructed directly rather than read from a record, from docID
		// with null and 0, and it carries vocabulary ID -1 like an unnamed record.
		return new FullNode(this, new XTCdeweyID(docID, null, 0), XTCnode.NODETYPE_DOCUMENT, null, null, -1);
	}

	@Override
	public FullNode getRootNode(XTCtransaction transaction) throws DocumentException {
		// The root node is fetched by navigating from the document node to this document's root
		// Dewey ID.
		return this.getDocumentNode(transaction).getNode(transaction, XTCdeweyID.newRootID(docID));
	}

}
