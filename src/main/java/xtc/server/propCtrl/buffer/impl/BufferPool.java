package xtc.server.propCtrl.buffer.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.sam.UniqueObject;
import xtc.server.sam.misc.SamBootLoader;
import xtc.server.sam.propCtrl.BufferPoolMXBean;
import xtc.server.store.BlockSpace;
import xtc.server.store.StoreException;
import xtc.server.util.Config;

/**
 * <p>
 * A Buffer Pool for one BlockSpace. The size
 * is fixed. Frames contain pages and
 * necessary headers to persist them.
 * <p>
 * Uses a Policy for frame replacement. Either a policy instance is passed
 * at construction, or only the pool size, in which case the policy is
 * created by the PolicyFactory.
 * </p>
 * 
 * <p>
 * A BufferPool may have @see Frames, up to the number of pages it may store.
 * </p>
 * <p>
 * BufferPool returns clients a Frame as a @see Page object.<br/>
 * BufferPool is responsible for Frames that it returns to its users.
 * </p>
 */

public class BufferPool {
	protected BlockSpace blockSpace;  // the blockSpace it attaches to
	protected int pageSize;
	protected Map<Integer, Frame> pageNoToFrame;
	protected int poolSize;
	protected Policy policy;
	protected BufferMXImpl mxi;
	private Logger logger = Logger.getLogger(BufferPool.class);
	
	
	/**
	 * These padding fields are set only in open(), and only when BLOCK_PADDING is configured;
	 * otherwise bp stays false.
	 */
	private boolean bp = false;
	private int bpSize = 0;
	private byte[] bpBlock;
	private Map<Integer, Frame> bpInMemPages;
	private int bpThreshold;
	
	
	/**
	 * Constructor that creates a policy for the given pool size via the PolicyFactory.
	 * 
	 * @param blockSpace
	 * @param poolSize
	 * @throws BufferException
	 */
	public BufferPool(BlockSpace blockSpace, int poolSize) throws BufferException {
		this(blockSpace, PolicyFactory.createPolicy(poolSize), poolSize);
	}
	
	
	/**
	 * Constructor with "hardcoded" Policy instance and pool size.
	 * 
	 * @param blockSpace for which this buffer is created
	 * @param policy the actual object, constructed as the service wishes
	 * @param poolSize of the pool
	 * @throws BufferException in the unhappy case.
	 */
	public BufferPool(BlockSpace blockSpace, Policy policy, int poolSize) throws BufferException {
		// Both blockSpace and policy are dereferenced here, so neither may be null.
		logger.info(String.format("buffer %s with %s pages created, for blockspace %s with policy %s",
				this.getClass().getSimpleName(), poolSize, blockSpace.getId(), policy.getClass().getSimpleName()));
		this.blockSpace = blockSpace;
		this.poolSize = poolSize;
		this.policy = policy;
		pageNoToFrame = new HashMap<Integer, Frame>();
		mxi = new BufferMXImpl();
		SamBootLoader.registerBufferManager(mxi);
	}
	
	
	/**
	 * Opens the buffer.
	 * @throws BufferException
	 */
	public synchronized void open() throws BufferException {
		// pageSize is set only here, so it stays 0 until the buffer is opened while the blockSpace
		// is closed.
		if (blockSpace.isClosed()) {
			try {
				blockSpace.open();
				pageSize = blockSpace.sizeOfBlock();
			} catch (StoreException e) {
				throw new BufferException(e, -1);
			}
			
			if (Config.check(BufferProperties.BLOCK_PADDING) != null) {
				bp = Config.getBoolean(BufferProperties.BLOCK_PADDING);
				bpSize = Config.getInteger(BufferProperties.BLOCK_PADDING_SIZE);
				// The scratch buffer holds bpSize consecutive pages, read and written as one
				// block.
				bpBlock = new byte[pageSize * bpSize];
				bpInMemPages = new HashMap<Integer, Frame>();
				bpThreshold = Config.getInteger(BufferProperties.BLOCK_PADDING_THRESHOLD);
			}
			logger.info("block padding: " + bp);
		}
	}

