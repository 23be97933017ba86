/*
 * Produces the nodes in the subtree of one context node that pass the node test, with or without
 * the context node itself. open builds a subtree stream from the node and drops its first entry
 * unless self is set. It then wraps the rest in a node-test filter, and getNext drains that stream
 * one node per call. The second constructor takes the context node directly instead of a provider.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.FilteredStream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTestFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalDescendantNavigationalOperator  extends PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * When true, the context node itself may be returned along with its descendants.
	 */
	private boolean self;
	
	/**
	 * scanner for the subtree
	 */
	private Stream<? extends PalNode<?>> scanner;
	
	/**
	 * actual constructor for compiler usage
	 * 
	 * @param context the query context
	 * @param accessOp
	 * @throws XQueryException 
	 */
	public PalDescendantNavigationalOperator(XTCxqueryContext context, QgmAccessOp accessOp, boolean self) throws XQueryException {
		super(context, accessOp);
		this.self = self;
	}
	
	/**
	 * simple constructor for internally construction of operators
	 * 
	 * @param context the query context
	 * @param nodeTest a nodetest to filter unwanted results
	 */
	public PalDescendantNavigationalOperator(XTCxqueryContext context, NodeTest nodeTest, boolean self, PalNode<?> contextItem) {
		// With a null provider, open keeps the context item set on the next line instead of
		// replacing it.
		super(context, nodeTest, null);
		this.self = self;
		this.contextItem = contextItem;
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
		
		if (! (contextItem instanceof PalNode)) {
			throw new XQueryException("Context tuple %s is not a PalNode", contextItem);
		}
		PalNode<?> contextNode = (PalNode<?>) contextItem;
		try {
			scanner = contextNode.getSubtree(transaction);
			// skip the context node itself unless the self axis is included
			if(!self && scanner.hasNext()) {
				// The skip happens before the filter is added, so it drops the raw first entry;
				// skipping after filtering would drop the first match instead.
				scanner.next();
			}
			// Without a node test, every remaining subtree node is returned.
			if(nodeTest!= null) {
				scanner = new FilteredStream<PalNode<?>>(transaction, scanner, new NodeTestFilter(nodeTest));
			}
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}
	
	
	@Override
	public PalTuple getNext() throws XQueryException {
		try {
			// Null when open found no context item and built no stream, or when the stream is
			// exhausted.
			if (scanner == null || !scanner.hasNext()) {
				return null;
			}
			return scanner.next();
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}
}
