package xtc.server.store.flash.ftl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import xtc.server.store.FileException;
import xtc.server.store.StoreException;
import xtc.server.store.flash.chip.FlashChip;

/**
 * Flash Translation Layer Implementation Version 2
 * 
 * 1. READ	Read all meta-data (the first sector of each page) from the flash device upon start-up.
 * 2. WRITE any page by creating a copy with updated content (copy-on-write scheme)
 * 
 * Logical addresses are mapped to physical addresses. 
 * Physical pages contain a header with the metadata of the logical page.
 * 
 * Header byte 0:
 *  0x80 = programmed (occupied)
 *  0x40 = trimmed
 *  0x20 = dirty
 * Header bytes 4-7 hold the logical page address.
 * 
 * Logical page address (32 bit) > Physical page address (32 bit)
 * 
 */
public class FTLImpl2 implements FTL {

	/*
	 * FLASH INFORMATION
	 */
	
	// Physical page size = SEGMENTS_PER_PAGE * sector_size
	private final int PAGE_HEADER_SIZE = 8;	// Number of bytes used for a header
	
	// The number of pages that are successively available for writing
	private final double RATIO_RESERVED_PAGES = 0.1; 
	
	/**
	 * A truncated 90% of the physical pages; 1000 physical pages give 900 logical pages. The rest
	 * is room for copy-on-write.
	 */
	private final int pPageCount; // The number of physical pages for pages
	private final int lPageCount; // The number of provided pages for the outside world
	
	/**
	 * The physical page is 32 segments. The logical page is 8 header bytes smaller; 512-byte
	 * segments give 16384 and 16376.
	 */
	private final int pPageSize;
	private final int lPageSize;
	
	/*
	 * CONFIGURATION
	 */
	private final int SEGMENTS_PER_PAGE = 32; // The number of segments (=sectors) that a page takes
	
	/*
	 * FLASH INFORMATION
	 */
	private final int PAGES_PER_BLOCK; 
	
	/*
	 * PAGE MAPPING TABLES 
	 */
	// Active and inactive mappings (used for persistence, the decision takes place there)
	private Set<Integer> freePPAs;
	private Set<Integer> occupiedPPAs;
	
	// Clean and dirty physical pages
	private Set<Integer> cleanPPAs; // Excess of free pages
	private Set<Integer> dirtyPPAs;
	
	// Of course, we also have some mappings between logical and physical pages
	private Map<Integer, Integer> lpa2ppa;
	/**
	 * Inverse of lpa2ppa. getLPA throws when a ppa has no entry here.
	 */
	private Map<Integer, Integer> ppa2lpa;

	/*
	 * NESTING
	 */
	
	private FlashChip flash;

	private int gcBlockPointer;

	/** Keeps the relocations of a running gc from starting gc again. */
	private boolean gcRunning;

	/*
	 * Constructor
	 */
	public FTLImpl2(FlashChip flash) throws StoreException {
		this.flash = flash;

		/* Sanity check */
		// Is the block size (or the number of segments in a block) a multiple of the number of states/sectors in a page?
		if (flash.getBlockSize() % SEGMENTS_PER_PAGE > 0) {
			throw new StoreException("Cannot align pages to blocks");
		}
		// Bytes per page
		this.pPageSize = flash.getSegmentSize() * SEGMENTS_PER_PAGE;
		this.lPageSize = this.pPageSize - PAGE_HEADER_SIZE;
		// Number of pages
		this.pPageCount = flash.getSegmentCount() / SEGMENTS_PER_PAGE;
		this.lPageCount = (int) (this.pPageCount*(1-RATIO_RESERVED_PAGES));
		// The number of pages that fit in one flash block, kinda: pages_per_block = block_size/page_size
		this.PAGES_PER_BLOCK = flash.getBlockSize() / (this.pPageSize);

		// The sets are filled from the page headers below
		this.cleanPPAs = new TreeSet<Integer>();
		this.dirtyPPAs = new TreeSet<Integer>();
		this.freePPAs = new TreeSet<Integer>();
		this.occupiedPPAs = new TreeSet<Integer>();

		this.lpa2ppa = new HashMap<Integer, Integer>(this.pPageCount);
		this.ppa2lpa = new HashMap<Integer, Integer>(this.pPageCount);
		
		/* Restore the mapping */
		byte[] header = new byte[pPageSize];
		// Only the first segment of each page is read, which holds the 8 header bytes.
		for (int i=0; i < this.pPageCount; i++) {

			/* is it clean? */
			this.readPPHeader(i, header, 0);
			if ((header[0] & 0x20) == 0) {
				this.cleanPPAs.add(i);
			} else {
				this.dirtyPPAs.add(i);	
			}
			
			/* is it free? A trimmed page is. */
			if ((header[0] & 0xC0) == 0x80) {
				this.occupiedPPAs.add(i);
			} else {
				this.freePPAs.add(i);
			}
			
			/* read its lpa */
			if ((header[0] & 0xC0) == 0x80) {
				// Big-endian lpa from header bytes 4 to 7.
				int lpa = (header[4] << 24) + ((header[5] & 0xff) << 16) + ((header[6] & 0xff) << 8) + (header[7] & 0xff);
				this.allocatePPA(lpa, i);
			}
			
		}
		
	}

