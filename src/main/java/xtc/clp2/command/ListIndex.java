/*
 * Implements the LISTINDEX command: the single stored document path is handed to the connection
 * and its index listing is returned unchanged.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * ListIndex
 */

public class ListIndex extends AbstractCommand {

	  public static final String[] NAMES = {"LISTINDEX", "LI"};

	  private static final String USAGE = "LISTINDEXES/LI <storedDocName>";
	  private static final String INFO = "Lists all indexes for the given document";
	  private static final String HELP = null;

	  public ListIndex() {
	    super(NAMES, USAGE, INFO, HELP);
	  }

	  @Override
	  public XTCxqueryResult call(final XTCconnection conn, final String... params) throws XTCexception {
	    // Any argument count other than one returns the usage text instead of querying the
	    // connection.
	    if (params.length != 1) {
	    	return new XTCxqueryResult(USAGE);
	    }
	    String storedDocumentPath = params[0];
	    String indexes = conn.listIndexes(storedDocumentPath);
	    return new XTCxqueryResult(indexes);
	  }
}
