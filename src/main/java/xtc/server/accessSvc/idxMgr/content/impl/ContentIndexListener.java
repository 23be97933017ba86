package xtc.server.accessSvc.idxMgr.content.impl;

import xtc.server.accessSvc.idxMgr.cas.impl.CASIndexListener;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Applies inserted or deleted text and attribute nodes to a content index (the same nodes the
 * {@link ContentIndexBuilder} takes: attributes unless the index is on element content only,
 * text if the index is on all content or on element content), as a CAS index without a filter.
 */
public class ContentIndexListener<E extends PalNode<E>> extends CASIndexListener<E> {

	public ContentIndexListener(final Index index, final IndexEncoder<E> encoder, final SingleIdxDefinition idxDef,
			final ListenMode mode) {
		// The filter is null, so every node passed to apply is indexed.
		super(index, idxDef, encoder, null, mode);
	}

	@Override
	public <T extends E> void attribute(final XTCtransaction transaction, final T node) throws DocumentException {
		// isAllContent is checked first, so an all-content index takes attributes even if it is
		// also marked as element content.
		if (indexDef.isAllContent() || !indexDef.isElementContent())
			apply(transaction, node);
	}

	@Override
	public <T extends E> void text(final XTCtransaction transaction, final T node) throws DocumentException {
		if (indexDef.isAllContent() || indexDef.isAllElement())
			apply(transaction, node);
	}
}
