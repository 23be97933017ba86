package xtc.server.store.flash.ftl;

import java.io.InputStream;

import xtc.server.store.StoreException;
import xtc.server.store.flash.chip.FlashChip;
import xtc.server.store.flash.ftl.page.InfoPage;
import xtc.server.store.flash.ftl.page.MasterPage;
import xtc.server.store.flash.ftl.page.Page;

/**
 * Storage and persistence come entirely from FTLImpl1. The constructors only delegate.
 */
public class FTLImpl1ACID extends FTLImpl1 {

	/**
	 * Base page class holding the page number and its data.
	 */
	private class PageImpl implements Page {

		/* Static information about the pageImpl. */
		protected final int pageNo;
		protected byte[] data;
		
		/**
		 * Create a pageImpl.
		 * @param data The pageImpl.
		 */
		public PageImpl(int pageNo, byte[] data) {
			this.pageNo = pageNo;
			this.data = data;
		}

	}

	/** 
	 * Master pageImpls are the first pageImpl. They contain a singly linked list of snapshots which is iteratively fast to the end.
	 * In the middle of the flash chip snapshots are inserted for the ones that were currently in use.
	 * 
	 * Each entry is an integer (non-zero).
	 * Their data structure:
	 * [current pageNo(TODO: necessary?), next pageNo, next pageNo, ...] 
	 * 
	 * TODO Prevent a master pageImpl from outgrowing its dedicated block!!
	 */
	private class MasterPageImpl extends PageImpl implements MasterPage {

		/**
		 * Index of the last entry. Entries are 4-byte big-endian ints at offset 4*index.
		 */
		private int entryCount;
		
		@Override
		public int getCurrentInfoPageNo() {
			
			int ret = 0;
			// With entryCount 2 this reads bytes 8 to 11.
			ret += data[ entryCount*4	] << 24;
			ret += data[ entryCount*4+1] << 16;
			ret += data[ entryCount*4+2] <<  8;
			ret += data[ entryCount*4+3] <<  0;
			
			return ret;
		}

		@Override
		public void updateInfoPageNo(int pageNo) throws StoreException {
			/* Add new infoPageNo to its pageImpl */
			entryCount++;

			byte[] data = this.data;
			data[ entryCount*4	] = (byte)(pageNo >>> 24 & 0xFF);
			data[ entryCount*4+1] = (byte)(pageNo >>> 16 & 0xFF);
			data[ entryCount*4+2] = (byte)(pageNo >>>  8 & 0xFF);
			data[ entryCount*4+3] = (byte)(pageNo >>>  0 & 0xFF);
			
			/* Flush the data */
			FTLImpl1ACID.this.write(pageNo, data);
		}

		/**
		 * Wrap master page data and count its entries.
		 * @param pageNo
		 */
		public MasterPageImpl(int pageNo, byte[] data) {
			super(pageNo, data);

			// Counts the entries whose leading byte is positive, stopping at the first zero or
			// negative byte. The data must contain such an entry before its end, or the scan
			// leaves the array.
			int i = -1;
			while(this.data[ (++i)*4 ] > 0);
			
			entryCount = i;
		}
	}

	/** 
	 * Information pageImpl.
	 * A snapshot is a complete pageImpl of the updated pageImpl addressing table.
	 * 
	 * A snapshot is wrapped inside a info pageImpl of two structure:
	 *  - sPageNo
	 *  - firstFreePageNo
	 * First entry in a info pageImpl must contain a reference to the pages which are free at that time. 
	 *    [ [sPageNo, firstFreePageNo]]
	 * Now, one pageImpl with updated info is written as follows from an existing info pageImpl:
	 *    [ [sPageNo, firstFreePageNo] [sPageNo', nextFreePageNo'] ]
	 * This works finds the last pageImpl entry in a snapshot by traversing to the snapshot and back to the info pageImpl, 
	 * from where (a copy of) the entry array is copied. 
	 * 
	 * This pageImpl uses one integer as index and each info block consists of two integers.
	 * In this range, it stores the entries in the MasterPage. 
	 */
	private class InfoPageImpl extends PageImpl implements InfoPage {

		/* This is a reference to the entry in MasterPageImpl. */
		private int entryCount;
		
		@Override
		public InfoBlock getCurrentInfo() {
			return null;
		}

		@Override
		public void updateInfo(InfoBlock infoBlock) {
			
		}

		@Override
		public void updateInfo(int snapshotPageNo, int logPageNo) {
			
		}

		public InfoPageImpl(int pageNo, byte[] data) {
			super(pageNo, data);
		}
	}
	
	public FTLImpl1ACID(FlashChip flash) throws StoreException {
		super(flash);
	}


	public FTLImpl1ACID(FlashChip flash, InputStream source)
			throws StoreException {
		super(flash, source);
	}

}
