package xtc.server.accessSvc.index.impl.visitor;

import xtc.server.accessSvc.index.IndexVisitor;
import xtc.server.accessSvc.index.impl.IndexOperationException;
import xtc.server.accessSvc.index.impl.page.PageContext;

/**
 * Counts the pages, entries and bytes of an index while it is traversed, and the lengths of the
 * prefixes shared by all keys of a leaf page (LCPL).
 */
public class SizeCounterVisitor implements IndexVisitor {

	/** Bytes used by the pages (headers and entries). */
	protected long indexSize;

	/** Bytes of the pages not in use. */
	protected long spareSize;

	protected long indexPageCount;

	protected long indexLeaveCount;

	/** Entries of the leaves. */
	protected long indexTuples;

	/** Separators of the tree pages. */
	protected long indexPointers;

	/** Height of the tree (number of levels). */
	protected int indexHeight;

	protected int minCPL;
	protected int maxCPL;
	protected long sumCPL;
	protected long countNonZeroCPL;

	@Override
	public void start() {
		indexSize = 0;
		spareSize = 0;
		indexPageCount = 0;
		indexLeaveCount = 0;
		indexTuples = 0;
		indexPointers = 0;
		indexHeight = 0;
		// Starts at MAX_VALUE so the first leaf sets the minimum; end() sets it to 0 if no leaf
		// was visited.
		minCPL = Integer.MAX_VALUE;
		maxCPL = 0;
		sumCPL = 0;
		countNonZeroCPL = 0;
	}

	private void count(final PageContext page) {
		indexPageCount++;
		// For IndexPage pages, used plus free adds up to the page size.
		indexSize += page.getUsedSpace();
		spareSize += page.getFreeSpace();
		// A page of height h spans h + 1 levels down to the leaves, so the largest such value is
		// the tree height.
		indexHeight = Math.max(indexHeight, page.getHeight() + 1);
	}

	@Override
	public void visitTreePage(final PageContext page) throws IndexOperationException {
		count(page);
		indexPointers += page.getEntryCount();
	}

	@Override
	public void visitLeafPage(final PageContext page, final boolean complete) throws IndexOperationException {
		count(page);
		indexLeaveCount++;
		indexTuples += page.getEntryCount();
		// Computed from the keys for every page version, whether or not the prefix is actually
		// stored once.
		final int cpl = page.getCommonPrefixLength();
		minCPL = Math.min(minCPL, cpl);
		maxCPL = Math.max(maxCPL, cpl);
		sumCPL += cpl;
		if (cpl > 0)
			countNonZeroCPL++;
	}

	@Override
	public void end() {
		if (indexLeaveCount == 0)
			minCPL = 0;
	}

	public long getIndexSize() {
		return indexSize;
	}

	public long getSpareSize() {
		return spareSize;
	}

	public long getIndexPageCount() {
		return indexPageCount;
	}

	public long getIndexLeaveCount() {
		return indexLeaveCount;
	}

	public long getIndexTuples() {
		return indexTuples;
	}

	public long getIndexPointers() {
		return indexPointers;
	}

	public int getIndexHeight() {
		return indexHeight;
	}

	public int getMinCPL() {
		return minCPL;
	}

	public int getMaxCPL() {
		return maxCPL;
	}

	public double getAvgCPL() {
		// Averages over all leaves, including those with no shared prefix; 0 when no leaf was
		// visited.
		return (indexLeaveCount > 0) ? (double) sumCPL / indexLeaveCount : 0;
	}

	public long getCountNonZeroCPL() {
		return countNonZeroCPL;
	}
}
