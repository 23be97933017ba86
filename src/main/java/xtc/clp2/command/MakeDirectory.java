/*
 * Implements the MKDIR command by passing one directory name to the connection.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class MakeDirectory extends AbstractCommand {

	public static final String[] NAMES = { "MKDIR", "MD" };

	private static final String USAGE = "MKDIR <mkdir>";
	private static final String INFO = "Creates a new directory";
	private static final String HELP = "Creates a new directory";
	
	public MakeDirectory() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(XTCconnection conn, final String... params) throws XTCexception {
		String result = "";

		// On success the result text stays empty; only a wrong argument count or a null argument
		// produces message text, with the usage appended.
		if (params.length == 1 && params[0] != null) {
			conn.createDirectory(params[0]);
		} else {
			result = "Invalid directory parameter \n\n" + getUsage();
		}
		return new XTCxqueryResult(result);
	}

}
