/*
 * Implements the ISOLATIONLEVEL command, which turns a level name into a number from 0 to 4 and
 * passes it to the connection for transactions started afterwards. Each outcome, including bad
 * input, comes back as message text rather than as an exception.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class IsolationLevel extends AbstractCommand {

	public static final String[] NAMES = { "ISOLATIONLEVEL" };

	private static final String USAGE = "ISOLATIONLEVEL <isolation level>";
	private static final String INFO = "Sets the isolation level for the next transactions";
	private static final String HELP = "Sets the isolation level for the next transaction that will be started. XTC supports the following isolation levels:\n"
			+ "SERIALIZABLE\n"
			+ "REPEATABLE\n"
			+ "COMMITTED\n"
			+ "UNCOMITTED\n"
			+ "NONE";

	public IsolationLevel() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(XTCconnection conn, final String... params) throws XTCexception {
		String result = null;
		// Exactly one non-null argument is required; the name is compared upper-cased, so
		// 'committed' and 'Committed' both select level 2.
		if (params.length == 1 && params[0] != null) {
			if (params[0].toUpperCase().equals("NONE")) {
				conn.setIsolationLevel(0);
				result = "Set isolation level NONE.\n";
			} else if (params[0].toUpperCase().equals("UNCOMMITTED")) {
				conn.setIsolationLevel(1);
				result = "Set isolation level UNCOMMITTED.\n";
			} else if (params[0].toUpperCase().equals("COMMITTED")) {
				conn.setIsolationLevel(2);
				result = "Set isolation level COMMITTED.\n";
			} else if (params[0].toUpperCase().equals("REPEATABLE")) {
				conn.setIsolationLevel(3);
				result = "Set isolation level REPEATABLE.\n";
			} else if (params[0].toUpperCase().equals("SERIALIZABLE")) {
				conn.setIsolationLevel(4);
				result = "Set isolation level SERIALIZABLE.\n";
			} else {
				result = "Unknown isolation level " + params[0] + ".\n";
			}
		} else {
			// Zero or several arguments both end here, followed by the usage text.
			result = "No isolation level provided \n\n" + getUsage();
		}
		return new XTCxqueryResult(result);
	}

}
