/*
 * Receives subtree parser callbacks and, in INSERT mode, turns each attribute, element, text,
 * comment and processing instruction into a full record keyed by the node's DeweyID bytes. Every
 * insert shares one index iterator. It is opened at the first node's key under the locator's root
 * page, then advanced with next() before each later insert, so nodes must arrive in ascending
 * DeweyID order. endSubtree closes the iterator, optionally stores the gathered statistics in the
 * collection, and clears the field. In any other listen mode every callback does nothing.
 */
package xtc.server.accessSvc.full;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;

/**
 * Listener to a subtree parser that inserts a whole subtree into the document 
 * index
 */
public class DocumentIndexListener implements SubtreeListener<FullNode> {

	/**
	 * The storage parser function does need this mode.
	 */
	private final ListenMode listenMode;
	
	/**
	 * The storage parser function does need this mode
	 */
	private final OpenMode openMode;
	
	/**
	 * The reference to the document's index.
	 */
	private final Index index;
	
	/**
	 * The index iterator is opened on the first insert and closed in 
	 * endSubtree()
	 */
	private IndexIterator iterator;
	
	/**
	 * The collection the document will be inserted into
	 */
	private FullCollection collection;
	
	/**
	 * Whether or not statistics will be created during bulk loading.
	 */
	private final boolean createStatistics;
	
	public DocumentIndexListener(Index index, ListenMode listenMode, 
			OpenMode openMode, FullCollection collection, boolean createStatistics) {
		this.index = index;
		this.listenMode = listenMode;
		this.openMode = openMode;
		this.collection = collection;
		this.createStatistics = createStatistics;
	}
	
	@Override
    public void begin(XTCtransaction transaction) throws DocumentException {
		// do nothing
	}

	@Override
    public void end(XTCtransaction transaction) throws DocumentException {
		if (this.iterator != null) {
			// A non-null iterator here means a subtree was inserted but endSubtree never closed
			// it.
			throw new DocumentException("End before endDocument");
		}
    }
	
	@Override
    public <T extends FullNode> void attribute(XTCtransaction transaction, T node) 
			throws DocumentException {
		switch (this.listenMode) {
		case INSERT: insertAttribute(transaction, node); 
			break;
		default:
			break;
		}
	}

	@Override
    public <T extends FullNode> void startElement(XTCtransaction transaction, T node) 
			throws DocumentException {
		switch (this.listenMode) {
		case INSERT: insertElement(transaction, node); 
			break;
		default:
			break;
		}
	}

	@Override
    public <T extends FullNode> void endElement(XTCtransaction transaction, T node) 
			throws DocumentException {
		// do nothing
	}

	@Override
    public void fail(XTCtransaction transaction) throws DocumentException {
		try {
			if (this.iterator != null) {
				// Only the iterator is closed here; the field keeps its reference.
				this.iterator.close();
			}
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
    public <T extends FullNode> void text(XTCtransaction transaction, T node) 
			throws DocumentException {
		switch (this.listenMode) {
		case INSERT: insertText(transaction, node); 
			break;
		default:
			break;
		}
	}

	@Override
    public void comment(XTCtransaction transaction, FullNode node) 
			throws DocumentException {
		switch (this.listenMode) {
		// Comments and processing instructions go through the same record path as text; the stored
		// node type keeps them apart.
		case INSERT: insertText(transaction, node); 
			break;
		default:
			break;
		}
	}

	@Override
    public void processingInstruction(XTCtransaction transaction, FullNode node) 
			throws DocumentException {
		switch (this.listenMode) {
		case INSERT: insertText(transaction, node); 
			break;
		default:
			break;
		}
	}
	
	//------------
	// insert
	//------------
	
	private void insertText(XTCtransaction transaction, FullNode node) 
			throws DocumentException {
		// Text-like nodes pass -1 where attributes and elements pass their vocabulary ID, and they
		// keep their own node type.
		byte[] textRecord = FullRecordAccess.createRecord(-1, node.getType(), 
				node.getValue(transaction), this.collection.getTextCompressor());
		insertRecord(transaction, node, textRecord);
	}
	
	private void insertRecord(XTCtransaction transaction, FullNode node, 
			byte[] record) throws DocumentException {
		try {
			XTCdeweyID deweyID = node.getDeweyID();
			
			// The first node of a subtree opens the iterator with GREATER_OR_EQUAL on its own key,
			// so the cursor sits where that key belongs before inserting.
			if (this.iterator == null) {
				
				// open iterator and insert if not existing
				this.iterator = this.index.open(transaction, node.locator.getRootPageID(), 
						SearchMode.GREATER_OR_EQUAL, deweyID.toBytes(), null, this.openMode);
				// Statistics are triggered right after opening, before any insert, so the inserts
				// of this subtree run with statistics enabled.
				if (this.createStatistics) {
					this.iterator.triggerStatistics();
				}
				this.iterator.insert(deweyID.toBytes(), record);
			}
			else {
				
				// jump to next position and insert
				this.iterator.next();
				this.iterator.insert(deweyID.toBytes(), record);
			}
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
	}
	
	private void insertAttribute(XTCtransaction transaction, FullNode node) 
			throws DocumentException {
		// record type 1: attribute
		byte[] attributeRecord = FullRecordAccess.createRecord(node.getVocID(), 
				XTCnode.NODETYPE_ATTRIBUTE, node.getValue(transaction), 
				this.collection.getTextCompressor());
		insertRecord(transaction, node, attributeRecord);
	}
	
	private void insertElement(XTCtransaction transaction, FullNode node) 
			throws DocumentException {
		// record type 0: element
		byte[] attributeRecord = FullRecordAccess.createRecord(node.getVocID(), 
				XTCnode.NODETYPE_ELEMENT, null, this.collection.getTextCompressor());
		insertRecord(transaction, node, attributeRecord);
	}

	//------------
	// subtree
	//------------
	
	@Override
    public void beginSubtree(XTCtransaction transaction) throws DocumentException {
		// do nothing
	}

	@Override
    public void endSubtree(XTCtransaction transaction) throws DocumentException {
		if (this.iterator != null) {
			try {
				// The statistics are read from the iterator after it is closed and then stored in
				// the collection.
				this.iterator.close();
				if (this.createStatistics) {
					this.collection.set(transaction, iterator.getStatistics());
				}
			} catch (IndexAccessException e) {
				throw new DocumentException(e);
			}
			// Clearing the field makes the next subtree open a fresh iterator at its own first
			// key, and lets end() pass its check.
			this.iterator = null;
		}
	}

}
