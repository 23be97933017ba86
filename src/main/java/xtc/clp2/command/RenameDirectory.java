package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implementation of XTC Command Line Processor Rename Directory Command. <br>
 * This command is invoked by typing <code>RNDIR</code> or <code>RND</code>
 * in the XTCclp process.
 */
public class RenameDirectory extends AbstractCommand {

    private static final String[] NAMES = { "RNDIR", "RND" };
    private static final String USAGE = "RNDIR/RND <oldName> <newName>";
    private static final String INFO = "Renames a directory from oldName to newName";
    private static final String HELP = "Renames a directory maintained in XTCserver from the specified old name to the passed new name\n";

    /**
     * Constructor.
     */
    public RenameDirectory() {
        super(NAMES, USAGE, INFO, HELP);
    }

    /**
     * Renames the directory in the XTCserver.
     *
     * @param params 
     *            [.1] name of the directory to be renamed,
     *            [.2] new name of the directory.
     * 
     * @exception XTCexception
     *                if an error occurred during the execution
     * @return xquery result containing an information about the status of
     *         the call.
     */
    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
        throws XTCexception {
        // Exactly two arguments are required, old and new name. Any other count returns the
        // failure text without a server call.
        if (params.length == 2) {
            // Errors propagate as XTCexception, so the success message is returned only if the
            // rename call completes.
            conn.renameDirectory(params[0], params[1]);
            return new XTCxqueryResult("Directory " + params[0]
                                       + " successfully renamed to "
                                       + params[1]);
        }
        return new XTCxqueryResult("Could not rename the directory!");
    }
}