	/*
	 * PUBLIC
	 */
	@Override
	public int getPageCount() {
		return lPageCount;
	}

	@Override
	public int getPageSize() {
		return lPageSize;
	}

	@Override
	public void trim(int lpa) throws StoreException {
		// Leave the data on the chip, but release its physical address
		releasePPA(getPPA(lpa));
	}

	@Override
	public void read(int lpa, byte[] page) throws StoreException {
		readLPA(lpa, page);
	}
	
	@Override
	public void write(int lpa, byte[] page) throws StoreException {
		
		/* Required by copy-on-write principle */
		if (lpa2ppa.containsKey(lpa)) {
			releasePPA(lpa2ppa.get(lpa));
		}
		allocatePPA(lpa, getPPA(true));
		writeLPA(lpa, page);
		
	}

	private void readLPA(int lpa, byte[] page) throws StoreException {

		if (page.length != lPageSize) {
			throw new StoreException("Page has invalid size");
		}
		
		int ppa = getPPA(lpa);
		byte[] pPage = new byte[pPageSize];
		readPPA(ppa, pPage, 0);
		
		for (int i = 0; i < lPageSize; i++) {
			page[i] = pPage[PAGE_HEADER_SIZE + i];
		}
		
	}

	private void writeLPA(int lpa, byte[] page) throws StoreException {

		if (page.length != lPageSize) {
			throw new StoreException("Page has invalid size");
		}
		
		// Get the physical page address for lpa
		int ppa = getPPA(lpa);

		// Relocate the page when it is dirty. If it is clean, no changes will happen.
		if ( dirtyPPAs.contains(ppa) ) {
			relocateLPA(lpa);
			ppa = getPPA(lpa);
		}

		// Prepare the page by copying it into pPage
		byte[] pPage = new byte[pPageSize];
		// 0xA0 sets occupied and dirty, not trimmed. Bytes 1 to 3 stay zero.
		pPage[0] = (byte) 0xA0;				//    10100000
		pPage[4] = (byte) (lpa >>> 24);
		pPage[5] = (byte) ((lpa>>16) & 0xFF);
		pPage[6] = (byte) ((lpa>>8)  & 0xFF);
		pPage[7] = (byte) (lpa & 0xFF);
		for (int i = 0; i < lPageSize; i++) {
			pPage[PAGE_HEADER_SIZE + i] = page[i];
		}
		
		// data, header, is set to page, lpa
		
		// Write the page
		writePPA(ppa, pPage, 0);
		
	}

	private int getLPA(int ppa) throws StoreException {
		
		if (ppa2lpa.containsKey(ppa)) {
			return ppa2lpa.get(ppa);
		} else {
			throw new StoreException("Page not allocated");
		}
		
	}

	private void relocateLPA(int lpa) throws StoreException {
		
		releasePPA(getPPA(lpa));
		allocatePPA(lpa, getPPA(true));
		
	}

	private void readPPA(int ppa, byte[] page, int offset) throws StoreException {

		int firstSegment = ppa * SEGMENTS_PER_PAGE;

		for (int i = 0; i < SEGMENTS_PER_PAGE; i++) {
			try {
				flash.read(firstSegment + i, page, offset + (i * flash.getSegmentSize()));
			} catch (FileException e) {
				throw new StoreException(e);
			}
		}

	}
	
	private void readPPHeader(int ppa, byte[] page, int offset) throws StoreException {

		int firstSegment = ppa * SEGMENTS_PER_PAGE;

		try {
			flash.read(firstSegment, page, offset);
		} catch (FileException e) {
			throw new StoreException(e);
		}
		

	}

	private void writePPA(int ppa, byte[] page, int offset) throws StoreException {

		/* Write works on clean pages with any pAddr */
		occupyPPA(ppa);

		int firstSegment = ppa * SEGMENTS_PER_PAGE;

		for (int i = 0; i < SEGMENTS_PER_PAGE; i++) {
			try {
				flash.write(firstSegment + i, page, i * flash.getSegmentSize());
			} catch (FileException e) {
				throw new StoreException(e);
			}
		}

		dirtyPPAs.add(ppa);
		cleanPPAs.remove(ppa);

	}
	
