/*
 * Implements the GET command of the command line processor: it maps one or two arguments to a
 * stored document name and a local file name, asks the connection to fetch the document into that
 * file, and reports the file name used.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class GetDocument extends AbstractCommand {

	public static final String[] NAMES = { "GET", "G" };

	private static final String USAGE = "GET <doc name> [<destFileName>]";
	private static final String INFO = "Retrieve a document from the server and store it in the file system local to the clp.";
	private static final String HELP = "The specified XML document is completely reconstructed and stored in the file"
			+ " system of the command line processor. By default, the XML document is stored in the file system with the"
			+ " same name as the document is maintained in the XTCserver."
			+ " Optionally, you can specify a new name with which the document is stored."
			+ " The document must have been stored as an XML document (command PUT or P)."
			+ " To reconstruct a document which is stored as BLOB use the command GETBLOB or GB.";

	public GetDocument() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(XTCconnection conn, final String... params) throws XTCexception {
		String storedDocument = null;
		String destFileName = null;
		// With no arguments only the usage text is returned; with one, the local file takes the
		// document's own name; arguments past the second are ignored.
		if (params.length < 1) {
			return new XTCxqueryResult(USAGE);
		} else if (params.length == 1) {
			storedDocument = params[0];
			destFileName = storedDocument;
		} else if (params.length > 1) {
			storedDocument = params[0];
			destFileName = params[1];
		}

		// Any XTCexception from the retrieval propagates, so the success message is built only
		// when this call returns normally.
		conn.getDocument(storedDocument, destFileName);
		return new XTCxqueryResult("Document retrieved and saved under the name " + destFileName);
	}

}
