package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * A simple non-jumping cursor, behaviour same as AbstractTwigOptCursor
 */
public class VirtualTwigOptCursor extends AbstractTwigOptCursor {

	public VirtualTwigOptCursor(XTCxqueryContext xqueryCtx) {
		super(xqueryCtx);
	}

	@Override
	public void setToFirst() throws XQueryException {
		setFulfillsConstraints(false);

		// Nodes of this cursor are always taken virtually
		virtual = true;
	}

	@Override
	public void forwardTo(PalNode<?> pos) throws XQueryException {
		setFulfillsConstraints(false);
		// pos is taken as given, null included, with no check against constraints.
		currentNode = pos;
	}
}
