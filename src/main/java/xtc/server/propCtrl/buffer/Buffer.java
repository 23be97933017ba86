package xtc.server.propCtrl.buffer;

import java.io.PrintStream;

import xtc.server.taSvc.XTCtransaction;

/**
 * The page buffer of one container. Pages are fixed in a frame before use and unfixed after;
 * modified pages are written back to the container when they are evicted or flushed.
 */
public interface Buffer {

	/**
	 * Opens the container of this buffer, if it is not open yet.
	 */
	public void open() throws BufferException;

	/**
	 * Allocates a new page at a block chosen by the container. The allocation is logged.
	 * 
	 * @return the new page, fixed and latched exclusively
	 */
	public PageHandle allocatePage(XTCtransaction transaction)
			throws BufferException;

	/**
	 * Allocates the given page (or a page at a block chosen by the container if pageID is
	 * null).
	 * 
	 * @param logged
	 *            whether the allocation is written to the log
	 * @param undoNextLSN
	 *            -1 for a normal log record, else the LSN a compensation record points to
	 * @return the new page, fixed and latched exclusively
	 */
	public PageHandle allocatePage(XTCtransaction transaction, PageID pageID,
			boolean logged, long undoNextLSN) throws BufferException;

	/**
	 * Deletes a fixed page and releases its block.
	 */
	public void deletePage(XTCtransaction transaction, PageHandle pageHandle,
			boolean logged, long undoNextLSN) throws BufferException;

	/**
	 * Deletes the page and releases its block, whether it is buffered or not.
	 */
	public void deletePage(XTCtransaction transaction, PageID pageID,
			boolean logged, long undoNextLSN) throws BufferException;

	/**
	 * Fixes the page in a frame, reading it from the container if it is not buffered.
	 */
	public PageHandle fixPage(XTCtransaction transaction, PageID pageID)
			throws BufferException;

	/**
	 * Releases one fix of the page.
	 */
	public void unfixPage(PageHandle pageHandle) throws BufferException;

	/**
	 * Writes the modified pages assigned to the transaction.
	 */
	public void flushAssigned(XTCtransaction transaction) throws BufferException;

	/**
	 * Writes all modified pages to the container.
	 */
	public void flush() throws BufferException;

	/**
	 * Writes the page to the container if it is modified.
	 */
	public void flush(PageHandle pageHandle) throws BufferException;

	/**
	 * Writes all modified pages and empties the buffer.
	 */
	public void clear() throws BufferException;

	/**
	 * Forces the container's file to disk.
	 */
	public void sync() throws BufferException;

	/**
	 * Flushes all pages and closes the container.
	 * 
	 * @param force
	 *            close even if pages are still fixed
	 */
	public void shutdown(boolean force) throws BufferException;

	/**
	 * @return the smallest redo LSN of the buffered pages
	 */
	public long checkMinRedoLSN();

	/**
	 * Whether the handle is fixed at present, between fixPage or allocatePage and the matching
	 * unfixPage.
	 */
	public boolean isFixed(PageHandle pageHandle);

	/**
	 * @return number of fixes not yet matched by an unfix
	 */
	public int getFixCount();

	/**
	 * Counts the fixPage calls that found the page already buffered.
	 */
	public int getBufferHitCount();

	/**
	 * Counts the fixPage calls that had to read the page from the container.
	 */
	public int getBufferFaultCount();

	/**
	 * Sets the hit and fault counts back to zero.
	 */
	public void resetCounters();

	/**
	 * @return number of frames
	 */
	public int getBufferSize();

	/**
	 * @return page size in bytes
	 */
	public int getPageSize();

	/**
	 * The number of the container whose pages this buffer holds.
	 */
	public int getContainerNo();

	/**
	 * Writes the state of the buffer to the given stream.
	 */
	public void printStatus(PrintStream out);
}
