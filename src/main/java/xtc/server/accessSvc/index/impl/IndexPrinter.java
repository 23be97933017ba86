/*
 * Dumps one B+ index to a stream, treating the index ID as its root page ID and rethrowing index
 * access failures as document exceptions.
 */
package xtc.server.accessSvc.index.impl;

import java.io.PrintStream;

import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

public class IndexPrinter {
    public static void print(XTCtransaction ta, int iid, PrintStream out)
	throws DocumentException {
	try {
	    BPlusIndex index = new BPlusIndex(ta.getBufferManager());
	    index.dump(ta, new PageID(iid), out);
	} catch (IndexAccessException e) {
	    throw new DocumentException(e);
	}
    }
}
