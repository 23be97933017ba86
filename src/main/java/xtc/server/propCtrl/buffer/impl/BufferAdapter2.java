/*
 * Keeps one block space's pages in a pool of frames supplied by a Policy, with a map from page ID
 * to frame for the pages currently loaded. On a miss, a page is fixed by taking a victim frame
 * from the policy. If the victim is dirty, the log is forced to its LSN and the victim is written
 * back, then the requested block is read into the frame. Allocation and deletion take and release
 * blocks in the block space, and the transaction logs them either as updates or as compensation
 * records. Optional self-tuning resizes the pool through a ResizablePolicy, keeps
 * read/write/access counters for a cost estimate, and can feed each eviction to a simulated
 * buffer. Optional block padding lets a flush write a whole group of neighbouring pages as one
 * block.
 */
package xtc.server.propCtrl.buffer.impl;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.driver.reporting.ReportEvent;
import xtc.driver.reporting.Reportable;
import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.ResizableBuffer;
import xtc.server.propCtrl.buffer.impl.simulation.SimulatedBuffer;
import xtc.server.propCtrl.buffer.impl.simulation.SimulatedPolicyFactory;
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
import xtc.server.util.reporting.STReporterImpl;
import xtc.server.xmlSvc.procedure.InfoContributor;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc.procedure.statistics.ListBuffer;

/**
 * The {@link BufferAdapter2} manages pages belonging to a {@link BlockSpace}
 * that are loaded into the buffer.
 * 
 * This class handles page allocation and releasing, fixing and unfixing of
 * pages and book-keeps loaded pages and allocates page handles. To choose
 * frames it makes use of a {@link Policy} instance.
 * 
 */
