package xtc.driver;

import java.rmi.Naming;
import java.rmi.RemoteException;

import xtc.driver.api.XTCapiRmi;
import xtc.driver.dom.XTCdomRmi;
import xtc.driver.jcr.JcrRmi;

/**
 * This abstract class defines the basic methods of all Connection classes which
 * are used in conjunction with any type of storage mode. The class provides
 * functionalities for initialization, various utility methods and some generic
 * implementations for commit and rollback of XTC transactions.
 */
public abstract class AbstractConnection implements Connection {
	
	/** The transaction type (1 = read-only, 2 = write). */
	protected int transactionType = 2;
	
	/** The host. */
	protected String host = null;

	/** The port. */
	protected int port = 0;

	/** The connection ID. */
	protected XTCconnectionID connectionID = null;

	/** The current directory. */
	protected String currentDirectoryPath = "/";

	/** The XTC API. */
	protected XTCapiRmi xtcApiRmi = null;

	/** The XDM API */
	protected XTCdomRmi xtcDomRmi = null;

	/** The JCRAPI */
	protected JcrRmi jcrRmi = null;

	/** The flag to indicate a single-statement commit */
	protected boolean singleStatementCommit; // simple flag to indicate a single-statement commit

	/** The response thread. */
	protected XTCconnection.ResponseThread responseThread = null;

	/** The maximum number of tokens per query. */
	protected int maxQueryTokens = 10;

	/**
	 * Instantiates a new abstract connection.
	 *
	 * @param host the host
	 * @param port the port
	 * @param connectionID the connection ID
	 * @param xtcApiRmi the XTC API (RMI)
	 * @throws XTCexception the XTC exception
	 */
	protected AbstractConnection(final String host, final int port, final XTCconnectionID connectionID,
			final XTCapiRmi xtcApiRmi) throws XTCexception {
		// Rejects a null or empty host, a non-positive port, or a missing ID or API before any
		// remote lookup is attempted.
		if (host == null || host.isEmpty() || port <= 0 || connectionID == null || xtcApiRmi == null)
			throw new XTCexception("Please provide valid arguments for the method " + "getConnection");

		this.host = host;
		this.port = port;
		this.connectionID = connectionID;
		this.xtcApiRmi = xtcApiRmi;

		// connect to XDM Interface
		try {
			// Both remote interfaces are looked up at the same host and port, each bound under its
			// interface's fully qualified class name. Failure of either lookup aborts construction
			// with one generic message.
			this.xtcDomRmi = (XTCdomRmi) Naming
					.lookup("rmi://" + host + ":" + port + "/" + XTCdomRmi.class.getName());
			this.jcrRmi = (JcrRmi) Naming.lookup("rmi://" + host + ":" + port + "/" + JcrRmi.class.getName());
		} catch (Exception e) {
			throw new XTCexception("Could not establish a connection to the XTC" + " server. Make sure that the "
					+ "server is running and the connection parameters "
					+ "provided as input are correct.");
		}
	}

	/**
	 * This constructor serves for building classes that inherit from this class.
	 */
	protected AbstractConnection() {
	}

	/**
	 * Start a new XTC transaction. The actual type of the transaction depends on
	 * the value of the transactionType field of this class.
	 *
	 * @param transactionName the transaction name
	 * @throws XTCexception the XTC exception
	 */
	@Override
	public void beginWork(final String transactionName) throws XTCexception {
		try {
			// transactionType is read at this point, so setReadonly must be called before
			// beginWork to affect the new transaction.
			this.xtcApiRmi.beginWork(this.connectionID, this.transactionType, transactionName);
		} catch (final RemoteException e) {
			// Only the message of the RemoteException is kept; the transaction methods all convert
			// remote failures this way.
			throw new XTCexception(e.getMessage());
		}
	}

	/**
	 * Commit the latest XTC transaction in which this connection was involved.
	 *
	 * @throws XTCexception the XTC exception
	 */
	@Override
	public void commitWork() throws XTCexception {
		try {
			this.xtcApiRmi.commitWork(this.connectionID);
		} catch (final RemoteException e) {
			throw new XTCexception(e.getMessage());
		}
	}

	/**
	 * Rollback the latest XTC transaction in which this connection was involved.
	 *
	 * @throws XTCexception the XTC exception
	 */
	@Override
	public void rollbackWork() throws XTCexception {
		try {
			this.xtcApiRmi.rollbackWork(this.connectionID);
		} catch (final RemoteException e) {
			throw new XTCexception(e.getMessage());
		}
	}

	/**
	 * Close the current connectiion.
	 *
	 * @see xtc.driver.Connection#close()
	 */
	@Override
	public void close() {
		// Any logout failure is ignored so that close never throws.
		try {
			this.xtcApiRmi.logout(this.connectionID);
		} catch (final Exception e) {
		}
		// The ID is cleared even when logout failed; later calls on this connection pass a null ID
		// to the server.
		this.connectionID = null;
	}

	/**
	 * Sets the isolation level.
	 *
	 * @param isolationLevel the new isolation level (0 to 4)
	 * @throws XTCexception the XTC exception
	 * @see xtc.driver.Connection#setIsolationLevel(int)
	 */
	@Override
	public void setIsolationLevel(final int isolationLevel) throws XTCexception {
		// Only levels 0 to 4 are accepted. Anything else fails here without contacting the server.
		if (isolationLevel != 0
				&& isolationLevel != 1
				&& isolationLevel != 2
				&& isolationLevel != 3 && isolationLevel != 4)
			throw new XTCexception("Invalid isolation level.");
		try {
			this.xtcApiRmi.setIsolationLevel(this.connectionID, isolationLevel);
		} catch (final RemoteException e) {
			// Here the whole RemoteException is wrapped, not just its message.
			throw new XTCexception(e);
		}
	}

	/**
	 * Gets the isolation level.
	 *
	 * @return the isolation level
	 * @throws XTCexception the XTC exception
	 * @see xtc.driver.Connection#getIsolationLevel()
	 */
	@Override
	public int getIsolationLevel() throws XTCexception {
		try {
			return this.xtcApiRmi.getIsolationLevel(this.connectionID);
		} catch (final RemoteException e) {
			throw new XTCexception(e);
		}
	}

	/**
	 * Sets the readonly transaction type.
	 *
	 * @param readonly the new readonly
	 */
	@Override
	public void setReadonly(final boolean readonly) {
		// 1 marks a read-only transaction and 2 a write transaction; 2 is the default.
		this.transactionType = readonly ? 1 : 2;
	}

	/**
	 * Checks if the transaction type is readonly.
	 *
	 * @return if readonly
	 */
	@Override
	public boolean isReadonly() {
		if (this.transactionType == 1)
			return true;
		else
			return false;
	}

	/**
	 * Gets the host.
	 *
	 * @return the host
	 */
	@Override
	public String getHost() {
		return this.host;
	}

	/**
	 * Gets the port.
	 *
	 * @return the port
	 */
	@Override
	public int getPort() {
		return this.port;
	}

}
