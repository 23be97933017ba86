/*
 * Writes a setting into the CLP configuration held by CommandUtil. Names found in the switches
 * table are treated as boolean switches and stored as "true" or "false"; any other name is stored
 * as a plain property with its value unchanged.
 */
package xtc.clp2.command.standard;

import java.util.HashMap;

import xtc.clp2.command.AbstractCommand;
import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Set extends AbstractCommand{
    public final static String[] NAMES = new String[]{"Set"};
    
    private static final String USAGE = "Set ([<PROPERTY>] [<VALUE>] " +
            "| [<SWITCH>] (ON|OFF))";
    
    private static final String INFO = "Sets a CLP property or switch";
    
    private static final String HELP = "" +
            "Sets a CLP property or switch.\n";
    
    public static final String USE_PIPE_TIMESTAMP = "usePipeTimestamp";
    
    public static final String PIPE_TOKEN = "pipeToken";
    
    public static final String USE_PIPE = "usePipe";
    
    public static final String COMMAND_DELIMITER = "commandDelimiter";
    
    public static final String USE_COMMAND_DELIMITER= "useCommandDelimiter";
    
    /**
     * Maps symbolic names to CLP switches.
     */
    private static final HashMap<String,String> switches
    = new HashMap<String,String>();
    
    static   {
        // Each switch has two lowercase lookup keys, a short alias and its lowercased canonical
        // name, both mapping to the canonical configuration key; e.g. "pipe" and "usepipe" both
        // map to "usePipe".
        switches.put("delimiter", USE_COMMAND_DELIMITER);
        switches.put( USE_COMMAND_DELIMITER.toLowerCase(), USE_COMMAND_DELIMITER);
        
        switches.put("pipe",USE_PIPE);
        switches.put( USE_PIPE.toLowerCase(), USE_PIPE);
        
        switches.put("timestamp", USE_PIPE_TIMESTAMP);
        switches.put( USE_PIPE_TIMESTAMP.toLowerCase(), USE_PIPE_TIMESTAMP);
    }
    
    private CommandUtil commandUtil;

    public Set(final CommandUtil commandUtil) {
        super(NAMES, USAGE, INFO, HELP);
        
        this.commandUtil = commandUtil;
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
            throws XTCexception {
        String result = "";
        // Exactly two arguments are required; any other count throws an XTCexception carrying the
        // usage text instead of returning a message.
        if (params.length != 2) {
            throw new XTCexception("Invalid number of parameters.\n\n" + getUsage());
        } else {
            // The name is lowercased before lookup, so switch names match in any case, and
            // non-switch properties are also stored under the lowercased name.
            final String key = params[0].toLowerCase();
            final String value = params[1];
            final String mySwitch = switches.get(key);
            if (mySwitch != null) {
                // Example: "Set PIPE On" looks up "pipe", finds "usePipe" and stores "true" under
                // that key; a value such as "yes" changes nothing and returns the invalid-value
                // message.
                if (value.toLowerCase().equals("off")) {
                    commandUtil.getConfig().set(mySwitch, Boolean.FALSE.toString());
                    return new XTCxqueryResult(String.format("Switched '%s' off.",
                            mySwitch));
                } else if (value.toLowerCase().equals("on")) {
                    commandUtil.getConfig().set(mySwitch, Boolean.TRUE.toString());
                    return new XTCxqueryResult(String.format("Switched '%s' on.",
                            mySwitch));
                } else {
                    return new XTCxqueryResult(String.format(
                            "Invalid value %s for boolean switch '%s' (on/off). ",
                            value, mySwitch));
                }
            } else {
                // Example: "Set Foo Bar" stores "Bar" under the key "foo".
                commandUtil.getConfig().set(key,value);
                return new XTCxqueryResult(String.format("Set property '%s' to '%s'.", key,value));
            }
        }
    }
}