	/**
	 * Should be called explicitly to close associated blockSpace.
	 * 
	 * @throws BufferException
	 */
	public synchronized void close() throws BufferException {
		flush();
		try {
			blockSpace.close();
		} catch (StoreException e) {
			throw new BufferException(e, -1);
		}
	}

	
	
	/**
	 * Flushes modified frames back to disk.
	 * 
	 * @throws BufferException
	 */
	public synchronized void flush() throws BufferException {
		// This iterates the policy's frames, not pageNoToFrame.
		for (Frame f : policy.getFrames()) {
			if (f.isDirty())
				flush(f);
		}
	}

	
	/**
	 * Returns true if the page at pageNo is in use.
	 * @param pageNo position of the page
	 * @return isUsed(pageNo)
	 */
	public boolean isUsed(int pageNo) {
		return blockSpace.isUsed(pageNo);
	}

	
	/**
	 * Allocates a page.	 
	 * <b>Warning</b><br/>
	 * Throws exception if no frame is available. This is the case when all frames are fixed.
	 * 
	 * @param pageNo position hint of the page
	 * @return the page at the allocated position
	 * @throws BufferException
	 */
	public synchronized Page allocate(int pageNo) throws BufferException {
		// A null victim means the policy has no replaceable frame, for example when all frames are
		// fixed.
		Frame f = policy.getVictim();
		if (f == null) {
			throw new BufferException("No free frame");
		}
		policy.fix(f);
		mxi.fixCnt++;

		
		// A frame that already holds a page is evicted: dirty content is written and its old
		// mapping is dropped, unless a released page number was since mapped to another frame.
		// An empty frame gets a new page buffer.
		if (f.getPage() != null) {
			if (f.isDirty())
				flush(f);
			pageNoToFrame.remove(f.getPageNo(), f);
		} else {	
			f.setPage(new byte[pageSize]);
		}
		int npn;
		try {
			// The store may return a different page number than the hint, so npn is used for the
			// PageID and the mapping.
			npn = blockSpace.allocate(pageNo);
		} catch (StoreException e) {
			throw new BufferException(e, -1);
		}
		f.clear();
		f.init(new PageID(blockSpace.getId(), npn));
		pageNoToFrame.put(npn, f);
		return f;
	}

	
	/**
	 * Releases a page
	 * 
	 * @param pageNo position of the page
	 * @throws BufferException
	 */
	public synchronized void release(int pageNo) throws BufferException {
		// A page that is not buffered is still released in the blockSpace.
		Frame f = pageNoToFrame.get(pageNo);
		if (f != null) {
			// the released page must not be written back
			if (f.getPage() != null)
				f.setModified(false);
			if (f.isFixed()) {
				// a page allocated and released without an unfix is still fixed
				policy.unfix(f);
				mxi.unfixCnt++;
			}
			pageNoToFrame.remove(pageNo);
		}
		try {
			blockSpace.release(pageNo);
		} catch (StoreException e) {
			throw new BufferException(e, -1);
		}
	}

