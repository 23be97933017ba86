/*
 * Binds one elementless document, known by its docID and index root page, to its collection. It
 * turns stored records into ElNode objects, resolving each record's PCR to a path synopsis node.
 */
package xtc.server.accessSvc.elementless;

import xtc.driver.DocID;
import xtc.server.accessSvc.record.RecordLocator;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Locator of a document in the elementless storage: turns records into nodes, with the path
 * synopsis of the collection.
 */
public class ElLocator extends RecordLocator<ElNode> {

	/**
	 * Package-visible so ElNode can reach the store's index and lock services through it.
	 */
	final ElCollection collection;

	public ElLocator(final ElCollection collection, final DocID docID, final PageID rootPageID) {
		super(collection, docID, rootPageID);
		this.collection = collection;
	}

	/**
	 * @return the path synopsis of the collection
	 */
	public PathSynopsisMgr getPathSynopsis() {
		return collection.getPathSynopsis();
	}

	@Override
	public ElNode fromBytes(final XTCtransaction transaction, final XTCdeweyID deweyID, final byte[] record)
			throws DocumentException {
		// A record holds the type, the PCR and the value; the value is decoded with this locator's
		// text compressor.
		final byte type = ElementlessRecordAccess.getType(record);
		final PsNode psNode = getPathSynopsis().get(transaction, ElementlessRecordAccess.getPCR(record));
		final String value = ElementlessRecordAccess.getValue(record, getTextCompressor());
		return new ElNode(this, deweyID, type, value, psNode);
	}

	@Override
	public ElNode getDocumentNode(final XTCtransaction transaction) throws DocumentException {
		// The document node has no record, value or path synopsis node, so its PCR reads as -1.
		return new ElNode(this, new XTCdeweyID(docID, null, 0), XTCnode.NODETYPE_DOCUMENT, null, null);
	}

	@Override
	public ElNode getRootNode(final XTCtransaction transaction) throws DocumentException {
		// The root element is resolved like any other node, so a root without its own record is
		// derived from the first record below it.
		return getDocumentNode(transaction).getNode(transaction, XTCdeweyID.newRootID(docID));
	}
}
