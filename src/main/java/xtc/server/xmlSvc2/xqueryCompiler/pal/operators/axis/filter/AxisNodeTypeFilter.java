/*
 * Accepts or rejects a single node for a filtered node stream, deciding only from the node's type
 * byte; the transaction argument is not consulted.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.filter;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class AxisNodeTypeFilter implements Filter<PalNode<?>> {

	@Override
	public boolean filter(XTCtransaction transaction, PalNode<?> node)
			throws DocumentException { 
		byte type = node.getType();
		// only nodes of type 1 pass the filter
		switch(type) {
		    case 1:
		    	return true;
		    default:
		    	return false;
		}
	}

}