	/**
	 * Fixes a page in memory. If the page is not buffered, attempts are made to
	 * free a Frame for this page.
	 * 
	 * @param pageNo pos of the page
	 * @return the buffer
	 * @throws BufferException
	 */
	public synchronized Page fix(int pageNo) throws BufferException {
		Frame f = pageNoToFrame.get(pageNo);
		if (f != null) {
			mxi.hitCnt++;
		} else {
			mxi.faultCnt++;
			f = policy.getVictim();
			if (f == null)
				throw new BufferException("No free frame");
			if (f.getPage() != null) {
				if (f.isDirty())
					flush(f);
				pageNoToFrame.remove(f.getPageNo(), f);
			} else {
				f.setPage(new byte[pageSize]);
			}
			// init must precede fetch, because fetch reads at f.getPageNo().
			f.init(new PageID(blockSpace.getId(), pageNo));
			fetch(f);
			// The mapping is added only after the read succeeds.
			pageNoToFrame.put(pageNo, f);
		}
		// Both hits and faults fix the frame, so each fix() needs a matching unfix().
		policy.fix(f);
		mxi.fixCnt++;
		return f;
	}

	
	/**
	 * Flushes the frame back to disk.
	 * 
	 * @param f frame to flush
	 * @throws BufferException
	 */
	protected void flush(Frame f) throws BufferException {
		boolean singleFlush = true;
		
		if (bp) {
			// Aligns to the padding group. With bpSize 4 and page 10 this gives 10 - 2 = 8,
			// covering pages 8 to 11. bpSize must be positive.
			int firstPageNo = f.getPageNo() - f.getPageNo() % bpSize; 
			
			bpInMemPages.clear();
			Frame fr;
			int pageNo;
			for (int i = 0; i < bpSize; i++) {
				pageNo = firstPageNo + i;
				fr = pageNoToFrame.get(pageNo);
				// This checks isModified, so f itself counts only if modified.
				if (fr != null && fr.isModified()) {
					bpInMemPages.put(pageNo, fr);
				}
			}
			
			// With threshold 3 and two modified pages in the group, only f is written on its own.
			if (bpInMemPages.size() >= bpThreshold) {
				// case where block padding is required
				singleFlush = false;
				logger.debug("block padding first page " + firstPageNo);
				try {
					// Reading the whole block first keeps the on-disk bytes of group pages that
					// are not modified or not buffered.
					blockSpace.read(firstPageNo, bpBlock);  //read the required pages in buffer
				} catch (StoreException e) {
					throw new BufferException(e, -1);
				}
				for (int i = 0; i < bpSize; i++) {
					pageNo = firstPageNo + i;
					fr = bpInMemPages.get(pageNo);
					if (fr != null) {
						// This assumes every page buffer is pageSize bytes long.
						System.arraycopy(fr.page, 0, bpBlock, i * pageSize, fr.page.length);
						fr.setModified(false);
						policy.pageFlushed(fr);
					}
				}
				try {
					blockSpace.write(firstPageNo, bpBlock);  //write the block of pages to disk
				} catch (StoreException e) {
					throw new BufferException(e, -1);
				}
			}
		}
		if (singleFlush) {
			try {
				blockSpace.write(f.getPageNo(), f.getPage());
			} catch (StoreException e) {
				throw new BufferException(e, -1);
			}
			f.setModified(false);
			policy.pageFlushed(f);
		}
		// Counts one per call, however many pages were written.
		mxi.flushCnt++;
	}

	
	/**
	 * Loads frame f into memory.
	 * 
	 * @param f frame to load
	 * @throws BufferException
	 */
	protected void fetch(Frame f) throws BufferException {
		try {
			blockSpace.read(f.getPageNo(), f.getPage());
		} catch (StoreException e) {
			throw new BufferException(e, -1);
		}
		f.setModified(false);
		policy.pageFetched(f);
	}

	/**
	 * Decrements the page fix count. @see Page
	 * 
	 * @param p
	 *            page to unfix
	 */

	public synchronized void unfix(Page p) {
		// p must be a Frame returned by this pool, otherwise the cast throws ClassCastException.
		policy.unfix((Frame) p);
		mxi.unfixCnt++;
	}

	
	/**
	 * MXBean exposing the statistics of this buffer pool.
	 */
	protected class BufferMXImpl implements BufferPoolMXBean, UniqueObject {
		protected long flushCnt, hitCnt, faultCnt, fixCnt, unfixCnt;

		/**
		 * flushCnt is not reset.
		 */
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
			return blockSpace.getId() + "";
		}
		public long getUnfixCnt() {
			return unfixCnt;
		}
		public long getFixCnt() {
			return fixCnt;
		}
		public String getPolicyName() {
			return BufferPool.this.policy.getClass().getSimpleName();
		}
		public long getAccessCount() {
			return hitCnt + faultCnt;
		}
		public long getFreePageCount() {
			// With poolSize 100 and 30 mapped pages, this returns 70.
			return poolSize - pageNoToFrame.size();
		}
		public int getMBufferSize() {
			return poolSize;
		}
		public int getMContainerNo() {
			return blockSpace.getId();
		}
		public int getMPageSize() {
			return pageSize;
		}
		public long getTotalPageCount() {
			return poolSize;
		}
		public long getUsedPageCount() {
			return pageNoToFrame.size();
		}
	}

}
