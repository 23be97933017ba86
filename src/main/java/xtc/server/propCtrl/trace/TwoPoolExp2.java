/*
 * Measures buffer hit and miss ratios for a synthetic two-pool workload across a series of buffer
 * sizes. runTests first fixes, for each page, whether its accesses are reads or writes. It then
 * builds a warm-up and a measured reference string and creates the page container once via init.
 * For each entry of bufferSizes, doTests restarts the buffer on that container, replays the
 * warm-up string silently and then the measured string with output. Counters are reset after every
 * pass, so the printed ratios cover only the measured string.
 */
package xtc.server.propCtrl.trace;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.util.ServerException;

public class TwoPoolExp2 {
	/**
	 * The container file is shared by all runs; init skips creation when it already exists, so a
	 * file left from an earlier run is reused as is.
	 */
	private final static String CONTAINER_FILENAME = "/media/ramdisk/"
			+ TwoPoolExp2.class.getSimpleName() + ".cnt";
	public final static int START_PAGE_NUMBER = 2;
	/**
	 * BUFFER_SIZE is used only when init creates the container; doTests starts the buffer with
	 * each size from bufferSizes instead.
	 */
	private final static int CONTAINER_NO = 0, PAGE_SIZE = 4 * 1024,
			BUFFER_SIZE = 1 * 1024;

	/**
	 * Each size is passed to startBuffer and gets a full warm-up and measured pass, in this order.
	 */
	int[] bufferSizes = new int[] { 60, 80, 100, 120, 140, 160, 180, 200, 250,
			300, 350, 400, 450 };
	/**
	 * Pool 1 holds pages 0 to 99 and pool 2 holds pages 100 to 10099. generateRefs sends every
	 * other reference to each pool, so a pool-1 page is referenced about 100 times as often as a
	 * pool-2 page.
	 */
	int p1Size = 100;
	int p2Size = 10000;

	Random random;

	/**
	 * This is the chance that a pool-2 page is marked as written; pool-1 pages are always read.
	 */
	double writePtage;

	/**
	 * Maps a page number to true when every access to that page writes. Keys 0 to p1Size+p2Size-1
	 * cover every value generateRefs yields, so the unboxing in doTest never meets null.
	 */
	Map<Integer, Boolean> refTypes = new HashMap<Integer, Boolean>();

	private int maxPageNumber;

	public TwoPoolExp2(Random random, double writePtage) {
		this.random = random;
		this.writePtage = writePtage;
		this.maxPageNumber = p1Size + p2Size;
	}

	public void runTests() {
		generateRefTypes(p1Size, p2Size, writePtage);
		// The warm-up string has 1000 references and the measured string 3000. Both are made once
		// and replayed unchanged for every buffer size, so all sizes see the same input.
		final int[] initRefs = generateRefs(p1Size * 10, p1Size, p2Size);
		final int[] refs = generateRefs(p1Size * 30, p1Size, p2Size);

		init();

		for (int i = 0; i < bufferSizes.length; i++) {
			doTests(bufferSizes[i], initRefs, refs);
		}
	}

