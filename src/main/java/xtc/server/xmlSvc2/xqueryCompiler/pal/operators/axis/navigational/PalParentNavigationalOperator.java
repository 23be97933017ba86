package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Returns the parent of the context node when it passes the node test.
 */
public class PalParentNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * actual constructor for compiler usage
	 * 
	 * @param context the query context
	 * @param accessOp
	 * @throws XQueryException 
	 */
	public PalParentNavigationalOperator(XTCxqueryContext context, QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
	}
	
	/**
	 * simple constructor for internally construction of operators
	 * 
	 * @param context the query context
	 * @param nodeTest a nodetest to filter unwanted results
	 */
	public PalParentNavigationalOperator(XTCxqueryContext context, NodeTest nodeTest, PalTupleGenerator ciProvider) {
		super(context, nodeTest, ciProvider);
	}
	
	@Override
	public PalTuple getContextTuple() throws XQueryException {
		return null;
	}

	@Override
	public PalTuple getNext() throws XQueryException {
		if(contextItem == null) {
	    	contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}
			if (!(contextItem instanceof PalNode)) {
				throw new XQueryException("Context tuple %s is not a PalNode", contextItem);
			}
			currentNode = (PalNode<?>) contextItem;
		}
		// the parent axis holds at most one node: the walk ends after the first step
		if (currentNode == null || currentNode != contextItem) {
			return null;
		}
		try {
			currentNode = currentNode.getParent(transaction);
			// At the root there is no parent. That case and a parent failing the test both yield
			// null.
			if (currentNode == null) {
				return null;
			}
			if (!nodeTest.evaluate(transaction, currentNode)) {
				return null;
			}
			return currentNode;
		} catch (DocumentException e) {
			throw new XQueryException("Could not access parent of context node %s: %s", contextItem, e);
		}
	}
}
