/*
 * Implements the LOCKDEPTH command, which parses one integer argument and passes it to the
 * connection as the lock depth for later transactions, reporting success or failure as text.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

public class LockDepth extends AbstractCommand {

	public static final String[] NAMES = { "LOCKDEPTH" };

	private static final String USAGE = "LOCKDEPTH <lock depth>";
	private static final String INFO = "Sets the maximum lock depth for the next transactions";
	private static final String HELP = "Sets the maximum lock depth for the next transaction that will be started. The lock depth must be an integer >= -1. The lock depth -1 forces an exclusive read/write access to all documents";

	
	public LockDepth() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(XTCconnection conn, final String... params) throws XTCexception {
		String result = null;

		int lockDepth = -1;
		if (params.length != 1 || params[0] == null) {
			result = "No lock depth provided \n\n" + getUsage();
		} else {
			// The value reaches the connection only after it parses; a non-integer such as '2a'
			// yields the invalid message and changes nothing, and no range check is made here.
			try {
				lockDepth = Integer.parseInt(params[0]);
				conn.setLockDepth(lockDepth);
				result = String.format("set lock depth '%s'", lockDepth);
			} catch (NumberFormatException e) {
				result = String.format("Invalid lock depth '%s'", params[0]);
			}
		}
		return new XTCxqueryResult(result);
	}

}