	private void writePPHeader(int ppa, byte[] page, int offset) throws StoreException {

		int firstSegment = ppa * SEGMENTS_PER_PAGE;

		try {
			flash.write(firstSegment, page, offset);
		} catch (FileException e) {
			throw new StoreException(e);
		}
		

	}

	/**
	 * Reading or trimming an lpa that has never been mapped first maps it to a free clean page.
	 */
	private int getPPA(int lpa) throws StoreException {
		
		// Allocate a new pAddr
		if (! lpa2ppa.containsKey(lpa)) {
			allocatePPA(lpa, getPPA(true));
		}

		return lpa2ppa.get(lpa);
		
	}

	private void allocatePPA(int lpa, int ppa) throws StoreException {

		occupyPPA(ppa);
		lpa2ppa.put(lpa, ppa);
		ppa2lpa.put(ppa, lpa);

	}
	
	private void releasePPA(int ppa) throws StoreException {

		// Remove lpa 2 ppa mapping
		lpa2ppa.remove(getLPA(ppa));
		
		// Add to free ppas
		freePPAs.add(ppa);
		occupiedPPAs.remove(ppa);
		
		// Remove ppa2 lPPA mapping
		ppa2lpa.remove(ppa);
		// A clean page holds no header to mark; the mark would make its next write look trimmed
		if (cleanPPAs.contains(ppa)) return;
		
		// Reset the header of ppa
		byte[] header = new byte[pPageSize];
		readPPHeader(ppa, header, 0);
		
		// Set to trimmed
		header[0] |= 0x40; //  x1xxxxxx
		
		// Write changes
		writePPHeader(ppa, header, 0);
		
	}

	private void occupyPPA(int ppa) {
		
		freePPAs.remove(ppa);
		occupiedPPAs.add((Integer) ppa);
		
	}
	
	// Find a free, clean physical page; runs the GC when free clean pages run low
	private int getPPA(boolean force) throws StoreException {

		// GC runs when fewer than 10% of physical pages are free and clean; with 1000 pages, that
		// is fewer than 100. The relocations of a running GC do not start it again.
		if (!gcRunning && freePPAs.stream().filter(cleanPPAs::contains).count() < RATIO_RESERVED_PAGES*pPageCount) {
			gc();
		}

		// TreeSet iteration yields the lowest-numbered free clean page, outside the block a running
		// GC moves pages out of.
		for (int ppa: freePPAs) {
			if (cleanPPAs.contains(ppa) && !(gcRunning && ppa / PAGES_PER_BLOCK == gcBlockPointer)) {
				return ppa;
			}
		}
		
		throw new StoreException("Device is full (No more free pages found.)");
		
	}
	
	/**
	 * TODO test this
	 * @throws StoreException
	 */
	private void gc() throws StoreException {

		System.out.println("GARBAGE COLLECTION");
		gcRunning = true;
		/* The mix of free (trimmed) pages and dirty pages were candidates for relocation. */
		Set<Integer> candidatePPAs = new TreeSet<Integer>();
		// Pages that are free but dirty are trimmed or relocated pages that are waiting for an
		// erase.
		candidatePPAs.addAll(freePPAs);
		candidatePPAs.retainAll(dirtyPPAs);

		double dirtyPageRatioThreshold = 0.95;
		int blocksChecked = 0;
		
		while(true) {
			// blocksChecked starts at 0, so the first pass already lowers 0.95 to 0.76. Each
			// further 7 rejected blocks lower it again, to 0.608, then 0.486, and so on.
			if (blocksChecked % 7 == 0) {
				blocksChecked = 0;
				dirtyPageRatioThreshold *= 0.8;
			}
			
			double candidatesInBlock = 0.00;
			for (int i=0; i < PAGES_PER_BLOCK; i++) {
				if (candidatePPAs.contains(PAGES_PER_BLOCK*gcBlockPointer + i)) {
					candidatesInBlock++;
				}
			}

			// With 4 pages per block, 3 candidates give 0.75, which misses the first threshold of
			// 0.76 but meets the second, 0.608.
			if ( (candidatesInBlock/PAGES_PER_BLOCK) >= dirtyPageRatioThreshold ) {
				relocateBlock(gcBlockPointer);
				eraseBlock(gcBlockPointer);
				gcBlockPointer = (gcBlockPointer + 1) % flash.getBlockCount();
				gcRunning = false;
				System.out.println("GARBAGE COLLECTION END");
				return;
			} else {
				gcBlockPointer = (gcBlockPointer + 1) % flash.getBlockCount();
				blocksChecked++;
			}
			
		}
	}
	
