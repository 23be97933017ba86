/*
 * Declares a single operation that takes a transaction and a materializable object and may fail
 * with a DocumentException.
 */
package xtc.server.accessSvc.record;

import xtc.server.metaData.materialize.Materializable;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;

public interface Persistor{

	
	public void persist(final XTCtransaction transaction, final Materializable materializable) throws DocumentException;
	
}
