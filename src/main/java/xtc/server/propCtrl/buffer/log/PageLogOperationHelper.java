/*
 * Builds the log records for page allocation and deallocation, and rebuilds them from bytes by
 * reading the page ID, then the page type, and picking the subclass by the type byte. Every redo
 * and undo finds the page's buffer through the BufferManager. Allocation redo and deallocation
 * undo share the allocate helper. Redo swallows a BufferException and logs it at debug level, so
 * replay goes on. Undo wraps the exception in a LogException and hands it to the caller.
 */
package xtc.server.propCtrl.buffer.log;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.LogException;
import xtc.server.taSvc.log.LogOperation;
import xtc.server.taSvc.log.LogOperationHelper;

/**
 * Creates the log operations for allocating and deallocating pages and rebuilds them from the
 * log. Their redo repeats the allocation or deallocation in the page's buffer unless the container
 * already shows it; their undo does the opposite and logs it as compensation.
 */
public class PageLogOperationHelper implements LogOperationHelper {

	private static final Logger log = Logger.getLogger(PageLogOperationHelper.class);

	/**
	 * Maps each page's container to its buffer; all redo and undo work goes through it.
	 */
	private final BufferManager bufferManager;

	public PageLogOperationHelper(BufferManager bufferManager) {
		this.bufferManager = bufferManager;
	}

	/**
	 * @param pageType
	 *            kept with the operation; 0 for a plain page
	 */
	public PageLogOperation createAllocatePageLogOperation(PageID pageID, int pageType) {
		return new AllocatePageLogOperation(pageID, pageType);
	}

	/**
	 * @param pageType
	 *            kept with the operation; 0 for a plain page
	 */
	public PageLogOperation createDeallocatePageLogOperation(PageID pageID, int pageType) {
		return new DeallocatePageLogOperation(pageID, pageType);
	}

	/**
	 * The caller has already read the type byte, so bb must stand at the page ID. The method reads
	 * PageID.getSize() bytes and then the int that PageOperation.toBytes appends, so this layout
	 * and getSize must change together. An unknown type throws only after both fields are
	 * consumed.
	 */
	@Override
	public LogOperation fromBytes(byte type, ByteBuffer bb) throws LogException {
		byte[] id = new byte[PageID.getSize()];
		bb.get(id);
		PageID pageID = PageID.fromBytes(id);
		int pageType = bb.getInt();
		switch (type) {
		case PageLogOperation.ALLOCATE:
			return new AllocatePageLogOperation(pageID, pageType);
		case PageLogOperation.DEALLOCATE:
			return new DeallocatePageLogOperation(pageID, pageType);
		default:
			throw new LogException("Unknown log operation type %s.", type);
		}
	}

	/**
	 * Allocates the page (logged as compensation if undoNextLSN is not -1) and releases it.
	 */
	private void allocate(XTCtransaction transaction, PageID pageID, boolean logged,
			long undoNextLSN, long LSN) throws BufferException {
		Buffer buffer = bufferManager.getBufferForPage(pageID);
		PageHandle page = buffer.allocatePage(transaction, pageID, logged, undoNextLSN);
		// Only the unlogged path (redo) stamps the page with the LSN of the record being replayed;
		// the logged path sets no LSN here.
		if (!logged) {
			page.setLSN(LSN);
		}
		// The handle from allocatePage is released in two steps: first the latch, then the fix.
		page.latch.unlatch();
		buffer.unfixPage(page);
	}

	/**
	 * Adds the page type to the base record. getSize counts its four bytes, toBytes writes it
	 * after the base fields, and toString leaves it out.
	 */
	private abstract class PageOperation extends PageLogOperation {

		protected final int pageType;

		PageOperation(byte type, PageID pageID, int pageType) {
			super(type, pageID);
			this.pageType = pageType;
		}

		@Override
		public int getSize() {
			// The 4 is the int pageType; with a BASE_SIZE of 20, for example, a record takes 24
			// bytes.
			return BASE_SIZE + 4;
		}

		@Override
		public void toBytes(ByteBuffer bb) {
			super.toBytes(bb);
			bb.putInt(pageType);
		}

		@Override
		public String toString() {
			return String.format("%s %s", getClass().getSimpleName(), pageID);
		}
	}

	private final class AllocatePageLogOperation extends PageOperation {

		AllocatePageLogOperation(PageID pageID, int pageType) {
			super(ALLOCATE, pageID, pageType);
		}

		@Override
		public void redo(XTCtransaction transaction, long LSN) throws LogException {
			try {
				// Passes logged false and undoNextLSN -1, so the replayed allocation is done
				// without logging.
				allocate(transaction, pageID, false, -1, LSN);
			} catch (BufferException e) {
				// the container holds the page already
				if (log.isDebugEnabled()) {
					log.debug(String.format("Redo of allocation of page %s skipped: %s", pageID,
							e.getMessage()));
				}
			}
		}

		@Override
		public void undo(XTCtransaction transaction, long LSN, long undoNextLSN)
				throws LogException {
			try {
				Buffer buffer = bufferManager.getBufferForPage(pageID);
				PageHandle page = buffer.fixPage(transaction, pageID);
				// Deleting with logged true and the given undoNextLSN records the removal as
				// compensation before the page is unfixed.
				buffer.deletePage(transaction, page, true, undoNextLSN);
				buffer.unfixPage(page);
			} catch (BufferException e) {
				throw new LogException(e, "Undo of allocation of page %s failed.", pageID);
			}
		}
	}

	private final class DeallocatePageLogOperation extends PageOperation {

		DeallocatePageLogOperation(PageID pageID, int pageType) {
			super(DEALLOCATE, pageID, pageType);
		}

		@Override
		public void redo(XTCtransaction transaction, long LSN) throws LogException {
			try {
				// Deletes by PageID rather than a fixed handle, with logged false and -1, so
				// replay writes no compensation.
				bufferManager.getBufferForPage(pageID).deletePage(transaction, pageID, false, -1);
			} catch (BufferException e) {
				// the container has released the page already
				if (log.isDebugEnabled()) {
					log.debug(String.format("Redo of deallocation of page %s skipped: %s", pageID,
							e.getMessage()));
				}
			}
		}

		@Override
		public void undo(XTCtransaction transaction, long LSN, long undoNextLSN)
				throws LogException {
			try {
				// Re-allocates with logging and undoNextLSN; the LSN passed along is used only by
				// unlogged allocation, so it has no effect here.
				allocate(transaction, pageID, true, undoNextLSN, LSN);
			} catch (BufferException e) {
				throw new LogException(e, "Undo of deallocation of page %s failed.", pageID);
			}
		}
	}
}
