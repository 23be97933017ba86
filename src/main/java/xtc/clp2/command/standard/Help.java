/*
 * Builds the help screen text. With no argument it lists every command registered in CommandUtil
 * with its names and info line; with one argument it shows that command's help, usage and
 * synonyms; with more it returns its own usage.
 */
package xtc.clp2.command.standard;

import xtc.clp2.command.AbstractCommand;
import xtc.clp2.command.Command;
import xtc.clp2.command.CommandUtil;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Help extends AbstractCommand {

    public final static String[] NAMES = new String[]{"HELP","?"};
        
    private static final String USAGE = "? or ? command";
        
    private static final String INFO = "Help screen listing all avaliable commands";
        
    private static final String HELP = null;
    
    private final CommandUtil commandUtil;

    public Help(final CommandUtil commandUtil){
        super(NAMES, USAGE, INFO, HELP);
        this.commandUtil = commandUtil;
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
            throws XTCexception {
        StringBuffer result = new StringBuffer();        
        if (params.length > 1){
            result.append(getUsage());
        } else if (params.length == 0){
            String tab = "";
            // Tabs pad the names column by its length: under 8 characters gets three tabs, under
            // 16 two, otherwise one, so the info texts roughly line up. Example: "HELP, ?" is 7
            // characters and gets three tabs.
            for (final Command command : commandUtil.getCommands()) {
                String commandNames = printArray(command.getNames());
                if (commandNames.length() < 8){
                    result.append(String.format("%s\t\t\t%s\n", commandNames, command.getInfo()));
                }else if (commandNames.length() < 16){
                    result.append(String.format("%s\t\t%s\n", commandNames, command.getInfo()));
                }else {
                    result.append(String.format("%s\t%s\n", commandNames, command.getInfo()));
                }
            }
            result.append("\nTo exit:\t enter Q or QUIT\n");            
            result.append("\nFor further help:\n\t\t? command\t - help for specific command\n");
        } else {
            // A null result means no registered command matched, which produces the
            // invalid-command message.
            final Command cmd = commandUtil.getCommand(params[0]);
            if (cmd != null){
                if (cmd.getHelp() != null){
                    result.append("Help:\n" + cmd.getHelp() + "\n");
                }else {
                    result.append("No help available!.\n");
                }
                
                if (cmd.getUsage() != null){
                    result.append("\nUsage:\n" + cmd.getUsage() + "\n");
                }else {
                    result.append("\nNo usage available!.\n");
                }
                
                // Synonyms appear only when a command has more than one name, and the list
                // includes the primary name too, e.g. "HELP, ?".
                if (cmd.getNames().length > 1){
                    result.append("\nSynonyms: " + printArray(cmd.getNames()) + "\n");
                }
            } else {
                result.append("Invalid command: " + params[0] + "\n\t\t Try help\n");
            }
            
        }
        return new XTCxqueryResult(result.toString());
    }
    
    /**
     * Joins names with ", " and then cuts the trailing separator, so {"QUIT","Q","EXIT"} becomes
     * "QUIT, Q, EXIT"; it needs at least one name.
     */
    private static String printArray(final String[] names){  
        final StringBuilder res = new StringBuilder();
        for (String s: names){
           res.append(s).append(", ");
        }
        res.setLength(res.length()-2);
        return res.toString();
    }
}
