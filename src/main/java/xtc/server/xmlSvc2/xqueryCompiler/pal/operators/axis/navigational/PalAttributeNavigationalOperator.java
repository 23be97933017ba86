/*
 * Produces the attribute nodes of one context node that pass the node test. open fetches the
 * context item and asks the node for its attribute stream. When a node test exists, open wraps
 * that stream in a filtering stream, and getNext then drains it one node per call. open must run
 * before getNext, because getNext only reads the stream that open built.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.FilteredStream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTestFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalAttributeNavigationalOperator extends PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * actual constructor for compiler usage
	 * 
	 * @param context the query context
	 * @param accessOp
	 * @throws XQueryException 
	 */
	public PalAttributeNavigationalOperator(XTCxqueryContext context, QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
	}

	/**
	 * simple constructor for internally construction of operators
	 * 
	 * @param context the query context
	 * @param nodeTest a nodetest to filter unwanted results
	 */
	public PalAttributeNavigationalOperator(XTCxqueryContext context, NodeTest nodeTest, PalTupleGenerator ciProvider) {
		super(context, nodeTest, ciProvider);
	}
	
	/**
	 * Returns no context tuple to operators that ask this one for it.
	 */
	@Override
	public PalTuple getContextTuple() throws XQueryException {
		return null;
	}
	
	
	@Override
	public void open() throws XQueryException {
	    // A tuple from the provider replaces any context item set before.
	    if (contextItemProvider != null) {
	    	contextItem = contextItemProvider.getContextTuple();
	    }
		
		// With no context item no stream is built, so getNext returns null while scanner is null.
		if (contextItem == null) {
			return;
		}
		
		if (!(contextItem instanceof PalNode)) {
			throw new XQueryException("palChildNavigationalOperator [next] cannot navigate on item of type " + contextItem.getClass().getSimpleName());
		}
		PalNode<?> contextNode = (PalNode<?>) contextItem;

		try {
			scanner = contextNode.getAttributes(transaction);
			// Without a node test, every attribute is returned.
			if(nodeTest != null) {
				scanner = new FilteredStream<PalNode<?>>(transaction, scanner, new NodeTestFilter(nodeTest));
			}
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}
	
	@Override
	public PalTuple getNext() throws XQueryException {
		try {
			// A missing stream and an exhausted one both end the result with null.
			if (scanner == null || !scanner.hasNext()) {
				return null;
			}
			return scanner.next();
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}
}
