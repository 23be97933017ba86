/*
 * Ends the CLP: closes the current connection if there is one and exits the JVM with status 0;
 * arguments are ignored.
 */
package xtc.clp2.command.standard;

import xtc.clp2.command.AbstractCommand;
import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Quit extends AbstractCommand{
    
    public final static String[] NAMES = new String[]{"QUIT", "Q", "EXIT"};
    
    private static final String USAGE = NAMES[0];
    
    private static final String INFO = "Terminates the CLP.";
    
    private static final String HELP = "Closes the open connection and terminates the CLP";
    
    private final CommandUtil commandUtil;

    public Quit(final CommandUtil commandUtil) {
        super(NAMES, USAGE, INFO, HELP);
        
        this.commandUtil = commandUtil;
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
            throws XTCexception {
        if (conn != null) {
            conn.close();
        }
        // System.exit does not return normally, so the null below only satisfies the method's
        // return type and no caller receives it.
        System.exit(0);
        return null;
    }        
}
