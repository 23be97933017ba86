/*
 * Produces the ancestors of one context node that pass the node test, nearest first, and can start
 * with the node itself. The context item is fetched from the provider on the first getNext call.
 * After that, currentNode holds the position between calls, so each call resumes one step above
 * the last node returned. The walk ends once getParent yields null.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalAncestorNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * When true, the context node is tested first and may be returned before any ancestor.
	 */
	private boolean self;
	
	/**
	 * actual constructor for compiler usage
	 * 
	 * @param context the query context
	 * @param accessOp
	 * @throws XQueryException 
	 */
	public PalAncestorNavigationalOperator(XTCxqueryContext context, QgmAccessOp accessOp, boolean self) throws XQueryException {
		super(context, accessOp);
		this.self = self;
	}
	
	/**
	 * simple constructor for internally construction of operators
	 * 
	 * @param context the query context
	 * @param nodeTest a nodetest to filter unwanted results
	 */
	public PalAncestorNavigationalOperator(XTCxqueryContext context, NodeTest nodeTest, PalTupleGenerator ciProvider, boolean self) {
		super(context, nodeTest, ciProvider);
		this.self = self;
	}

	@Override
	public PalTuple getNext() throws XQueryException {
		// A null contextItem marks the first call; the provider must be set here, since it is
		// called directly.
		if (contextItem == null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			}
			if (!(contextItem instanceof PalNode)) {
				throw new XQueryException("PalAncestorNavigationalOperator [next] cannot navigate on item of type " + contextItem.getClass().getSimpleName());
			}
			currentNode = (PalNode<?>) contextItem;
			
			// If the context node passes, it is returned and the next call climbs from it; if it
			// fails, this same call goes on to its parents.
			if(self) {
			    try {
					if(nodeTest.evaluate(transaction, currentNode)) {
				    	return currentNode;
				    }
				} catch (DocumentException e) {
					throw new XQueryException(e);
				}
			}
			
			// a document node has no ancestors
			if (currentNode.getType() == XTCnode.NODETYPE_DOCUMENT) {
				return null;
			}
		}
		while (true) {
			// Reached once getParent has returned null, so every later call also returns null.
			if (currentNode == null) {
				return null;
			}
			try {
				currentNode = currentNode.getParent(transaction);
				if (currentNode != null && nodeTest.evaluate(transaction, currentNode)) {
					return currentNode;
				}
			} catch (DocumentException e) {
				throw new XQueryException(e);
			}
		}
	}
}
