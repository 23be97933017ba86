/*
 * Caches the blocks of one block space (a container) in frames supplied by a replacement policy,
 * and keeps a map from each page ID to the frame currently holding it. fixPage serves a page from
 * the map. On a miss it takes a victim frame from the policy, writes back the victim's old page
 * and reads the requested block into it; each fix is balanced by unfixPage. allocatePage and
 * deletePage reserve or release blocks in the block space and can write allocation or deallocation
 * records through the transaction, storing the returned LSN in the frame. Flushing forces the
 * transaction log up to a page's LSN before writing the page; with block padding enabled, a group
 * of adjacent modified pages can go out in one block-space write. Hit, fault, fix and unfix counts
 * live in an inner MX bean that also reports how many frames are occupied.
 */
package xtc.server.propCtrl.buffer.impl;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.log.PageLogOperationHelper;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.trace.NativeTracer;
import xtc.server.sam.UniqueObject;
import xtc.server.sam.misc.SamBootLoader;
import xtc.server.sam.propCtrl.BufferMXBean;
import xtc.server.store.BlockSpace;
import xtc.server.store.StoreException;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.LogException;
import xtc.server.util.Config;
import xtc.server.xmlSvc.procedure.InfoContributor;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc.procedure.statistics.ListBuffer;

public final class DefaultBuffer implements Buffer, InfoContributor {

	private static final Logger log = Logger.getLogger(DefaultBuffer.class);

	private final static boolean DEBUG = false;

	private final static boolean FIX_DEBUG = false;

	/**
	 * maps pageno to frame
	 */
	private final HashMap<PageID, Frame> pageNoToFrame;

	/**
	 * Read from the block space only when open() finds it closed; the constructor sizes every
	 * frame's page array with it.
	 */
	private int pageSize;

	/**
	 * The number of frames managed by this buffer
	 */
	private final int bufferSize;

	/**
	 * Used only to build the page log operation helper.
	 */
	private final BufferManager bufferManager;

	/**
	 * Helper to create logable page logs operations
	 */
	private final PageLogOperationHelper loggableHelper;

	/**
	 * The replacement policy algorithm of the buffer. Or: The manager to load
	 * frames that need the information that is read by this buffer
	 */
	private final Policy policy;

	/**
	 * The transaction log, flushed before pages are written
	 */
	private final Log transactionLog;

	/**
	 * Internal Buffer statistics
	 */
	private final BufferMXImpl mxi;

	/**
	 * The underlying physical Blockspace on which commands are executed
	 */
	private final BlockSpace blockSpace;

	/**
	 * When true, allocatePageHandle no longer warns about a fixed victim; it is set from
	 * FIX_IGNORE only if that property exists.
	 */
	private boolean ignoreFix = false;

	// Block Padding
	private boolean bp = false;

	/**
	 * Number of consecutive blocks in one padding group; flush aligns a block number down to a
	 * multiple of it.
	 */
	private int bpSize = 0;

	/**
	 * Scratch array of pageSize * bpSize bytes that holds one whole group for a single read and a
	 * single write.
	 */
	private byte[] bpBlock;

	/**
	 * Reused on every padded flush; maps the block numbers of the current group to resident frames
	 * that are modified.
	 */
	private Map<Integer, Frame> bpInMemPages;

	/**
	 * Minimum number of modified resident pages in a group before flush writes the whole group
	 * instead of one page.
	 */
	private int bpThreshold;

	private final static NativeTracer tracer = NativeTracer.getInstance();

