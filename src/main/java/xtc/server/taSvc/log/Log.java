package xtc.server.taSvc.log;

/**
 * The transaction log: records appended in order, each under its LSN, kept on disk once flushed.
 */
public interface Log {

	/**
	 * Opens the log and finds its end; records written before stay readable.
	 */
	public void open() throws LogException;

	/**
	 * Flushes and closes the log.
	 */
	public void close() throws LogException;

	/**
	 * Deletes all records.
	 */
	public void clear() throws LogException;

	/**
	 * Appends the record; it is durable only after {@link #flush(long)}.
	 * 
	 * @return the LSN of the record
	 */
	public long append(LogRecord record) throws LogException;

	/**
	 * Makes all records up to and including the given LSN durable.
	 */
	public void flush(long LSN) throws LogException;

	/**
	 * @return the record with the given LSN, with its LSN and that of the next record set
	 */
	public LogRecord get(long LSN) throws LogException;

	/**
	 * @return the LSN of the first record
	 */
	public long getFirstLSN();

	/**
	 * @return the LSN that the next appended record gets: the end of the log
	 */
	public long getNextLSN();
}
