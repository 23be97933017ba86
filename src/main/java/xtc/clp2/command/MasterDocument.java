/*
 * Implements the MASTER command, which shows the master document by running an XQuery that reads
 * _master.xml through the connection.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class MasterDocument extends AbstractCommand {

	public static final String[] NAMES = { "MASTER", "M" };

	private static final String USAGE = "MASTER/M";
	private static final String INFO = "Displays the master document";
	private static final String HELP = "Displays the master document";

	public MasterDocument() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(XTCconnection conn, final String... params) throws XTCexception {
		String query = "doc(\"_master.xml\")";
		// Any arguments are ignored; the query result is returned directly as string output.
		return conn.executeXQuery(query, XTCxqueryResult.ResultType.STRING, false);
	}

}
