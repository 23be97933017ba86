package xtc.server.store.flash.ftl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import xtc.server.store.FileException;
import xtc.server.store.StoreException;
import xtc.server.store.flash.chip.FlashChip;
import xtc.server.store.flash.helper.Persistance;

/**
 * Maps logical pages onto physical pages of a FlashChip. A physical page is SEGMENTS_PER_PAGE
 * consecutive segments and starts with a 5-byte header: bit 7 of byte 0 marks a trimmed page, bit 6
 * a written page, and bytes 1-4 hold the LPA in big-endian order.
 */
public class FTLImpl3 implements FTL, PersistableFTL {

	/** The flash chip. */
	protected final FlashChip chip;

	/** The size of the page header in bytes. */
	private final int PAGE_HEADER_SIZE = 5;

	/** The trimmed byte of a header. */
	private final byte PAGE_HEADER_TRIMMED = (byte)0b10000000;

	/** The written byte of a header, so that a page holding LPA 0 differs from an erased one. */
	private final byte PAGE_HEADER_WRITTEN = (byte)0b01000000;

	/** The ratio of reserved physicals pages. */
	protected final double RESERVED_PAGE_RATIO = 0.2;

	/** The number of segments per physical page. */
	private final int SEGMENTS_PER_PAGE;

	/** The number of physical pages per block. */
	protected final int PAGES_PER_BLOCK;

	/** The total number of physical pages. */
	protected final int pPageCount;

	/** The total number of logical pages. */
	protected final int lPageCount;

	/** The physical page size. */
	protected final int pPageSize;

	/** The logical page size. */
	protected final int lPageSize;

	/** The IDs of all unallocated physical pages. */
	protected Set<Integer> freePPAs;

	/** The IDs of all allocated physical pages. */
	protected Set<Integer> occupiedPPAs;

	/** The IDs of all physical pages that contain no data. */
	protected Set<Integer> cleanPPAs;

	/** The IDs of all physical pages that contain data. */
	protected Set<Integer> dirtyPPAs;

	/** The logical-to-physical map. */
	protected Map<Integer, Integer> lpa2ppa;

	/** The physical-to-logical map. */
	protected Map<Integer, Integer> ppa2lpa;

	/** The free frame count of each block. */
	protected Map<Integer, Integer> block2ff;

	/** The blocks with the same free frame count. */
	protected Map<Integer, Set<Integer>> ff2blocks;

	/** The physical pages which are free and dirty. */
	protected Set<Integer> freeDirtyPPAs;

	/** The physical pages which are free and clean. */
	protected Set<Integer> freeCleanPPAs;

	/** Used to guarantee GC access atomicity. */
	protected boolean gcRunning;

	@Override
	public int getPageCount() {
		return lPageCount;
	}

	@Override
	public int getPageSize() {
		return lPageSize;
	}

	@Override
	public void read(int pageNo, byte[] page) throws StoreException {
		// An unmapped page is not read, so the caller's buffer keeps whatever it held before.
		if (!lpa2ppa.containsKey(pageNo)) return; // nothing to do
		int ppa = getPPA(pageNo);
		// ppa is now a physical page number
		byte[] pageWithHeader = new byte[PAGE_HEADER_SIZE + page.length];
		// readPPA fills pPageSize bytes and the copy takes lPageSize bytes, so page.length must be
		// at least lPageSize.
		readPPA(ppa, pageWithHeader);
		// first 5 bytes are header --> extract payload into page
		System.arraycopy(pageWithHeader, PAGE_HEADER_SIZE, page, 0, lPageSize);
	}

	@Override
	public void trim(int pageNo) throws StoreException {
		if (!lpa2ppa.containsKey(pageNo)) return; // nothing to do
		int ppa = lpa2ppa.get(pageNo);
		// set the 'trimmed' bit in the header
		byte[] header = new byte[chip.getSegmentSize()];
		readPPAHeader(ppa, header);
		// Setting PAGE_HEADER_TRIMMED marks bit 7 of byte 0; bytes 1-4 holding the LPA are left as
		// read.
		header[0] = (byte)(header[0] | PAGE_HEADER_TRIMMED);
		writePPAHeader(ppa, header);
		// remove mapping
		lpa2ppa.remove(pageNo);
		ppa2lpa.remove(ppa);
		// if the PPA was dirty BEFORE trim, increase FF in its block
		freePPAs.add(ppa);
		occupiedPPAs.remove(ppa);
		// Only a page that was already written adds a free frame to its block. The ff + 1 bucket
		// exists while ff stays below PAGES_PER_BLOCK.
		if (dirtyPPAs.contains(ppa)) {
			freeDirtyPPAs.add(ppa);
			// With 64 pages per block, ppa 130 lies in block 2.
			int blockNo = ppa / PAGES_PER_BLOCK;
			int ff = block2ff.get(blockNo);
			// put block from old ff bucket into new ff bucket
			block2ff.put(blockNo, ff + 1);
			ff2blocks.get(ff).remove(blockNo);
			ff2blocks.get(ff + 1).add(blockNo);
		}
	}

