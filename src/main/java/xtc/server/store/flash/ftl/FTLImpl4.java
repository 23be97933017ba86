package xtc.server.store.flash.ftl;

import xtc.server.store.StoreException;
import xtc.server.store.flash.chip.FlashChip;

/**
 * Adds a daemon thread that runs gc once no read, trim or write has happened for GC_GRACE_TIME.
 * Page access and gc are serialised on accessSemaphore.
 */
public class FTLImpl4 extends FTLImpl3 {

	/** Used to lock out GC in order to guarantee access atomicity. */
	private final Object accessSemaphore;

	/** Is {@code true} iff a read()/trim()/write() call wants to access a page, but could not obtain {@code accessSemaphore}. */
	private boolean accessWait;

	/** Timestamp of last call of read()/trim()/write(). */
	private long lastAccess;

	/** The thread to run gc on. */
	private GC gc;

	private class GC extends Thread {

		/** The period without calls after which GC starts. */
		private final static long GC_GRACE_TIME = 1000000L; // in nanoseconds --> 10^6 --> 10^-3 --> 0.001 --> ca 1ms

		@Override
		public void run() {
			while (true) {
				// The thread polls without pausing. gc() returns false while no block qualifies.
				if (lastAccess + GC_GRACE_TIME <= System.nanoTime()) {
					try {
						gc();
						// if during gc a wait request was posted --> sleep for a ms
						if (accessWait) sleeep(1);
					} catch (StoreException e) {
						// Any StoreException ends the thread, and no background gc runs
						// afterwards.
						System.out.println("SEVERE ERROR WHILE GCing");
						break;
					}
				}
			}
		}

		private void sleeep(long millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {

			}
		}
	}

	@Override
	public int getPageCount() {
		return super.getPageCount();
	}

	@Override
	public int getPageSize() {
		return super.getPageSize();
	}

	@Override
	public void read(int pageNo, byte[] page) throws StoreException {
		// The flag is raised before blocking, so a running gc sees the request and sleeps 1 ms
		// afterwards to let this call in.
		accessWait = true;
		synchronized (accessSemaphore) {
			accessWait = false;
			super.read(pageNo, page);
			// The timestamp is set after the access, so the grace period counts from its end.
			lastAccess = System.nanoTime();
		}
	}

	@Override
	public void trim(int pageNo) throws StoreException {
		accessWait = true;
		synchronized (accessSemaphore) {
			accessWait = false;
			super.trim(pageNo);
			lastAccess = System.nanoTime();
		}
	}

	@Override
	public void write(int pageNo, byte[] page) throws StoreException {
		accessWait = true;
		synchronized (accessSemaphore) {
			accessWait = false;
			super.write(pageNo, page);
			lastAccess = System.nanoTime();
		}
	}

	/**
	 * If there is no clean page left, gc is triggered. Then, return a free PPA.
	 * @return a PPA for a free clean page
	 * @throws StoreException if no free clean page could be found
	 */
	protected int getPPA() throws StoreException {
		// The nested read/write calls that gc makes re-enter accessSemaphore on the same thread,
		// which Java monitors allow.
		if (freeCleanPPAs.size() < 1) gc();
		for (Integer ppa : freeCleanPPAs) {
			occupiedPPAs.add(ppa);
			freePPAs.remove(ppa);
			freeCleanPPAs.remove(ppa);
			return ppa;
		}
		throw new StoreException("Something went wrong.");
	}

	@Override
	protected boolean gc() throws StoreException {
		synchronized (accessSemaphore) {
			// determine block with highest ff
			int blockToErase = -1;
			// only consider blocks with at least 20% free frames
			for (int i = PAGES_PER_BLOCK; i >= PAGES_PER_BLOCK * 0.20; i--) {
				if (ff2blocks.get(i).size() > 0) {
					blockToErase = ff2blocks.get(i).iterator().next();
					break;
				}
			}

			// No block has at least 20% free frames, so nothing is erased.
			if (blockToErase < 0) return false;
			// mark all pages in blockToErase dirty, copy contents
			for (int i = 0; i < PAGES_PER_BLOCK; i++) {
				int ppa = blockToErase * PAGES_PER_BLOCK + i;
				cleanPPAs.remove(ppa);
				dirtyPPAs.add(ppa);
				freeCleanPPAs.remove(ppa);
				if (occupiedPPAs.contains(ppa)) {
					// move that page to other location
					int lpa = ppa2lpa.get(ppa);
					byte[] page = new byte[lPageSize];
					read(lpa, page);
					write(lpa, page);
				}
			}
			// erase block
			chip.erase(blockToErase);
			// get old ff and put blockToErase into ff bucket 0
			int ff = block2ff.get(blockToErase);
			block2ff.put(blockToErase, 0);
			ff2blocks.get(ff).remove(blockToErase);
			ff2blocks.get(0).add(blockToErase);
			// mark all pages in blockToEarase free and clean (because they are now free)
			for (int i = 0; i < PAGES_PER_BLOCK; i++) {
				int ppa = blockToErase * PAGES_PER_BLOCK + i;
				dirtyPPAs.remove(ppa);
				cleanPPAs.add(ppa);

				freePPAs.add(ppa);
				occupiedPPAs.remove(ppa);

				freeDirtyPPAs.remove(ppa);
				freeCleanPPAs.add(ppa);
			}
			return true;
		}
	}

	public FTLImpl4(FlashChip chip, int segmentsPerPage) throws StoreException {
		super(chip, segmentsPerPage);
		accessSemaphore = new Object();
		gc = new GC();
		// As a daemon, the thread does not keep the JVM alive. It starts only after super() has
		// finished scanning the chip.
		gc.setDaemon(true);
		gc.start();
	}

}
