/*
 * Walks the following-sibling axis of one context node, returning one sibling per getNext call in
 * document order. The context node comes from the context-item provider on the first call and is
 * kept in contextItem. After that, currentNode holds the last sibling returned, and each call
 * moves on from there. Siblings that the filter marks are skipped, and a null result ends the
 * sequence.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import xtc.server.nodeSvc.DocumentException;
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

public class PalFollowingSiblingDocScanOperator extends PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * Null when the operator is built from a QgmAccessOp; then this operator skips no sibling.
	 */
	private final NodeTestFilter filter;
	
	/**
	 * <p>Instantiates a new PalFollowingSiblingDocScanOperator for a given context and a given 
	 * {@link QgmAccessOp}.</p>
	 * @param context the XQueryContext defining important metadata
	 * @param accessOp Defining information for the axis and nodetest to be filtered
	 */
	public PalFollowingSiblingDocScanOperator(final XTCxqueryContext context, final QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
		filter = null;
	}
	
	public PalFollowingSiblingDocScanOperator(final XTCxqueryContext context, final NodeTest nodeTest, final PalTupleGenerator ciProvider) {
		super(context, nodeTest, ciProvider);
		filter = new NodeTestFilter(nodeTest);
	}

	@Override
	public PalTuple getNext() throws XQueryException {
		// Only the first call fetches the context tuple; later calls reuse contextItem, so one
		// instance serves one context node.
		if (contextItem == null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			} else if (!(contextItem instanceof PalNode<?>))
				throw new XQueryException("palFollowingSiblingNavigationalOperator [next] cannot navigate on item of type "
																		+ contextItem.getClass().getSimpleName());
			currentNode = ((PalNode<?>)contextItem);
		}
		try {
			// Once the last sibling has been passed, currentNode stays null, so every further call
			// returns null.
			if (currentNode == null) return null;
			currentNode = currentNode.getNextSibling(transaction);
			if (filter != null) {
				// A true result from the filter means skip. Example: siblings A, B (context), C, D
				// with C rejected; the first call returns D and the next returns null.
				while (currentNode != null && filter.filter(transaction, currentNode))
					currentNode = currentNode.getNextSibling(transaction);
			}
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
		return currentNode;
	}

}
