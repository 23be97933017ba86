package xtc.server.accessSvc.idxMgr.path.impl;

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
 * Applies inserted or deleted elements and attributes to a path index: a node is indexed if the
 * filter (the paths of the definition) takes it.
 */
public class PathIndexListener<E extends PalNode<E>> implements SubtreeListener<E> {

	protected final Index index;

	protected final SingleIdxDefinition indexDef;

	protected final ListenMode mode;

	protected final IndexEncoder<E> encoder;

	protected final Filter<? super E> filter;

	public PathIndexListener(final Index index, final SingleIdxDefinition indexDef, final ListenMode mode,
			final IndexEncoder<E> encoder, final Filter<? super E> filter) {
		this.index = index;
		this.indexDef = indexDef;
		this.mode = mode;
		this.encoder = encoder;
		this.filter = filter;
	}

	protected void apply(final XTCtransaction transaction, final E node) throws DocumentException {
		if (filter != null && !filter.filter(transaction, node))
			return;
		try {
			final PageID root = new PageID(indexDef.getID());
			final byte[] key = encoder.encodeKey(transaction, node);
			final byte[] value = encoder.encodeValue(transaction, node);
			if (mode == ListenMode.INSERT)
				index.insert(transaction, root, key, value);
			else if (mode == ListenMode.DELETE)
				index.delete(transaction, root, key, value);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public <T extends E> void startElement(final XTCtransaction transaction, final T node) throws DocumentException {
		apply(transaction, node);
	}

	@Override
	public <T extends E> void attribute(final XTCtransaction transaction, final T node) throws DocumentException {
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
	public <T extends E> void endElement(final XTCtransaction transaction, final T node) throws DocumentException {
	}

	@Override
	public <T extends E> void text(final XTCtransaction transaction, final T node) throws DocumentException {
	}

	@Override
	public <T extends E> void comment(final XTCtransaction transaction, final T node) throws DocumentException {
	}

	@Override
	public <T extends E> void processingInstruction(final XTCtransaction transaction, final T node)
			throws DocumentException {
	}
}
