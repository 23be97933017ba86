package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Implementation of XTC Command Line Processor Rename Command. <br>
 * This command is invoked by typing <code>RENAME</code> or <code>RN</code> in
 * the XTCclp process.
 */
public class Rename extends AbstractCommand {

    private static final String[] NAMES = { "RENAME", "RN" };
    private static final String USAGE = "RENAME/RN <oldName> <newName>";
    private static final String INFO = "Renames a file from oldName to newName";
    private static final String HELP = "Renames a file maintained in XTCserver from the specified old name to the passed new\n"
                                       + "name. This command can be invoked for files either stored as XML documents (command PUT or P)\n"
                                       + "or as BLOB files (command PUTBLOB or PB).\n";

    /**
     * Constructor without args.
     */
    Rename() {
        super(NAMES, USAGE, INFO, HELP);
    }

    /**
     * Renames the file in the XTCserver.
     *
     * @param params 
     *            [.1] name of the file to be renamed,
     *            [.2] new name of the file.
     * 
     * @exception XTCexception
     *                if an error occurred during the execution
     * @return xquery result containing an information about the status of
     *         the call.
     */
    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
        throws XTCexception {
        // Exactly two arguments are required; otherwise the usage text is returned and the server
        // is not called.
        if (params.length == 2) {
            // Works for both XML documents and BLOBs. Errors propagate as XTCexception, so the
            // success text is reached only after a normal return.
            conn.rename(params[0], params[1]);
            String ans = "File successfully renamed!";
            return new XTCxqueryResult(ans);
        }
        return new XTCxqueryResult(USAGE);
    }
}
