package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Base class for cursors which allow to jump in the candidate list. This class takes as input the
 * document in which the jump should occur and a predicate expression containing the jump
 * conditions. This class automatically loads the DocumentRootID to navigate to the beginning of the
 * document.
 * 
 */
public abstract class TwigOptJumpCursor extends AbstractTwigOptCursor {

	private static final boolean debug = false;

	// Dewey ID of the document root
	protected XTCdeweyID docRootID;

	// The predicate which this cursor should jump for
	protected PalExpression predicate;

	// Transaction and document used for navigating
	protected XTCtransaction transaction;
	protected Locator<?> document;

	public TwigOptJumpCursor(XTCxqueryContext xqueryCtx, Locator<?> document,
			PalExpression predicate) throws PalException {
		super(xqueryCtx);

		this.predicate = predicate;
		this.transaction = xqueryCtx.getTransaction();
		this.document = document;

		try {
			// The root ID is resolved once, at construction, and reused by every scan from the
			// document start.
			docRootID = ((PalNode<?>) document.getRootNode(transaction)).getDeweyID();
		} catch (DocumentException e) {
			throw new PalException(e);
		}
	}

	@Override
	public void setToFirst() throws XQueryException {
		// This only resets the flag. Positioning is done by setToFirstByScan or
		// setToFirst(subtreeRoot).
		setFulfillsConstraints(false);
	}

	/**
	 * Slow navigation to give the cursor the first node
	 * 
	 * @throws XQueryException
	 */
	public void setToFirstByScan() throws XQueryException {
		setFulfillsConstraints(false);
		// Starts from the document root in virtual mode, with no node position given.
		forwardTo(null, true, docRootID);
	}

	/**
	 * Fast navigation to give the cursor the first node
	 */
	public void setToFirst(PalNode<?> subtreeRoot) throws XQueryException {
		setFulfillsConstraints(false);
		// Positions under subtreeRoot in virtual mode. Passing null as rootID leaves the position
		// to the subclass.
		forwardTo(subtreeRoot, true, null);
	}

	@Override
	public void forwardTo(PalNode<?> pos) throws XQueryException {
		setFulfillsConstraints(false);
		// Keeps the cursor's current virtual or materialized mode, unlike the setToFirst variants,
		// which force virtual.
		forwardTo(pos, virtual, null);
	}

	/**
	 * another, internal forward method used by setToFirstByScan(), setToFirst(subtreeRoot) and
	 * forwardTo(pos)
	 * 
	 * the virtual flag selects the mode (virtual or materialized); a non-null rootID is a position
	 * already computed by the caller
	 */
	protected abstract void forwardTo(PalNode<?> pos, boolean virtualFlag, XTCdeweyID rootID)
			throws XQueryException;

	@Override
	public abstract String toDotString() throws PalException;

	@Override
	public boolean isJumping() {
		return true;
	}
}
