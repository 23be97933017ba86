package xtc.server.accessSvc.idxMgr.content.impl;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Applies inserted or deleted text and attribute nodes to a content index (the same nodes the
 * {@link ContentIndexBuilder} takes: attributes unless the index is on element content only,
 * text if the index is on all content or on element content).
 */
public class ContentIndexListener<E extends PalNode<E>> implements SubtreeListener<E> {

	protected final Index index;

	protected final IndexEncoder<E> encoder;

	protected final SingleIdxDefinition idxDef;

	protected final ListenMode mode;

	public ContentIndexListener(final Index index, final IndexEncoder<E> encoder, final SingleIdxDefinition idxDef,
			final ListenMode mode) {
		this.index = index;
		this.encoder = encoder;
		this.idxDef = idxDef;
		this.mode = mode;
	}

	private void apply(final XTCtransaction transaction, final E node) throws DocumentException {
		final byte[] key;
		try {
			key = encoder.encodeKey(transaction, node);
		} catch (final NumberFormatException e) {
			// content that is no value of the key type is not indexed
			return;
		}
		final byte[] value = encoder.encodeValue(transaction, node);
		try {
			final PageID root = new PageID(idxDef.getID());
			if (mode == ListenMode.INSERT)
				index.insert(transaction, root, key, value);
			else if (mode == ListenMode.DELETE)
				index.delete(transaction, root, key, value);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public <T extends E> void attribute(final XTCtransaction transaction, final T node) throws DocumentException {
		if (idxDef.isAllContent() || !idxDef.isElementContent())
			apply(transaction, node);
	}

	@Override
	public <T extends E> void text(final XTCtransaction transaction, final T node) throws DocumentException {
		if (idxDef.isAllContent() || idxDef.isAllElement())
			apply(transaction, node);
	}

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