	/**
	 * Construction has effects beyond this object. The statistics bean is registered with
	 * SamBootLoader, and the buffer adds itself to the ListBuffer procedure; shutdown undoes only
	 * the latter. bufferSize is stored as given, while the frames themselves come from the policy.
	 */
	public DefaultBuffer(final BlockSpace blockSpace,
			final Policy replacementPolicy, final int bufferSize, final Log log,
			final BufferManager bufferManager) throws BufferException {
		
		Logger.getLogger(this.getClass()).info(
				String.format("buffer %s with %s pages created, for"
						+ " blockspace %s with policy %s", this.getClass()
						.getSimpleName(), bufferSize, blockSpace.getId(),
						replacementPolicy.getClass().getSimpleName()));

		this.bufferManager = bufferManager;
		this.loggableHelper = new PageLogOperationHelper(this.bufferManager);
		this.transactionLog = log;
		this.blockSpace = blockSpace;
		// Must run before the frames get their page arrays, because it is what sets pageSize.
		this.open();
		this.bufferSize = bufferSize;
		this.pageNoToFrame = new HashMap<PageID, Frame>();
		this.policy = replacementPolicy;
		for (Frame frame : policy.getFrames()) {
			frame.setPage(new byte[pageSize]);
		}

		this.mxi = new DefaultBuffer.BufferMXImpl();
		SamBootLoader.registerBufferManager(mxi);

		if (Config.check(BufferProperties.FIX_IGNORE) != null) {
			this.ignoreFix = Config.getBoolean(BufferProperties.FIX_IGNORE);
		}

		// the procedure is looked up by its lowercase class name
		((ListBuffer) ProcedureUtil.getProcedure(ListBuffer.class
				.getSimpleName().toLowerCase())).addInfoContributor(this);

	}

	/**
	 * The replacement policy is built by PolicyFactory for the same number of frames.
	 */
	public DefaultBuffer(final BlockSpace blockSpace, final int bufferSize,
			final Log transactionLog, final BufferManager bufferManager)
			throws BufferException {
		this(blockSpace, PolicyFactory.createPolicy(bufferSize), bufferSize,
				transactionLog, bufferManager);
	}

	/**
	 * Does nothing when the block space is already open. The page size and the block padding
	 * settings are therefore read only on the change from closed to open.
	 */
	public synchronized void open() throws BufferException {
		if (blockSpace.isClosed()) {

			try {
				blockSpace.open();
				pageSize = blockSpace.sizeOfBlock();

				// block padding init
				if (Config.check(BufferProperties.BLOCK_PADDING) != null) {
					this.bp = Config.getBoolean(BufferProperties.BLOCK_PADDING);
					this.bpSize = Config
							.getInteger(BufferProperties.BLOCK_PADDING_SIZE);
					this.bpBlock = new byte[pageSize * bpSize];
					this.bpInMemPages = new HashMap<Integer, Frame>();
					this.bpThreshold = Config
							.getInteger(BufferProperties.BLOCK_PADDING_THRESHOLD);
				}
				log.info("block padding: " + bp);

			} catch (StoreException e) {
				throw new BufferException(e, -1);
			}
		}
	}

	@Override
	public PageHandle allocatePage(XTCtransaction transaction)
			throws BufferException {
		// With a null page ID, allocateBlock passes block -1 to blockSpace.allocate and the page
		// ID is taken from the frame afterwards. Logging is on with undoNextLSN -1, so an ordinary
		// update record is written.
		return allocatePageInternal(transaction, null, true, -1);
	}

	/**
	 * An undoNextLSN of -1 writes an update record; any other value writes a compensation record
	 * (CLR) chained to that LSN.
	 */
	@Override
	public PageHandle allocatePage(XTCtransaction transaction, PageID pageID,
			boolean logged, long undoNextLSN) throws BufferException {
		return allocatePageInternal(transaction, pageID, logged, undoNextLSN);
	}

