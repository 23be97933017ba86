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
 * Following-axis step over an element index. The scan is positioned strictly after the context
 * node's DeweyID and filtered by the plain node test, with no context-dependent filter; getNext()
 * skips the context node's descendants.
 */
public class PalFollowingElIdxScanOperator extends PalAbstractAxisIndexAccessOperator implements PalOperator {
    private Stream<? extends PalNode<?>> scanner = null;
    private String name;
    PalNode<?> contextNode;

    /**
     * Constructor for Following axis scan operator based on Element index. It is designed
     * to be called from QGM->PAL translation process.
     *
     * @param ctx
     *            current xquery transaction context
     * @param qop
     *            current access operator from QGM being translated into PAL
     * @throws XQueryException
     *             if any dynamic issue occurs that prevents correct
     *             QGM->PAL translation
     */
    public PalFollowingElIdxScanOperator(final XTCxqueryContext ctx, final QgmAccessOp qop) throws XQueryException {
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
    public PalFollowingElIdxScanOperator(final XTCxqueryContext ctx, final NodeTest nt, final PalTupleGenerator provider) {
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

        // The name must be concrete because it selects the vocabulary ID, and that ID selects the
        // index.
        boolean suppressWildcard = true;
        name = IndexMatchingUtil.getQnameFromNodeTest(nodeTest, suppressWildcard);
        contextNode = (PalNode) contextItem;
        try {
            // Stays -1 if no element index definition contains the vocabulary ID. With several
            // matches, the last definition wins.
            int indexNo = -1;
            // matches name test to index
            int vocID = contextNode.getLocator().getDictionary().getVocabularyID(transaction, name);
            for (SingleIdxDefinition sid : contextNode.getLocator().get(transaction, Indexes.class).getIdxDefinitions()) {
                if (sid.isElementIndex() && sid.elementIndexContainsVocID(vocID)) {
                    indexNo = sid.getID();
                }
            }

            // release the scanner of the previous context tuple
            if (scanner != null) {
                scanner.close();
                scanner = null;
            }

            // initialize and skip forward scanner
            scanner = contextNode.getLocator().getIndexController()
                    .openElementIndex(transaction, indexNo, vocID, contextNode.getDeweyID(), SearchMode.GREATER);

            // wrap scanner in filter
            if (nodeTest != null) {
                // Because the scanner was opened with GREATER, the entry at the context DeweyID
                // itself is excluded. GREATER_OR_EQUAL would let the context node through.
                scanner = new FilteredStream<>(transaction, scanner, new NodeTestFilter(nodeTest));
            }

        } catch (DocumentException e) {
            throw new XQueryException(e);
        }
    }

    @Override
    public PalTuple getNext() throws XQueryException {
        try {
            // The scan starts right after the context node, so its descendants come first; they
            // are not on the following axis and are skipped. Every later entry the filtered stream
            // yields is returned until hasNext() is false. The scanner is closed and nulled on
            // exhaustion.
            while (scanner != null && scanner.hasNext()) {
                PalNode<?> next = scanner.next();
                if (!next.isDescendantOf(contextNode)) {
                    currentNode = next;
                    return currentNode;
                }
            }
            if (scanner != null) {
                scanner.close();
                scanner = null;
            }
            return null;
        } catch (DocumentException e) {
            throw new XQueryException(e);
        }
    }
}
