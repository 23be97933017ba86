/*
 * Replaces the shared connection held by CommandUtil with a new one to an XTC server. Host, port,
 * user name and password start from the CLP configuration and are overridden by position from the
 * arguments; the old connection is closed and cleared before the new one is opened and stored.
 */
package xtc.clp2.command.standard;

import xtc.clp2.command.AbstractCommand;
import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Connect extends AbstractCommand {
    
    public final static String[] NAMES = new String[]{"Connect"};
    
    private static final String USAGE = "Connect [<HOST>] [<PORT>] [<USERNAME> <PASSWORD>]";
    
    private static final String INFO = "Starts a new transaction.";
    
    private static final String HELP = "" +
    		"Connect to an XTC server instance.\n";
    
    private final CommandUtil commandUtil;

    public Connect(final CommandUtil commandUtil) {
        super(NAMES, USAGE, INFO, HELP);
        
        this.commandUtil = commandUtil;
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
    throws XTCexception {
        String result = "";        
        String host = commandUtil.getConfig().get("hostname");
        int port = commandUtil.getConfig().getInt("port");
        String username = commandUtil.getConfig().get("username");
        String password = commandUtil.getConfig().get("password");
        
        // Accepted counts are 0, 1, 2, 4 and 5, with a fifth argument ignored; three arguments
        // would give a user name without a password, so that count is rejected before any
        // connection is touched.
        if (params.length > 5 || params.length == 3) {
            throw new XTCexception("Invalid number of parameters.\n\n" + getUsage());
        } else {
            if (conn != null){
                // disconnect from old connection
                conn.close();
                // Because the old connection is cleared first, a failure while opening the new one
                // leaves CommandUtil with no connection at all.
                commandUtil.setConnection(null);
            }
            
            if (params.length > 0 && params[0] != null){
                host = params[0];
            }
            
            if (params.length > 1 && params[1] != null){
                // A non-numeric port throws NumberFormatException here, after the old connection
                // has already been closed.
                port = Integer.parseInt(params[1]);
            }
                
            if (params.length > 2 && params[2] != null){
                if(params[2] != null){
                    username = params[2];
                    password = params[3];
                }
            }           
            XTCconnection connection = XTCdriver.getConnection(host, port, username, password);
            commandUtil.setConnection(connection);
            // Example: "Connect myhost 1234" connects to myhost on port 1234 with the configured
            // user and password and reports "Connected to myhost.".
            result = String.format("Connected to %s.", host);            
        }
        
        return new XTCxqueryResult(result);
    }    
}
