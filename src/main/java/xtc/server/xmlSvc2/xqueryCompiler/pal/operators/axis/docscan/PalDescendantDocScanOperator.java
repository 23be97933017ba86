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

/**
 * Implements the descendant-axis with a document scan.
 */
public class PalDescendantDocScanOperator extends PalAbstractAxisAccessOperator
	implements PalOperator {

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Whether the scan start node itself is included (descendant-or-self)
	 */
	private boolean self;

	/**
	 * Scanning the descendants for a first access and properties
	 */
	private Stream<? extends PalNode<?>> scanner;

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Constructors and Factories
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Accesses the descendants given an axis specification
	 * Decide whether to access the self - or not
	 * @param context
	 * @param accessOp
	 * @param self
	 * @throws XQueryException 
	 */
	public PalDescendantDocScanOperator(final XTCxqueryContext context,
			final QgmAccessOp accessOp, final boolean self)
			throws XQueryException {
		super(context, accessOp);
		// Decides whether the start of the scan is itself returned.
		this.self = self;
	}
	
	/**
	 * Accesses the descendants given a axis specification and the subtree def.
	 * Decide whether to access the self - or not
	 * TODO: do not allow select on any attribute nodes
	 * @param context
	 * @param nodeTest
	 * @param contextItemProvider
	 * @param self
	 * @throws XQueryException 
	 */
	public PalDescendantDocScanOperator(final XTCxqueryContext context,
			final NodeTest nodeTest, final PalTupleGenerator contextItemProvider, final boolean self)
			throws XQueryException {
			super(context, nodeTest, contextItemProvider);
			this.self = self;
	}
	
	/**
	 * An additional constructor which omits the input tuple generator
	 * @param context
	 * @param nodeTest
	 * @param self
	 * @param contextItem
	 */
	public PalDescendantDocScanOperator(final XTCxqueryContext context,
		final NodeTest nodeTest,
		final boolean self,
		PalNode<?> contextItem){
		super(context, nodeTest, null);
		this.self = self;
		// With no provider, open keeps this node as the context item. A provider would overwrite
		// it.
		super.contextItem = contextItem;
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// PalAbstractAxisAccessOperator Methods
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Opens the descendant or self access operator.
	 * If an input provider exists, it asks the input provider for the next item.
	 * @throws XQueryException
	 */
	@Override
	public void open() throws XQueryException {
		if (contextItemProvider != null) {
			contextItem = contextItemProvider.getContextTuple();
		}
		if (contextItem == null) {
			return;
		}
		if (!(contextItem instanceof PalNode<?>)) {
			throw new XQueryException("Context tuple %s is not a PalNode",contextItem);
		}
		PalNode<?> contextNode = (PalNode<?>)contextItem;
		
		try {
			if(contextNode.isDocumentOf(contextNode)){
				// scan the whole document: the scan starts at the root node of the document
				contextNode = contextNode.getLocator().getRootNode(transaction);
			}
			// the scan covers the subtree of the context item (of the root node for a document
			// node); the type filter and the node test narrow it
			scanner = contextNode.getSubtree(transaction);
			
			// skip the start node itself unless self is requested; the root node scanned for a
			// document node is a descendant of it and stays
			if(!this.self && contextNode == contextItem){
				// The skip must run on the raw stream before any filter is wrapped around it.
				// Afterwards, next() would drop the first node that passed the filters instead of
				// the start node. The hasNext guard leaves an empty subtree as is.
				if(this.scanner.hasNext()){
					this.scanner.next();
				}
			}
			// strip document and root node such that we only select components nodes
			this.scanner = new FilteredStream<>(this.transaction, this.scanner, new AxisNodeTypeFilter());
			// optionally strip out nodes regarding to a node test
			if(this.nodeTest != null){
				// The node test is applied after the type filter, so a node must pass both.
				this.scanner = new FilteredStream<>(this.transaction, this.scanner, new NodeTestFilter(this.nodeTest));
			}	
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
		// Reached only when a node context item was found and the scanner was built.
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
			// A null scanner means open found no context node. That reads as an empty result.
			if(this.scanner == null || !this.scanner.hasNext()){
				return null;
			}
			this.currentNode = this.scanner.next();
			return this.currentNode;
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}
}
