package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalFollowingNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * next navigation step: first child, next sibling, parent's next sibling, climb to parent
	 */
	private static enum NavDir {
		FC, NS, PNS, PPNS
	}
	
	private NavDir nextStep;
	
	/**
	 * actual constructor for compiler usage
	 * 
	 * @param context the query context
	 * @param accessOp
	 * @throws XQueryException 
	 */
	public PalFollowingNavigationalOperator(XTCxqueryContext context, QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
	}
	
	@Override
	public PalTuple getContextTuple() throws XQueryException {
		return null;
	}
	
	@Override
	public void open() throws XQueryException {
		super.open();
		nextStep = NavDir.FC;
	}

	/**
	 * Returns the next node on the following axis in document order that passes the node test, or
	 * null at the end, which also nulls currentNode. A node that fails the test is passed over, but
	 * the walk goes on from it. Example for a(b(c), d) from c: NS finds nothing and PNS yields d.
	 * From d, FC and NS find nothing, and PNS finds no sibling of a. PPNS then climbs to a, and
	 * PNS at the root ends the walk.
	 */
	private PalNode<?> findNextFollowing() throws DocumentException {
		PalNode<?> navNode = null;
		while (navNode == null || !nodeTest.evaluate(transaction, navNode)) {
			if (navNode != null) {
				currentNode = navNode;
				nextStep = NavDir.FC;
				navNode = null;
			}
			if (nextStep == NavDir.FC) {
				navNode = currentNode.getFirstChild(transaction);
				nextStep = NavDir.NS;
				continue;
			}
			if (nextStep == NavDir.NS) {
				navNode = currentNode.getNextSibling(transaction);
				nextStep = NavDir.PNS;
				continue;
			}
			if (nextStep == NavDir.PNS) {
				navNode = currentNode.getParent(transaction);
				if (navNode == null) {
					currentNode = null;
					return null;
				}
				navNode = navNode.getNextSibling(transaction);
				nextStep = NavDir.PPNS;
				continue;
			}
			if (nextStep == NavDir.PPNS) {
				currentNode = currentNode.getParent(transaction);
				if (currentNode == null) {
					currentNode = null;
					return null;
				}
				nextStep = NavDir.PNS;
			}
		}
		// A found node becomes the next starting point, so its children are visited first.
		nextStep = NavDir.FC;
		return navNode;
	}
	
	@Override
	public PalTuple getNext() throws XQueryException {
		if (contextItem == null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}
			if (!(contextItem instanceof PalNode)) {
				throw new XQueryException("palFollowingNavigationalOperator [next] cannot navigate on item of type " + contextItem.getClass().getSimpleName());
			}

			currentNode = (PalNode<?>) contextItem;
			// Starting at NS skips the context node's own children, which are descendants, not
			// following nodes.
			nextStep = NavDir.NS;
			try {
				currentNode = findNextFollowing();
				return currentNode;
			} catch (DocumentException e) {
				throw new XQueryException(e);
			}
		}
		if (currentNode == null) {
			return null;
		}
		try {
			currentNode = findNextFollowing();
			return currentNode;
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}
}
