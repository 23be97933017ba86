/*
 * Implements the LS command by passing an optional directory argument to the connection and
 * returning the listing text it produces.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class ListDirectory extends AbstractCommand {

	public static final String[] NAMES = { "LISTDIR", "LS" };

	private static final String USAGE = "LS [<dir>]";
	private static final String INFO = "Lists the content of a directory";
	private static final String HELP = "Lists the content of a directory. Default is the current working directory";

	public ListDirectory() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(XTCconnection conn, final String... params) throws XTCexception {
		String result = "";
		// Two or more arguments are rejected before the connection is touched.
		if (params.length > 1) {
			result = "Invalid parameter count.\n\n" + getUsage();
		} else {
			// Without an argument the connection receives null, which the help text describes as
			// the current working directory.
			String directory = ((params.length == 1) ? params[0] : null);
			result = conn.listDirectory(directory);
		}
		return new XTCxqueryResult(result);
	}

}
