package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Implements the attribute-axis with a document scan.
 */
public class PalAttributeDocScanOperator extends PalAbstractAxisAccessOperator
	implements PalOperator {

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Holds the matching attributen after a call to open
	 */
	PalTuple attribute;

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////////////////////////////////////

	public PalAttributeDocScanOperator(final XTCxqueryContext context,
			final NodeTest nodeTest, final PalTupleGenerator tupGen){
		super(context, nodeTest, tupGen);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// PalAbstractAxisAccessOperator Methods
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Opens the attribute-axis access operator.
	 * If an input provider exists, it asks the input provider for the next item
	 * @throws XQueryException
	 */
	@Override
	public void open() throws XQueryException {
		// When a provider exists it replaces any context item set earlier. Without one, the item
		// already held is used.
		if (contextItemProvider != null) {
			contextItem = contextItemProvider.getContextTuple();
		}
		// With no context item, attribute is left as it was, so getNext only returns something if
		// an attribute is still pending.
		if (contextItem == null) {
			return;
		}
		// Only nodes can have attributes, so any other context item is rejected.
		if (!(contextItem instanceof PalNode<?>)) {
			throw new XQueryException("Context tuple %s is not a PalNode",contextItem);
		}
		PalNode<?> contextNode = (PalNode<?>)contextItem;

		try {
			// look up the attribute named by the node test at the context node
			attribute = (PalTuple) contextNode.getAttribute(transaction, nodeTest.toString());
		} catch (DocumentException e) {
			throw new XQueryException("Attribute lookup failed: %s", e);
		}
		registerHashJoinCorrelatedInputFound();

	}

	/**
	 * Returns the next navigated item.
	 *
	 * @return The next navigated item or <code>null</code> if no more items exist.
	 * @throws XQueryException if the retrieval of the next item fails
	 */
	@Override
	public PalTuple getNext() throws XQueryException {
		// Each open yields at most one tuple. The attribute is handed out once and then cleared,
		// so the second call returns null.
		if(attribute == null) {
			return null;
		}
		PalTuple result = attribute;
		// TODO: do we ever need to call next() more than once on an attribute?
		attribute = null;
		return result;
	}
}
