package xtc.server.interfaceSvc.http;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.log.Log;

import xtc.driver.XTCconnectionID;
import xtc.server.interfaceSvc.connection.ConnectionManager;
import xtc.server.interfaceSvc.connection.Session;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.util.ServerException;

/**
 * Base of the servlets of the HTTP interface. Each request gets a session of its own, which is
 * opened before and closed after the request; its work runs in one transaction that is committed
 * when the request is handled and rolled back when handling it fails. The meta data manager and
 * the connection manager come from the servlet context's attributes named after their interfaces.
 */
public abstract class TXServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	static {
		// Jetty logs through log4j, like the rest of the server.
		Log.setLog(new Log4jLogger());
	}

	/** The meta data manager. */
	protected MetaDataMgr metaDataMgr;

	/** The connection manager that opens the sessions. */
	protected ConnectionManager connectionManager;

	@Override
	public void init() throws ServletException {
		// init throws when either attribute is missing, so the servlet never handles a request
		// with a null manager.
		metaDataMgr = (MetaDataMgr) getServletContext().getAttribute(MetaDataMgr.class.getName());
		connectionManager = (ConnectionManager) getServletContext().getAttribute(
				ConnectionManager.class.getName());
		if (metaDataMgr == null || connectionManager == null) {
			throw new ServletException("Servlet context lacks the meta data manager or the connection manager.");
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		handle(req, resp, false);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		handle(req, resp, true);
	}

	/**
	 * Handles a GET request in the given session.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp, Session session)
			throws ServletException, IOException, ServerException {
		// The default answers 405 and returns normally, so handle still counts the request as a
		// success and commits its empty transaction.
		resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * Handles a POST request in the given session.
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp, Session session)
			throws ServletException, IOException, ServerException {
		resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	private void handle(HttpServletRequest req, HttpServletResponse resp, boolean post)
			throws ServletException, IOException {
		XTCconnectionID connectionID = null;
		try {
			// The session is named after the client address. The second argument is passed as
			// null.
			connectionID = connectionManager.login("http:" + req.getRemoteAddr(), null);
			Session session = connectionManager.getSession(connectionID);
			// prepare runs only after login and getSession have succeeded, and cleanup is reached
			// only if prepare returned.
			connectionManager.prepare(connectionID);
			boolean success = false;
			try {
				if (post) {
					doPost(req, resp, session);
				} else {
					doGet(req, resp, session);
				}
				// Reached only when the handler returns normally; any exception, unchecked ones
				// too, leaves it false and cleanup rolls back.
				success = true;
			} finally {
				connectionManager.cleanup(connectionID, success, true);
			}
		} catch (ServerException e) {
			// IOException and ServletException pass through unchanged; only ServerException is
			// wrapped.
			throw new ServletException(e.getMessage(), e);
		} finally {
			// connectionID stays null when login itself threw, so logout runs only for a session
			// that exists.
			if (connectionID != null) {
				connectionManager.logout(connectionID);
			}
		}
	}
}
