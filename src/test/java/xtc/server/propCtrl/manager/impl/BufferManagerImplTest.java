package xtc.server.propCtrl.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.log.impl.LogMockup;
import xtc.server.taSvc.thread.JobScheduler;

/**
 * The container life cycle of the server: created on install, opened again on start.
 */
public class BufferManagerImplTest {

	/**
	 * All buffers in these tests work on container 1.
	 */
	private static final int CONTAINER = 1;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private LogMockup log;

	private BufferManagerImpl bufferManager;

	private TaMgrImpl taMgr;

	/** Creates the container with 4 blocks and a buffer of 5 pages of 1024 bytes over it. */
	private Buffer createBuffer(String containerFile) throws Exception {
		log = new LogMockup();
		bufferManager = new BufferManagerImpl(log);
		taMgr = new TaMgrImpl(log, bufferManager, new JobScheduler());
		bufferManager.createBuffer(5, 1024, CONTAINER, containerFile, 4, 2);
		return bufferManager.getBufferForContainer(CONTAINER);
	}

	@Test
	public void pagesWrittenOnInstallAreReadBackOnStart() throws Exception {
		String containerFile = new File(tmp.getRoot(), "user0.cnt").getPath();

		// install: the container starts with 4 blocks and has to grow; the buffer holds 5 pages
		Buffer buffer = createBuffer(containerFile);
		XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		// 12 pages are more than the 4 initial blocks, so the container must grow. They are also
		// more than the 5 frames, so pages are written out before the commit.
		PageID[] pages = new PageID[12];
		for (int i = 0; i < pages.length; i++) {
			PageHandle page = buffer.allocatePage(tx);
			// Each page holds 1000 + i right after its general header, so page 11 holds 1011.
			page.writeInt(PageHandle.GENERAL_HEADER_SIZE, 1000 + i);
			pages[i] = page.getPageID();
			// allocatePage returns the page latched. The latch is released before the unfix.
			page.latch.unlatch();
			buffer.unfixPage(page);
		}
		tx.commit();
		// The transaction manager is shut down before the buffer manager it was built on.
		taMgr.shutdown();
		bufferManager.shutdown();

		// start: a new buffer manager opens the file; the page size comes from the container
		bufferManager = new BufferManagerImpl(log);
		taMgr = new TaMgrImpl(log, bufferManager, new JobScheduler());
		// startBuffer takes no page size, so the 1024 checked next must come from the container
		// file.
		bufferManager.startBuffer(5, CONTAINER, containerFile);
		buffer = bufferManager.getBufferForPage(pages[0]);
		assertEquals(1024, buffer.getPageSize());
		tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		// Pages are read back in reverse allocation order.
		for (int i = pages.length - 1; i >= 0; i--) {
			assertEquals(CONTAINER, pages[i].getContainerNo());
			PageHandle page = buffer.fixPage(tx, pages[i]);
			assertEquals(1000 + i, page.readInt(PageHandle.GENERAL_HEADER_SIZE));
			buffer.unfixPage(page);
		}
		tx.commit();
		taMgr.shutdown();
		bufferManager.shutdown();
	}

	@Test
	public void allocatingABufferedPageAgainLeavesItBuffered() throws Exception {
		Buffer buffer = createBuffer(new File(tmp.getRoot(), "user0.cnt").getPath());
		XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		PageHandle page = buffer.allocatePage(tx);
		page.writeInt(PageHandle.GENERAL_HEADER_SIZE, 1000);
		PageID pageID = page.getPageID();
		page.latch.unlatch();
		buffer.unfixPage(page);
		try {
			// Allocating a page that is still in the buffer must throw BufferException, and the
			// frame must be left as it was.
			buffer.allocatePage(tx, pageID, false, -1);
			fail("the page is in the buffer already");
		} catch (BufferException expected) {
		}
		// the page keeps its frame and its change
		page = buffer.fixPage(tx, pageID);
		assertEquals(1000, page.readInt(PageHandle.GENERAL_HEADER_SIZE));
		buffer.unfixPage(page);
		tx.commit();
		taMgr.shutdown();
		bufferManager.shutdown();
	}

	@Test
	public void aLoggedDeletionOfAPageOutsideTheBufferIsRolledBack() throws Exception {
		Buffer buffer = createBuffer(new File(tmp.getRoot(), "user0.cnt").getPath());
		XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		PageID pageID = null;
		// the first page is pushed out of the 5 frames by the pages after it
		for (int i = 0; i < 6; i++) {
			PageHandle page = buffer.allocatePage(tx);
			if (i == 0)
				pageID = page.getPageID();
			page.latch.unlatch();
			buffer.unfixPage(page);
		}
		tx.commit();
		tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		// true asks for a logged deletion. The page is no longer buffered at this point.
		buffer.deletePage(tx, pageID, true, -1);
		tx.rollback();
		// the page is in use again: its block can be read
		tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		buffer.unfixPage(buffer.fixPage(tx, pageID));
		tx.commit();
		taMgr.shutdown();
		bufferManager.shutdown();
	}
}
