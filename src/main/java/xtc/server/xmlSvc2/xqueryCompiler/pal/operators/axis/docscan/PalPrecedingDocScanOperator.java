/*
 * Computes the preceding axis by scanning the whole document from its root in document order and
 * stopping when the scan reaches the context node. open fetches the context node and builds the
 * scan stream. That stream is narrowed by node kind and, when one is given, by the node test.
 * getNext then returns the scanned nodes that precede the context node, one per call. open must
 * run first, because a null scanner makes getNext return null.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.FilteredStream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTestFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.filter.AxisNodeTypeFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

public class PalPrecedingDocScanOperator extends PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * Set in open from the context tuple; every scanned node is compared against it.
	 */
	private PalNode<?> contextNode = null;
	private Stream<? extends PalNode<?>> scanner;

	public PalPrecedingDocScanOperator(final XTCxqueryContext context, final QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
	}

	public PalPrecedingDocScanOperator(final XTCxqueryContext context, final NodeTest nodeTest, final PalTupleGenerator ciProvider) {
		super(context, nodeTest, ciProvider);
	}

	@Override
	public void open() throws XQueryException {
		if (contextItemProvider != null)
			contextItem = contextItemProvider.getContextTuple();
		// A null context tuple leaves scanner null, so getNext returns null at once.
		if (contextItem == null) return;
		if (!(contextItem instanceof PalNode<?>))
			throw new XQueryException("Context tuple %s is not a PalNode", contextItem);
		contextNode = (PalNode<?>)contextItem;

		try {
			// The scan starts at the root of the context node's own document.
			scanner = contextNode.getLocator().getRootNode(transaction).getSubtree(transaction);
			scanner = new FilteredStream<PalNode<?>>(transaction, scanner, new AxisNodeTypeFilter());

			if (nodeTest != null)
				scanner = new FilteredStream<PalNode<?>>(transaction, scanner, new NodeTestFilter(nodeTest));
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
		// Reached only after a context node is present and its scan stream has been built.
		registerHashJoinCorrelatedInputFound();
	}

	@Override
	public PalTuple getNext() throws XQueryException {
		try {
			
			// The hasNext check here guards the first next() call; inside the loop, the check
			// below guards each later one.
			if (scanner == null || !scanner.hasNext()) return null;
			while (true) {
	
				PalNode<?> next = scanner.next();
	
				if (next.isPrecedingOf(contextNode)) {
					currentNode = next;
					return currentNode;
				}
	
				// In document order, every node before the context node either precedes it or is
				// one of its ancestors. So ancestors are skipped, and the first node that is
				// neither (the context node itself or something later) ends the scan. Example:
				// scan order root, a, a/x, b with b as context. The root is skipped, a and x are
				// returned, and b closes the stream.
				if (!next.isAncestorOf(contextNode) || !scanner.hasNext()) {
					scanner.close();
					// With scanner cleared, later calls return null without touching the closed
					// stream.
					scanner = null;
					return null;
				}
			}
		} catch(DocumentException e) {
			throw new XQueryException(e);
		}
	}

}
