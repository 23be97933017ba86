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
 * Child-axis step evaluated over an element index. The scan starts at the context node's DeweyID,
 * and each entry passes an extended node test bound to that DeweyID. open() must run before
 * getNext(); if there is no context item, the scanner stays unset and getNext() returns null.
 */
public class PalChildElIdxScanOperator extends PalAbstractAxisIndexAccessOperator implements PalOperator {
    private String name;
    private int vocID;
    private int elementIdxNo;
    private PalNode<?> contextNode;
    private Stream<? extends PalNode<?>> scanner;

    /**
     * Constructor for Child axis scan operator based on Element index. It is designed
     * to be called from QGM->PAL translation process.
     *
     * @param ctx
     *            current xquery transaction context
     * @param qop
     *            current access operator from QGM being translated into PAL
     * @throws XQueryException
     *             if the current access operator cannot be translated
     */
    public PalChildElIdxScanOperator(final XTCxqueryContext ctx, final QgmAccessOp qop) throws XQueryException {
        super(ctx, qop);
    }

    /**
     * Constructor taking the node test and a provider of the context tuple
     * directly.
     *
     * @param ctx
     *            current xquery transaction context
     * @param nt
     *            nodetest from current access operator
     * @param provider
     *            context tuple provider
     */
    public PalChildElIdxScanOperator(final XTCxqueryContext ctx, final NodeTest nt, final PalTupleGenerator provider) {
        super(ctx, nt, provider);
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

        // The cast to PalNode below and the DeweyID and locator lookups all depend on this check.
        if (!(contextItem instanceof PalNode)) {
            throw new XQueryException("Context tuple %s is not a PalNode", contextItem);
        }

        contextNode = (PalNode) contextItem;

        // check if node test is name test
        // only element() test allowed too, in this case suppress *
        // in other cases suppress * of course
        if (!(nodeTest instanceof XTCxqueryNameTest) && !(nodeTest instanceof XTCxqueryElementTest)) {
            throw new XQueryException("Cannot evaluate this operator for other test than name test: %s.",
                    nodeTest.getClass().getSimpleName());
        }

        try {
            // matches name test to index
            boolean suppressWildcard = true; // according to evaluation rules first
            // node with name test is be found when
            // evaluating child axis op
            name = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, suppressWildcard);
            // Stays -1 when no element index definition covers the vocabulary ID. When several
            // definitions match, the last one in iteration order wins.
            int indexNo = -1;
            int vocID = contextNode.getLocator().getDictionary().getVocabularyID(transaction, name);

            for (SingleIdxDefinition sid : contextNode.getLocator().get(transaction, Indexes.class).getIdxDefinitions()) {
                if (sid.isElementIndex() && sid.elementIndexContainsVocID(vocID))
                    indexNo = sid.getID();
            }

            // initialize and skip forward scanner
            scanner = contextNode.getLocator().getIndexController()
                    .openElementIndex(transaction, indexNo, vocID, contextNode.getDeweyID(), SearchMode.GREATER_OR_EQUAL);

            // wrap scanner in filter
            if (nodeTest != null) {
                // The filter depends on the context node's DeweyID, not only on the name. The same
                // node test gives different results for different context nodes.
                extendedNodeTest = new PalExtendedNodeTest(((PalNode) contextItem).getDeweyID(), XTCxqueryAxisStep.CHILD_STEP, nodeTest);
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

                // stopOn() returns false for every node, so each entry the filtered stream yields
                // is returned. Once a node does stop the scan, the stream is closed and nulled,
                // and later calls return null without touching it.
                if (!stopOn(next))
                    return next;

                // cleanup
                scanner.close();
                scanner = null;
            }
            return null;
        } catch (DocumentException e) {
            throw new XQueryException(e);
        }
    }

    private boolean stopOn(PalNode<?> next) {
        return false;
    }

}
