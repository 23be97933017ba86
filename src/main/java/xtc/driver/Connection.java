package xtc.driver;

/**
 * A connection to an XTC server: transaction control, isolation level and the connection's
 * address.
 */
public interface Connection {

	/** Starts a new transaction; its type follows {@link #setReadonly(boolean)}. */
	public void beginWork(String transactionName) throws XTCexception;

	/** Commits the running transaction. */
	public void commitWork() throws XTCexception;

	/** Rolls the running transaction back. */
	public void rollbackWork() throws XTCexception;

	/** Closes the connection. */
	public void close();

	/** Sets the isolation level (0 to 4) of the next transactions. */
	public void setIsolationLevel(int isolationLevel) throws XTCexception;

	/**
	 * Returns the level that the next transactions will use, in the same 0 to 4 range that
	 * setIsolationLevel takes.
	 */
	public int getIsolationLevel() throws XTCexception;

	/** Makes the next transactions read-only or read-write. */
	public void setReadonly(boolean readonly);

	/**
	 * Reports the mode that the next beginWork will start its transaction in.
	 */
	public boolean isReadonly();

	public String getHost();

	public int getPort();
}
