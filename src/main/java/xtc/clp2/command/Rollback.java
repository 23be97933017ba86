package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implementation of XTC Command Line Processor Rollback Command: <br>
 * This command is invoked by typing <code>ROLLBACK</code>, which is the
 * name of the command, in the XTCclp process.
 */
public class Rollback extends AbstractCommand {

    public static final String[] NAMES = { "ROLLBACK" };
    private static final String USAGE = "ROLLBACK [<transaction name>]";
    private static final String INFO = "Rollbacks the currently running transaction.";
    private static final String HELP = "Rollbacks the currently running transaction and releases all resources (memory buffers or\n"
                                       + "locks) acquired by the transaction. All modifications performed on XML documents by the\n"
                                       + "transaction are compensated (atomicity property of ACID transactions).\n";

    /**
     * Constructor without args.
     */
    public Rollback() {
        super(NAMES, USAGE, INFO, HELP);
    }

    /**
     * Rollbacks the currently running transaction and releases all resources
     * (memory buffers or locks) acquired by the transaction. All modifications
     * performed on XML documents by the transaction are compensated (atomicity
     * property of ACID transactions).
     *
     * @param params
     *            - no parameters allowed.
     *
     * @exception XTCexception
     *                if an error occurred during the execution
     * @return xquery result describing the outcome of the call.
     */
    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
        throws XTCexception {
        // Any argument makes the command return an error text before rollbackWork is called, so
        // arguments never reach the server.
        if (params.length != 0) {
            return new XTCxqueryResult("Invalid number of parameters.");
        }
        // Server errors propagate as XTCexception, so "Rollback" is returned only after
        // rollbackWork completes normally.
        conn.rollbackWork();
        return new XTCxqueryResult("Rollback");
    }

}