public final class BufferAdapter2 implements ResizableBuffer,
		InfoContributor {

	/**
	 * Orders frames by ascending page number; for example pages 7 and 3 compare as 4, so page 3
	 * sorts first. The sorted eager flush uses it to write blocks in block order.
	 */
	class SortComp implements Comparator<Frame> {
		@Override
		public int compare(Frame o1, Frame o2) {
			return o1.getPageNo() - o2.getPageNo();
		}
	}

	/** Used for logging. */
	private static final Logger logger = Logger.getLogger(BufferAdapter2.class);
	private static final boolean DEBUG = false;
	private static final boolean FIX_DEBUG = false;

	/** Mapping of page IDs to {@link Frame}s in the pool. */
	private final HashMap<PageID, Frame> pageNoToFrame;

	/** The page size used by this adapter. */
	private int pageSize;
	/** The current size of the buffer in pages */
	private int bufferSize;

	// ST-DB
	/**
	 * Indicates whether to allow the buffer to resize itself based on
	 * response-times.
	 */
	private final boolean st_enabled;

	/**
	 * When eagerFlush is set, evicting a dirty frame during allocation first runs flushEagerly
	 * over the whole pool; eagerFlushSort picks the batched, block-ordered variant of that pass.
	 */
	private final boolean eagerFlush;
	private final boolean eagerFlushSort;
	/** Contains frames that are supposed to be flushed lazily */
	private final HashMap<PageID, Frame> framesToFlush;
	/** Counts all page writes */
	private int noSW;
	/** Counts all page reads */
	private int noPR;
	/** Counts all page accesses */
	private int noLR;
	/**
	 * Cost of reading one page from block-space. This is taken from the
	 * configuration file.
	 */
	private int costPR;
	/**
	 * Cost of writing one page to block-space. This is taken from the
	 * configuration file.
	 */
	private int costPW;
	/** The minimum size this buffer can have. */
	private int minSize;
	/** The SelfTuning-simulated buffer */
	private SimulatedBuffer sbpx;
	/** Used to disable/enable the use of a simulation */
	private final boolean use_sbpx;

	/** Goal response time. */
	private double goalResponseTime;

	/** Statistics to collect buffer size */
	private int[] sizeStats = new int[2];

	// End ST-DB

	/** The buffer manager controlling this adapter. */
	private final BufferManager bufferManager;

	/** Helper for recovery-related page operations. */
	private final PageLogOperationHelper loggableHelper;

	/** The policy used by this adapter to load pages. */
	private final Policy policy;

	/**
	 * Before any page is written, the log is forced at least to that page's LSN, so no page
	 * reaches the block space ahead of its log records.
	 */
	private final Log log;

	/**
	 * Holds the hit, fault, fix and unfix counters; the adapter updates its fields directly, and
	 * the constructor registers it via SamBootLoader.
	 */
	private final BufferMXImpl mxi;

	/**
	 * Backing store of this buffer; a page's block number is used as its position in the block
	 * space.
	 */
	private final BlockSpace blockSpace;

	/**
	 * When set, a fixed frame returned by the policy as a victim is used without the warning.
	 */
	private boolean ignoreFix = false;

	/**
	 * Block padding: bpSize pages form one aligned group, bpBlock is a scratch area of bpSize *
	 * pageSize bytes, bpInMemPages is refilled on every flush, and bpThreshold is how many dirty
	 * buffered pages a group needs before it is written as a whole.
	 */
	private boolean bp = false;
	private int bpSize = 0;
	private byte[] bpBlock;
	private Map<Integer, Frame> bpInMemPages;
	private int bpThreshold;

	/**
	 * Trace calls in this class are guarded by isEnabled, so a disabled tracer costs only that
	 * check.
	 */
	private static final NativeTracer tracer = NativeTracer.getInstance();

	/**
	 * The order of steps matters here: open() sets pageSize from the block space, and only then
	 * does each policy frame get a page array of that size.
	 */
	public BufferAdapter2(BlockSpace blockSpace, Policy policy,
			int bufferSize, int minSize, Log log, BufferManager bufferManager)
			throws BufferException {
		Logger
				.getLogger(getClass())
				.info(
						String
								.format(
										"buffer %s with %s pages created, for blockspace %s with policy %s",
										getClass().getSimpleName(), bufferSize,
										blockSpace.getId(), policy.getClass()
												.getSimpleName()));
		this.bufferManager = bufferManager;
		this.loggableHelper = new PageLogOperationHelper(bufferManager);
		this.log = log;
		this.blockSpace = blockSpace;

		// open() reads the block size only when the block space is still closed; pageSize is
		// needed just below when the page arrays are created.
		open();

		this.bufferSize = bufferSize;

		pageNoToFrame = new HashMap<PageID, Frame>();
		this.policy = policy;
		// Every frame the policy holds gets its own page array of exactly pageSize bytes, which is
		// the size blockSpace.read and write work with.
		for (Frame frame : policy.getFrames()) {
			frame.setPage(new byte[pageSize]);
		}

		this.mxi = new BufferMXImpl();
		SamBootLoader.registerBufferManager(mxi);

		// FIX_IGNORE is read only when the key is configured; otherwise the victim warning stays
		// active.
		if (Config.check(BufferProperties.FIX_IGNORE) != null)
			ignoreFix = Config.getBoolean(BufferProperties.FIX_IGNORE);

		// ST-DB
		this.minSize = minSize;
		st_enabled = Config.getBoolean(BufferProperties.ST_ENABLED);
		eagerFlush = Config.getBoolean(BufferProperties.EAGER_FLUSH);
		eagerFlushSort = Config.getBoolean(BufferProperties.EAGER_FLUSH_SORT);

		// framesToFlush exists only with self-tuning enabled; loadBlock and the lazy path of
		// decreaseSize use it only under that same condition.
		if (st_enabled) {
			framesToFlush = new HashMap<PageID, Frame>();
			costPR = Config.getInteger(BufferProperties.COST_PR);
			costPW = Config.getInteger(BufferProperties.COST_PW);

			// Strategy
			String strategy = Config
					.getString(BufferProperties.DECISION_STRATEGY);
			// The simulated buffer is sized as RESIZING_WINDOW divided by pageSize. For example, a
			// window of 65536 with 4096-byte pages gives 16 simulated pages.
			if (strategy.equalsIgnoreCase("SIMULATION")) {
				use_sbpx = true;
				int size = Config.getInteger(BufferProperties.RESIZING_WINDOW)
						/ pageSize;
				sbpx = new SimulatedBuffer(size, SimulatedPolicyFactory
						.createSimulatedPolicy(size));
			} else {
				use_sbpx = false;
				// Only the GOAL strategy sets a goal time; any other non-simulation strategy
				// leaves goalResponseTime at 0.0 until setGoalResponseTime is called.
				if (strategy.equalsIgnoreCase("GOAL")) {
					goalResponseTime = Config
							.getDouble(BufferProperties.DEFAULT_GOAL);
				}
			}
		} else { // No ST-DB enabled
			// Without self-tuning there is no lazy-flush map and no simulation; increaseSize and
			// decreaseSize reject calls before they could use either.
			framesToFlush = null;
			use_sbpx = false;
		}
		// End ST-DB

		sizeStats[0] = blockSpace.getId();

		((ListBuffer) ProcedureUtil.getProcedure(ListBuffer.class
				.getSimpleName().toLowerCase())).addInfoContributor(this);
	}

	/**
	 * The policy is built by PolicyFactory for bufferSize frames; everything else is the same as
	 * in the main constructor.
	 */
	public BufferAdapter2(BlockSpace blockSpace, int bufferSize, int minSize,
			Log transactionLog, BufferManager bufferManager)
			throws BufferException {
		this(blockSpace, PolicyFactory.createPolicy(bufferSize),
				bufferSize, minSize, transactionLog, bufferManager);
	}

	/**
	 * Calling this on an already open block space changes nothing, so the padding settings and
	 * pageSize keep the values from the first open.
	 */
	public synchronized void open() throws BufferException {
		// Only open the block space and read its settings if it is closed.
		if (blockSpace.isClosed()) {
			try {
				blockSpace.open();
				this.pageSize = blockSpace.sizeOfBlock();
				// Block padding is configured only when BLOCK_PADDING is present; then
				// BLOCK_PADDING_SIZE and BLOCK_PADDING_THRESHOLD are read as well.
				if (Config.check(BufferProperties.BLOCK_PADDING) != null) {
					bp = Config.getBoolean(BufferProperties.BLOCK_PADDING);
					bpSize = Config
							.getInteger(BufferProperties.BLOCK_PADDING_SIZE);
					bpBlock = new byte[pageSize * bpSize];
					bpInMemPages = new HashMap<Integer, Frame>();
					bpThreshold = Config
							.getInteger(BufferProperties.BLOCK_PADDING_THRESHOLD);
				}
				logger.info(new StringBuilder("block padding: ").append(bp)
						.toString());
			} catch (StoreException e) {
				// The store failure is wrapped with the code -1.
				throw new BufferException(e, -1);
			}
		}
	}

	/**
	 * With no page ID, the block number -1 lets the block space choose the block; the allocation
	 * is logged as a regular update because undoNextLSN is -1.
	 */
	public PageHandle allocatePage(XTCtransaction transaction)
			throws BufferException {
		return allocatePageInternal(transaction, null, true, -1);
	}

	public PageHandle allocatePage(XTCtransaction transaction, PageID pageID,
			boolean logged, long undoNextLSN) throws BufferException {
		return allocatePageInternal(transaction, pageID, logged, undoNextLSN);
	}

	/**
	 * Takes a victim and latches it exclusively, then writes it back if it is dirty, informs the
	 * simulation, rejects a page that is already loaded, and unmaps the old page. It then
	 * allocates the block, maps and fixes the frame, logs the allocation and marks the page new
	 * and modified. On success the frame is returned fixed and still exclusively latched. On a
	 * BufferException the mapping, latch and fix are rolled back.
	 */
	private synchronized PageHandle allocatePageInternal(
			XTCtransaction transaction, PageID pageID, boolean logged,
			long undoNextLSN) throws BufferException {

		Frame frame = null;
		try {
			frame = allocatePageHandle();

			frame.latch.latchExclusive();
			PageID oldPageID = frame.getPageID();
			boolean flushed = false;
			// Only a frame that held a page and has unsaved changes is written back, and noSW
			// counts that one write.
			if (frame.isModified() && oldPageID != null) {

				if (eagerFlush)
					flushEagerly(frame);

				flush(frame);
				noSW++;
				flushed = true;
			}

			// The simulated buffer is told which page left, which page replaced it, and whether
			// the eviction cost a write.
			if (use_sbpx && oldPageID != null) {
				sbpx.addFrame(oldPageID, pageID, flushed);
			}

			if (pageNoToFrame.containsKey(pageID)) {
				logger.error(String.format(
						"Page %s is already loaded into buffer", pageID));
				throw new BufferException(
						"Page %s is already loaded into buffer", pageID);
			}

			// For a deleted frame, deletePage already removed the old mapping, so removing it here
			// is skipped; a frame that has since been mapped to that ID keeps its entry.
			if (oldPageID != null) {
				if (!frame.isDeleted())
					pageNoToFrame.remove(oldPageID);
			}
			frame.clear();
			// When the caller passed no ID, the ID chosen by the block space is read back from the
			// frame and used as the map key.
			allocateBlock(frame, pageID);
			if (pageID == null)
				pageID = frame.getPageID();

			pageNoToFrame.put(pageID, frame);

			// policy.fix is called directly rather than through fix(), so the fix counter is
			// increased by hand on the next line.
			policy.fix(frame);

			mxi.fixCnt++;

			// An undoNextLSN of -1 means a forward operation, logged as an update. Any other value
			// logs a compensation record that points to undoNextLSN. The returned LSN becomes the
			// frame's LSN, so a later flush forces the log at least that far.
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

			// New and modified, so the fresh page is written when it is flushed or evicted.
			frame.setModified(true);
			frame.setNew(true);
		} catch (BufferException e) {
			e.printStackTrace();
			// The mapping is removed only if it still points at this frame, so a failure such as
			// the duplicate check never drops the other frame that owns the page.
			synchronized (pageNoToFrame) {
				if (frame != null && frame.getPageID() != null
						&& pageNoToFrame.get(frame.getPageID()) == frame)
					pageNoToFrame.remove(frame.getPageID());
			}
			// Clean-up happens only while this call still holds the exclusive latch; the frame is
			// unfixed only if the failure came after policy.fix.
			if (frame != null && frame.latch.isLatchedExclusive()) {
				frame.clear();
				frame.latch.unlatch();
				// The frame is fixed only if the failure came after policy.fix.
				if (frame.isFixed())
					unfix(frame);
			}
			throw e;
		}
		if (tracer.isEnabled()) {
			// trace event 4: page allocated
			tracer.trace(frame.getPageID().getContainerNo(),
					frame.getPageNo(), NativeTracer.ALLOCATE);
		}
		return frame;
	}

	/**
	 * Asks the block space for pageID's block, or for any block when pageID is null (-1), and
	 * initializes the frame with the container and block numbers. If block 12 was requested but
	 * allocate returns 13, the IDs differ and the allocation fails.
	 */
	private void allocateBlock(Frame pageHandle, PageID pageID)
			throws BufferException {
		try {
			int blockNo = -1;
			if (pageID != null) {
				blockNo = pageID.getBlockNo();
			}
			int allocatedBlockNo = blockSpace.allocate(blockNo);
			pageHandle.init(new PageID(getContainerNo(), allocatedBlockNo));
			if (pageID != null && !pageHandle.getPageID().equals(pageID)) {
				logger
						.error(String
								.format(
										"Allocation of page %s failed, because initialized page has the ID %s.",
										pageID, pageHandle.getPageID()));
				throw new BufferException(
						"Error allocating page %s: Allocated page has ID %s.",
						pageID, pageHandle.getPageID());
			}
			if (logger.isDebugEnabled()) {
				logger
						.debug(String
								.format(
										"Allocated block %s for page %s in frame %s.",
										pageHandle.getPageID().getBlockNo(),
										pageHandle.getPageID(), pageHandle
												.getPageID()));
			}
		} catch (StoreException e) {
			throw new BufferException(e, "Allocating block failed");
		}
	}

	/**
	 * A null victim means the policy has no frame it can give up, which fails the caller with a
	 * BufferException.
	 */
	private Frame allocatePageHandle() throws BufferException {
		Frame frame = policy.getVictim();
		if (frame == null) {
			throw new BufferException("No free buffer position avaliable.");
		}
		if (!ignoreFix && frame.isFixed())
			logger.warn("get fixed frame as victim");
		return frame;
	}

	/**
	 * Unmaps the page, releases its block, logs the deallocation if asked, and then marks the
	 * frame deleted and clean. A deleted frame is neither written back on eviction nor unmapped
	 * again when it is reused.
	 */
	public synchronized void deletePage(XTCtransaction transaction,
			PageHandle pageHandle, boolean logged, long undoNextLSN)
			throws BufferException {
		if (tracer.isEnabled()) {
			// trace event 5: page deleted
			tracer.trace(pageHandle.getPageID().getContainerNo(), pageHandle
					.getPageID().getBlockNo(), NativeTracer.RELEASE);
		}
		PageID pageID = pageHandle.getPageID();

		if (logger.isTraceEnabled()) {
			logger.trace(String.format("Deleting page %s.", pageID));
		}
		pageHandle.getLSN();
		// The mapping is removed before the block is released, so a failed release still leaves
		// the page unreachable through fixPage.
		pageNoToFrame.remove(pageID);
		int blockNo = pageID.getBlockNo();

		try {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format(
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

		pageHandle.setModified(false);
		pageHandle.setNew(false);
		pageHandle.setDeleted(true);
	}

	/**
	 * Marks the given page as deleted if it is buffered, logs the
	 * deallocation if asked to and releases the page's block.
	 */
	public synchronized void deletePage(XTCtransaction transaction,
			PageID pageId, boolean logged, long undoNextLSN)
			throws BufferException {
		if (tracer.isEnabled()) {
			tracer.trace(pageId.getContainerNo(), pageId.getBlockNo(),
					NativeTracer.RELEASE);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("Deleting page %s.", pageId));
		}
		PageHandle pageHandle = pageNoToFrame.get(pageId);

		// A page that is not buffered is loaded first, so its deallocation is logged as well.
		if (logged) {
			// An unbuffered page is fixed and at once unfixed. This leaves it loaded but unfixed,
			// so the deallocation LSN has a frame to be stored on.
			if (pageHandle == null) {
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

		// If the page is not buffered and no logging was asked for, only its block is released
		// below.
		if (pageHandle != null) {
			pageHandle.setModified(false);
			pageHandle.setNew(false);
			pageHandle.setDeleted(true);
		}
		pageNoToFrame.remove(pageId);
		int blockNo = pageId.getBlockNo();

		try {
			if (logger.isDebugEnabled()) {
				logger.debug(String
						.format("Releasing block %s for deleted page %s.",
								blockNo, pageId));
			}
			blockSpace.release(blockNo);
		} catch (StoreException e) {
			throw new BufferException(e,
					"Releasing deleted page %s (block %s) failed.", pageId,
					blockNo);
		}
	}

	/**
	 * On a hit, the mapped frame is fixed and hitCnt grows. On a miss, a victim is evicted, the
	 * block is read into it and faultCnt grows. noLR counts both cases for the response-time
	 * estimate.
	 */
	public synchronized PageHandle fixPage(XTCtransaction transaction,
			PageID pageID) throws BufferException {
		if (tracer.isEnabled()) {
			// trace event 0: page fixed
			tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(),
					NativeTracer.FIX);
		}
		Frame pageHandle = pageNoToFrame.get(pageID);
		if (pageHandle != null) {
			// A frame that is still mapped but marked deleted is rejected instead of being handed
			// out.
			if (pageHandle.isDeleted()) {
				logger.error("got deleted page from mapping: " + pageID);
				throw new BufferException("Loading page %s failed.", pageID);
			}
			fix(pageHandle);
			mxi.hitCnt++;
		} else {
			pageHandle = allocatePageHandle();

			PageID oldPageID = pageHandle.getPageID();
			if (pageHandle.isDeleted())
				logger.debug("selected deleted pageHandle as victim: "
						+ (oldPageID == null ? "null" : oldPageID));

			// The victim stays exclusively latched while it is written back and reloaded, and is
			// only fixed after the latch is released.
			pageHandle.latch.latchExclusive();
			if (oldPageID != null) {
				boolean flushed = false;
				// Deleted frames carry no page worth saving, so only live modified frames are
				// written; if that write fails, the latch is released before rethrowing.
				if (pageHandle.isModified() && !pageHandle.isDeleted()) {
					try {
						flush(pageHandle);
					} catch (BufferException e) {
						pageHandle.latch.unlatch();
						throw e;
					}
					noSW++;
					flushed = true;
				}
				if (use_sbpx)
					sbpx.addFrame(oldPageID, pageID, flushed);
			}

			// As in allocation, a deleted frame's old ID was already unmapped by deletePage.
			if (oldPageID != null) {
				if (!pageHandle.isDeleted())
					pageNoToFrame.remove(oldPageID);
			}
			// If loading fails, the frame is cleared, and since its old page was already unmapped
			// it is left holding no page.
			try {
				loadBlock(pageHandle, pageID);
				pageHandle.latch.unlatch();
				fix(pageHandle);
			} catch (BufferException e) {
				pageHandle.clear();
				pageHandle.latch.unlatch();
				if (pageHandle.isFixed())
					pageHandle.unfix();
				throw e;
			}

			// The frame is mapped only after a successful load, so a failed load never leaves a
			// map entry behind.
			pageNoToFrame.put(pageID, pageHandle);
			mxi.faultCnt++;
		}
		noLR++;
		return pageHandle;
	}

	/**
	 * Returns true or throws. Every failure, including unchecked errors, is wrapped as a
	 * BufferException.
	 */
	private boolean loadBlock(Frame pageHandle, PageID pageID)
			throws BufferException {

		int blockNo = pageID.getBlockNo();
		// A frame of this page that decreaseSize queued for lazy flushing is written first, so the
		// read below sees its latest contents.
		if (st_enabled) {
			Frame frameToFlush = framesToFlush.get(pageID);
			if (frameToFlush != null) {
				flush(frameToFlush);
			}
		}
		try {
			if (logger.isTraceEnabled()) {
				logger.trace(String.format(
						"Loading block %s for page %s in frame %s.", blockNo,
						pageID, pageHandle.getID()));
			}
			blockSpace.read(blockNo, pageHandle.getPage());

			// Flags are reset before init, and the frame's ID after init must equal the requested
			// one, otherwise the load fails.
			pageHandle.resetFlags();
			pageHandle.init(pageID);
			if (!pageHandle.getPageID().equals(pageID)) {
				logger
						.error(String
								.format(
										"Load of page %s failed, because initialized page has the ID %s.",
										pageID, pageHandle.getPageID()));
				throw new BufferException(
						"Error loading page %s: Loaded page has ID %s.",
						pageID, pageHandle.getPageID());
			}

			// The policy learns of the fetched page only after the ID check has passed.
			policy.pageFetched(pageHandle);

			noPR++;

			return true;

		} catch (Throwable e) {
			if (logger.isDebugEnabled()) {
				logger.error(e);
			}
			throw new BufferException(e,
					"Loading block %s (pageID %s) failed.", blockNo, pageID);
		}
	}

	/**
	 * Writes every frame assigned to the transaction under a shared latch and clears its
	 * assignment. If a flush throws, the finally block releases the latch still held.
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
					pageHandle.setAssignedTo(null);
					frame.latch.unlatch();
					pageHandle = null;
				}
			}
		} finally {
			// If a flush failed, the shared latch taken here is released.
			if (pageHandle != null)
				pageHandle.latch.unlatch();
		}
	}

	/**
	 * Passes every frame to flush(PageHandle), which writes only modified ones; noSW counts only
	 * modified frames that are not deleted. A failing flush stops the loop, and the finally block
	 * releases the pending latch.
	 */
	public synchronized void flush() throws BufferException {
		Frame pageHandle = null;
		try {
			List<? extends Frame> frames = policy.getFrames();
			for (Frame frame : frames) {
				frame.latch.latchShared();
				pageHandle = frame;
				if (pageHandle.isModified()
						&& !pageHandle.isDeleted())
					noSW++;
				flush(pageHandle);
				frame.latch.unlatch();
				pageHandle = null;
			}
		} finally {
			if (pageHandle != null)
				pageHandle.latch.unlatch();
		}
	}

	/**
	 * Candidates are frames whose shared latch can be taken without waiting and that are unfixed,
	 * modified, assigned to a transaction and not deleted. The sorted variant latches and collects
	 * them, forces the log once to the highest LSN, writes them in page order, and only then
	 * clears their flags and releases their latches.
	 */
	private void flushEagerly(PageHandle frame) throws BufferException {
		Frame pageHandle = (Frame) frame;
		if (eagerFlushSort) {
			List<Frame> framesToFlush = new ArrayList<Frame>();

			long lsn = -1;
			List<? extends Frame> frames = policy.getFrames();
			for (Frame bframe : frames) {
				pageHandle = bframe;
				// Frames that are busy are skipped, and frames kept in the list stay latched until
				// they have been written.
				if (bframe.latch.latchSharedConditional()) {
					if (pageHandle.isFixed()
							|| !pageHandle.isModified()
							|| pageHandle.getAssignedTo() == null
							|| pageHandle.isDeleted()) {
						bframe.latch.unlatch();
					} else {
						if (pageHandle.getLSN() > lsn)
							lsn = pageHandle.getLSN();
						framesToFlush.add(pageHandle);
					}
				}
			}

			Collections.sort(framesToFlush, new SortComp());
			// lsn stays -1 only when no frame was collected, and then nothing is written.
			if (lsn != -1) {
				try {
					log.flush(lsn);
					// The sequence write takes parallel lists of block numbers and page arrays in
					// sorted order; flags are cleared only after the whole sequence has been
					// written.
					if (blockSpace.supportsSequenceWrite()) {
						List<Integer> lbas = new ArrayList<Integer>(
								framesToFlush.size());
						List<byte[]> blocks = new ArrayList<byte[]>(
								framesToFlush.size());
						for (Frame bframe : framesToFlush) {
							pageHandle = bframe;
							noSW++;
							if (logger.isTraceEnabled()) {
								PageID pageID = pageHandle.getPageID();
								int blockNo = pageID.getBlockNo();
								logger
										.trace(String
												.format(
														"Flushing block %s for page %s in frame %s.",
														blockNo, pageID,
														pageHandle.getID()));
							}

							lbas.add(pageHandle.getPageNo());
							blocks.add(pageHandle.getPage());
						}
						this.blockSpace.writeSequence(lbas, blocks);
						for (Frame bframe : framesToFlush) {
							pageHandle = bframe;
							pageHandle.setModified(false);
							pageHandle.setNew(false);
							policy.pageFlushed(pageHandle);
							bframe.latch.unlatch();
						}
					} else {
						for (Frame bframe : framesToFlush) {
							pageHandle = bframe;
							noSW++;
							if (logger.isTraceEnabled()) {
								PageID pageID = pageHandle.getPageID();
								int blockNo = pageID.getBlockNo();
								logger
										.trace(String
												.format(
														"Flushing block %s for page %s in frame %s.",
														blockNo, pageID,
														pageHandle.getID()));
							}

							blockSpace.write(pageHandle.getPageNo(),
									pageHandle.getPage());
							pageHandle.setModified(false);
							pageHandle.setNew(false);
							System.out.print(".");
							policy.pageFlushed(pageHandle);
							bframe.latch.unlatch();
						}
					}
				} catch (LogException e) {
					throw new BufferException(e, "Flushing log failed.");
				} catch (StoreException e) {
					System.out.println(PageID.fromBytes(pageHandle.page));
					throw new BufferException(e,
							"Flushing page handle %s failed", pageHandle);
				}
			}
		} else {
			try {
				long lsn = -1;
				List<? extends Frame> frames = policy.getFrames();

				// The unsorted variant writes each candidate as soon as it is found and releases
				// every latch it took, candidate or not.
				for (Frame bframe : frames) {
					pageHandle = bframe;
					if (bframe.latch.latchSharedConditional()) {

						if (pageHandle.isFixed()
								|| !pageHandle.isModified()
								|| pageHandle.getAssignedTo() == null
								|| pageHandle.isDeleted()) {
						} else {
							noSW++;

							PageID pageID = pageHandle.getPageID();
							if (logger.isTraceEnabled()) {
								int blockNo = pageID.getBlockNo();
								logger
										.trace(String
												.format(
														"Flushing block %s for page %s in frame %s.",
														blockNo, pageID,
														pageHandle.getID()));
							}

							// The log is forced only when a higher LSN appears. For LSNs 50, 30
							// and 80, it is forced at 50 and at 80, since 30 is already covered by
							// 50.
							if (pageHandle.getLSN() > lsn) {
								lsn = pageHandle.getLSN();
								log.flush(lsn);
							}
							blockSpace.write(pageHandle.getPageNo(),
									pageHandle.getPage());
							pageHandle.setModified(false);
							pageHandle.setNew(false);
							policy.pageFlushed(pageHandle);
						}
						bframe.latch.unlatch();
					}
				}
				if (lsn != -1) {
					log.flush(lsn);
				}
			} catch (LogException e) {
				throw new BufferException(e, "Flushing log failed.");
			} catch (StoreException e) {
				System.out.println(PageID.fromBytes(pageHandle.page));
				throw new BufferException(e,
						"Flushing page handle %s failed", pageHandle);
			}
		}
	}

	/**
	 * Writes the frame only if it is modified, after forcing the log to its LSN. With block
	 * padding on, it may instead write the whole aligned group of pages that contains it.
	 */
	public void flush(PageHandle frame) throws BufferException {
		Frame pageHandle = (Frame) frame;
		synchronized (this) {
			try {
				PageID pageID = pageHandle.getPageID();
				if (pageHandle.isModified()) {
					boolean singleFlush = true;
					if (bp) {
						// The group starts at the block number rounded down to a multiple of
						// bpSize. For example, with bpSize 8 and block 21, 21 - 21 % 8 = 16, so
						// pages 16 to 23 are checked.
						int firstPageNo = pageID.getBlockNo() - pageID.getBlockNo() % bpSize;
						bpInMemPages.clear();
						for (int i = 0; i < bpSize; i++) {
							int pageNo = firstPageNo + i;
							Frame f = pageNoToFrame.get(new PageID(
									getContainerNo(), pageNo));
							if (f != null) {
								if (f.isModified()) {
									bpInMemPages.put(pageNo, f);
								}
							}
						}
						// With fewer dirty buffered pages than bpThreshold, the group write is
						// skipped and only this page is written.
						if (bpInMemPages.size() >= bpThreshold) {
							singleFlush = false;
							logger.debug(new StringBuilder(
									"block padding first page ").append(
									firstPageNo).toString());
							// The group is first read from disk so that the slots of pages that
							// are not buffered or not dirty keep their stored contents when the
							// whole group is written back.
							blockSpace.read(firstPageNo, bpBlock);
							for (int i = 0; i < bpSize; i++) {
								int pageNo = firstPageNo + i;
								Frame f = bpInMemPages.get(pageNo);
								if (f != null) {
									System.arraycopy(f.page, 0, bpBlock, i
											* pageSize, f.page.length);
									// Each copied page forces the log to its own LSN before the
									// single group write below.
									log.flush(f.getLSN());
									f.setModified(false);
									f.setNew(false);
									policy.pageFlushed(f);
								}
							}
							blockSpace.write(firstPageNo, bpBlock);
						}
					}
					if (singleFlush) {
						if (logger.isTraceEnabled()) {
							int blockNo = pageID.getBlockNo();
							logger
									.trace(String
											.format(
													"Flushing block %s for page %s in frame %s.",
													blockNo, pageID, pageHandle
															.getID()));
						}
						// The log is forced first so the page never reaches disk ahead of its
						// records.
						log.flush(pageHandle.getLSN());
						blockSpace.write(pageHandle.getPageNo(), pageHandle
								.getPage());
						pageHandle.setModified(false);
						pageHandle.setNew(false);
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
	 * Flushes every frame, then drops all mappings and resets each frame to hold no page.
	 */
	public void clear() throws BufferException {
		logger.warn("Warning: buffer clear is not concurrency proof yet.");
		flush();
		synchronized (pageNoToFrame) {
			pageNoToFrame.clear();
			for (Frame f : policy.getFrames()) {
				f.init(null);
			}
		}
	}

	public synchronized void unfixPage(PageHandle pageHandle)
			throws BufferException {
		if (tracer.isEnabled()) {
			// trace event 1: page unfixed
			tracer.trace(pageHandle.getPageID().getContainerNo(), pageHandle
					.getPageID().getBlockNo(), NativeTracer.UNFIX);
		}

		unfix((Frame) pageHandle);
	}

	/**
	 * All fixes and unfixes go through the policy and the mxi counters; getFixCount is the
	 * difference of the two counters.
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
	 * Returns the smallest redo LSN over all frames; Collections.min throws NoSuchElementException
	 * if the policy has no frames.
	 */
	public long checkMinRedoLSN() {
		Frame frame = Collections.min(policy.getFrames(),
				new Comparator<Frame>() {
					@Override
					public int compare(Frame o1, Frame o2) {
						if (o1.getRedoLSN() < o2.getRedoLSN()) {
							return -1;
						}
						if (o1.getRedoLSN() > o2.getRedoLSN()) {
							return 1;
						}
						return 0;
					}
				});
		return frame.getRedoLSN();
	}

	/**
	 * fixCnt minus unfixCnt; for example, 10 fixes and 7 unfixes give 3. resetCounters sets both
	 * back to zero.
	 */
	public int getFixCount() {
		return (int) (mxi.fixCnt - mxi.unfixCnt);
	}

	/**
	 * Checks whether the given pageHandle is within range [0, bufferSize-1].
	 * 
	 * @throws BufferException
	 *             if the given pageHandle is not within range [0, bufferSize-1]
	 */
	private void checkPageHandleValid(PageHandle pageHandle)
			throws BufferException {
		if (pageHandle.getID() < 0 || pageHandle.getID() > bufferSize - 1) {
			throw new BufferException("Page handle %s is out auf range [0, %s]",
					pageHandle, bufferSize - 1);
		}
	}

	private void checkPageHandleFixed(Frame pageHandle)
			throws BufferException {
		if (!pageHandle.isFixed()) {
			throw new BufferException("Page handle %s is not fixed", pageHandle);
		}
	}

	public int getBufferHitCount() {
		return (int) mxi.hitCnt;
	}

	public synchronized int getBufferFaultCount() {
		return (int) mxi.faultCnt;
	}

	public synchronized void resetCounters() {
		mxi.reset();
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getContainerNo() {
		return blockSpace.getId();
	}

	/**
	 * Each mapped frame is fixed around its output line and unfixed afterwards, which leaves the
	 * net fix count unchanged. Two map entries whose frames report the same page ID raise a
	 * RuntimeException.
	 */
	public void printStatus(PrintStream out) {
		try {
			synchronized (pageNoToFrame) {
				HashSet<PageID> mappedHandles = new HashSet<PageID>();
				out.format("Status of buffer : %s", getContainerNo());
				out.println();
				for (PageID pageID : pageNoToFrame.keySet()) {
					Frame pageHandle = pageNoToFrame
							.get(pageID);
					fix(pageHandle);
					if (mappedHandles.contains(pageHandle.getPageID())) {
						throw new RuntimeException();
					}
					mappedHandles.add(pageHandle.getPageID());
					out
							.format(
									"%s TYPE=%s FIXCOUNT=%s LSN=%s NEW=%s MODIFIED=%s DELETED=%s",
									pageHandle, pageHandle.getType(),
									pageHandle.fixCnt, pageHandle.getLSN(),
									pageHandle.isNew(), pageHandle.isModified(),
									pageHandle.isDeleted());
					out.println();
					unfix(pageHandle);
				}
			}
		} catch (BufferException e) {
			out.print("\n Error printing status: " + e.getMessage());
		}
	}

	/**
	 * Flushes the pool before checking for fixed pages, so even a refused shutdown has already
	 * written dirty pages. With force, remaining fixes only produce a warning and the block space
	 * is closed anyway.
	 */
	public void shutdown(boolean force) throws BufferException {
		tracer.flush();
		flush();
		((ListBuffer) ProcedureUtil.getProcedure(ListBuffer.class
				.getSimpleName().toLowerCase())).removeInfoContributor(this);

		synchronized (this) {
			if (mxi.fixCnt - mxi.unfixCnt > 0) {
				if (!force) {
					throw new BufferException(
							String
									.format(
											"Cannot close container '%s' because some pages are still fixed in the buffer.",
											blockSpace.getId()));
				} else {
					logger
							.warn(String
									.format(
											"Closing container '%s' because some pages are still fixed in the buffer.",
											blockSpace.getId()));
				}
			}
			try {
				blockSpace.close();
			} catch (StoreException e) {
				throw new BufferException(e,
						"Error while closing container file.");
			}
		}
	}

	/**
	 * Delegates to the block space; a store failure is wrapped as a BufferException.
	 */
	public void sync() throws BufferException {
		try {
			blockSpace.sync();
		} catch (StoreException e) {
			throw new BufferException(e);
		}
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Needs self-tuning and a ResizablePolicy. The new frames get page arrays, the size grows by
	 * noFrames, and the new size is reported through sizeStats.
	 */
	public void increaseSize(int noFrames) throws BufferException {
		if (!st_enabled)
			throw new BufferException("Self Tuning is disabled");
		if (!(policy instanceof ResizablePolicy))
			throw new BufferException("policy %s is not resizable!", policy
					.getClass().getSimpleName());
		synchronized (this) {
			List<? extends Frame> newFrames = ((ResizablePolicy) policy)
					.increaseSize(noFrames);

			for (Frame frame : newFrames) {
				frame.setPage(new byte[pageSize]);
			}
			bufferSize += noFrames;
			sizeStats[1] = bufferSize;
			STReporterImpl.getInstance().addEvent(
					new ReportEvent<int[]>(Reportable.ReportComponent.BUFFER,
							"BufferAdapter2.increaseSize", sizeStats));
		}

	}

	/**
	 * Checks run in order. For example, with bufferSize 100 and minSize 20, asking for 90 frames
	 * fails the minimum-size check because 100 - 20 = 80 < 90. Victims holding live pages are
	 * unmapped, then flushed either at once or via framesToFlush. The size shrinks by the number
	 * of victims actually returned.
	 */
	public void decreaseSize(int noFrames, boolean immediateFlush)
			throws BufferException {

		if (!st_enabled) {
			throw new BufferException("Self Tuning is disabled");
		}
		if (!(policy instanceof ResizablePolicy)) {
			throw new BufferException("policy %s is not resizable!", policy
					.getClass().getSimpleName());
		}

		synchronized (this) {

			if (bufferSize <= noFrames)
				throw new BufferException("this buffer has only %s pages",
						bufferSize);
			if (bufferSize - minSize < noFrames)
				throw new BufferException(
						"this buffer has a minimun size of %s pages", minSize);
			if (getMaxRemovablePages() < noFrames) {
				throw new BufferException(
						"not enough unfixed pages available");
			}

			// Remove enough frames from the policy's data structures.
			List<? extends Frame> victims = ((ResizablePolicy) policy)
					.decreaseSize(noFrames);

			for (Frame frame : victims) {
				// If we get an empty or deleted page it is unused and can be ignored.
				if (frame.getPageID() != null && !frame.isDeleted()) {
					pageNoToFrame.remove(frame.getPageID());
					if (immediateFlush) {
						flush(frame);
					} else {
						framesToFlush.put(frame.getPageID(), frame);
					}
				}
			}
			bufferSize -= victims.size();
			sizeStats[1] = bufferSize;
			STReporterImpl.getInstance().addEvent(
					new ReportEvent<int[]>(Reportable.ReportComponent.BUFFER,
							"BufferAdapter2.decreaseSize", sizeStats));
		}

		// The lazy flush runs after leaving the monitor, and each flush(PageHandle) call
		// synchronizes on its own. loadBlock writes a queued frame first if its page is fixed
		// again before this loop reaches it.
		if (!immediateFlush) {
			Iterator<Map.Entry<PageID, Frame>> it = framesToFlush.entrySet()
					.iterator();

			while (it.hasNext()) {
				Map.Entry<PageID, Frame> e = it.next();
				flush(e.getValue());
				it.remove();
			}
		}
	}

	/**
	 * Counts fixed frames among the mapped pages and keeps enough unfixed frames to reach minSize.
	 * For example, size 100 with 5 fixed and minSize 20 gives 95 - 15 = 80. With 30 fixed, it
	 * gives 70 and no minimum adjustment.
	 */
	public synchronized int getMaxRemovablePages() {
		int currentfixCnt = 0;

		for (Frame frame : pageNoToFrame.values()) {
			if (frame.isFixed()) {
				currentfixCnt++;
			}
		}
		int maxRemovablePages = bufferSize - currentfixCnt;
		// Keep enough unfixed frames so that the minimum size is respected
		if (minSize - currentfixCnt > 0) {
			maxRemovablePages -= (minSize - currentfixCnt); 
		}
		return maxRemovablePages;
	}

	/**
	 * Average cost per page access: (noPR * costPR + noSW * costPW) / noLR. For example, 10 reads
	 * at cost 5 and 4 writes at cost 8 over 100 accesses give 82 / 100 = 0.82. With no accesses
	 * the result is 0.
	 */
	public double getAverageResponseTime() {
		double costLR = 0;
		if (noLR > 0)
			costLR = (double) ((noPR * costPR) + (noSW * costPW)) / noLR;
		return costLR;
	}

	public synchronized void resetResponseTimeCounters() {
		noPR = 0;
		noLR = 0;
		noSW = 0;
	}

	public double getGoalResponseTime() {
		return goalResponseTime;
	}

	public void setGoalResponseTime(double goalResponseTime) {
		this.goalResponseTime = goalResponseTime;
	}

	/**
	 * Returns 0 without a simulated buffer; setSBPXsize and resetSBPX likewise do nothing then.
	 */
	public long getSBPXSavedTime() {
		long cst = 0;
		if (use_sbpx)
			cst = sbpx.getSavedTime();
		return cst;
	}

	public void setSBPXsize(int size) {
		if (use_sbpx)
			sbpx.setSize(size);
	}

	public void resetSBPX() {
		if (use_sbpx)
			sbpx.reset();
	}

	public int getMinSize() {
		return minSize;
	}

	/**
	 * Counters and a read-only view exposed through BufferMXBean; the unique name is the container
	 * number as text.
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

		public long getFaultCnt() {
			return faultCnt;
		}

		public long getHitCnt() {
			return hitCnt;
		}

		public String getUniqueName() {
			return new StringBuilder().append(getContainerNo()).toString();
		}

		public long getUnfixCnt() {
			return unfixCnt;
		}

		public long getFixCnt() {
			return fixCnt;
		}

		public int getMBufferSize() {
			return getBufferSize();
		}

		public int getMPageSize() {
			return getPageSize();
		}

		public int getMContainerNo() {
			return getContainerNo();
		}

		/**
		 * Free pages are frames minus mapped pages, so frames left holding deleted or no pages
		 * count as free.
		 */
		public long getFreePageCount() {
			return getBufferSize() - pageNoToFrame.size();
		}

		public long getTotalPageCount() {
			return getBufferSize();
		}

		public long getUsedPageCount() {
			return pageNoToFrame.size();
		}

		public long getAccessCount() {
			return hitCnt + faultCnt;
		}

	}

	public boolean isFixed(PageHandle pageHandle) {
		return ((Frame) pageHandle).isFixed();
	}

	/**
	 * One summary line per container, reporting size, page size, and the raw hit and fault counts.
	 */
	public String getInfo() {
		StringBuilder out = new StringBuilder();
		out.append(new StringBuilder("#").append(getContainerNo())
				.toString());
		out.append(new StringBuilder(", ").append(getBufferSize()).append(" pages")
				.toString());
		out.append(new StringBuilder(" with ").append(getPageSize()).append("B")
				.toString());
		out.append(new StringBuilder(", buffer hit ratio ").append(
				this.getBufferHitCount()).toString());
		out.append(new StringBuilder(", fault ratio ").append(
				this.getBufferFaultCount()).toString());
		out.append("\n");
		return out.toString();
	}

	public int getInfoID() {
		return getContainerNo();
	}
}
