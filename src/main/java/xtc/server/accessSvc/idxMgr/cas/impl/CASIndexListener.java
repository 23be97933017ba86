/*
 * Turns subtree events into index updates. Only the attribute and text callbacks do any work, and
 * both go through apply. Apply checks the filter, encodes the key and value with the encoder, and
 * then inserts or deletes the pair according to the listen mode fixed at construction. The root
 * page is read from the definition ID on every update through getRoot, which subclasses may
 * override. All other callbacks are empty, so the listener keeps no state between calls.
 */
package xtc.server.accessSvc.idxMgr.cas.impl;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Applies inserted or deleted content nodes (text and attributes) to a CAS index: a node is
 * indexed by its value if the filter (the paths of the definition) takes it.
 */
public class CASIndexListener<E extends PalNode<E>> implements SubtreeListener<E> {

	protected final Index index;

	protected final SingleIdxDefinition indexDef;

	protected final IndexEncoder<E> encoder;

	protected final Filter<? super E> filter;

	/**
	 * Apply inserts for INSERT and deletes for DELETE; for any other mode it encodes the node but
	 * changes nothing in the index.
	 */
	protected final ListenMode mode;

	public CASIndexListener(final Index index, final SingleIdxDefinition indexDef, final IndexEncoder<E> encoder,
			final Filter<? super E> filter, final ListenMode mode) {
		this.index = index;
		this.indexDef = indexDef;
		this.encoder = encoder;
		this.filter = filter;
		this.mode = mode;
	}

	/**
	 * @return the root page of the index
	 */
	protected PageID getRoot(final XTCtransaction transaction) throws DocumentException {
		// The definition ID is the index's root page number. The transaction is not used here.
		return new PageID(indexDef.getID());
	}

	protected void apply(final XTCtransaction transaction, final E node) throws DocumentException {
		// A null filter lets every node through.
		if (filter != null && !filter.filter(transaction, node))
			return;
		final byte[] key;
		try {
			// Numeric encoders parse the content, so content that is not a number of the key type,
			// such as the text "abc" with an INTEGER key, throws NumberFormatException here. Such
			// a node is skipped without an error, so inserting and deleting skip the same nodes.
			key = encoder.encodeKey(transaction, node);
		} catch (final NumberFormatException e) {
			// content that is no value of the key type is not indexed
			return;
		}
		// The value is encoded only once the key has succeeded, so a skipped node never has its
		// value encoded.
		final byte[] value = encoder.encodeValue(transaction, node);
		try {
			// Both branches pass the key and the value, so a delete targets exactly the pair that
			// inserting the same node would have produced.
			if (mode == ListenMode.INSERT)
				index.insert(transaction, getRoot(transaction), key, value);
			else if (mode == ListenMode.DELETE)
				index.delete(transaction, getRoot(transaction), key, value);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public <T extends E> void attribute(final XTCtransaction transaction, final T node) throws DocumentException {
		apply(transaction, node);
	}

	@Override
	public <T extends E> void text(final XTCtransaction transaction, final T node) throws DocumentException {
		// An attribute index ignores text nodes, while attributes are applied whatever the
		// definition says.
		if (!indexDef.isAttributeIndex())
			apply(transaction, node);
	}

	/**
	 * No setup or cleanup is needed, because all the work is done node by node in apply.
	 */
	@Override
	public void begin(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public void end(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public void fail(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public void beginSubtree(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public void endSubtree(final XTCtransaction transaction) throws DocumentException {
	}

	@Override
	public <T extends E> void startElement(final XTCtransaction transaction, final T node) throws DocumentException {
	}

	@Override
	public <T extends E> void endElement(final XTCtransaction transaction, final T node) throws DocumentException {
	}

	@Override
	public <T extends E> void comment(final XTCtransaction transaction, final T node) throws DocumentException {
	}

	@Override
	public <T extends E> void processingInstruction(final XTCtransaction transaction, final T node)
			throws DocumentException {
	}
}
