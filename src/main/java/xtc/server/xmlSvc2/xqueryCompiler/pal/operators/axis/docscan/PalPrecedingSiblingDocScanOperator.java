/*
 * Walks the preceding-sibling axis of one context node by stepping through previous siblings, one
 * per getNext call, so results come in reverse document order. The context node is fetched from
 * the context-item provider on the first call and kept in contextItem. currentNode holds the last
 * sibling returned, and each call steps back from it. Siblings that the filter marks are skipped,
 * and null ends the sequence.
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

public class PalPrecedingSiblingDocScanOperator extends PalAbstractAxisAccessOperator implements PalOperator {

	/**
	 * Null when no node test applies, and always null for the QgmAccessOp constructor; then no
	 * sibling is skipped here.
	 */
	private final NodeTestFilter filter;
	
	/**
	 * <p>Instantiates a new PalPrecedingSiblingDocScanOperator for a given context and a given 
	 * {@link QgmAccessOp}.</p>
	 * @param context the XQueryContext defining important metadata
	 * @param accessOp Defining information for the axis and nodetest to be filtered
	 */
	public PalPrecedingSiblingDocScanOperator(final XTCxqueryContext context, final QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
		filter = null;
	}

	public PalPrecedingSiblingDocScanOperator(final XTCxqueryContext context, final NodeTest nodeTest, final PalTupleGenerator ciProvider) {
		super(context, nodeTest, ciProvider);
		// A null node test leaves the filter null, so every previous sibling is returned.
		filter = nodeTest != null ? new NodeTestFilter(nodeTest) : null;
	}

	@Override
	public PalTuple getNext() throws XQueryException {
		// Only the first call fetches the context tuple; later calls step back from currentNode.
		if (contextItem == null) {
			contextItem = contextItemProvider.getContextTuple();
			if (contextItem == null) {
				return null;
			} else if (!(contextItem instanceof PalNode<?>))
				throw new XQueryException("palPreviousSiblingNavigationalOperator [next] cannot navigate on item of type "
																		+ contextItem.getClass().getSimpleName());
			currentNode = ((PalNode<?>)contextItem);
		}
		// Null once the first sibling has been passed, so every later call returns null.
		if (currentNode == null) return null;
		try {
			currentNode = currentNode.getPreviousSibling(transaction);
			if (filter != null) {
				// A true result from the filter means skip. Example: siblings A, B, C with C as
				// context and B rejected; the first call returns A and the next returns null.
				while (currentNode != null && filter.filter(transaction, currentNode))
					currentNode = currentNode.getPreviousSibling(transaction);
			}
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
		return currentNode;
	}

}
