package xtc.server.interfaceSvc.connection;

import xtc.driver.XTCconnectionID;
import xtc.server.util.ServerException;

/**
 * Keeps the sessions of the connected clients and the client interfaces (RMI and HTTP) through
 * which they reach the server. Every call of a client names its connection; the manager prepares
 * the session's transaction before the call and cleans it up afterwards.
 */
public interface ConnectionManager {

	/**
	 * Opens a session for the given user.
	 * 
	 * @return the ID of the new connection
	 * @throws ServerException if no more connections are allowed
	 */
	public XTCconnectionID login(String username, String password) throws ServerException;

	/**
	 * Called by the clients to keep their connection alive.
	 */
	public void ping(XTCconnectionID connectionID);

	/**
	 * Ends the session of the connection; a transaction still running is rolled back.
	 */
	public void logout(XTCconnectionID connectionID);

	/**
	 * Returns the session of the connection.
	 * 
	 * @throws ServerException if the connection is unknown (never opened, or closed)
	 */
	public Session getSession(XTCconnectionID connectionID) throws ServerException;

	/**
	 * Prepares the session of the connection for a call.
	 * 
	 * @throws ServerException if the connection is unknown
	 */
	public void prepare(XTCconnectionID connectionID) throws ServerException;

	/**
	 * Cleans the session up after a call: a transaction that the call began implicitly ends, with
	 * a commit if the call was successful and a rollback otherwise.
	 * 
	 * @param terminate whether a transaction that the client began explicitly ends too
	 */
	public void cleanup(XTCconnectionID connectionID, boolean success, boolean terminate)
			throws ServerException;

	/**
	 * Starts the client interfaces: binds the remote interfaces in the RMI registry and starts the
	 * HTTP interface.
	 */
	public void startClientInterfaces() throws ServerException;

	/**
	 * Stops the client interfaces, so that no new calls arrive.
	 */
	public void stopClientInterfaces() throws ServerException;

	/**
	 * Ends all sessions.
	 */
	public void shutdown() throws ServerException;
}
