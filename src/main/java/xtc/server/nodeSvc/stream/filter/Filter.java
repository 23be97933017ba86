package xtc.server.nodeSvc.stream.filter;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;

/**
 * FilteredStream drops every element for which filter returns true and passes the other elements
 * on.
 */
public interface Filter<T>
{
    /**
     * @return true if element is matched by the filter, false otherwise
     */
    boolean filter(XTCtransaction transaction, T element) throws DocumentException;
}
