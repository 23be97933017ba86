package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.elidxscan;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.FilteredStream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.translator.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTestFilter;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisIndexAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Produces the preceding siblings of the context node that match a name or element test, read from
 * an element index instead of by navigation. open() must run before getNext().
 */
public class PalPrecedingSiblingElIdxScanOperator  extends PalAbstractAxisIndexAccessOperator implements PalOperator {

	private Stream<? extends PalNode<?>> scanner = null;
	private String name;
	PalNode<?> contextNode;
	
	/**
	 * simple constructor
	 * 
	 * @param context
	 * @param accessOp
	 * @throws XQueryException
	 */
	public PalPrecedingSiblingElIdxScanOperator(XTCxqueryContext context, QgmAccessOp accessOp) throws XQueryException {
		super(context, accessOp);
	}

	/**
	 * constructor with explicit node test and context item provider
	 * 
	 * @param context
	 * @param nodeTest
	 * @param ciProvider
	 */
	public PalPrecedingSiblingElIdxScanOperator(XTCxqueryContext context, NodeTest nodeTest, PalTupleGenerator ciProvider) {
		super(context, nodeTest, ciProvider);
	}

	@Override
	public void open() throws XQueryException {
	    if (contextItemProvider != null) {
	    	contextItem = contextItemProvider.getContextTuple();
	    }
		
		if (contextItem == null) {
			return;
		}
		
		if (!(contextItem instanceof PalNode)) {
			throw new XQueryException("Context tuple %s is not a PalNode", contextItem);
		}
		// The index lookup needs a qualified name, so only name and element tests are accepted.
		// Wildcards are suppressed when the name is taken from the test.
		if(!(nodeTest instanceof XTCxqueryNameTest) && !(nodeTest instanceof XTCxqueryElementTest)) {
			throw new XQueryException("Cannot evaluate this operator for other test than name test: %s", nodeTest.getClass());
		}
		boolean suppressWildcard = true;
		name = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, suppressWildcard); 
		
		contextNode = (PalNode<?>) contextItem;
		try {
			// Stays -1 if no element index covers the vocabulary ID. When several indexes cover
			// it, the last one in the definition list wins.
			int indexNo= -1;
			int vocID = contextNode.getLocator().getDictionary().getVocabularyID(transaction, name);
			for(SingleIdxDefinition sid : contextNode.getLocator().get(transaction, Indexes.class).getIdxDefinitions()) {
				if(sid.isElementIndex() && sid.elementIndexContainsVocID(vocID)) {
					indexNo = sid.getID();
				}
			}
			// scan the element index starting at the parent of the context node
			scanner = contextNode.getLocator().getIndexController().openElementIndex(transaction, indexNo, vocID, contextNode.getDeweyID().getParentDeweyID(), SearchMode.GREATER_OR_EQUAL);
			// Index entries are further filtered by the full node test.
			if(nodeTest!= null) {
				scanner = new FilteredStream<PalNode<?>>(transaction, scanner, new NodeTestFilter(nodeTest));
			}
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
	}
	
	@Override
	public PalTuple getNext() throws XQueryException {
		PalNode<?> next;
		try {
			// Entries arrive in index order, starting at the parent's DeweyID. Each preceding
			// sibling is returned as soon as it is found. An entry that is either an ancestor of the
			// context node or preceding it is skipped; the loop asks hasNext() once per entry, since a
			// filtered stream moves on with each call.
			while(scanner != null && scanner.hasNext()) {
				next = scanner.next();
				if(next.isPrecedingSiblingOf(contextNode)) {
					return currentNode = next;
				}
				if(next.isAncestorOf(contextNode) || next.isPrecedingOf(contextNode)) {
					continue;
				}
				// Any other entry ends the scan. The stream is closed and dropped, so every later
				// call returns null without touching it.
				scanner.close();
				scanner = null;
				return null;
			}
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
		return null;
	}
}
