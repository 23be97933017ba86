/*
 * Implements the PING command, which checks through the driver whether the connection's host and
 * port answer and reports only the failure case.
 */
package xtc.clp2.command;

import xtc.driver.XTCconnection;
import xtc.driver.XTCdriver;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;

/**
 * Checks whether the XTCserver of the connection can be reached.
 */
public class Ping extends AbstractCommand {

	public static final String[] NAMES = { "PING" };

	private static final String USAGE = Ping.NAMES[0];
	private static final String INFO = "Pings the XTCserver";
	private static final String HELP = null;

	public Ping() {
		super(NAMES, USAGE, INFO, HELP);
	}

	@Override
	public XTCxqueryResult call(XTCconnection conn, final String... params) throws XTCexception {
		// A reachable server yields an empty result text; the arguments are never read.
		if (XTCdriver.ping(conn.getHost(), conn.getPort())) {
			return new XTCxqueryResult("");
		}
		return new XTCxqueryResult(String.format("XTC Server not reachable at %s:%s", conn.getHost(),
				conn.getPort()));
	}

}