	/**
	 * Takes a victim frame, latches it exclusively and flushes its old page if dirty. It then
	 * binds the frame to a newly allocated block, maps and fixes it, and optionally logs the
	 * allocation. On success the frame is returned still exclusively latched and fixed, and marked
	 * modified and new.
	 */
	private synchronized PageHandle allocatePageInternal(
			XTCtransaction transaction, PageID pageID, boolean logged,
			long undoNextLSN) throws BufferException {

		Frame frame = null;

		try {

			frame = allocatePageHandle();
			frame.latch.latchExclusive();

			PageID oldPageID = frame.getPageID();

			// The victim's old page is written back before the frame is reused; a frame with no
			// page ID has nothing to write.
			if (frame.isModified() && oldPageID != null) {
				flush(frame);
			}

			if (pageNoToFrame.containsKey(pageID)) {
				log.error(String.format("Page %s is already loaded into buffer",
						pageID));
				throw new BufferException(
						"Page %s is already loaded into buffer", pageID);
			}

			// A deleted frame's mapping was already removed by deletePage, so only a live old page
			// is unmapped here.
			if (oldPageID != null && !frame.isDeleted()) {
				pageNoToFrame.remove(oldPageID);
			}

			frame.clear();

			allocateBlock(frame, pageID);

			// For a request without an ID, the ID chosen through the block space becomes the map
			// key.
			if (pageID == null) {
				pageID = frame.getPageID();
			}

			pageNoToFrame.put(pageID, frame);
			policy.fix(frame);

			mxi.fixCnt++;

			// The LSN of the log record becomes the page LSN, which flush later forces to the log
			// before the page is written.
			if (logged) {
				try {
					long LSN = -1;
					if (undoNextLSN == -1) {
						LSN = transaction.logUpdate(loggableHelper
								.createAllocatePageLogOperation(pageID, 0));
					} else {
						LSN = transaction.logCLR(loggableHelper
								.createAllocatePageLogOperation(pageID, 0),
								undoNextLSN);
					}
					frame.setLSN(LSN);
				} catch (TransactionException e) {
					throw new BufferException(
							"Could not write log for page allocation.", e);
				}
			}

			// Marked modified even when nothing was logged, so a later flush or eviction writes
			// the new page.
			frame.setModified(true);
			frame.setNew(true);

		} catch (BufferException e) {
			e.printStackTrace();
			synchronized (pageNoToFrame) {
				if (frame != null && frame.getPageID() != null
						&& pageNoToFrame.get(frame.getPageID()) == frame) {
					pageNoToFrame.remove(frame.getPageID());
				}
			}
			if (frame != null && frame.latch.isLatchedExclusive()) {
				frame.clear();
				frame.latch.unlatch();
				// The frame is fixed only if the failure came after policy.fix.
				if (frame.isFixed())
					unfix(frame);
			}
			throw e;
		}

		// Traced only after a successful allocation.
		tracer.trace(frame.getPageID().getContainerNo(), frame.getPageNo(),
				NativeTracer.ALLOCATE);

		return frame;
	}

	/**
	 * Asks the block space for the requested block number, or -1 when none was given, and
	 * initializes the frame for the returned block in this container. If a specific page was
	 * requested and a different block came back, the allocation fails.
	 */
	private void allocateBlock(final Frame pageHandle, final PageID pageID)
			throws BufferException {

		// get free blockNo in container and "change format" in frame
		try {
			int blockNo = -1;

			if (pageID != null) {
				blockNo = pageID.getBlockNo();
			}

			int allocatedBlockNo = blockSpace.allocate(blockNo);

			pageHandle.init(new PageID(getContainerNo(), allocatedBlockNo));

			if (pageID != null && !pageHandle.getPageID().equals(pageID)) {
				log.error(String.format("Allocation of page %s failed, because"
						+ " initialized page has the ID %s.", pageID, pageHandle
						.getPageID()));
				throw new BufferException(
						"Error allocating page %s: Allocated page has ID %s.",
						pageID, pageHandle.getPageID());

			}

			if (log.isDebugEnabled()) {
				log.debug(String
						.format("Allocated block %s for page %s in frame %s.",
								pageHandle.getPageID().getBlockNo(), pageHandle
										.getPageID(), pageHandle.getPageID()));
			}
		} catch (StoreException e) {
			throw new BufferException(e, "Allocating block failed");
		}
	}

	/**
	 * Calls the replacement algorithm of the buffer.
	 * 
	 * @return the page handle of the chosen frame without any latch.
	 * @throws BufferException
	 *             if no pages are available for eviction.
	 */
	private Frame allocatePageHandle() throws BufferException {
		Frame frame = policy.getVictim();
		if (frame == null) {
			throw new BufferException("No free buffer position avaliable.");
		}

		// A fixed victim is still returned; ignoreFix only silences the warning.
		if (!ignoreFix && frame.isFixed()) {
			log.warn("get fixed frame as victim");
		}
		return frame;

	}

