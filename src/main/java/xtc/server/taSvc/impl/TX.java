/*
 * Runs one transaction against the manager's log, lock table and buffers. Every log call appends a
 * record that points back to the previous one through prevLSN. commit runs the pre-commit hooks,
 * forces its COMMIT record, ends the transaction and then runs the post-commit hooks. rollback and
 * reset both go through undo, which walks the chain backwards; while an update is being undone,
 * the compensating field turns whatever the undo logs into CLRs. end releases the locks and
 * deregisters the transaction from the manager.
 */
package xtc.server.taSvc.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.PostCommitHook;
import xtc.server.taSvc.PreCommitHook;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.TransactionState;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockControlBlock;
import xtc.server.taSvc.log.LogOperation;
import xtc.server.taSvc.log.LogRecord;
import xtc.server.util.ServerException;

/**
 * Transaction of the {@link TaMgrImpl}. Its log records are chained backwards through their
 * prevLSN; a rollback walks this chain, undoes each update (the operation logs its compensation)
 * and jumps over compensated records via the undoNextLSN of a CLR. Commit writes a COMMIT record
 * and forces the log up to it; a transaction that wrote nothing writes no record.
 */
public class TX implements XTCtransaction {

	private static final Logger log = Logger.getLogger(TX.class);

	private final TaMgrImpl taMgr;

	private final long id;

	private final IsolationLevel isolationLevel;

	private final boolean rollbackOnly;

	private final LockControlBlock lockCB;

	private final List<PreCommitHook> preCommitHooks = new ArrayList<PreCommitHook>();

	private final List<PostCommitHook> postCommitHooks = new ArrayList<PostCommitHook>();

	/**
	 * volatile, so state changes made outside the synchronized blocks are seen by other threads
	 * calling getState.
	 */
	private volatile TransactionState state = TransactionState.RUNNING;

	/**
	 * LSN of this transaction's newest record, or -1 if it has none; each new record links back to
	 * it. Read and written under the lock on this.
	 */
	private long prevLSN;

	private int lockDepth = -1;

	/** while an update is undone: where the rollback continues after it; else NOT_UNDOING */
	private long compensating = NOT_UNDOING;

	/**
	 * Kept apart from -1, which already marks the start of the chain.
	 */
	private static final long NOT_UNDOING = Long.MIN_VALUE;

	TX(TaMgrImpl taMgr, long id, IsolationLevel isolationLevel, boolean rollbackOnly, LockControlBlock lockCB,
			long prevLSN) {
		this.taMgr = taMgr;
		this.id = id;
		this.isolationLevel = isolationLevel;
		this.rollbackOnly = rollbackOnly;
		this.lockCB = lockCB;
		this.prevLSN = prevLSN;
	}

	@Override
	public long getID() {
		return id;
	}

	@Override
	public IsolationLevel getIsolationLevel() {
		return isolationLevel;
	}

	@Override
	public TransactionState getState() {
		return state;
	}

