package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalExtendedNodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * An extended node test filter used as a filter to filter nodes. The filter->filter() method is
 * just negated to evaluate().
 */
public class NodeTestFilterExtended implements Filter<PalNode<?>> {
    /** The extended node test that is used in the filter method. */
    private final PalExtendedNodeTest nodeTest;


    /**
     * The extended node test is called on every element, so it must be non-null.
     */
    public NodeTestFilterExtended(PalExtendedNodeTest nodeTest) {
        this.nodeTest = nodeTest;
    }

    /**
     * Filter method that filters wrong or unwished for nodes. Returns TRUE if the node has to be
     * filtered, i.e. skipped. Otherwise, it returns FALSE.
     * 
     * @param transaction The transaction context.
     * @param element The element that potentially should to be filtered.
     * 
     * @return True if the given element has to be filtered. False, if not.
     * @throws DocumentException Access of document failed.
     */
    @Override
    public boolean filter(XTCtransaction transaction, PalNode<?> element) throws DocumentException {
        // Inverted as in NodeTestFilter: true means skip. A node is dropped exactly when the
        // extended test rejects it.
        return !nodeTest.evaluate(transaction, element);
    }
}