	void init() {
		try {
			File file = new File(CONTAINER_FILENAME);
			if (file.exists()) {
				return;
			}

			long start = System.currentTimeMillis();
			TaMgrMockup taMgr = new TaMgrMockup();
			BufferManager bufferManager = new BufferManagerImpl(taMgr.getLog());
			bufferManager.createBuffer(BUFFER_SIZE, PAGE_SIZE, CONTAINER_NO,
					CONTAINER_FILENAME, maxPageNumber + START_PAGE_NUMBER + 1,
					maxPageNumber + START_PAGE_NUMBER + 1);
			XTCtransaction transaction = taMgr.begin(
					IsolationLevel.SERIALIZABLE, null, false);

			Buffer buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
			// Allocates pages 0 to maxPageNumber + START_PAGE_NUMBER, which is 10103 pages with
			// the default pool sizes.
			for (int i = 0; i <= maxPageNumber + START_PAGE_NUMBER; i++) {
				PageHandle pageHandle = buffer.allocatePage(transaction);
				// allocatePage returns the page latched exclusively
				pageHandle.latch.unlatch();
				buffer.unfixPage(pageHandle);
			}

			buffer.clear();
			buffer.shutdown(false);

			System.out.format("time used for initialization: %s%n",
					System.currentTimeMillis() - start);

		} catch (ServerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses a fresh buffer manager and one transaction per size. The warm-up pass fills the buffer,
	 * and doTest resets the counters before the measured pass.
	 */
	private void doTests(int bufferSize, int[] initRefs, int[] refs) {
		System.out.println("***** bufferSize: " + bufferSize);
		try {
			TaMgrMockup taMgr = new TaMgrMockup();
			BufferManager bufferManager = new BufferManagerImpl(taMgr.getLog());
			bufferManager.startBuffer(bufferSize, CONTAINER_NO,
					CONTAINER_FILENAME);
			Buffer buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
			XTCtransaction transaction = taMgr.begin(
					IsolationLevel.SERIALIZABLE, null, false);
			doTest(buffer, initRefs, false, transaction);
			doTest(buffer, refs, true, transaction);
			buffer.shutdown(false);
		} catch (ServerException e) {
			e.printStackTrace();
		}
	}

	private void doTest(Buffer buffer, int[] refs, boolean output,
			XTCtransaction transaction) {
		long start = System.nanoTime();

		for (int i = 0; i < refs.length; i++) {
			try {
				PageHandle pageHandle = buffer.fixPage(transaction, new PageID(
						CONTAINER_NO, refs[i]));

				// Reads touch byte 0; writes set the byte at PAGE_SIZE / 2, which is offset 2048.
				if (!refTypes.get(refs[i])) {
					pageHandle.readByte(0);
				} else {
					pageHandle.writeByte(PAGE_SIZE / 2, (byte) 1);
				}

				buffer.unfixPage(pageHandle);
			} catch (BufferException e) {
				e.printStackTrace();
			}
		}

		if (output) {
			output(buffer, start);
		}

		// Zeroes the hit and fault counts so the next pass starts from nothing.
		buffer.resetCounters();
		System.gc();
	}

	/**
	 * Both ratios divide by hits plus faults: with 3000 measured references, 2700 hits and 300
	 * faults give 0.900 and 0.100. The time is whole milliseconds, because the nanosecond
	 * difference is cut down by integer division.
	 */
	private void output(Buffer buffer, long start) {
		System.out.format("hit-ratio: %.3f%n",
				(double) buffer.getBufferHitCount()
						/ (buffer.getBufferFaultCount() + buffer
								.getBufferHitCount()));

		System.out.format("miss-ratio: %.3f%n",
				(double) buffer.getBufferFaultCount()
						/ (buffer.getBufferFaultCount() + buffer
								.getBufferHitCount()));
		System.out.format("hit count: %s%n", buffer.getBufferHitCount());
		System.out.format("fault count: %s%n", buffer.getBufferFaultCount());
		System.out.format("time used: %s ms %n", (System.nanoTime() - start)
				/ (1000 * 1000));

		System.out.println();
	}

	/**
	 * Even indexes draw uniformly from pool 1 (0 to p1Size-1) and odd indexes from pool 2 (p1Size
	 * to p1Size+p2Size-1). For example, index 0 may yield 37, and index 1 yields 100 plus a draw,
	 * such as 5100.
	 */
	int[] generateRefs(int refSize, int p1Size, int p2Size) {
		int[] refs = new int[refSize];
		for (int i = 0; i < refs.length; i++) {
			refs[i] = (i % 2 == 0) ? random.nextInt(p1Size)
					: (p1Size + random.nextInt(p2Size));
		}
		return refs;
	}

	void generateRefTypes(int p1Size, int p2Size, double writePtage) {
		for (int i = 0; i < p1Size + p2Size; i++) {
			if (i < p1Size) {
				refTypes.put(i, false);
			} else {
				refTypes.put(i, random.nextDouble() < writePtage);
			}
		}
	}
}
