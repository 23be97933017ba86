/*
 * Shows the info, usage and, where present, the help text of one named command, and supplies tab
 * completion for the command name it takes. Both read the command list held by CommandUtil at the
 * time they run.
 */
package xtc.clp2.command.standard;

import java.util.ArrayList;
import java.util.List;

import jline.ArgumentCompletor;
import jline.Completor;
import jline.NullCompletor;

import xtc.clp2.command.AbstractCommand;
import xtc.clp2.command.Command;
import xtc.clp2.command.CommandUtil;
import xtc.clp2.command.completor.CaseInsensitiveSimpleCompletor;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Shows help for given command.
 */
public class Man extends AbstractCommand implements Command {

    public final static String[] NAMES = new String[]{"MAN"};

    private static final String USAGE = NAMES[0] + " <COMMAND>";

    private static final String INFO = "Returns info about another command";

    private static final String HELP = null;

    private final CommandUtil commandUtil;

    /**
     * Constructor
     * @param commandUtil
     */
    public Man(final CommandUtil commandUtil) {
        super(NAMES, USAGE, INFO, HELP);

        this.commandUtil = commandUtil;
    }

    /**
     * Flattens every registered command's names into one array in the order getCommands returns
     * them, so a command with synonyms, such as HELP and ?, contributes one entry per name.
     */
    private String[] getAllCommandNames() {
        final List<String> allCmdNames = new ArrayList<String>(); 
        for (final Command c : commandUtil.getCommands()) {
            for (final String s : c.getNames()) {
                allCmdNames.add(s);
            }
        }

        return allCmdNames.toArray(new String[0]);
    }

    /**
     * @see Command#getCompletor()
     */
    @Override
    public Completor getCompletor() {
        final List<String> allCmdNames = new ArrayList<String>(); 
        for (final Command c : commandUtil.getCommands()) {
            for (final String s : c.getNames()) {
                allCmdNames.add(s);
            }
        }

        // The argument completor applies the first completor to the first word (MAN), the second
        // to the command-name argument, and the NullCompletor to any further word, so nothing more
        // is offered.
        final Completor[] comp = new Completor[] { new CaseInsensitiveSimpleCompletor(
                NAMES), new CaseInsensitiveSimpleCompletor(getAllCommandNames()), new NullCompletor() };
        return new ArgumentCompletor(comp);
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
    throws XTCexception {
        String result = null;

        // Any argument count other than one returns the usage text rather than an error.
        if (params.length != 1) {
            result = getUsage();
        } else {
            final String commandName = params[0];
            final Command cmd = commandUtil.getCommand(commandName);

            if (cmd == null) {
                result = String.format("Unknown command:  \"%s\"", commandName);
            } else {
                // The help section is appended only when the command has help text.
                result = "Info:\t" + cmd.getInfo() + "\nUsage:\t" + cmd.getUsage();
                if (cmd.getHelp() != null){
                    result += "\n\nHelp:\n" + cmd.getHelp();
                }
            }
        }

        return new XTCxqueryResult(result);
    }

}
