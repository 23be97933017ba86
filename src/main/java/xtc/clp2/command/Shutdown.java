/*
 * Stops the server behind the current connection by calling XTCdriver.stop with the connection's
 * host and the constant 24201, then reports success; arguments are ignored.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Shutdown extends AbstractCommand {
    public final static String[] NAMES = new String[]{"SHUTDOWN"};
    
    private static final String USAGE = NAMES[0];
        
    private static final String INFO = "Stops the XTCserver";
    
    private static final String HELP = null;
    
    public Shutdown() {
        super(NAMES, USAGE, INFO, HELP);
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
           throws XTCexception {
        // conn must be non-null here, because its host is read for the stop call.
        XTCdriver.stop(conn.getHost(), 24201);
        return new XTCxqueryResult("Server stopped.");
    }
}
