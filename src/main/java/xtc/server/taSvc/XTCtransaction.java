package xtc.server.taSvc;

import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.locking.LockControlBlock;
import xtc.server.taSvc.log.LogOperation;

/**
 * A transaction, as handed out by {@link XTCtaMgr#begin(IsolationLevel, xtc.driver.XTCconnectionID, boolean)}.
 * Its changes are logged with {@link #logUpdate(LogOperation)}; they become durable with
 * {@link #commit()} or are undone with {@link #rollback()}. The locks it holds are released at its
 * end.
 */
public interface XTCtransaction {

	/**
	 * @return the number of this transaction, unique within the log
	 */
	public long getID();

	/**
	 * Through IsolationLevel.lockClass, this decides how long read and write locks are kept.
	 */
	public IsolationLevel getIsolationLevel();

	/**
	 * commit, rollback, abort and reset change this state.
	 */
	public TransactionState getState();

	/**
	 * @return the buffer manager that the pages of this transaction live in
	 */
	public BufferManager getBufferManager();

	/**
	 * @return the control block holding this transaction's locks and its lock wait timeout
	 */
	public LockControlBlock getLockCB();

	/**
	 * Node locks below this tree level are taken on the ancestor at this level instead; -1 (the
	 * default) locks every node itself.
	 */
	public void setLockDepth(int lockDepth);

	/**
	 * -1 if no depth was set.
	 */
	public int getLockDepth();

	/**
	 * Writes an update record for the given operation.
	 * 
	 * @return the LSN of the record
	 */
	public long logUpdate(LogOperation operation) throws TransactionException;

	/**
	 * Writes a compensation record for the given operation; a rollback continues at
	 * undoNextLSN.
	 * 
	 * @return the LSN of the record
	 */
	public long logCLR(LogOperation operation, long undoNextLSN) throws TransactionException;

	/**
	 * Writes a compensation record without an operation: a rollback skips every record of this
	 * transaction written after undoNextLSN (nested top action).
	 */
	public void logDummyCLR(long undoNextLSN) throws TransactionException;

	/**
	 * @return the LSN of the last record this transaction wrote, -1 if none
	 */
	public long checkPrevLSN();

	/**
	 * The hook's prepare is called before the transaction commits, its abort when it is rolled
	 * back.
	 */
	public void addPreCommitHook(PreCommitHook hook);

	/**
	 * The hook is executed after the transaction committed.
	 */
	public void addPostCommitHook(PostCommitHook hook);

	/**
	 * Makes the changes durable and releases the locks. A transaction that was aborted or begun
	 * rollback-only is rolled back instead and a TransactionException is thrown.
	 */
	public void commit() throws TransactionException;

	/**
	 * Undoes all changes and releases the locks.
	 */
	public void rollback() throws TransactionException;

	/**
	 * Marks the transaction so that it can only be rolled back; commit then rolls it back.
	 */
	public void abort() throws TransactionException;

	/**
	 * Undoes all changes and releases the locks, but keeps the transaction running so that the
	 * work can be retried in it.
	 */
	public void reset() throws TransactionException;
}
