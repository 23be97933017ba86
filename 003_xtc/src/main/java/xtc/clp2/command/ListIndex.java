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
	    // Exactly one argument is required; otherwise only the usage text is returned.
	    if (params.length != 1) {
	    	return new XTCxqueryResult(USAGE);
	    }
	    String storedDocumentPath = params[0];
	    // The name is joined to the current directory by plain concatenation, so "/docs/" and
	    // "b.xml" give "/docs/b.xml".
	    String indexes = conn.listIndexes(conn.getCurrentDirectory() + storedDocumentPath);
	    return new XTCxqueryResult(indexes);
	  }
}
