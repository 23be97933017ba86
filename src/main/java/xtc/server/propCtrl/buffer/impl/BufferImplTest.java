/*
 * Runs each test on a fresh four-frame buffer of 512-byte pages over container 0, kept in a
 * temporary directory with its own log; setUp creates them and tearDown shuts them down, restores
 * the saved IMPL setting and deletes the files. The allocate and allocated helpers drive every
 * test: allocate writes a marker int into a new page, and allocated probes a page by fixing it in
 * its own transaction. The recovery test calls start again without shutting down, so the reopened
 * container and log must be repaired by recovery alone.
 */
package xtc.server.propCtrl.buffer.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;

/**
 * Page allocation, deletion, replacement, rollback and recovery of a {@link BufferAdapter2} with
 * the replacement policy that the configuration names. The buffer is smaller than the number of
 * pages used, so pages are evicted and read back.
 */
public class BufferImplTest {

	private static final int CONTAINER_NO = 0;

	/**
	 * Smaller than the 12 pages testReplacement allocates (3 * 4), so at least 8 of them must
	 * leave the buffer and be read back.
	 */
	private static final int BUFFER_SIZE = 4;

	private static final int PAGE_SIZE = 512;

	private File dir;

	private String impl;

	private DefaultLog log;

	private BufferManager bufferManager;

	private TaMgrImpl taMgr;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory(getClass().getSimpleName()).toFile();
		// The old setting is kept so tearDown can put it back; tearDown skips this when it is
		// null.
		impl = Config.check(BufferProperties.IMPL);
		// any value but 1 makes the buffer manager create a BufferAdapter2
		Config.set(BufferProperties.IMPL, 2);
		start(true);
	}

	@After
	public void tearDown() throws Exception {
		bufferManager.shutdown();
		log.close();
		if (impl != null)
			Config.set(BufferProperties.IMPL, impl);
		for (File f : dir.listFiles()) {
			delete(f);
		}
		dir.delete();
	}

	/**
	 * File.delete fails on a non-empty directory, so children are deleted first.
	 */
	private static void delete(File f) throws IOException {
		if (f.isDirectory())
			for (File child : f.listFiles())
				delete(child);
		f.delete();
	}

	/**
	 * Without create, the container and the log are opened again and recovery runs.
	 */
	private void start(boolean create) throws Exception {
		String containerFile = new File(dir, "buffer.cnt").getPath();
		log = new DefaultLog(new File(dir, "log").getPath(), "xtc", 64 * 1024);
		bufferManager = new BufferManagerImpl(log);
		taMgr = new TaMgrImpl(log, bufferManager, new JobScheduler());
		if (create) {
			bufferManager.createBuffer(BUFFER_SIZE, PAGE_SIZE, CONTAINER_NO, containerFile, 4, 4);
			// Leaves the log empty once the container exists, before any test transaction writes
			// to it.
			log.clear();
			log.open();
		} else {
			bufferManager.startBuffer(BUFFER_SIZE, CONTAINER_NO, containerFile);
			log.open();
			// The log is opened first because recovery reads it.
			taMgr.recover();
		}
	}

	private Buffer buffer() throws BufferException {
		return bufferManager.getBufferForContainer(CONTAINER_NO);
	}

	private XTCtransaction begin() throws Exception {
		return taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
	}

	/**
	 * Allocates a page holding the value and unfixes it.
	 */
	private PageID allocate(XTCtransaction tx, int value) throws BufferException {
		PageHandle page = buffer().allocatePage(tx);
		// The marker sits just past the general header, the same offset testReplacement reads
		// back.
		page.writeInt(PageHandle.GENERAL_HEADER_SIZE, value);
		PageID pageID = page.getPageID();
		// allocatePage returns the page fixed and latched exclusively, so both are released;
		// otherwise the page could never be evicted and getFixCount would not reach 0.
		page.latch.unlatch();
		buffer().unfixPage(page);
		return pageID;
	}

	private boolean allocated(PageID pageID) throws Exception {
		XTCtransaction tx = begin();
		try {
			// Fixing fails with a BufferException for a page that is not allocated, which counts
			// as false; the probe transaction is committed either way.
			buffer().unfixPage(buffer().fixPage(tx, pageID));
			return true;
		} catch (BufferException e) {
			return false;
		} finally {
			tx.commit();
		}
	}

	@Test
	public void testDelete() throws Exception {
		XTCtransaction tx = begin();
		PageID pageID = allocate(tx, 1);
		PageHandle page = buffer().fixPage(tx, pageID);
		buffer().deletePage(tx, page, true, -1);
		buffer().unfixPage(page);
		tx.commit();
		Assert.assertFalse(allocated(pageID));
		// the block of the deleted page is free for the next page
		tx = begin();
		// Passes only if the freed block is handed out again under the same PageID.
		Assert.assertEquals(pageID, allocate(tx, 2));
		tx.commit();
	}

	@Test
	public void testReplacement() throws Exception {
		XTCtransaction tx = begin();
		PageID[] pages = new PageID[3 * BUFFER_SIZE];
		for (int i = 0; i < pages.length; i++) {
			pages[i] = allocate(tx, i);
		}
		for (int i = 0; i < pages.length; i++) {
			PageHandle page = buffer().fixPage(tx, pages[i]);
			// Page i holds i, so a match after eviction shows the page was written back and
			// reread.
			Assert.assertEquals(i, page.readInt(PageHandle.GENERAL_HEADER_SIZE));
			buffer().unfixPage(page);
		}
		tx.commit();
		Assert.assertEquals(0, buffer().getFixCount());
	}

	private void undoAllocate(boolean flush) throws Exception {
		XTCtransaction tx = begin();
		PageID pageID = allocate(tx, 1);
		if (flush)
			buffer().flush();
		tx.rollback();
		Assert.assertFalse(allocated(pageID));
	}

	@Test
	public void testUndoAllocateWithFlush() throws Exception {
		undoAllocate(true);
	}

	@Test
	public void testUndoAllocateWithoutFlush() throws Exception {
		undoAllocate(false);
	}

	private void undoDeallocate(boolean flush) throws Exception {
		XTCtransaction tx = begin();
		PageID pageID = allocate(tx, 1);
		tx.commit();
		tx = begin();
		buffer().deletePage(tx, pageID, true, -1);
		if (flush)
			buffer().flush();
		tx.rollback();
		Assert.assertTrue(allocated(pageID));
	}

	@Test
	public void testUndoDeallocateWithFlush() throws Exception {
		undoDeallocate(true);
	}

	@Test
	public void testUndoDeallocateWithoutFlush() throws Exception {
		undoDeallocate(false);
	}

	@Test
	public void testRecoveryWithUndo() throws Exception {
		XTCtransaction winner = begin();
		PageID committed = allocate(winner, 1);
		winner.commit();
		XTCtransaction loser = begin();
		PageID uncommitted = allocate(loser, 2);
		// Forces the log up to the LSN checkPrevLSN returns for the loser, so its allocation is on
		// disk with no commit after it.
		log.flush(loser.checkPrevLSN());

		// the server dies: nothing is closed, and the container is opened again
		start(false);

		// Recovery must keep the winner's page and undo the loser's.
		Assert.assertTrue(allocated(committed));
		Assert.assertFalse(allocated(uncommitted));
	}
}
