/*
 * Sets the connection's node-ID display flag from a single ON or OFF argument, matched
 * case-insensitively, and echoes the new state.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Toggles the display of node id's.
 */
public class ToggleNodeID extends AbstractCommand{
    
    public final static String[] NAMES = new String[]{"NODEID"};

    private static final String USAGE = "NODEID [ON | OFF]";

    private static final String INFO = "Toggles display of node IDs.";

    private static final String HELP = "Toggles display of node IDs.";

    public ToggleNodeID() {
        super(NAMES, USAGE, INFO, HELP);
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
                    throws XTCexception {
        
        // Exactly one non-null argument is required; zero, two or more arguments, or a null one,
        // fall through to the usage text without touching the connection.
        if (params.length == 1 && params[0] != null){
            if ("OFF".equals(params[0].toUpperCase())){
                conn.setDisplayNodeIDs(false);
                return new XTCxqueryResult("Switched Node IDs OFF.");
            } else if ("ON".equals(params[0].toUpperCase())){
                conn.setDisplayNodeIDs(true);
                return new XTCxqueryResult("Switched Node IDs ON.");
            } else {
                // Any other word, such as "yes", also returns the usage text and leaves the flag
                // as it was.
                return new XTCxqueryResult(USAGE);
            }
        }else {
            return new XTCxqueryResult(USAGE);
        }
    }
}
