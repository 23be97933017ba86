package xtc.server.store.flash.ftl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.TreeSet;

import xtc.server.store.FileException;
import xtc.server.store.StoreException;
import xtc.server.store.flash.chip.FlashChip;
import xtc.server.store.flash.helper.Persistance;

/**
 * Flash Translation Layer Implementation Version 1
 * Pages are mapped directly.
 * 
 * 1. READ	Pages are read directly from the flash device. Initially all pages are put in the clean list.
 * 2. WRITE Just write to the corresponding physical page numbers. Read/write wear leveling is not possible this way. 
 * 
 */
public class FTLImpl1 implements FTL, InspectableFTL, PersistableFTL {

	/*
	 * FLASH INFORMATION
	 */
	
	// Physical page size = SEGMENTS_PER_PAGE * sector_size
	private final int PAGE_HEADER_SIZE = 0;	// Number of bytes used for a header

	
	/**
	 * Segment count divided by 8, with any remaining segments unused; for example 1000 segments
	 * give 125 pages.
	 */
	private final int pPageCount; // The number of physical pages for pages
	private final int pageSize;
	
	/*
	 * CONFIGURATION
	 */
	private final int SEGMENTS_PER_PAGE = 8; // The number of segments (=sectors) that a page takes
	
	/*
	 * FLASH INFORMATION
	 */
	private final int PAGES_PER_BLOCK; 
	
	/*
	 * PAGE MAPPING TABLES 
	 */
	// Active and inactive mappings (used for persistence, the decision takes place there)
	private Set<Integer> freePages;
	/**
	 * Pages written and not trimmed since. read throws for any page outside this set.
	 */
	private Set<Integer> occupiedPages;
	
	// Clean and dirty physical pages
	private Set<Integer> cleanPages; // Excess of free pages
	/**
	 * Dirty pages have been programmed since their block was last erased. Only clean pages are
	 * written in place.
	 */
	private Set<Integer> dirtyPages;

	/*
	 * NESTING
	 */
	
	private FlashChip flash;

