package xtc.driver.xquery;

import xtc.driver.AbstractConnection;
import xtc.driver.XTCconnectionID;
import xtc.driver.XTCexception;
import xtc.driver.api.XTCapiRmi;

public final class XQueryConnection extends AbstractConnection {
	private XTCapiRmi apiRmi = null;

	// PUBLIC METHODS

	/**
	 * Constructs the connection to the remote database system.
	 * 
	 * @param host
	 *            host name of the DBS.
	 * @param port
	 *            port number of the DBS.
	 * @throws XTCexception
	 *             indicates failure.
	 */
	public XQueryConnection(String host, int port, XTCconnectionID connectionID, XTCapiRmi xtcApiRmi)
			throws XTCexception {
		super(host, port, connectionID, xtcApiRmi);
		// Kept as its own field because ExpressionImpl receives it along with the inherited
		// connectionID and xtcDomRmi.
		apiRmi = xtcApiRmi;
	}

	// PRIVATE METHODS

	@SuppressWarnings("unused")
	private XQueryConnection() {
		// hidden
	}

	public Expression createExpression() throws XQueryException {
		// Every call returns a new expression bound to this connection.
		return new ExpressionImpl(this, connectionID, this.apiRmi, xtcDomRmi);

	}
}
