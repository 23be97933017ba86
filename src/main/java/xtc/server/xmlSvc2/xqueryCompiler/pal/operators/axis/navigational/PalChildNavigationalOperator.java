/*
 * Produces the children of one context node that pass the node test, in sibling order. open
 * already finds the first matching child and sets firstEntry, so the first getNext hands that
 * child out unchanged. Each later call steps past currentNode to the next matching sibling.
 * Example: with children x, y and z, where only y and z match, the calls return y, then z, then
 * null.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalChildNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * True only between open and the first getNext, while currentNode holds a result not yet
	 * returned.
	 */
	private boolean firstEntry = false;
	
	/**
	 * actual constructor for compiler usage
	 * 
	 * @param context the query context
	 * @param accessOp
	 * @throws XQueryException 
	 */
	public PalChildNavigationalOperator(XTCxqueryContext context, QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
	}
	
	@Override
	public PalTuple getContextTuple() throws XQueryException {
		return null;
	}

	@Override
	public void open() throws XQueryException {
		if (contextItemProvider != null) {
			contextItem = contextItemProvider.getContextTuple();
		}
		
		if (contextItem == null) {
			return;
		}
		
		if (!(contextItem instanceof PalNode)) {
			throw new XQueryException("palChildNavigationalOperator [next] cannot navigate on item of type " + contextItem.getClass().getSimpleName());
		}

		currentNode = (PalNode<?>) contextItem;

		try {
			currentNode = currentNode.getFirstChild(transaction);
			// If no child matches, currentNode ends null and the first getNext returns null.
			// nodeTest must be set, because it is evaluated directly.
			while(currentNode != null && !nodeTest.evaluate(transaction, currentNode)) {
				currentNode = currentNode.getNextSibling(transaction);
			}
			firstEntry  = true;
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}
	
	@Override
	public PalTuple getNext() throws XQueryException {
		if(firstEntry) {
			firstEntry = false;
			return currentNode;
		}
		// Once the siblings run out, every later call returns null.
		if (currentNode == null) {
			return null;
		}
		
		try {
			currentNode = currentNode.getNextSibling(transaction);
			while(currentNode != null && !nodeTest.evaluate(transaction, currentNode)) {
				currentNode = currentNode.getNextSibling(transaction);
			}
			return currentNode;
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}
}
