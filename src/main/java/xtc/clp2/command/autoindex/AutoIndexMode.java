/*
 * Reports or changes the connection's autonomous index management mode, reachable as AUTOINDEXMODE
 * or AI. With one argument the mode string goes to the connection and its reply is returned;
 * otherwise the usage text plus the current mode is shown.
 */
package xtc.clp2.command.autoindex;

import xtc.clp2.command.AbstractCommand;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Command for AutoIndex mode change.
 *
 */
public class AutoIndexMode extends AbstractCommand {   
    
    public final static String[] NAMES = new String[]{"AUTOINDEXMODE","AI"};
    
    private static final String USAGE = "AUTOINDEXMODE <mode>";
    
    private static final String INFO = "Change the autonomous index management mode";
    
    private static final String HELP =
        "Change the autonomous index management mode.\n" +
        "AUTOINDEXMODE <mode>" +
        "\nmodes: none | manual | eager | lazy | scheduled"+
        "\nExample:\n" +
        "AUTOINDEXMODE scheduled\n";

    public AutoIndexMode() {
        super(NAMES, USAGE, INFO, HELP);
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
            throws XTCexception {     
        // Zero or two or more arguments are treated as a request for the current mode, which is
        // read from the connection, so conn must be non-null.
        if (params.length != 1){
            return new XTCxqueryResult(USAGE + "\n Current mode:" + conn.getAutoIndexMode());
        }
        final String autoindexMode = params[0];
        // The argument is passed on unchanged; the text shown to the user is whatever
        // changeAutoIndexMode returns.
        final String indexMode = conn.changeAutoIndexMode(autoindexMode);
        return new XTCxqueryResult(indexMode);
    }   
}
