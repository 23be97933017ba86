/*
 * Writes the nodes of a parsed subtree into the document index, driven by the parser's
 * SubtreeListener callbacks. Text, attribute, comment and processing instruction nodes are
 * inserted as soon as they arrive. An element is inserted only at endElement, and only when no
 * callback between its start and end marked it as having content; a stack of one-element flags
 * pushed at startElement tracks this. One index iterator is opened at the first insert and reused
 * for the later ones; endSubtree, also called by fail, closes and clears it, and end rejects a
 * call made while it is still open.
 */
package xtc.server.accessSvc.elementless;

import java.util.ArrayDeque;
import java.util.Deque;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;

/**
 * Stores the records of a subtree in the document index of the elementless storage: one for
 * each text, attribute, comment and processing instruction, and one for each element that turns
 * out to have no content. The nodes arrive in document order, so each record is inserted behind
 * the one before.
 */
class ElRecordListener implements SubtreeListener<ElNode> {

	private final ElLocator locator;
	private final OpenMode openMode;
	/**
	 * Null before the first insert of a subtree and again after endSubtree; end uses a non-null
	 * value to detect a subtree that was never ended.
	 */
	private IndexIterator iterator;
	/** For each open element whether it has content. */
	private final Deque<boolean[]> open = new ArrayDeque<boolean[]>();

	ElRecordListener(final ElLocator locator, final OpenMode openMode) {
		this.locator = locator;
		this.openMode = openMode;
	}

	private void insert(final XTCtransaction transaction, final ElNode node) throws DocumentException {
		final XTCdeweyID deweyID = node.getDeweyID();
		// The record holds the PCR of the node's path, its type and its value, compressed with the
		// locator's text compressor.
		final byte[] record = ElementlessRecordAccess.createRecord(node.getPCR(), node.getType(), node.value, locator
				.getTextCompressor());
		try {
			if (iterator == null) {
				// Only the first insert searches, from the node's DeweyID key; later inserts rely
				// on document order and just step the iterator one entry forward.
				iterator = locator.collection.store.index.open(transaction, locator.getRootPageID(),
						SearchMode.GREATER_OR_EQUAL, deweyID.toBytes(), null, openMode);
			} else {
				iterator.next();
			}
			iterator.insert(deweyID.toBytes(), record);
		} catch (final IndexAccessException e) {
			// The iterator stays open after a failure here and is closed only by endSubtree or
			// fail.
			throw new DocumentException(e);
		}
	}

	private void content(final XTCtransaction transaction, final ElNode node) throws DocumentException {
		// Marks the enclosing element as having content, so endElement writes no record for it; a
		// node with no open element above it marks nothing.
		if (!open.isEmpty())
			open.peek()[0] = true;
		insert(transaction, node);
	}

	@Override
	public void begin(final XTCtransaction transaction) throws DocumentException {
		open.clear();
	}

	@Override
	public void end(final XTCtransaction transaction) throws DocumentException {
		// A non-null iterator here means records were inserted but endSubtree was never called.
		if (iterator != null)
			throw new DocumentException("End before end of subtree.");
	}

	@Override
	public void fail(final XTCtransaction transaction) throws DocumentException {
		// Only releases the iterator; records already inserted are not removed here.
		endSubtree(transaction);
	}

	@Override
	public void beginSubtree(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public void endSubtree(final XTCtransaction transaction) throws DocumentException {
		if (iterator != null) {
			try {
				iterator.close();
			} catch (final IndexAccessException e) {
				throw new DocumentException(e);
			} finally {
				// Cleared in finally, so a failing close still lets the next subtree open a fresh
				// iterator and lets end pass.
				iterator = null;
			}
		}
	}

	@Override
	public <T extends ElNode> void startElement(final XTCtransaction transaction, final T node) throws DocumentException {
		// A child element counts as content of its parent; for <a><b/></a>, b sets a's flag, b's
		// own flag stays false, and only b gets a record.
		if (!open.isEmpty())
			open.peek()[0] = true;
		open.push(new boolean[] { false });
	}

	@Override
	public <T extends ElNode> void endElement(final XTCtransaction transaction, final T node) throws DocumentException {
		// Relies on startElement and endElement calls being paired; an unmatched end makes
		// ArrayDeque.pop throw NoSuchElementException.
		final boolean[] hasContent = open.pop();
		if (!hasContent[0])
			insert(transaction, node);
	}

	@Override
	public <T extends ElNode> void attribute(final XTCtransaction transaction, final T node) throws DocumentException {
		content(transaction, node);
	}

	@Override
	public <T extends ElNode> void text(final XTCtransaction transaction, final T node) throws DocumentException {
		content(transaction, node);
	}

	@Override
	public <T extends ElNode> void comment(final XTCtransaction transaction, final T node) throws DocumentException {
		content(transaction, node);
	}

	@Override
	public <T extends ElNode> void processingInstruction(final XTCtransaction transaction, final T node)
			throws DocumentException {
		content(transaction, node);
	}
}