	/**
	 * Relocate a block.
	 * If a relocation fails partially, maybe some pages are already relocated.
	 * 
	 * @param blockNo
	 * @throws StoreException
	 */
	private void relocateBlock(int blockNo) throws StoreException {
			
		/* Move every occupied page out of the block. */
		for(int i = 0; i < PAGES_PER_BLOCK; i++) {
			
			// Every mapped page must leave the block, or eraseBlock throws.
			int ppa = blockNo * PAGES_PER_BLOCK + i;
			if(occupiedPPAs.contains(ppa)){
				int lpa = getLPA(ppa);
				byte[] page = new byte[lPageSize];
				readLPA(lpa, page);
				relocateLPA(lpa);
				writeLPA(lpa, page);
			}
			
		}
		
	}
	
	/**
	 * Erase a block.
	 * Just tries to erase a block. If a page is used,
	 * the caller must relocate them.
	 * 
	 * @param blockNo
	 * @throws StoreException
	 */
	private void eraseBlock(int blockNo) throws StoreException {
		
		// Throws at the first mapped page. Earlier pages of the block keep their changed set
		// membership.
		for(int i=0; i < PAGES_PER_BLOCK; i++)  {
			
			int ppa = i + blockNo * PAGES_PER_BLOCK;
			
			if(ppa2lpa.containsKey(ppa)) {
				throw new StoreException("Block contains used pages, cannot be erased.");
			}
			
			/* All pages must have been relocated */
			cleanPPAs.add(ppa);
			dirtyPPAs.remove(ppa);
			freePPAs.add(ppa);
			occupiedPPAs.remove(ppa);
			
			if (i == PAGES_PER_BLOCK - 1) flash.erase(blockNo);
			
		}
		
	}
	
	/**
	 * Full run: go through all blocks and erase them.
	 * Cleansing: copy all occupied pAddr into a new block and write them back.
	 * 
	 * Clean the whole disk.
	 * 
	 * TODO Use pageImpl utilization as a metric when to start the GC.
	 * 
	 * @param fullRun
	 * @param cleanseIfNotNecessary
	 * @throws StoreException
	 */
	private void collectGarbage(boolean fullRun, boolean cleanseIfNotNecessary) throws StoreException {

		gc();
		
		/* How many free pages must be in a block to be flagged for erasure and not cleansing? */
		int threshold = 0;

		if (1 > threshold) {
			return;
		}

		Set<Integer> toBeErased = new TreeSet<Integer>();
		for(int i=0; i < flash.getBlockCount(); i++) {

			/* Handle all blocks which are not clean; erase those whose pages are all free (trimmed) */
			boolean totallyFree = true;
			boolean totallyClean = true;
			for(int j=0; j<PAGES_PER_BLOCK; j++) {
				totallyFree = totallyFree && freePPAs.contains(i*PAGES_PER_BLOCK + j);
				totallyClean = totallyClean && cleanPPAs.contains(i*PAGES_PER_BLOCK + j);
			}
			if( !totallyClean ) {

				if(totallyFree) {
					// Block is not clean, but each page is free! It is all trimmed.
					flash.erase(i);
					// Therefore, mark all pAddr as clean
					for(int j=0; j<PAGES_PER_BLOCK; j++) {
						dirtyPPAs.remove(i*PAGES_PER_BLOCK + j);
						cleanPPAs.add(i*PAGES_PER_BLOCK + j);
					}
					if(!fullRun) {
						return;
					} else {
						continue;
					}
				} else if(cleanseIfNotNecessary){
					// Cleanse the block
					cleanseBlock(i);
					
				}
			}
		}
				
	}
	
	private void cleanseBlock(int blockNo) throws StoreException {
		
		byte[] newBlock = new byte[flash.getBlockSize()];
		
		/* read all occupied pAddr to a new Block
		 * also, mark every non-occupying ppa as clean */
		int pagePointer = 0;
		// Occupied pages are packed to the front of the block in ascending order, and pagePointer
		// counts them.
		for(int j=0; j<PAGES_PER_BLOCK; j++){
			int ppa = blockNo*PAGES_PER_BLOCK + j;
			if( occupiedPPAs.contains(ppa) ) {
				// Read the page
				readPPA(ppa, newBlock, pagePointer*pPageSize);
				// Make the page clean
				int lpa = getLPA(ppa);
				releasePPA(ppa);
				dirtyPPAs.remove(ppa);
				cleanPPAs.add(ppa);
				// Remap to the front of the block
				allocatePPA(lpa, blockNo*PAGES_PER_BLOCK + pagePointer);
				pagePointer++;
			} 
		}
		
		// Erase the whole block
		flash.erase(blockNo);
		
		// Write all clean pAddr
		for(int j=0; j<pagePointer; j++) {
			int ppa = blockNo*PAGES_PER_BLOCK + j;
			writePPA(ppa, newBlock, j);
		}
		
	}
}
