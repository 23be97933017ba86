package xtc.server.taSvc.impl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import xtc.driver.XTCconnectionID;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.index.impl.IndexLogOperation;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.log.PageLogOperationHelper;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockControlBlock;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.LogOperation;
import xtc.server.taSvc.log.LogOperationHelper;
import xtc.server.taSvc.log.LogRecord;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;

/**
 * Transaction manager: hands out {@link TX} transactions that log into the given log and keep
 * their pages in the given buffer manager.
 * <p>
 * Restart ({@link #recover()}) reads the log from its start: it finds the transactions that
 * neither committed nor were rolled back completely (the losers), repeats every logged change
 * from the last checkpoint on (the operations skip what the pages already hold), rolls the losers
 * back and takes a checkpoint. A checkpoint releases the pages of the B+ trees dropped since the
 * last one, writes all buffers and then a CHECKPOINT record that names the end of the log before
 * the writing.
 */
public class TaMgrImpl implements XTCtaMgr {

	private static final Logger log = Logger.getLogger(TaMgrImpl.class);

	private final Log transactionLog;

	private final BufferManager bufferManager;

	private final JobScheduler scheduler;

	private final LogOperationHelper operationHelper;

	/**
	 * Transactions between begin and their end; finished removes each one.
	 */
	private final Map<Long, TX> transactions = new ConcurrentHashMap<Long, TX>();

	/**
	 * IDs start at 1; checkpoint records carry the transaction ID 0.
	 */
	private final AtomicLong nextID = new AtomicLong(1);

	private final long lockWaitTimeout;

	public TaMgrImpl(Log transactionLog, BufferManager bufferManager, JobScheduler scheduler) {
		this.transactionLog = transactionLog;
		this.bufferManager = bufferManager;
		this.scheduler = scheduler;
		this.operationHelper = new OperationHelper(new PageLogOperationHelper(bufferManager));
		this.lockWaitTimeout = Config.getLong(LOCK_WAIT_TIMEOUT);
	}

	/**
	 * Reads back the operations of the index (entry changes) and of the buffers (page
	 * allocations).
	 */
	private static final class OperationHelper implements LogOperationHelper {
		private final LogOperationHelper pages;

		OperationHelper(LogOperationHelper pages) {
			this.pages = pages;
		}

		public LogOperation fromBytes(byte type, ByteBuffer bb) throws LogException {
			// Index types are tested first; every other type goes to the page helper.
			if (IndexLogOperation.isIndexOperation(type))
				return IndexLogOperation.fromBytes(type, bb);
			return pages.fromBytes(type, bb);
		}
	}

	@Override
	public XTCtransaction begin(IsolationLevel isolationLevel, XTCconnectionID connectionID, boolean rollbackOnly)
			throws TransactionException {
		// A new transaction starts with an empty chain (prevLSN -1).
		return newTX(nextID.getAndIncrement(), isolationLevel, rollbackOnly, -1);
	}

	private TX newTX(long id, IsolationLevel isolationLevel, boolean rollbackOnly, long prevLSN) {
		TX tx = new TX(this, id, isolationLevel, rollbackOnly, new LockControlBlock(lockWaitTimeout), prevLSN);
		transactions.put(id, tx);
		return tx;
	}

	/**
	 * Called by a transaction at its end.
	 */
	void finished(TX tx) {
		transactions.remove(tx.getID());
	}

	LogOperationHelper getOperationHelper() {
		return operationHelper;
	}

	@Override
	public JobScheduler getScheduler() {
		return scheduler;
	}

	@Override
	public Log getLog() {
		return transactionLog;
	}

	@Override
	public BufferManager getBufferManager() {
		return bufferManager;
	}

	@Override
	public Collection<TX> getTransactions() {
		// A copy, so callers can iterate while transactions end and leave the map.
		return new ArrayList<TX>(transactions.values());
	}