	/**
	 * Releases the block of a page already held in a frame. The mapping and the block are dropped
	 * first, then the deallocation is logged if requested, and finally the frame is flagged
	 * deleted and clean.
	 */
	public synchronized void deletePage(XTCtransaction transaction,
			PageHandle pageHandle, boolean logged, long undoNextLSN)
			throws BufferException {

		tracer.trace(pageHandle.getPageID().getContainerNo(), pageHandle
				.getPageID().getBlockNo(), NativeTracer.RELEASE);

		PageID pageID = pageHandle.getPageID();

		if (log.isTraceEnabled()) {
			log.trace(String.format("Deleting page %s.", pageID));
		}

		pageHandle.getLSN();

		pageNoToFrame.remove(pageID);

		int blockNo = pageID.getBlockNo();
		try {
			if (log.isDebugEnabled()) {
				log.debug(String.format(
						"Releasing block %s for deleted page %s in frame %s.",
						blockNo, pageID, pageHandle.getID()));
			}

			blockSpace.release(blockNo);
		} catch (StoreException e) {
			throw new BufferException(e,
					"Releasing deleted page %s (block %s) failed.", pageID,
					blockNo);
		}

		if (logged) {
			try {
				long LSN = -1;
				if (undoNextLSN == -1) {
					LSN = transaction.logUpdate(loggableHelper
							.createDeallocatePageLogOperation(pageID, 0));
				} else {
					LSN = transaction.logCLR(loggableHelper
							.createDeallocatePageLogOperation(pageID, 0),
							undoNextLSN);
				}
				pageHandle.setLSN(LSN);
			} catch (TransactionException e) {
				throw new BufferException(
						"Could not write log for page deallocation.", e);
			}
		}

		// Clearing the modified flag makes flush skip this frame. The deleted flag tells later
		// eviction not to unmap it again, since the mapping was removed above.
		pageHandle.setModified(false);
		pageHandle.setNew(false);
		pageHandle.setDeleted(true);

	}

	/**
	 * Deletes the page from block space.
	 * <p>
	 * If the page is in the buffer, its frame is marked as deleted and
	 * removed from the mapping.
	 * 
	 * @param pageId
	 *            the page to be deleted
	 */
	public synchronized void deletePage(XTCtransaction transaction,
			PageID pageId, boolean logged, long undoNextLSN)
			throws BufferException {

		tracer.trace(pageId.getContainerNo(), pageId.getBlockNo(),
				NativeTracer.RELEASE);

		if (log.isTraceEnabled()) {
			log.trace(String.format("Deleting page %s.", pageId));
		}

		PageHandle pageHandle = pageNoToFrame.get(pageId);

		// A page that is not resident is loaded first, so its deallocation is logged as well.
		if (logged) {

			if (pageHandle == null) {
				// fixPage loads the page and unfix drops that fix at once, so the page is resident
				// and its frame can carry the deallocation LSN.
				pageHandle = fixPage(transaction, pageId);
				unfix((Frame) pageHandle);
			}

			try {
				long LSN = -1;
				if (undoNextLSN == -1) {
					LSN = transaction.logUpdate(loggableHelper
							.createDeallocatePageLogOperation(pageId, 0));
				} else {
					LSN = transaction.logCLR(loggableHelper
							.createDeallocatePageLogOperation(pageId, 0),
							undoNextLSN);
				}
				pageHandle.setLSN(LSN);
			} catch (TransactionException e) {
				throw new BufferException(
						"Could not write log for page deallocation.", e);
			}
		}

		// When the call is not logged and the page is not resident, only the block is released and
		// no frame is touched.
		if (pageHandle != null) {

			pageHandle.setModified(false);
			pageHandle.setNew(false);
			pageHandle.setDeleted(true);

		}

		pageNoToFrame.remove(pageId);

		int blockNo = pageId.getBlockNo();
		try {
			if (log.isDebugEnabled()) {
				log.debug(String.format(
						"Releasing block %s for deleted page %s.", blockNo,
						pageId));
			}

			blockSpace.release(blockNo);
		} catch (StoreException e) {
			throw new BufferException(e,
					"Releasing deleted page %s (block %s) failed.", pageId,
					blockNo);
		}
	}

