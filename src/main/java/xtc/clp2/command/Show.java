/*
 * Prints a stored document by running a doc() XQuery built from the first argument and returning
 * the result in string form. Names beginning with "/" are used as given; any other name is
 * appended directly to the connection's qualified path name, with no separator added.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class Show extends  AbstractCommand{
    
    public final static String[] NAMES = new String[]{"SHOW"};
    
    private static final String USAGE = "SHOW <document name> ";
    
    private static final String HELP = "If the specified document is stored into XTCserver as an XML document (command PUT)\n" +
                                       "the complete document can be reconstructed and printed out in the command\n" +
                                       "line processor by simply typing the document name (e.g., sample.xml).\n\n" +
                                       "To use full XPath/XQuery support just type in a common XQuery expression.\n" +
                                       "For example, doc('sample.xml')//book accesses all book nodes of document 'sample.xml'.\n";
        
    private static final String INFO = "Prints a document to the command-line processor's output";
    
    public Show(){
        super(NAMES, USAGE, INFO, HELP);
    }

    @Override
    public XTCxqueryResult call(XTCconnection conn, String... params)
            throws XTCexception {
        
        // Without a document name, the usage text comes back as a normal result instead of an
        // error; arguments after the first are ignored.
        if (params.length < 1){
            return new XTCxqueryResult(USAGE);
        }
        
        if (params[0].startsWith("/")){
            return conn.executeXQuery("doc(\"" + params[0] + "\")", XTCxqueryResult.ResultType.STRING, false);
        }else {
            // Example: if getQualifiedPathName returned "/docs/", the argument "sample.xml" gives
            // the query doc("/docs/sample.xml").
            return conn.executeXQuery("doc(\"" + conn.getQualifiedPathName() + params[0] + "\")", XTCxqueryResult.ResultType.STRING, false);
        }        
    }   
}
