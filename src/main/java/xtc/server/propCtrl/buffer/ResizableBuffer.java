package xtc.server.propCtrl.buffer;

/**
 * This interface extends the original {@link Buffer} interface and provides
 * additional methods that support self tuning.
 */
public interface ResizableBuffer extends Buffer {

    /**
     * This method increases the main memory buffer (the saved buffer memory is
     * increased too), by initializing new slots. If the buffer is already at
     * maximum size, nothing happens. If all slots are currently fixed, the new
     * slots will be marked as fixed too.
     */
    public void increaseSize(int increment) throws BufferException;

    /**
     * This method decreases the main memory buffer size and the saved buffer
     * memory. If <code>force</code> is set to true, the buffer is allowed to
     * decrease the main memory regardless if the slots in the buffer are fixed.
     * In this case, the selected LRU victims are evicted and the remaining
     * slots are simply marked as free.
     * 
     * If <code>force</code> is set to false, only non fixed slots (chosen with
     * the LRU algorithm) are candidates for removal (and hence the actual
     * decrement can be lower than the specified decrement). Note that the
     * evicted pages will not be the LRU pages, since some of the LRU slots
     * might be fixed and hence excluded from decrement.
     */
    public void decreaseSize(int decrement, boolean force)
            throws BufferException;

    /**
     * Returns the average response time of the buffer manager.
     * 
     */
    public double getAverageResponseTime();

    /**
     * Returns the goal response time for the buffer manager, in case the 
     * SB/PX algorithm is used.
     */
    public double getGoalResponseTime();

    /**
     * Sets the goal response time for the buffer manager, in case the SB/PX
     * algorithm is used.
     * 
     */
    public void setGoalResponseTime(double goalResponseTime);

    /**
     * Resets the accumulated response time.
     * 
     */
    public void resetResponseTimeCounters();

    /**
     * Gets the estimated I/O time saved by using the buffer. This number is an
     * estimation of the time saved since last reset. The variable holding the
     * saved time is reset, when this method is called.
     * 
     */
    public long getSBPXSavedTime();

    /**
     * Sets the size of the SB/PX algorithm. The size should represent the I/O
     * cost for evicting the page.
     * 
     */
    public void setSBPXsize(int size);

    /**
     * Resets the SPB/PX buffer.
     */
    public void resetSBPX();

    /**
     * Returns the minimum size of the buffer to avoid a page fault. If all
     * pages fixed at one point in time, the returned value is the maximum value
     * for the minimum size.
     * 
     * @return The minimum amount of pages X, such that there occurs no page
     *         fault when using a buffer of size X - len(UndoBuffer).
     */
    public int getMinSize();

    /**
     * Returns the maximum amount of pages that can be removed by a buffer
     * resize operation (decrease). This amount is limited by the number of
     * currently fixed pages.
     * 
     */
    public int getMaxRemovablePages();

}
