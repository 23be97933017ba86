package xtc.server.accessSvc.idxMgr.path.impl;

import xtc.server.accessSvc.idxMgr.cas.impl.CASIndexListener;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Applies inserted or deleted elements and attributes to a path index: a node is indexed if the
 * filter (the paths of the definition) takes it.
 */
public class PathIndexListener<E extends PalNode<E>> extends CASIndexListener<E> {

	public PathIndexListener(final Index index, final SingleIdxDefinition indexDef, final ListenMode mode,
			final IndexEncoder<E> encoder, final Filter<? super E> filter) {
		super(index, indexDef, encoder, filter, mode);
	}

	/**
	 * Each element reaches the apply method of the superclass; the filter decides there whether it
	 * belongs to the index.
	 */
	@Override
	public <T extends E> void startElement(final XTCtransaction transaction, final T node) throws DocumentException {
		apply(transaction, node);
	}

	/**
	 * Text nodes are never applied, so they never enter a path index.
	 */
	@Override
	public <T extends E> void text(final XTCtransaction transaction, final T node) throws DocumentException {
	}
}
