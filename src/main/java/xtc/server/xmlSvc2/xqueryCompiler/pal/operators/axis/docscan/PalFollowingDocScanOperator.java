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

/**
 * Implements the following-axis with a document scan.
 */
public class PalFollowingDocScanOperator extends PalAbstractAxisAccessOperator
	implements PalOperator {

	// /////////////////////////////////////////////////////////////////////////////////////////
	// Enumerations
	// /////////////////////////////////////////////////////////////////////////////////////////

	private enum NavDir {
		/**
		 * Steps run FC, NS, PNS, then alternate PPNS and PNS while climbing. Each node found
		 * resets the step to FC.
		 */
		FC,    // first child
		NS,    // next sibling 
		PNS,   // parent next sibling
		PPNS   // move up to the parent, then parent next sibling
	}
	
	// /////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Test function to filter nodes 
	 */
	private final NodeTestFilter filter;

	/**
	 * Next navigation step of the document order traversal
	 */
	private NavDir nextStep;


	// /////////////////////////////////////////////////////////////////////////////////////////
	// Constructors and Factories
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Accesses the following nodes given an axis specification 
	 * @param context
	 * @param accessOp
	 * @throws XQueryException 
	 */
	public PalFollowingDocScanOperator(final XTCxqueryContext context,
			final QgmAccessOp accessOp)
			throws XQueryException {
		super(context, accessOp);
		// This constructor sets no filter, so every following node is returned.
		this.filter = null;
	}
	
	/**
	 * Accesses the following nodes given a node test and a context item provider.
	 * @param context
	 * @param nodeTest
	 * @param ciProvider
	 */
	public PalFollowingDocScanOperator(final XTCxqueryContext context,
			final NodeTest nodeTest, final PalTupleGenerator ciProvider){
			super(context, nodeTest, ciProvider);
			// With no node test the filter stays null and getNext returns every following node.
			this.filter = (nodeTest!=null)?(new NodeTestFilter(nodeTest)):(null);
	}

	// /////////////////////////////////////////////////////////////////////////////////////////
	// PalOperator Methods
	// /////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Opens the operator and resets the navigation to the first child step.
	 * @throws XQueryException
	 */
	@Override
	public void open() throws XQueryException {
		// After super.open the step is FC. getNext switches to NS when it takes a new context
		// item, so the context node's own descendants are skipped, while descendants of returned
		// nodes are not.
		super.open();
		// start to access first children after opening
		this.nextStep = NavDir.FC;
		registerHashJoinCorrelatedInputFound();

	}	
	
	/**
	 * Identifies the next following node in document order
	 * given the latest accessed one.
	 * Returns null if no more following nodes exist.
	 * 
	 * returnNode := null
	 * do while returnNode == null
	 * lookInDirection(nextStep)
	 * if nextStep || FC
	 * 	next FC
	 * if nextStep || NS
	 * 	next NS
	 * if nextStep || PNS
	 * 	next PNS
	 * if nextStep || PPNS
	 * 	next PPNS
	 * 
	 * @return the next following node in document order
	 * @throws DocumentException
	 */
	
	private PalNode<?> findNextFollowing () throws DocumentException{

		// temporary node used during navigation
		PalNode<?> navNode = null;
		//look while there are possible following nodes to be found
		while (navNode == null ){
			// look for the first child
			if(this.nextStep == NavDir.FC) {
				// In document order, a returned node's first child comes right after it. If there
				// is none, navNode stays null and the loop tries NS.
				navNode = this.currentNode.getFirstChild(this.transaction);
				this.nextStep = NavDir.NS;
			}else
				// look for the next sibling
				if (this.nextStep == NavDir.NS) {
					navNode = this.currentNode.getNextSibling(this.transaction);
					this.nextStep = NavDir.PNS;
				}else
				// look for the parent next sibling
					if (this.nextStep == NavDir.PNS) {
						// No parent means the top of the tree was passed. currentNode is cleared
						// so every later getNext returns null.
						navNode = this.currentNode.getParent(this.transaction);
						if(navNode == null){
							this.currentNode = null;
							return null;
						}
						// Example for r(a(b(c)), d) after returning c: FC and NS find nothing, and
						// PNS finds b's next sibling null. PPNS moves currentNode to b, and the
						// next PNS yields a's next sibling d.
						navNode = navNode.getNextSibling(this.transaction);
						this.nextStep = NavDir.PPNS;
					}else
					// move up to the parent to look for the parents parent next sibling
						if (this.nextStep == NavDir.PPNS) {
							// Climbing changes currentNode itself. getNext overwrites it with the
							// found node, so the climb does not leak into the next call.
							this.currentNode = this.currentNode.getParent(this.transaction);
							if(this.currentNode == null){
								this.currentNode = null;
								return null;
							}
							this.nextStep = NavDir.PNS;
						}
		}
		// end loop in findNextFollowing
		this.nextStep = NavDir.FC;
		// The step was reset to FC just above, so the next call looks into the returned node's
		// children first.
		return navNode;

	}



	/**
	 * Returns the next following item in document order with respect to the current
	 * context node of this operator or <code>null</code> if no XQueryItem exist.
	 * 
	 * Walks through the FC - NS - PNS - PPNS steps 
	 * and applies the filter.
	 * 
	 * @return the following node.
	 */
	@Override
	public PalTuple getNext() throws XQueryException {
		// without a context item, fetch one from the input provider
		if(this.contextItem == null) {
			// Get the context item from the input provider
			this.contextItem = this.contextItemProvider.getContextTuple();
			// An empty provider ends the output.
			if(this.contextItem == null) {
				return null;
			}
			// Navigation needs a node. Any other item type is rejected.
			if(!(this.contextItem instanceof PalNode<?>)) {
				throw new XQueryException(
						"palFollowingNavigationalOperator [next] cannot navigate on item of type " + this.contextItem.getClass().getSimpleName());
			}
			// set the context item as starting point for getting the next following nodes
			this.currentNode = (PalNode<?>)this.contextItem;
			// following nodes exclude descendants, so start with the next sibling
			this.nextStep = NavDir.NS;
	
			// The first result for a context item starts at NS, skipping its descendants. Later
			// calls continue from the returned node with FC.
			try {
				// Try to get the first matching following node of the context node
				this.currentNode = findNextFollowing();
				if(this.filter != null){
					// Nodes for which the filter returns true are skipped. The loop stops at the
					// first node it returns false for, or at the end of the document.
					while(this.currentNode != null && this.filter.filter(this.transaction, this.currentNode)){
						this.currentNode = findNextFollowing();
					}
				}
				// contextItem stays set, so later calls take the else branch and continue from
				// currentNode. Only one context item is processed here.
				return this.currentNode;
			} catch (DocumentException e) {
				throw new XQueryException(e);
			}
		} else {
			// currentNode is null once the traversal has ended or nothing matched. Every later
			// call then returns null.
			if(this.currentNode == null) {
				//no more following nodes
				return null;
			}else{
				try {
					this.currentNode = findNextFollowing();
					if(this.filter != null){
						while(this.currentNode != null && this.filter.filter(this.transaction, this.currentNode)){
							this.currentNode = findNextFollowing();
						}
					}
					return this.currentNode;
				} catch (DocumentException e) {
					throw new XQueryException(e);
				}
			}
		}// else
	}
}