	@Override
	public void write(int pageNo, byte[] page) throws StoreException {
		int ppa = getPPA(pageNo);
		// ppa is now a PPA --> set header and write to chip
		byte[] pageWithHeader = new byte[PAGE_HEADER_SIZE + page.length];
		// first byte holds the 'written' bit, last 4 bytes the LPA
		pageWithHeader[0] = PAGE_HEADER_WRITTEN;
		pageWithHeader[1] = (byte)(pageNo >>> 24);
		// Big-endian LPA, so pageNo 258 is stored as 00 00 01 02.
		pageWithHeader[2] = (byte)(pageNo >> 16 & 0xFF);
		pageWithHeader[3] = (byte)(pageNo >> 8 & 0xFF);
		pageWithHeader[4] = (byte)(pageNo & 0xFF);
		System.arraycopy(page, 0, pageWithHeader, PAGE_HEADER_SIZE, lPageSize);
		// if dirty --> seek new translation
		if (dirtyPPAs.contains(ppa)) {
			// mark the old copy trimmed on the chip before gc may run
			byte[] oldHeader = new byte[chip.getSegmentSize()];
			readPPAHeader(ppa, oldHeader);
			oldHeader[0] = (byte)(oldHeader[0] | PAGE_HEADER_TRIMMED);
			writePPAHeader(ppa, oldHeader);
			lpa2ppa.remove(pageNo);
			ppa2lpa.remove(ppa);

			freePPAs.add(ppa);
			occupiedPPAs.remove(ppa);

			freeDirtyPPAs.add(ppa);
			freeCleanPPAs.remove(ppa);

			int blockNo = ppa / PAGES_PER_BLOCK;
			int ff = block2ff.get(blockNo);
			// put block from old ff bucket into new ff bucket
			block2ff.put(blockNo, ff + 1);
			ff2blocks.get(ff).remove(blockNo);
			ff2blocks.get(ff + 1).add(blockNo);

			// The old mapping must be gone before getPPA() can run gc. Otherwise gc would treat
			// the stale copy as occupied and relocate it.
			ppa = getPPA();
			lpa2ppa.put(pageNo, ppa);
			ppa2lpa.put(ppa,  pageNo);
		}
		writePPA(ppa, pageWithHeader);

		// this ppa is now dirty
		cleanPPAs.remove(ppa);
		dirtyPPAs.add(ppa);
		freeCleanPPAs.remove(ppa);
	}

	/**
	 * Queries the translation of {@code lpa} to PPA. If {@code lpa} is not yet mapped, yet there is a free {@code ppa},
	 * add the mapping of {@code lpa} to {@code ppa}.
	 * @param lpa an LPA
	 * @return a PPA
	 * @throws StoreException iff getPPA() can not find a free ppa
	 */
	private int getPPA(int lpa) throws StoreException {
		// An unmapped LPA takes the first free clean page. getPPA() has already taken it out of
		// the free sets, so the removals here change nothing.
		if (!lpa2ppa.containsKey(lpa)) {
			int ppa = getPPA();
			lpa2ppa.put(lpa, ppa);
			ppa2lpa.put(ppa, lpa);
			freePPAs.remove(ppa);
			freeCleanPPAs.remove(ppa);
			occupiedPPAs.add(ppa);
		}
		return lpa2ppa.get(lpa);
	}

