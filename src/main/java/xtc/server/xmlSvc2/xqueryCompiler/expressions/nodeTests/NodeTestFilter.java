package xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * A node test filter used as a filter to filter nodes that do not fit to the specified node test.
 */
public class NodeTestFilter implements Filter<PalNode<?>> {
    /** The node test that is used to filter. */
    private final NodeTest nodeTest;


    /**
     * The node test is called on every element, so it must be non-null.
     */
    public NodeTestFilter(NodeTest nodeTest) {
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
        // Filter semantics are inverted: true means skip. A node is dropped exactly when the node
        // test does not match it.
        return !nodeTest.evaluate(transaction, element);
    }
}
