package xtc.server.interfaceSvc.connection;

import xtc.driver.XTCconnectionID;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;

/**
 * The server side state of a connection: its current directory, the isolation level and lock
 * depth of its next transactions, and its running transaction. A transaction is either begun
 * explicitly by the client ({@link #begin(boolean)}, ended by {@link #commit()} or
 * {@link #rollback()}), or implicitly by the first call that needs one; an implicit transaction
 * ends when the connection manager cleans the session up after a call.
 */
public class Session {

	private final XTCconnectionID connectionID;

	private final XTCtaMgr taMgr;

	/** The isolation level of the next transactions. */
	private IsolationLevel isolationLevel = IsolationLevel.SERIALIZABLE;

	/** The lock depth of the next transactions (-1: every lock is taken on the document node). */
	private int lockDepth = -1;

	private String currentDirectory = "/";

	/** The running transaction, or null. */
	private XTCtransaction transaction;

	/** Whether the running transaction was begun by the client. */
	private boolean explicit;

	public Session(XTCconnectionID connectionID, XTCtaMgr taMgr) {
		this.connectionID = connectionID;
		this.taMgr = taMgr;
	}

	public XTCconnectionID getConnectionID() {
		return connectionID;
	}

	/**
	 * Returns the running transaction; if there is none, an implicit one is begun.
	 */
	public synchronized XTCtransaction getTransaction() throws ServerException {
		if (transaction == null) {
			// Begun implicitly, so the cleanup after the current call ends it.
			transaction = newTransaction();
			explicit = false;
		}
		return transaction;
	}

	/**
	 * Returns the running transaction, or null if there is none.
	 */
	public synchronized XTCtransaction checkTransaction() {
		return transaction;
	}

	/**
	 * Begins a transaction for the client. An implicit transaction still running is committed
	 * first.
	 * 
	 * @param readOnly whether the client asked for a read-only transaction; the transaction
	 *        manager has no such mode, so it runs as any other
	 * @throws ServerException if the client already began a transaction
	 */
	public synchronized void begin(boolean readOnly) throws ServerException {
		// An explicit transaction must be ended by the client first. An implicit one is committed,
		// so its work is kept.
		if (transaction != null) {
			if (explicit) {
				throw new ServerException("A transaction is already running; commit or roll it back first.");
			}
			// If this commit fails, the exception leaves begin with no transaction running,
			// because end has already cleared it.
			end(true);
		}
		transaction = newTransaction();
		explicit = true;
	}

	/**
	 * Commits the running transaction, if any.
	 */
	public synchronized void commit() throws ServerException {
		if (transaction != null) {
			end(true);
		}
	}

	/**
	 * Rolls the running transaction back, if any.
	 */
	public synchronized void rollback() throws ServerException {
		if (transaction != null) {
			end(false);
		}
	}

	/**
	 * Ends the running transaction if it was begun implicitly, or if terminate is set.
	 * 
	 * @param success commit if true, roll back otherwise
	 */
	synchronized void cleanup(boolean success, boolean terminate) throws ServerException {
		// A transaction the client began survives the cleanup after each call. Only terminate, as
		// logout sets it, ends it, and success decides between commit and rollback.
		if (transaction != null && (!explicit || terminate)) {
			end(success);
		}
	}

	private XTCtransaction newTransaction() throws ServerException {
		// Isolation level and lock depth are read when the transaction begins; changing them later
		// affects only later transactions.
		XTCtransaction newTransaction = taMgr.begin(isolationLevel, connectionID, false);
		newTransaction.setLockDepth(lockDepth);
		return newTransaction;
	}

	/**
	 * Called only from synchronized methods, and only with a transaction running.
	 */
	private void end(boolean commit) throws ServerException {
		XTCtransaction ending = transaction;
		// The session is free for a new transaction even if the end fails.
		transaction = null;
		explicit = false;
		if (commit) {
			ending.commit();
		} else {
			ending.rollback();
		}
	}

	public synchronized IsolationLevel getIsolationLevel() {
		return isolationLevel;
	}

	/** Sets the isolation level of the next transactions. */
	public synchronized void setIsolationLevel(IsolationLevel isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

	public synchronized int getLockDepth() {
		return lockDepth;
	}

	/** Sets the lock depth of the next transactions. */
	public synchronized void setLockDepth(int lockDepth) {
		this.lockDepth = lockDepth;
	}

	public synchronized String getCurrentDirectory() {
		return currentDirectory;
	}

	public synchronized void setCurrentDirectory(String currentDirectory) {
		this.currentDirectory = currentDirectory;
	}
}