	/**
	 * If there are more free dirty pages than {@code RESERVED_PAGE_RATIO} of all physical pages, or, while a block's
	 * worth of pages is free, fewer of them are clean than a block holds (gc moves the occupied pages of a block into
	 * them), gc is triggered.
	 * Then, return a free PPA.
	 * @return a PPA for a free clean page
	 * @throws StoreException if no free clean page could be found
	 */
	protected int getPPA() throws StoreException {
		// if number of dirty ppas > reserved pages or clean ppas < pages per block <= free ppas --> gc
		if ((freeDirtyPPAs.size() > RESERVED_PAGE_RATIO * pPageCount
				|| freeCleanPPAs.size() < PAGES_PER_BLOCK && freePPAs.size() >= PAGES_PER_BLOCK) && !gcRunning) gc();
		// The TreeSet yields the lowest page number. The loop returns on its first element, so
		// removing it while iterating never advances the iterator. An empty set falls through to
		// the exception.
		for (Integer ppa : freeCleanPPAs) {
			occupiedPPAs.add(ppa);
			freePPAs.remove(ppa);
			freeCleanPPAs.remove(ppa);
			return ppa;
		}
		throw new StoreException("Something went wrong.");
	}

	/**
	 * Reads the physical page with number {@code ppa}, including its header, into {@code pageWithHeader}.
	 * @param ppa
	 * @param pageWithHeader
	 * @throws StoreException
	 */
	private void readPPA(int ppa, byte[] pageWithHeader) throws StoreException {
		// With 4 segments per page, ppa 3 covers segments 12-15, and segment i lands at offset i *
		// segmentSize.
		int firstSegment = ppa * SEGMENTS_PER_PAGE;
		for (int i = 0; i < SEGMENTS_PER_PAGE ; i++) {
			try {
				chip.read(firstSegment + i, pageWithHeader, i * chip.getSegmentSize());
			} catch (FileException e) {
				throw new StoreException(e);
			}
		}
	}