	@Override
	public BufferManager getBufferManager() {
		return taMgr.getBufferManager();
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
	public synchronized void addPreCommitHook(PreCommitHook hook) {
		// Adding the same hook twice keeps a single entry, so it runs only once.
		if (!preCommitHooks.contains(hook))
			preCommitHooks.add(hook);
	}

	@Override
	public synchronized void addPostCommitHook(PostCommitHook hook) {
		if (!postCommitHooks.contains(hook))
			postCommitHooks.add(hook);
	}

	private void checkActive() throws TransactionException {
		if (!state.isActive())
			throw new TransactionException("TX %s is %s.", id, state);
	}

	/**
	 * While an update is undone, whatever the undo logs compensates it: it is written as CLR
	 * that continues the rollback where the undone record's predecessor is.
	 */
	private long log(byte kind, LogOperation operation, long undoNextLSN) throws TransactionException {
		checkActive();
		synchronized (this) {
			// Only UPDATE and CLR records are rewritten; COMMIT and END pass through unchanged.
			// Example: undoing the UPDATE at LSN 50 whose prevLSN is 30 sets compensating to 30,
			// so the undo's logUpdate becomes a CLR with undoNextLSN 30, and a later undo pass
			// jumps straight to 30.
			if (compensating != NOT_UNDOING && (kind == LogRecord.UPDATE || kind == LogRecord.CLR)) {
				kind = LogRecord.CLR;
				undoNextLSN = compensating;
			}
			// Reading and replacing prevLSN under the lock keeps the back chain in append order
			// when two threads log at the same time.
			prevLSN = taMgr.getLog().append(new LogRecord(kind, id, prevLSN, undoNextLSN, operation));
			return prevLSN;
		}
	}

	@Override
	public long logUpdate(LogOperation operation) throws TransactionException {
		return log(LogRecord.UPDATE, operation, -1);
	}

	@Override
	public long logCLR(LogOperation operation, long undoNextLSN) throws TransactionException {
		return log(LogRecord.CLR, operation, undoNextLSN);
	}

	@Override
	public void logDummyCLR(long undoNextLSN) throws TransactionException {
		log(LogRecord.CLR, null, undoNextLSN);
	}

	@Override
	public synchronized long checkPrevLSN() {
		return prevLSN;
	}

	@Override
	public void commit() throws TransactionException {
		checkActive();
		// Checked before any hook runs, so prepare is never called on a transaction that is bound
		// to be rolled back.
		if (state == TransactionState.ABORTED || rollbackOnly) {
			rollback();
			throw new TransactionException("TX %s was %s and has been rolled back.", id,
					rollbackOnly ? "begun rollback-only" : "aborted");
		}
		try {
			// Iterates over a copy, so a hook can add hooks during the loop.
			for (PreCommitHook hook : new ArrayList<PreCommitHook>(preCommitHooks))
				hook.prepare(this);
		} catch (ServerException e) {
			rollback();
			throw new TransactionException(e, "Pre-commit of TX %s failed; it has been rolled back.", id);
		}
		if (checkPrevLSN() != -1) {
			long lsn = log(LogRecord.COMMIT, null, -1);
			// The log is forced up to the COMMIT record before the state turns COMMITTED, so
			// commit returns only once the commit is durable.
			taMgr.getLog().flush(lsn);
		}
		state = TransactionState.COMMITTED;
		// Locks are released and the transaction is deregistered before the post-commit hooks run.
		end();
		for (PostCommitHook hook : postCommitHooks) {
			try {
				hook.execute(this);
			} catch (ServerException e) {
				log.error(String.format("Post-commit hook of TX %s failed.", id), e);
			}
		}
	}

	@Override
	public void rollback() throws TransactionException {
		checkActive();
		state = TransactionState.ROLLBACK;
		undo();
		// Recovery's analysis drops a transaction only at its COMMIT or END record, so without END
		// it would be rolled back again at restart.
		if (checkPrevLSN() != -1)
			log(LogRecord.END, null, -1);
		state = TransactionState.ROLLEDBACK;
		end();
	}

	@Override
	public void abort() throws TransactionException {
		checkActive();
		state = TransactionState.ABORTED;
	}

	@Override
	public void reset() throws TransactionException {
		checkActive();
		TransactionState previous = state;
		state = TransactionState.ROLLBACK;
		undo();
		// Unlike rollback, reset does not call end: the transaction stays registered with the
		// manager and its chain keeps growing. The CLRs written by undo make a later undo skip the
		// work already undone.
		lockCB.releaseAll(this);
		// An aborted transaction stays aborted, so a later commit still rolls it back; any other
		// state returns to RUNNING.
		state = (previous == TransactionState.ABORTED) ? previous : TransactionState.RUNNING;
	}

	/**
	 * Undoes all changes of the transaction that are not compensated yet, the youngest first.
	 */
	void undo() throws TransactionException {
		// Abort hooks run first over a copy of the list; failures are only logged, so one bad hook
		// does not stop the undo.
		for (PreCommitHook hook : new ArrayList<PreCommitHook>(preCommitHooks)) {
			try {
				hook.abort(this);
			} catch (ServerException e) {
				log.error(String.format("Abort hook of TX %s failed.", id), e);
			}
		}
		long lsn = checkPrevLSN();
		while (lsn != -1) {
			LogRecord record = taMgr.getLog().get(lsn);
			if (record.getKind() == LogRecord.CLR) {
				// A CLR is never undone itself: the walk jumps to its undoNextLSN and skips the
				// records it already compensated.
				lsn = record.getUndoNextLSN();
			} else {
				if (record.getKind() == LogRecord.UPDATE) {
					LogOperation operation = record.getOperation(taMgr.getOperationHelper());
					synchronized (this) {
						// Set under the same lock that log reads it under, so every record written
						// during this undo becomes a CLR that continues at this predecessor.
						compensating = record.getPrevLSN();
					}
					try {
						operation.undo(this, lsn, record.getPrevLSN());
					} finally {
						synchronized (this) {
							// Cleared in finally, so an undo that throws does not turn later
							// updates into CLRs.
							compensating = NOT_UNDOING;
						}
					}
				}
				// Records of any other kind are not undone, only stepped over to their
				// predecessor.
				lsn = record.getPrevLSN();
			}
		}
	}

	/**
	 * Releases the locks and leaves the transaction manager.
	 */
	private void end() throws TransactionException {
		try {
			// finally deregisters the transaction even if releasing a lock throws.
			lockCB.releaseAll(this);
		} finally {
			taMgr.finished(this);
		}
	}

	@Override
	public String toString() {
		return String.format("TX %s (%s, %s)", id, isolationLevel, state);
	}
}