	/**
	 * Returns the frame for the page with one more fix, either from the map (a hit) or by evicting
	 * a victim and reading the block (a fault). The frame is returned without a latch.
	 */
	public synchronized PageHandle fixPage(XTCtransaction transaction,
			PageID pageID) throws BufferException {

		tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(),
				NativeTracer.FIX);

		Frame pageHandle = pageNoToFrame.get(pageID);

		if (pageHandle != null) {
			// indicates some kind of inconsistency in this implementation
			if (pageHandle.isDeleted()) {
				log.error("got deleted page from mapping: " + pageID);
				throw new BufferException("Loading page %s failed.", pageID);
			}

			fix(pageHandle);

			// for statistics purposes:
			mxi.hitCnt++;
		} else {

			pageHandle = allocatePageHandle();

			PageID oldPageID = pageHandle.getPageID();

			// A deleted victim still carries its old page ID; deletion cleared its modified flag,
			// so the flush below writes nothing for it.
			if (pageHandle.isDeleted()) {
				log.debug("selected deleted pageHandle as victim: "
						+ (oldPageID == null ? "null" : oldPageID));
			}

			pageHandle.latch.latchExclusive();

			// Every previous page goes through flush here, which itself skips clean frames.
			if (oldPageID != null) {
				try {
					flush(pageHandle);
				} catch (BufferException e) {
					pageHandle.latch.unlatch();
					throw e;
				}
			}

			if (oldPageID != null && !pageHandle.isDeleted()) {
				pageNoToFrame.remove(oldPageID);
			}

			// The frame is unlatched before fix. If loading fails, the frame is cleared and any
			// fix is undone; the old mapping is already gone and no new one was added.
			try {
				loadBlock(pageHandle, pageID);
				pageHandle.latch.unlatch();
				
				fix(pageHandle);

			} catch (BufferException e) {
				pageHandle.clear();

				pageHandle.latch.unlatch();

				if (pageHandle.isFixed()) {
					pageHandle.unfix();
				}

				throw e;
			}

			// Mapped only after a successful load, so a failed load leaves no entry for the page.
			pageNoToFrame.put(pageID, pageHandle);

			// for statistics purposes:
			mxi.faultCnt++;
		}
		return pageHandle;
	}

	/**
	 * Reads the block into the frame's own byte array, resets its flags and initializes it for the
	 * page ID, then tells the policy the page was fetched. Any Throwable, including the ID
	 * mismatch, is wrapped in a BufferException.
	 */
	private boolean loadBlock(final Frame pageHandle, final PageID pageID)
			throws BufferException {
		int blockNo = pageID.getBlockNo();
		try {
			if (log.isTraceEnabled()) {
				log.trace(String.format(
						"Loading block %s for page %s in frame %s.", blockNo,
						pageID, pageHandle.getID()));
			}

			blockSpace.read(blockNo, pageHandle.getPage());

			pageHandle.resetFlags();
			pageHandle.init(pageID);

			if (!pageHandle.getPageID().equals(pageID)) {
				log.error(String.format("Load of page %s failed, because"
						+ " initialized page has the ID %s.", pageID, pageHandle
						.getPageID()));
				throw new BufferException(
						"Error loading page %s: Loaded page has ID %s.",
						pageID, pageHandle.getPageID());
			}

			policy.pageFetched(pageHandle);

			return true;
		} catch (Throwable e) {
			if (log.isDebugEnabled()) {
				log.error(e);
			}
			throw new BufferException(e,
					"Loading block %s (pageID %s) failed.", blockNo, pageID);
		}
	}

	/**
	 * Flushes each frame assigned to the transaction under a shared latch. pageHandle records the
	 * frame that is still latched, so the finally block can release it if flush throws.
	 */
	public synchronized void flushAssigned(XTCtransaction transaction)
			throws BufferException {
		Frame pageHandle = null;

		try {
			List<? extends Frame> frames = policy.getFrames();
			for (Frame frame : frames) {
				if (frame.isAssignedTo(transaction)) {
					frame.latch.latchShared();
					pageHandle = frame;
					flush(pageHandle);
					frame.latch.unlatch();
					pageHandle = null;
				}
			}
		} finally {
			if (pageHandle != null) {
				pageHandle.latch.unlatch();
			}
		}

	}

	/**
	 * Same latch pattern as flushAssigned, applied to every frame; clean frames cost only a latch
	 * and unlatch because flush skips them.
	 */
	public synchronized void flush() throws BufferException {
		Frame pageHandle = null;
		try {
			List<? extends Frame> frames = policy.getFrames();
			for (Frame frame : frames) {
				frame.latch.latchShared();
				pageHandle = frame;
				flush(pageHandle);
				frame.latch.unlatch();
				pageHandle = null;
			}
		} finally {
			if (pageHandle != null) {
				pageHandle.latch.unlatch();
			}
		}
	}

	/**
	 * Writes a modified page under the buffer monitor, forcing the transaction log up to the page
	 * LSN first. With block padding on, it checks the page's aligned group of bpSize blocks. If at
	 * least bpThreshold resident pages in the group are modified, their bytes are merged into the
	 * group and written at once; otherwise only this page is written.
	 */
	@Override
	public void flush(final PageHandle pageH) throws BufferException {

		Frame pageHandle = (Frame) pageH;

		synchronized (this) {
			try {
				PageID pageID = pageHandle.getPageID();

				if (pageHandle.isModified()) {
					boolean singleFlush = true;
					if (bp) {
						// Aligns down to the group start, e.g. with bpSize 8, block 21 gives 21 -
						// 21 % 8 = 16, so blocks 16 to 23 are checked.
						int firstPageNo = pageID.getBlockNo() - pageID.getBlockNo() % bpSize;
						bpInMemPages.clear();
						for (int i = 0; i < bpSize; i++) {
							int pageNo = firstPageNo + i;
							Frame f = pageNoToFrame.get(new PageID(getContainerNo(), pageNo));
							if (f != null
									&& f.isModified()) {
								bpInMemPages.put(pageNo, f);
							}
						}
						if (bpInMemPages.size() >= bpThreshold) {
							// flush
							singleFlush = false;
							
							log.debug("block padding first page " + firstPageNo);
							
							// The current disk contents fill the slots of group pages that are
							// absent or unmodified, so the group write keeps their stored bytes.
							blockSpace.read(firstPageNo, bpBlock);
							
							for (int i = 0; i < bpSize; i++) {
								int pageNo = firstPageNo + i;
								Frame f = bpInMemPages.get(pageNo);
								if (f != null) {
									// Each page goes to offset i * pageSize; its log is forced
									// before the group write below, and the frame is marked clean.
									System.arraycopy(f.page, 0, bpBlock, i * pageSize, f.page.length);
									
									transactionLog.flush(f.getLSN());
									
									f.setModified(false);
									f.setNew(false);
									policy.pageFlushed(f);
								}
							}
							
		
							blockSpace.write(firstPageNo, bpBlock);
						}
					}
					// Reached when padding is off or too few pages in the group are modified.
					if(singleFlush){
						int blockNo = pageID.getBlockNo();
						
						
						if (log.isTraceEnabled()) {
							log.trace(String.format(
									"Flushing block %s for page %s in frame %s.",
									blockNo, pageID, pageHandle.getID()));
						}
	
						// write-ahead-log rule
						transactionLog.flush(pageHandle.getLSN());
						blockSpace.write(pageHandle.getPageNo(), pageHandle.getPage());
	
						// after successful write
						pageHandle.setModified(false);
						pageHandle.setNew(false);
						// Drops the transaction assignment together with the dirty state.
						pageHandle.setAssignedTo(null);
						policy.pageFlushed(pageHandle);
					}

				}
			} catch (StoreException e) {
				System.out.println(PageID.fromBytes(pageHandle.page));
				throw new BufferException(e, "Flushing page handle %s failed",
						pageHandle);
			} catch (LogException e) {
				throw new BufferException(e, "Flushing log failed.");
			}
		}
	}

	/**
	 * Writes all dirty pages, then empties the map and reinitializes every frame with no page ID,
	 * so the next fix of any page is a fault.
	 */
	public void clear() throws BufferException {
		log.warn("Warning: buffer clear is not concurrency proof yet.");

		flush();

		synchronized (pageNoToFrame) {
			pageNoToFrame.clear();
			for (Frame f : policy.getFrames()) {
				f.init(null);
			}
		}
	}

	/**
	 * Counterpart of fixPage and allocatePage; each of their fixes should be released through
	 * here.
	 */
	public synchronized void unfixPage(final PageHandle pageHandle)
			throws BufferException {
		tracer.trace(pageHandle.getPageID().getContainerNo(), pageHandle
				.getPageID().getBlockNo(), NativeTracer.UNFIX);
		unfix((Frame) pageHandle);
	}

	/**
	 * The two counters move together with the policy calls, so fixCnt minus unfixCnt is the number
	 * of outstanding fixes reported by getFixCount and checked by shutdown.
	 */
	private void unfix(Frame pageHandle) throws BufferException {
		policy.unfix(pageHandle);
		mxi.unfixCnt++;
	}

	private void fix(Frame pageHandle) throws BufferException {
		mxi.fixCnt++;
		policy.fix(pageHandle);
	}

	/**
	 * Returns the smallest redo LSN over all frames, e.g. frames at 40, 12 and 75 give 12.
	 * Collections.min throws when the policy has no frames.
	 */
	@Override
	public long checkMinRedoLSN() {

		Frame frame = Collections.min(policy.getFrames(),
				new Comparator<Frame>() {

					@Override
					public int compare(Frame o1, Frame o2) {

						if (o1.getRedoLSN() < o2.getRedoLSN()) {
							return -1;
						} else {
							if (o1.getRedoLSN() > o2.getRedoLSN()) {
								return 1;
							} else {
								return 0;
							}
						}
					}
				});

		return frame.getRedoLSN();
	}

	/**
	 * Outstanding fixes, e.g. 10 fixes and 7 unfixes give 3; the long difference is narrowed to
	 * int.
	 */
	@Override
	public int getFixCount() {
		return (int) (mxi.fixCnt - mxi.unfixCnt);
	}

	/**
	 * Accepts frame IDs from 0 to bufferSize - 1, e.g. with 64 frames, IDs 0 to 63 pass and 64
	 * throws.
	 */
	private void checkPageHandleValid(final PageHandle pageHandle)
			throws BufferException {
		if (pageHandle.getID() < 0 || pageHandle.getID() > bufferSize - 1) {
			throw new BufferException("Page handle %s is out auf range [0, %s]",
					pageHandle, bufferSize - 1);
		}
	}

	@SuppressWarnings("unused")
	private void checkPageHandleFixed(final Frame pageHandle)
			throws BufferException {
		if (!pageHandle.isFixed()) {
			throw new BufferException("Page handle %s is not fixed", pageHandle);
		}
	}

	/**
	 * Internal MX bean implementation for the buffer statistics.
	 */
	private class BufferMXImpl implements BufferMXBean, UniqueObject {

		private long hitCnt;

		private long faultCnt;

		private long fixCnt;

		private long unfixCnt;

		public void reset() {
			hitCnt = 0;
			faultCnt = 0;
			fixCnt = 0;
			unfixCnt = 0;
		}

		/**
		 * @return the faultCnt
		 */
		public long getFaultCnt() {
			return faultCnt;
		}

		/**
		 * @return the hitCnt
		 */
		public long getHitCnt() {
			return hitCnt;
		}

		/**
		 * provides id to distinguish from other fragment MX beans
		 */
		@Override
		public String getUniqueName() {
			// The container number tells this bean apart from the beans of other buffers.
			return "" + getContainerNo();
		}

		/**
		 * @return the unfixCnt
		 */
		public long getUnfixCnt() {
			return unfixCnt;
		}

		/**
		 * @return the fixCnt
		 */
		public long getFixCnt() {
			return fixCnt;
		}

		@Override
		public int getMBufferSize() {
			return getBufferSize();
		}

		@Override
		public int getMPageSize() {
			return getPageSize();
		}

		@Override
		public int getMContainerNo() {
			return getContainerNo();
		}

		/**
		 * Frames not mapped to a page count as free, e.g. 100 frames with 70 mapped pages give 30.
		 */
		@Override
		public long getFreePageCount() {
			return getBufferSize() - pageNoToFrame.size();
		}

		@Override
		public long getTotalPageCount() {
			return getBufferSize();
		}

		@Override
		public long getUsedPageCount() {
			return pageNoToFrame.size();
		}

		/**
		 * Each successful fixPage counts either one hit or one fault, so the sum counts page
		 * accesses through fixPage; allocations are not included.
		 */
		@Override
		public long getAccessCount() {
			return this.hitCnt + this.faultCnt;
		}
	}

	@Override
	public int getBufferHitCount() {
		return (int) mxi.hitCnt;
	}

	@Override
	public synchronized int getBufferFaultCount() {
		return (int) mxi.faultCnt;
	}

	@Override
	public synchronized void resetCounters() {
		mxi.reset();
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public int getContainerNo() {
		// The container number is the block space ID.
		return blockSpace.getId();
	}

	/**
	 * Lists each mapped page with its type, fix count, LSN and flags while holding the map's
	 * monitor. Each frame is fixed while its line is printed and unfixed afterwards.
	 */
	@Override
	public void printStatus(PrintStream out) {

		try {
			synchronized (pageNoToFrame) {
				HashSet<PageID> mappedHandles = new HashSet<PageID>();

				out.format("Status of buffer : %s", getContainerNo());
				out.println();

				Frame pageHandle;

				for (PageID pageID : pageNoToFrame.keySet()) {
					pageHandle = pageNoToFrame.get(pageID);
					fix(pageHandle);
					if (mappedHandles.contains(pageHandle.getPageID())) {

						throw new RuntimeException();
					}
					mappedHandles.add(pageHandle.getPageID());
					out.format("%s TYPE=%s FIXCOUNT=%s LSN=%s NEW=%s MODIFIED=%s DELETED=%s",
							pageHandle, pageHandle.getType(), pageHandle.fixCnt,
							pageHandle.getLSN(), pageHandle.isNew(),
							pageHandle.isModified(), pageHandle.isDeleted());
					out.println();
					unfix(pageHandle);
				}

			}
		} catch (BufferException e) {
			out.print("\n Error printing status: " + e.getMessage());
		}
	}

	/**
	 * Flushes the tracer and every frame before checking for outstanding fixes. With force, the
	 * container is closed anyway after a warning; without it, the call throws, the block space
	 * stays open and the info contributor stays registered.
	 */
	@Override
	public void shutdown(boolean force) throws BufferException {

		tracer.flush();
		this.flush();

		synchronized (this) {

			if (mxi.fixCnt - mxi.unfixCnt > 0) {
				if (force) {
					log.warn(String
							.format("Closing container '%s' because some pages are still fixed in the buffer.",
									this.blockSpace.getId()));
				} else {
					throw new BufferException(String
							.format("Cannot close container '%s' because some pages are still fixed in the buffer.",
									this.blockSpace.getId()));
				}
			}

			try {
				blockSpace.close();
			} catch (StoreException e) {
				throw new BufferException(e,
						"Error while closing container file.");
			}

		}
		((ListBuffer) ProcedureUtil.getProcedure(ListBuffer.class
				.getSimpleName().toLowerCase()))
				.removeInfoContributor(this);

	}

	/**
	 * Only the block space is synced; dirty frames reach it only through flush, so flush must run
	 * first for them to be included.
	 */
	@Override
	public void sync() throws BufferException {
		try {
			this.blockSpace.sync();
		} catch (StoreException e) {
			throw new BufferException(e);
		}

	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public boolean isFixed(PageHandle pageHandle) {
		return ((Frame) pageHandle).isFixed();
	}

	/**
	 * Builds a one-line summary; the hit and fault values appended are the raw counts.
	 */
	@Override
	public String getInfo() {
		StringBuilder out = new StringBuilder();
		out.append("#" + getContainerNo());
		out.append(", " + getBufferSize() + " pages");
		out.append(" with " + getPageSize() + "B");
		out.append(", buffer hit ratio " + this.getBufferHitCount());
		out.append(", fault ratio " + this.getBufferFaultCount());
		out.append("\n");
		return out.toString();
	}

	/**
	 * Uses the container number, the same value shown at the start of getInfo.
	 */
	@Override
	public int getInfoID() {
		return getContainerNo();
	}
}