	/**
	 * Reads the first {@code chip.getSegmentSize()} byte from a PPA, and puts them into {@code header}.<p>
	 * {@code header.length} must be at least {@code chip.getSegmentSize()}.
	 * @param ppa a physical page address
	 * @param header an array to "return" the header into
	 * @throws StoreException in {@link FlashChip#read(int, byte[], int) read}
	 */
	private void readPPAHeader(int ppa, byte[] header) throws StoreException {
		int firstSegment = ppa * SEGMENTS_PER_PAGE;
		try {
			chip.read(firstSegment, header, 0);
		} catch (FileException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Writes a physical page, possibly with flash header.
	 * @param ppa a physical page address
	 * @param pageWithHeader a page with flash header
	 * @throws StoreException in {@link FlashChip#write(int, byte[], int) write}
	 */
	private void writePPA(int ppa, byte[] pageWithHeader) throws StoreException {
		int firstSegment = ppa * SEGMENTS_PER_PAGE;
		for (int i = 0; i < SEGMENTS_PER_PAGE ; i++) {
			try {
				chip.write(firstSegment + i, pageWithHeader, i * chip.getSegmentSize());
			} catch (FileException e) {
				throw new StoreException(e);
			}
		}
	}

	private void writePPAHeader(int ppa, byte[] header) throws StoreException {
		int firstSegment = ppa * SEGMENTS_PER_PAGE;
		try {
			chip.write(firstSegment, header, 0);
		} catch (FileException e) {
			throw new StoreException(e);
		}
	}

	/**
	 * Does garbage collection.<p>
	 * Foreach block: count number of free dirty pages. The block with the highest number is then erased by:
	 * <ol><li>for all page in block
	 * <ol><li>mark as dirty</li>
	 * <li>read data</li>
	 * <li>write data</li>
	 * </ol> --> at this point, the block is marked fully dirty<li>erase block</li>
	 * <li>for all page in block
	 * <ol><li>mark as clean</li>
	 * </ol> --> at this point, all pages have been marked clean
	 * </ol>
	 * @return {@code true} on success, {@code false} otherwise
	 * @throws StoreException
	 */
	protected boolean gc() throws StoreException {
		// gcRunning keeps the writes that gc makes from starting gc again through getPPA().
		gcRunning = true;
		// determine first block to erase
		Map<Integer, Integer> blocks = new HashMap<>();
		// foreach block in chip, determine number of free dirty pages
		for (int i = 0; i < chip.getBlockCount(); i++) blocks.put(i, 0);
		for (Integer ppa : freeDirtyPPAs) {
			int blockNo = ppa / PAGES_PER_BLOCK;
			int pages = blocks.get(blockNo);
			blocks.put(blockNo, pages + 1);
		}
		// determine block with most dirty pages --> highest ff
		int blockToErase = 0;
		// Only a strictly larger count replaces the candidate. If no block has free dirty pages,
		// block 0 is erased.
		for (Map.Entry<Integer, Integer> block : blocks.entrySet()) {
			if (block.getValue() > blocks.get(blockToErase)) {
				blockToErase = block.getKey();
			}
		}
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
		gcRunning = false;
		return true;
	}

	@Override
	public void persist(OutputStream target) throws IOException {
		// Only the page geometry is stored; the constructor rebuilds the mapping from on-chip
		// headers.
		Persistance.write(target, SEGMENTS_PER_PAGE);
	}

	public FTLImpl3(FlashChip chip, int segmentsPerPage) throws StoreException {
		this.chip = chip;
		// With 512-byte segments and 4 segments per page, pPageSize = 2048 and lPageSize = 2043. A
		// chip of 1024 segments then gives pPageCount 256 and lPageCount 204 (256 * 0.8,
		// truncated).
		pPageSize = chip.getSegmentSize() * segmentsPerPage;
		// pPageCount is total number of PPAs
		pPageCount = (chip.getSegmentCount() * chip.getSegmentSize()) / pPageSize;
		lPageSize = pPageSize - PAGE_HEADER_SIZE;
		lPageCount = (int)(pPageCount * 0.8);

		SEGMENTS_PER_PAGE = segmentsPerPage;
		// With a 131072-byte block and 2048-byte pages, there are 64 pages per block.
		PAGES_PER_BLOCK = chip.getBlockSize() / pPageSize;
		freePPAs = new TreeSet<>();
		occupiedPPAs = new TreeSet<>();
		cleanPPAs = new TreeSet<>();
		dirtyPPAs = new TreeSet<>();

		// these are only free pages
		freeDirtyPPAs = new TreeSet<>();
		freeCleanPPAs = new TreeSet<>();

		lpa2ppa = new TreeMap<>();
		ppa2lpa = new TreeMap<>();

		block2ff = new TreeMap<>();
		ff2blocks = new TreeMap<>();

		gcRunning = false;

		// allocate a bucket for each possible number of free frames
		for (int i = 0; i <= PAGES_PER_BLOCK; i++) ff2blocks.put(i, new TreeSet<>());
		// put all blocks into ff bucket 0 (free frame)
		for (int i = 0; i < chip.getBlockCount(); i++) {
			block2ff.put(i, 0);
			ff2blocks.get(0).add(i);
		}

		// read chip and determine clean/dirty pages
		byte[] header = new byte[chip.getSegmentSize()];
		for (int i = 0; i < pPageCount; i++) {
			readPPAHeader(i, header);
			// construct LPA from last 4 bytes of header
			int lpa = (header[1] << 24) + ((header[2] & 0xFF) << 16) + ((header[3] & 0xFF) << 8) + (header[4] & 0xFF);

			// An empty header (LPA 0 without the written bit) means that the page is clean.
			if ((lpa > 0 || (header[0] & PAGE_HEADER_WRITTEN) != 0) && (header[0] & PAGE_HEADER_TRIMMED) == 0) {
				lpa2ppa.put(lpa, i);
				ppa2lpa.put(i, lpa);
				occupiedPPAs.add(i);
				dirtyPPAs.add(i);
			} else {
				freePPAs.add(i);
				cleanPPAs.add(i);
				freeCleanPPAs.add(i);
			}
			// if page is indeed trimmed
			if ((header[0] & PAGE_HEADER_TRIMMED) != 0) {
				// get current block FF bucket
				int block = i / PAGES_PER_BLOCK;
				int ff = block2ff.get(block);
				// put block from old ff bucket into new ff bucket
				block2ff.put(block, ff + 1);
				ff2blocks.get(ff).remove(block);
				ff2blocks.get(ff + 1).add(block);
				// add pages to free-sets
				freeDirtyPPAs.add(i);
				freeCleanPPAs.remove(i);

				freePPAs.add(i);
				occupiedPPAs.remove(i);
			}
		}
	}

	public FTLImpl3(FlashChip chip, InputStream source) throws StoreException, IOException {
		// Reads the segments-per-page count and rescans the chip like the other constructor.
		this(chip, Persistance.readInt(source));
	}

}
