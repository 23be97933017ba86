/*
 * Runs the first argument as an XQuery on the server over the current connection and returns the
 * result in string form; reachable as XQuery or Query.
 */
package xtc.clp2.command.standard;

import xtc.clp2.command.AbstractCommand;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Executes XQuery statements on the remote server.
 */
public final class XQuery extends AbstractCommand {
		
	public final static String[] NAMES = new String[]{"XQuery", "Query"};
	
	private static final String USAGE = NAMES[0] + " <QUERY>";
	
	private static final String INFO = "Executes the given query";
	
	private static final String HELP = "Example: XQuery doc('sample.xml')//book'";
	
    public XQuery(){
		super(NAMES, USAGE, INFO, null);
	}

	@Override
	public XTCxqueryResult call(XTCconnection conn, String... params)
            throws XTCexception {
	    XTCxqueryResult result = null;
	    // An empty argument list yields the usage text as a normal result rather than an
	    // exception.
	    if (params.length < 1){
	        result = new XTCxqueryResult(getUsage());
	    }else {
	        result = executeQuery(conn, params);
	    }
	    return result;
    }
		
	private XTCxqueryResult executeQuery(final XTCconnection conn, final String... params)
	throws XTCexception {
	    XTCxqueryResult result = null;

    	// Only params[0] is sent as the query, so the whole query must arrive as one argument; a
    	// null first argument produces the no-query message.
    	if (params.length >= 1 && params[0] != null) {
    		String procedureName = params[0];
    		final XTCxqueryResult  queryResult  = conn.executeXQuery(params[0], XTCxqueryResult.ResultType.STRING, false); 
    	    result = queryResult;
    	} else {
    	    result = new XTCxqueryResult("No query specified\n\n" + getUsage());
    	}
    	return result;
	}
}
