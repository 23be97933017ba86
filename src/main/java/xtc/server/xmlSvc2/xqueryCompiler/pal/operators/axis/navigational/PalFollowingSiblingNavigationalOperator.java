package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Returns the following siblings of the context node, one per getNext() call.
 */
public class PalFollowingSiblingNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * actual constructor for compiler usage
	 * 
	 * @param context the query context
	 * @param accessOp
	 * @throws XQueryException 
	 */
	public PalFollowingSiblingNavigationalOperator(XTCxqueryContext context, QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
	}
	
	@Override
	public PalTuple getContextTuple() throws XQueryException {
		return null;
	}
	
	@Override
	public PalTuple getNext() throws XQueryException {
		// A null context item marks the first call, which starts from the context node itself.
		if (contextItem == null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}
			if (!(contextItem instanceof PalNode)) {
				throw new XQueryException("palFollowingSiblingNavigationalOperator [next] cannot navigate on item of type " + contextItem.getClass().getSimpleName());
			}
			currentNode = (PalNode<?>) contextItem;
		}
		if (currentNode == null) {
			return null;
		}
		try {
			// Each call steps to the next sibling that passes the node test. After the last sibling
			// currentNode stays null, and later calls return null.
			currentNode = currentNode.getNextSibling(transaction);
			while (currentNode != null && !nodeTest.evaluate(transaction, currentNode)) {
				currentNode = currentNode.getNextSibling(transaction);
			}
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
		return currentNode;
	}
}
