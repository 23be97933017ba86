/*
 * The filter returns true, meaning skip, for each node whose getType differs from nodeType. A
 * FilteredStream using it therefore yields only nodes of that one type.
 */
package xtc.server.nodeSvc.stream.filter;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class NodeTypeFilter<E extends PalNode<?>> implements Filter<E>
{

    private final byte nodeType;


    public NodeTypeFilter(final byte nodeType)
    {
        this.nodeType = nodeType;
    }

    public boolean filter(XTCtransaction transaction, E node) throws DocumentException
    {
        return (node.getType() != nodeType);
    }
}