	/*
	 * PUBLIC
	 */
	@Override
	public int getPageCount() {
		return pPageCount;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public void trim(int pageAddress) throws StoreException {
		// The data stays on the chip. Later reads of this page throw until it is written again.
		freePages.add(pageAddress);
		occupiedPages.remove(pageAddress);
		// Leave the data on the chip, but not the map if it exists.
	}

	@Override
	public void read(int pageAddress, byte[] page) throws StoreException {
		read(pageAddress, page, 0);
	}

	public void read(int pageAddress, byte[] page, int offset) throws StoreException {
		
		if (!occupiedPages.contains(pageAddress)) {
			throw new StoreException("Page is not allocated!");
		}

		if (page.length-offset < pageSize) {
			throw new StoreException("Page has invalid size");
		}

		// Page n covers segments 8n to 8n+7; for example page 3 is segments 24 to 31.
		int firstSegment = pageAddress * SEGMENTS_PER_PAGE;

		for (int i = 0; i < SEGMENTS_PER_PAGE; i++) {
			try {
				flash.read(firstSegment + i, page, offset + (i * flash.getSegmentSize()));
			} catch (FileException e) {
				throw new StoreException(e);
			}
		}

	}

	@Override
	public void write(int pageAddress, byte[] page) throws StoreException {
		write(pageAddress, page, 0);
	}

	private void write(int pageAddress, byte[] page, int offset) throws StoreException {
		
		if (!occupiedPages.contains(pageAddress)) {
			occupiedPages.add(pageAddress);
			freePages.remove(pageAddress);
		}

		if (page.length-offset < pageSize) {
			throw new StoreException("Page has invalid size");
		}

		// A clean page is programmed directly. A dirty one cannot be overwritten, so its whole
		// block is read, erased and rewritten.
		if (cleanPages.contains(pageAddress)) {

			int firstSegment = pageAddress * SEGMENTS_PER_PAGE;

			for (int i = 0; i < SEGMENTS_PER_PAGE; i++) {
				try {
					flash.write(firstSegment + i, page, offset + (i * flash.getSegmentSize()));
				} catch (FileException e) {
					throw new StoreException(e);
				}
			}

			dirtyPages.add(pageAddress);
			cleanPages.remove(pageAddress);
			
		} else {

			// With 4 pages per block, page 10 is in block 2, whose first page is 8, and it sits at
			// index 2 in the buffer.
			int blockAddr = pageAddress / PAGES_PER_BLOCK;
			int firstPage = blockAddr * PAGES_PER_BLOCK;

			byte[] newBlock = new byte[flash.getBlockSize()];

			// Occupied neighbours are copied to their own offset in the buffer. Trimmed slots stay
			// zero and are not written back.
			for (int i = 0; i < (pageAddress - firstPage); i++) {
				int currentPage = firstPage + i;
				if (occupiedPages.contains(currentPage)) {
					read(currentPage, newBlock, i * pageSize);
				}
			}

			for (int i = 0; i < pageSize; i++) {
				newBlock[(pageAddress - firstPage) * pageSize + i] = page[i];
			}

			// Copies the pages after the target, so the buffer holds the complete block image
			// before the erase.
			for (int i = pageAddress - firstPage + 1; i < PAGES_PER_BLOCK; i++) {
				int currentPage = firstPage + i;
				if (occupiedPages.contains(currentPage)) {
					read(currentPage, newBlock, i * pageSize);
				}
			}
			
			/* Erase and write everything back */
			
			eraseBlock(blockAddr);

			// After eraseBlock every page in the block is clean, so each recursive call takes the
			// direct branch. The target is in occupiedPages, so it is written too.
			for (int i = 0; i < PAGES_PER_BLOCK; i++) {
				int currentPage = firstPage + i;
				if (occupiedPages.contains(currentPage)) {
					write(firstPage + i, newBlock, i * pageSize);
				}
			}
			
		} 

	}
	
	/**
	 * Marks every page of the block clean whatever its occupancy. The caller must rewrite the
	 * occupied pages afterwards.
	 */
	private void eraseBlock(int blockAddr) throws StoreException {
		// Erase the block
		flash.erase(blockAddr);
		int firstPage = blockAddr * PAGES_PER_BLOCK;
		for (int i = firstPage; i < firstPage + PAGES_PER_BLOCK; i++) {
			cleanPages.add(i);
			dirtyPages.remove(i);
		}
	}
	
	@Override
	public int getAllocatedPageCount() {
		return occupiedPages.size();
	}

	@Override
	public int getFreePageCount() {
		return freePages.size();
	}
	
	@Override
	public void persist(OutputStream target) throws IOException {
		// The order must match the restoring constructor. Occupied and dirty sets are not stored;
		// they are rebuilt as complements of free and clean.
		Persistance.write(target, pageSize);
		Persistance.write(target, pPageCount);
		Persistance.write(target, freePages);
		Persistance.write(target, cleanPages);
	}

	/**
	 * Constructor
	 * 
	 * @param flash a flash device
	 * @throws StoreException if flash cannot be managed
	 */
	public FTLImpl1(FlashChip flash) throws StoreException {
		this.flash = flash;
		
		/* Sanity check */
		// Is the block size (or the number of segments in a block) a multiple of the number of states/sectors in a page?
		if (flash.getBlockSize()%SEGMENTS_PER_PAGE > 0) {
			throw new StoreException("Cannot align pages to blocks");
		}
		// Bytes per page
		this.pageSize = (flash.getSegmentSize()*SEGMENTS_PER_PAGE) - PAGE_HEADER_SIZE;
		// Number of pages
		this.pPageCount = flash.getSegmentCount()/SEGMENTS_PER_PAGE;
		// The number of pages that fit in one flash block, kind of: pages_per_block = block_size/page_size
		this.PAGES_PER_BLOCK = flash.getBlockSize()/(this.pageSize+PAGE_HEADER_SIZE);
		
		freePages = new TreeSet<Integer>();
		occupiedPages = new TreeSet<Integer>();
		cleanPages = new TreeSet<Integer>();
		dirtyPages = new TreeSet<Integer>();

		// A fresh instance treats every page as clean and free.
		for (int i=0; i<pPageCount; i++) {
			cleanPages.add(i);
			freePages.add(i);
		}
	}
	
	/**
	 * Constructor
	 * 
	 * @param flash a flash device
	 * @param source the persisted FTL state
	 * @throws StoreException if flash cannot be managed
	 */
	public FTLImpl1(FlashChip flash, InputStream source) throws StoreException {
		try {
			this.flash = flash;
			
			this.pageSize = Persistance.readInt(source);
			this.pPageCount = Persistance.readInt(source);
			this.freePages = Persistance.readSet(source);
			this.cleanPages = Persistance.readSet(source);

			// Derived from the chip and the stored page size, so the chip must have the same
			// geometry it had when persisted.
			this.PAGES_PER_BLOCK = flash.getBlockSize()/(this.pageSize+PAGE_HEADER_SIZE);
			
			this.occupiedPages = new TreeSet<Integer>();
			this.dirtyPages = new TreeSet<Integer>();
			
			// Calculate occupied pages, dirty pages
			for (int i=0; i<pPageCount; i++) {
				if(!freePages.contains(i)){
					occupiedPages.add(i);
				}
				if(!cleanPages.contains(i)){
					dirtyPages.add(i);
				}
			}
			
		} catch (IOException e) {
			throw new StoreException(e);
		}
		
	}
	
	
}
