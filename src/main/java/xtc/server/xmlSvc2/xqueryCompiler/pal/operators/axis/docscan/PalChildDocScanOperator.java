package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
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

/**
 * Implements the child-axis with a document scan.
 */
public class PalChildDocScanOperator extends PalAbstractAxisAccessOperator
	implements PalOperator {

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Scanning the children for a first access and properties
	 */
	private Stream<? extends PalNode<?>> scanner;

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Constructors and Factories
	// /////////////////////////////////////////////////////////////////////////////////////////

	public PalChildDocScanOperator(final XTCxqueryContext context,
			final QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
	}
	
	public PalChildDocScanOperator(final XTCxqueryContext context,
			final NodeTest nodeTest, final PalTupleGenerator tupGen){
		super(context, nodeTest, tupGen);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// PalAbstractAxisAccessOperator Methods
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Opens the child-axis access operator.
	 * If an input provider exists, it asks the input provider for the next item
	 * @throws XQueryException
	 */
	@Override
	public void open() throws XQueryException {
		// A provider, when present, overrides a context item that was set earlier.
		if (contextItemProvider != null) {
			contextItem = contextItemProvider.getContextTuple();
		}
		// Returning here leaves scanner unchanged. If open has never found a context node, scanner
		// stays null and getNext reports no items.
		if (contextItem == null) {
			return;
		}
		if (!(contextItem instanceof PalNode<?>)) {
			throw new XQueryException("Context tuple %s is not a PalNode",contextItem);
		}
		PalNode<?> contextNode = (PalNode<?>)contextItem;

		try {
			scanner = contextNode.getChildren(transaction);
			// Without a node test every child is returned. With one, the filtered stream replaces
			// the raw one, so getNext only sees children that pass it.
			if(this.nodeTest != null){
				scanner = new FilteredStream<>(this.transaction, scanner, new NodeTestFilter(this.nodeTest));
			}
		} catch (DocumentException e) {
			// Storage errors are rethrown as XQueryException, the only checked exception open
			// declares.
			throw new XQueryException(e);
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
		try {
			// A null scanner means no context node was found, which reads as an empty result
			// rather than an error.
			if(this.scanner == null || !this.scanner.hasNext()){
				return null;
			}
			// currentNode is kept in step with the item just returned.
			this.currentNode = this.scanner.next();
			return this.currentNode;
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}
}
