/*
 * Runs transactions against a TaMgrImpl wired to a DefaultLog, a JobScheduler and a
 * BufferManagerImpl over one container, using page allocation as the logged change. start(true)
 * creates the container and an empty log; start(false) reopens both over the same files without
 * closing the old objects and calls recover, which stands in for a restart after a crash. Tests
 * check transaction states, whether a page can still be fixed, and the kinds of log records each
 * transaction wrote, read by walking the log from its first LSN.
 */
package xtc.server.taSvc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.TransactionState;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.LogRecord;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.taSvc.thread.JobScheduler;

/**
 * Transactions as the server joins them: TaMgrImpl over a DefaultLog, a JobScheduler and a
 * BufferManagerImpl on a container file. The logged change is a page allocation.
 */
public class TaMgrImplTest {

	/**
	 * The same container number is used when creating and when restarting the buffer.
	 */
	private static final int CONTAINER = 1;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * These fields are replaced on every start call; tearDown shuts down only the latest set.
	 */
	private File containerFile;
	private DefaultLog log;
	private BufferManager bufferManager;
	private TaMgrImpl taMgr;

	@Before
	public void setUp() throws Exception {
		containerFile = new File(tmp.getRoot(), "test.cnt");
		start(true);
	}

	@After
	public void tearDown() throws Exception {
		// Transactions are shut down before the buffers and the log last, since both managers were
		// built on the log.
		taMgr.shutdown();
		bufferManager.shutdown();
		log.close();
	}

	/**
	 * Starts the server parts as XTCdbMgr does; without create the container and log are opened
	 * again and recovery runs.
	 */
	private void start(boolean create) throws Exception {
		JobScheduler scheduler = new JobScheduler();
		// A 4 KiB segment size; the same directory and prefix let a restart or a second reader
		// find the same log files.
		log = new DefaultLog(new File(tmp.getRoot(), "log").getPath(), "xtc", 4 * 1024);
		bufferManager = new BufferManagerImpl(log, scheduler);
		taMgr = new TaMgrImpl(log, bufferManager, scheduler);
		if (create) {
			bufferManager.createBuffer(50, 4096, CONTAINER, containerFile.getPath(), 20, 10);
			// The log is cleared and opened fresh only when the container is newly created.
			log.clear();
			log.open();
		} else {
			bufferManager.startBuffer(50, CONTAINER, containerFile.getPath());
			// The log must be open before recover reads it.
			log.open();
			taMgr.recover();
		}
	}

	/**
	 * Looked up on each call because start replaces bufferManager.
	 */
	private Buffer buffer() throws BufferException {
		return bufferManager.getBufferForContainer(CONTAINER);
	}

	private PageID allocate(XTCtransaction tx) throws BufferException {
		PageHandle page = buffer().allocatePage(tx);
		PageID pageID = page.getPageID();
		// The new page comes back latched and fixed; both are released so later transactions can
		// fix it.
		page.latch.unlatch();
		buffer().unfixPage(page);
		return pageID;
	}

	/**
	 * Fixing a page that is not allocated throws BufferException, which this probe turns into
	 * false; its own transaction is committed in finally so it never stays among the active
	 * transactions.
	 */
	private boolean allocated(PageID pageID) throws Exception {
		XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		try {
			PageHandle page = buffer().fixPage(tx, pageID);
			buffer().unfixPage(page);
			return true;
		} catch (BufferException e) {
			return false;
		} finally {
			tx.commit();
		}
	}

	/** kinds of the records the transaction wrote, in log order */
	private static List<Byte> records(DefaultLog log, long taID) throws Exception {
		List<Byte> kinds = new ArrayList<Byte>();
		// Each record gives the LSN of the one after it, so the walk stops once it reaches the
		// log's next free LSN.
		for (long lsn = log.getFirstLSN(); lsn < log.getNextLSN();) {
			LogRecord record = log.get(lsn);
			if (record.getTaID() == taID)
				kinds.add(record.getKind());
			lsn = record.getNextLSN();
		}
		return kinds;
	}

	@Test
	public void commitLogsAndForcesCommitRecord() throws Exception {
		XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		PageID pageID = allocate(tx);
		tx.commit();

		assertEquals(TransactionState.COMMITTED, tx.getState());
		assertTrue(taMgr.getTransactions().isEmpty());
		// what commit forced is on disk: a second log on the same files reads it back
		DefaultLog reader = new DefaultLog(new File(tmp.getRoot(), "log").getPath(), "xtc", 4 * 1024);
		reader.open();
		// One UPDATE for the page allocation followed by the COMMIT record.
		assertEquals(listOf(LogRecord.UPDATE, LogRecord.COMMIT), records(reader, tx.getID()));
		reader.close();
		assertTrue(allocated(pageID));
		try {
			// A second commit on a committed transaction throws TransactionException.
			tx.commit();
			fail("a committed transaction committed again");
		} catch (TransactionException expected) {
		}
	}

	@Test
	public void rollbackUndoesChanges() throws Exception {
		XTCtransaction kept = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		PageID keptPage = allocate(kept);
		kept.commit();

		XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		PageID first = allocate(tx);
		// a nested top action: survives the rollback
		long undoNext = tx.checkPrevLSN();
		PageID survivor = allocate(tx);
		tx.logDummyCLR(undoNext);
		PageID last = allocate(tx);
		tx.rollback();

		assertEquals(TransactionState.ROLLEDBACK, tx.getState());
		assertFalse(allocated(first));
		assertFalse(allocated(last));
		assertTrue(allocated(survivor));
		assertTrue(allocated(keptPage));
		// Traced: UPDATE first, UPDATE survivor, CLR dummy, UPDATE last, then rollback writes a
		// CLR for last, a CLR for first and END.
		assertEquals(listOf(LogRecord.UPDATE, LogRecord.UPDATE, LogRecord.CLR, LogRecord.UPDATE, LogRecord.CLR,
				LogRecord.CLR, LogRecord.END), records(log, tx.getID()));
	}

	@Test
	public void abortedTransactionIsRolledBackOnCommit() throws Exception {
		XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		PageID pageID = allocate(tx);
		// After abort, commit throws and the transaction ends rolled back with its allocation
		// undone.
		tx.abort();
		try {
			tx.commit();
			fail("an aborted transaction committed");
		} catch (TransactionException expected) {
		}
		assertEquals(TransactionState.ROLLEDBACK, tx.getState());
		assertFalse(allocated(pageID));
	}

	@Test
	public void recoverRollsBackLosersAfterRestart() throws Exception {
		XTCtransaction winner = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		PageID committed = allocate(winner);
		winner.commit();
		XTCtransaction loser = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		PageID uncommitted = allocate(loser);
		// the loser's record reaches the disk (as when a page is written), then the server dies:
		// neither buffers nor log are closed
		log.flush(loser.checkPrevLSN());

		// The old managers are never shut down, which leaves the files as a crash would.
		start(false);

		assertTrue(allocated(committed));
		assertFalse(allocated(uncommitted));
		// Recovery appends a CLR undoing the loser's update and an END record.
		assertEquals(listOf(LogRecord.UPDATE, LogRecord.CLR, LogRecord.END), records(log, loser.getID()));
		// Transaction numbers continue above those already in the log.
		assertTrue(taMgr.begin(IsolationLevel.SERIALIZABLE, null, false).getID() > loser.getID());
	}

	/**
	 * Boxes the record kinds for comparison with records().
	 */
	private static List<Byte> listOf(byte... kinds) {
		List<Byte> list = new ArrayList<Byte>();
		for (byte kind : kinds)
			list.add(kind);
		return list;
	}
}