	/**
	 * Rolls back the transactions still running, takes a checkpoint and stops the scheduler.
	 */
	@Override
	public void shutdown() throws TransactionException {
		// Iterates a copy, since each rollback removes its transaction from the map.
		for (TX tx : getTransactions()) {
			if (tx.getState().isActive()) {
				log.warn(String.format("Rolling back %s at shutdown.", tx));
				tx.rollback();
			}
		}
		checkpoint();
		scheduler.shutdown();
	}

	@Override
	public void checkpoint() throws TransactionException {
		// Taken before the buffers are written, so redo also covers changes logged while syncAll
		// runs.
		long redoLSN = transactionLog.getNextLSN();
		try {
			// The release happens before syncAll, so the sync writes the buffers as they are after
			// it.
			BPlusIndex.releaseDropped(bufferManager);
			bufferManager.syncAll();
		} catch (BufferException e) {
			throw new TransactionException(e, "Checkpoint failed writing the buffers.");
		}
		// The redo start is stored in the undoNextLSN field, where recover reads it.
		long lsn = transactionLog.append(new LogRecord(LogRecord.CHECKPOINT, 0, -1, redoLSN, null));
		transactionLog.flush(lsn);
	}

	@Override
	public void recover() throws TransactionException {
		// analysis: last record of each transaction, losers, last checkpoint
		Map<Long, Long> lastLSN = new LinkedHashMap<Long, Long>();
		// Without a checkpoint, redo starts at the first record.
		long redoLSN = transactionLog.getFirstLSN();
		long maxID = 0;
		long end = transactionLog.getNextLSN();
		for (long lsn = transactionLog.getFirstLSN(); lsn < end;) {
			LogRecord record = transactionLog.get(lsn);
			byte kind = record.getKind();
			// The scan runs forward, so the last checkpoint wins.
			if (kind == LogRecord.CHECKPOINT) {
				redoLSN = record.getUndoNextLSN();
			} else {
				// Checkpoint records are skipped here, so ID 0 never counts as a transaction.
				maxID = Math.max(maxID, record.getTaID());
				// After the scan, only losers remain. Example: TX 5 with UPDATE at 100 and COMMIT
				// at 140 is removed; TX 6 with only an UPDATE at 120 stays as a loser with last
				// LSN 120.
				if (kind == LogRecord.COMMIT || kind == LogRecord.END)
					lastLSN.remove(record.getTaID());
				else
					lastLSN.put(record.getTaID(), lsn);
			}
			lsn = record.getNextLSN();
		}
		// New IDs start past every ID in the log, so no logged ID is reused.
		nextID.set(Math.max(nextID.get(), maxID + 1));

		// redo: repeat history from the last checkpoint on
		Map<Long, TX> recovering = new HashMap<Long, TX>();
		for (long lsn = redoLSN; lsn < end;) {
			LogRecord record = transactionLog.get(lsn);
			if (record.hasOperation()) {
				TX tx = recovering.get(record.getTaID());
				if (tx == null) {
					// Not registered in the map and starting with prevLSN -1; it only gives the
					// redo a transaction.
					tx = new TX(this, record.getTaID(), IsolationLevel.NONE, false, new LockControlBlock(lockWaitTimeout), -1);
					recovering.put(record.getTaID(), tx);
				}
				LogOperation operation = record.getOperation(operationHelper);
				// Winners and losers are both redone; the losers are undone afterwards.
				operation.redo(tx, lsn);
			}
			lsn = record.getNextLSN();
		}

		// undo: roll back the losers
		for (Map.Entry<Long, Long> loser : lastLSN.entrySet()) {
			// newTX registers the loser and starts its chain at its last LSN, so rollback walks
			// that chain and writes END. Losers go in the order of their first record.
			TX tx = newTX(loser.getKey(), IsolationLevel.NONE, false, loser.getValue());
			log.info(String.format("Rolling back TX %s, which was active at the crash.", tx.getID()));
			tx.rollback();
		}
		if (log.isInfoEnabled())
			log.info(String.format("Recovery redid the log from LSN %s to %s and rolled back %s transactions.",
					redoLSN, end, lastLSN.size()));
		// Writes the recovered pages, so the next restart's redo starts after this recovery.
		checkpoint();
	}
}
