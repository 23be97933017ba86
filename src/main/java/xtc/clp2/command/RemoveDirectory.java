package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implementation of XTC Command Line Processor Remove Directory Command. <br>
 * This command is invoked by typing <code>RMDIR</code> or <code>RD</code> in
 * the XTCclp process.
 */
public class RemoveDirectory extends AbstractCommand {

    private static final String[] NAMES = { "RMDIR", "RD" };
    private static final String USAGE = "RMDIR/RD <directory name>";
    private static final String INFO = "Removes the specified directory in the current working directory.";
    /**
     * No extended help text is given for this command.
     */
    private static final String HELP = null;

    /**
     * Constructor.
     */
    RemoveDirectory() {
        // The constructor is package-private, so instances are created only within this package.
        super(NAMES, USAGE, INFO, HELP);
    }

    /**
     * Removes the directory in the XTCserver.
     *
     * @param params 
     *            [.1] name of the directory to be removed.
     * 
     * @exception XTCexception
     *                if an error occurred during the execution
     * @return xquery result containing an information about the status of
     *         the call.
     */
    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
        throws XTCexception {
        // Exactly one argument is required; any other count returns the failure text without
        // contacting the server.
        if (params.length == 1) {
            // Server errors propagate as XTCexception, so the success text is built only after a
            // normal return.
            conn.removeDirectory(params[0]);
            return new XTCxqueryResult("Successfully removed directory "
                                       + params[0] + "!");
        }
        return new XTCxqueryResult("Could not successfully remove the directory!");
    }

}
