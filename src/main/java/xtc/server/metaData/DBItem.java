/*
 * Declares the minimum every stored item has: an ID, a name and serialization to a stream within a
 * transaction.
 */
package xtc.server.metaData;

import java.io.OutputStream;

import xtc.driver.DocID;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;

public interface DBItem {
	public DocID getID();
	public String getName();

	public void serialize(final XTCtransaction ta, final OutputStream out) throws DocumentException;
}
