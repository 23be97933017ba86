/*
 * Handles the PUTBLOB or STOREBLOB command, storing a file as a BLOB under an optional new name
 * and in an optional container. It keeps its options in local variables rather than an info
 * object. As in PUT, only the first argument is the source; AS and IN are the only keywords
 * accepted, and anything else throws. The call hands source, destination and container number to
 * the connection's putBlob and then reports them in a single line.
 */
package xtc.clp2.command;

import java.util.StringTokenizer;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class PutBlob extends AbstractCommand {

    public static final String[] NAMES = { "PUTBLOB", "STOREBLOB"};
    private static final String  USAGE = "PUTBLOB <fileName> [AS <targetName>] [IN <cntNo>]";
    private static final String  INFO  = "Puts the given file as BLOB into the database.";
    private static final String  HELP  = "Stores the specified file from the command line processor's file system into the XTCserver.\n"
                                         + "The file must not have a special format. For example, this command can be used for PDF or\n"
                                         + "image files accessable via the http interface.\n"
                                         + "Per default, the file is stored into XTCserver with its file system name. Optionally,\n"
                                         + "a new name with which the file is maintained in XTCserver can be specified.\n\n"
                                         + "A `cntNo' is optional. If not specified, the BLOB will be stored in the most\n"
                                         + "suitable container automatically.\n";

    public PutBlob() {
        super(NAMES, USAGE, INFO, HELP);
    }

    /**
     * Parses the options, derives a missing destination, stores the file and builds the message
     * from the same three local values.
     */
    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
        throws XTCexception {
        String result = "";

        // check for required number of arguments
        if (params.length < 1) {
            // With no file name given, the usage text is returned as a normal result.
            return new XTCxqueryResult(USAGE);
        }

        // iterate over the arguments and fill the local fields accordingly
        String source = null;
        String destination = null;
        // -1 stands for automatic container selection; it is passed unchanged to putBlob and
        // printed as AUTOMATIC.
        int cntNo = -1;
        source = params[0];
        // Each keyword consumes its value by advancing i; AS or IN given as the last token has no
        // value and so falls through to the syntax error.
        for (int i = 1; i < params.length; i++) {
            if (((params[i].compareToIgnoreCase("AS") == 0) && (i + 1 < params.length))) {
                destination = params[i + 1];
                i++;
            } else if (((params[i].compareToIgnoreCase("IN") == 0) && (i + 1 < params.length))) {
                // Only the first IN with an acceptable number takes effect, since later ones find
                // cntNo already changed.
                if (cntNo == -1) {
                    try {
                        int contNo = Integer.parseInt(params[i + 1]);
                        // Only positive numbers are accepted here, so "IN 0" or a non-numeric
                        // value leaves cntNo at -1.
                        if (contNo > 0) {
                            cntNo = contNo;
                        }
                    } catch (NumberFormatException e) {
                        /* do nothing */
                    }
                }
                i++;
            } else {
                throw new XTCexception("\nSyntax error in 'PUTBLOB' command at "
                                       + params[i] + "; nothing stored.\n");
            }
        } // end of 'for'

        // if no target has been set, use the last path segment of the source
        if (destination == null) {
            String destDocument = "";
            // As in PUT, the last non-empty segment after splitting on "/" becomes the name:
            // "docs/report.pdf" is stored as "report.pdf".
            StringTokenizer strTok = new StringTokenizer(source, "/");
            while (strTok.hasMoreElements()) {
                destDocument = strTok.nextToken();
            }
            destination = destDocument;
        }

        // store the BLOB
        conn.putBlob(source, destination, cntNo);

        // build the result message
        String retText = "BLOB " + source;
        // The message reflects the parsed cntNo, not any container chosen by the server.
        if (cntNo == -1) {
            retText += " in AUTOMATIC container";
        } else {
            retText += " in container " + String.valueOf(cntNo);
        }
        retText += " as " + destination + " successfully stored.\n";

        return new XTCxqueryResult(retText);
    }

}
