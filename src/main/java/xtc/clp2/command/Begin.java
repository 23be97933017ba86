/*
 * Runs the BEGIN command. It accepts zero or one argument and opens a transaction on the
 * connection, passing the argument as the transaction name, or null when no argument is given. A
 * wrong argument count is reported in the returned result string and nothing is started. Failures
 * of beginWork itself propagate as XTCexception.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Begins a transaction that lasts until COMMIT or ROLLBACK.
 */
public class Begin extends AbstractCommand {

    public static final String[] NAMES = { "BEGIN" };
    private static final String USAGE = "BEGIN [<transaction name>]";
    private static final String INFO = "Begins a new transaction.";
    private static final String HELP = "Begins a new transaction, which includes all following commands until COMMIT or\n"
                                       + "ROLLBACK. It uses the isolation level and lock depth set before. Without BEGIN, each\n"
                                       + "command runs in a transaction of its own.\n";

    public Begin() {
        super(NAMES, USAGE, INFO, HELP);
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
        throws XTCexception {
        if (params.length > 1) {
            return new XTCxqueryResult("Invalid number of parameters.");
        }
        conn.beginWork(params.length == 1 ? params[0] : null);
        return new XTCxqueryResult("Begin");
    }

}
