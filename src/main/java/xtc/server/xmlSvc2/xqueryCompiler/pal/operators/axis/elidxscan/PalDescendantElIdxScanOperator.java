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
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTestFilterExtended;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryElementTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalExtendedNodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisIndexAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Descendant or descendant-or-self step over an element index, chosen by the self flag. The scan
 * starts at the context node's DeweyID, inclusive with self only. It ends at the first entry that
 * is no longer inside the context node's subtree.
 */
public class PalDescendantElIdxScanOperator extends PalAbstractAxisIndexAccessOperator implements PalOperator {
    private Stream<? extends PalNode<?>> scanner = null;
    private boolean self;
    private String name;
    PalNode<?> contextNode;

    public PalDescendantElIdxScanOperator(final XTCxqueryContext ctx, final QgmAccessOp qop, final boolean self)
            throws XQueryException {
        super(ctx, qop);
        // With self set, the context node itself may be returned. Without it, only strict
        // descendants are returned.
        this.self = self;
    };

    public PalDescendantElIdxScanOperator(final XTCxqueryContext xqCtx, final NodeTest nodeTest,
            final PalTupleGenerator ciProvider, final boolean self) {
        super(xqCtx, nodeTest, ciProvider);
        this.self = self;
    }

    @Override
    public void open() throws XQueryException {
        // take the context item from the provider, if one is set
        if (contextItemProvider != null) {
            contextItem = contextItemProvider.getContextTuple();
        }

        // nothing to scan without a context item
        if (contextItem == null) {
            return;
        }

        if (!(contextItem instanceof PalNode)) {
            throw new XQueryException("Context tuple %s is not a PalNode", contextItem);
        }

        // check if node test is name test
        // only element() test allowed too, in this case suppress *
        // in other cases suppress * of course
        if (!(nodeTest instanceof XTCxqueryNameTest) && !(nodeTest instanceof XTCxqueryElementTest)) {
            throw new XQueryException("Cannot evaluate this operator for other test than name test: %s",
                    nodeTest.getClass());
        }

        boolean suppressWildcard = true;
        name = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, suppressWildcard);
        contextNode = (PalNode) contextItem;
        try {
            // matches name test to index
            int indexNo = -1;
            int vocID = contextNode.getLocator().getDictionary().getVocabularyID(transaction, name);

            for (SingleIdxDefinition sid : contextNode.getLocator().get(transaction, Indexes.class).getIdxDefinitions()) {
                // Only element index definitions are considered. If several contain the vocabulary
                // ID, the last one wins. If none does, -1 is passed on.
                if (sid.isElementIndex() && sid.elementIndexContainsVocID(vocID))
                    indexNo = sid.getID();
            }

            // initialize scanner; without self it starts after the context node
            scanner = contextNode.getLocator().getIndexController()
                    .openElementIndex(transaction, indexNo, vocID, contextNode.getDeweyID(),
                            self ? SearchMode.GREATER_OR_EQUAL : SearchMode.GREATER);

            // wrap scanner in filter
            if (nodeTest != null) {
                // The filter is bound to the context node's DeweyID.
                extendedNodeTest = new PalExtendedNodeTest(((PalNode) contextItem).getDeweyID(), XTCxqueryAxisStep.DESCENDANT_STEP,
                        nodeTest);
                scanner = new FilteredStream<>(transaction, scanner, new NodeTestFilterExtended(extendedNodeTest));
            }

        } catch (DocumentException e) {
            throw new XQueryException(e);
        }
    }

    @Override
    public PalTuple getNext() throws XQueryException {
        try {
            PalNode<?> next;
            if (scanner != null && scanner.hasNext()) {
                next = scanner.next();
                // Entries arrive in DeweyID order from the start key, so the context node's
                // subtree is a contiguous run. The first entry outside it means no later entry can
                // qualify.
                if ((self && next.isDescendantOrSelfOf(contextNode)) || next.isDescendantOf(contextNode)) {
                    currentNode = next;
                    return currentNode;
                }
                // The stream is released as soon as the subtree is left. Every later call then
                // returns null at the scanner check.
                scanner.close();
                scanner = null;
            }

            return null;
        } catch (DocumentException e) {
            throw new XQueryException(e);
        }
    }
}
