/*
 * Satisfies the transaction interface without a log, hooks or a buffer manager. Every log method
 * does nothing or returns -1, added hooks are dropped, and commit, rollback, abort and reset only
 * set the state field. It always reports ID 0 and isolation NONE. It has its own lock control
 * block with timeout 0 and a lock depth that callers may change.
 */
package xtc.server.taSvc;

import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.locking.LockControlBlock;
import xtc.server.taSvc.log.LogOperation;

/**
 * Stand-in transaction for work outside the transaction manager (e.g. parsing a document into
 * memory): it logs nothing, so commit and rollback have nothing to do, and it has no buffer
 * manager.
 */
public class DummyTX implements XTCtransaction {

	/**
	 * Created once per instance, so all locks recorded under this transaction gather in the same
	 * block for as long as it is used.
	 */
	private final LockControlBlock lockCB = new LockControlBlock(0);

	private int lockDepth = -1;

	private TransactionState state = TransactionState.RUNNING;

	@Override
	public long getID() {
		return 0;
	}

	@Override
	public IsolationLevel getIsolationLevel() {
		return IsolationLevel.NONE;
	}

	@Override
	public TransactionState getState() {
		return state;
	}

	@Override
	public BufferManager getBufferManager() {
		return null;
	}

	@Override
	public LockControlBlock getLockCB() {
		return lockCB;
	}

	@Override
	public void setLockDepth(int lockDepth) {
		this.lockDepth = lockDepth;
	}

	@Override
	public int getLockDepth() {
		return lockDepth;
	}

	@Override
	public void addPreCommitHook(PreCommitHook hook) {
	}

	@Override
	public void addPostCommitHook(PostCommitHook hook) {
	}

	@Override
	public long logUpdate(LogOperation operation) {
		// -1 is the same "no record" value that checkPrevLSN reports, so callers that chain LSNs
		// see an empty chain.
		return -1;
	}

	@Override
	public long logCLR(LogOperation operation, long undoNextLSN) {
		return -1;
	}

	@Override
	public void logDummyCLR(long undoNextLSN) {
	}

	@Override
	public long checkPrevLSN() {
		return -1;
	}

	@Override
	public void commit() {
		state = TransactionState.COMMITTED;
	}

	@Override
	public void rollback() {
		state = TransactionState.ROLLEDBACK;
	}

	@Override
	public void abort() {
		state = TransactionState.ABORTED;
	}

	@Override
	public void reset() {
		state = TransactionState.RUNNING;
	}
}
