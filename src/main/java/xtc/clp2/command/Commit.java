/*
 * Runs the COMMIT command. It rejects any argument, then commits the connection's running
 * transaction and returns the fixed result "Commit". A parameter error comes back as a result
 * message rather than an exception, and in that case commitWork is never called. Failures of the
 * commit itself surface as XTCexception from the connection.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Commits the running transaction.
 */
public class Commit extends AbstractCommand {

    public static final String[] NAMES = { "COMMIT" };
    private static final String USAGE = "COMMIT";
    private static final String INFO = "Commits the currently running transaction.";
    private static final String HELP = "Commits the currently running transaction: its modifications become durable and all\n"
                                       + "resources (memory buffers or locks) acquired by the transaction are released.\n";

    public Commit() {
        super(NAMES, USAGE, INFO, HELP);
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
        throws XTCexception {
        if (params.length != 0) {
            return new XTCxqueryResult("Invalid number of parameters.");
        }
        conn.commitWork();
        return new XTCxqueryResult("Commit");
    }

}
