package xtc.server.propCtrl.buffer;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.trace.NativeTracer;
import xtc.server.taSvc.thread.Latch;
import xtc.server.taSvc.thread.LatchFactory;

/**
 * This class provides access to a page. It is used for reading and manipulating
 * pages and is the major data structure in the persistency layer.
 */
public class PageHandle extends Cachable {
	/**
	 * The first 16 bytes are the header. A 4096-byte page leaves 4096 - 16 = 4080 usable bytes.
	 */
	public static final int GENERAL_HEADER_SIZE = 16;
	public static final int TYPE_OFFSET = 4;
	/**
	 * The LSN takes 8 bytes at offsets 5 to 12, which lie inside the header after the type byte at
	 * offset 4.
	 */
	public static final int LSN_OFFSET = 5;
	
    /**
     * Access to logger of this package
     */
    private final static Logger log = Logger.getLogger(PageHandle.class
            .getName());

    /**
     * The byte array of the page itself. This array should always be accessed,
     * when the latch is in latched shared state, and modified only when in
     * latched exclusive state.
     */
    public byte[] page;

    /**
     * Each PageHandle defines a latch, to manage exclusive and shared access to
     * the byte array. See Gray and Reuter - Transaction Processing: Concepts
     * and Techniques.
     */
    public final Latch latch;

    private int containerNo;

    private boolean safe;

    protected PageID pageID;

    /**
     * Holds one object per pageID. setCache fills it only while it is empty, and init empties it.
     */
    private final AtomicReference<Object> cache = new AtomicReference<Object>();

    private static final boolean DEBUG = false;

    public static final NativeTracer tracer = NativeTracer.getInstance();

    /**
     * Constructor to create a PageHandle instance.
     * 
     * 
     */
    public PageHandle(int ID, int pageSize) {
        super(ID);
        // The no-argument constructor allocates no array and keeps ID -1, so every page access
        // fails until setPage supplies one.
        page = new byte[pageSize];
        latch = LatchFactory.create();
        safe = true;
    }

    public PageHandle() {
        latch = LatchFactory.create();
        safe = true;
    }

    public boolean isSafe() {
        return safe;
    }

    public void setSafe(boolean safe) {
        this.safe = safe;
    }

    /**
     * Method to write out a log statement, if the PageHandle is not latched for
     * shared access.
     */
    private void checkPageHandleLatchedShared() {
        // An update or exclusive latch also counts as shared access. A violation is only logged
        // and never thrown.
        if ((!latch.isLatchedShared()) && (!latch.isLatchedUpdate())
                && (!latch.isLatchedExclusive())) {
            log.error(String.format("Page %s is not latched shared",
                    this));
        }
    }

    /**
     * Method to write out a log statement, if the PageHandle is not latched for
     * exclusive access.
     */
    private void checkPageHandleLatchedExclusive() {
        if (!latch.isLatchedExclusive()) {
            log.error(String.format(
                    "Page %s is not latched exclusive", this));
        }
    }

    /**
     * Method to write out a log statement, if the PageHandle is not latched for
     * update access.
     */
    private void checkPageHandleLatchedUpdate() {
        if (!latch.isLatchedUpdate()) {
            log.error(String.format("Page %s is not latched update",
                    this));
        }
    }

    /**
     * Getter for the pageID of this page.
     * 
     * @return The current pageID.
     */
    public PageID getPageID() {
        return pageID;
    }

    /**
     * Method to initialize a pageHandle for a specific pageID
     * 
     * @param pageID
     */
    public void init(PageID pageID) {
        this.pageID = pageID;
        // Without this reset, setCache would keep the object from the previous pageID.
        cache.set(null);
    }

    /**
     * Clears the page contents and the pageID, and resets the redoLSN and the
     * flags.
     */
    public void clear() {
        // Clear internal bytes array in case read gets called
        Arrays.fill(page, 0, page.length, (byte) 0);
        // After this, the read methods throw on their trace call until init sets a new pageID.
        pageID = null;

        setRedoLSN(Long.MAX_VALUE);
        resetFlags();
    }

    /**
     * Method to read a bit at a given offset and a given position in the page.
     * 
     * @param offset
     * @param position
     * @return
     */
    public boolean readBit(int offset, int position) {
        // Every read traces container and block number with code 0x02; writes are not traced.
        tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(),
                NativeTracer.READ);

        // Position 0 is the lowest bit. For byte 0x05, positions 0 and 2 read true and position 1
        // reads false.
        if ((page[offset] >>> position & 1) > 0)
            return true;
        return false;
    }

    /**
     * Method to write a bit at a given offset at a given position.
     * 
     * @param offset
     * @param position
     * @param value
     */
    public void writeBit(int offset, int position, boolean value) {
        byte temp = 1;
        // Narrowing the compound assignment makes position 7 produce (byte) 0x80.
        temp <<= position;

        if (value) {
            temp |= page[offset];
        } else {
            // Clears only the chosen bit and keeps the other seven bits.
            temp = (byte) (~temp & page[offset]);
        }

        page[offset] = temp;
        setModified(true);
    }

    /**
     * Method to read a byte at a given offset.
     * 
     * @param offset
     * @return
     */
    public byte readByte(int offset) {
        tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(),
                NativeTracer.READ);

        return page[offset];
    }

    /**
     * Method to read a short at a given offset.
     * 
     * @param offset
     * @return
     */
    public short readShort(int offset) {
        tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(),
                NativeTracer.READ);

        // Big-endian: bytes 0x12, 0x34 give 0x1234. The 0xFF masks stop sign extension of the low
        // byte.
        return (short) ((page[offset] & 0xFF) << 8 | page[offset + 1] & 0xFF);
    }

    public int readInt(int offset) {

        tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(),
                NativeTracer.READ);

        return ((page[offset] & 0xFF) << 24)
                | ((page[offset + 1] & 0xFF) << 16)
                | ((page[offset + 2] & 0xFF) << 8)
                | ((page[offset + 3] & 0xFF));
    }

    public long readLong(int offset) {

        tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(),
                NativeTracer.READ);

        // The masks are long (0xFFL), so shifts of 32 or more are not wrapped as int shifts would
        // be.
        return ((page[offset + 0] & 0xFFL) << 56)
                | ((page[offset + 1] & 0xFFL) << 48)
                | ((page[offset + 2] & 0xFFL) << 40)
                | ((page[offset + 3] & 0xFFL) << 32)
                | ((page[offset + 4] & 0xFFL) << 24)
                | ((page[offset + 5] & 0xFFL) << 16)
                | ((page[offset + 6] & 0xFFL) << 8)
                | ((page[offset + 7] & 0xFFL) << 0);
    }

    /**
     * Method to read a bunch of byte out of the byte array of the page.
     * 
     * @param offset
     * @param length
     * @return the bytes in the specified position
     */
    public byte[] readBytes(int offset, int length) {

        tracer.trace(pageID.getContainerNo(), pageID.getBlockNo(),
                NativeTracer.READ);

        final byte[] bytes = new byte[length];
        // Returns a copy, so changes to the result do not reach the page.
        System.arraycopy(page, offset, bytes, 0, length);

        return bytes;
    }

    /**
     * Method to write one byte at the given offset.
     * 
     * @param offset
     * @param value
     */
    public void writeByte(int offset, byte value) {
    	
        page[offset] = value;
        setModified(true);
    }

    /**
     * Method to write one short at the given offset as two bytes.
     * 
     * @param offset
     * @param value
     */
    public void writeShort(int offset, short value) {

        // The size check only logs. At offset page.length - 1 the first byte is written, then the
        // second store throws, and modified stays unset.
        if (page.length - offset < 2)
            log.error(String
                    .format("Not enough space in page to write 2 bytes at offset %s in page %s",
                            offset, pageID));

        page[offset] = (byte) (value >> 8 & 0xFF);
        page[offset + 1] = (byte) (value & 0xFF);

        setModified(true);
    }

    /**
     * Method to write one integer at the given offset as four bytes.
     * 
     * @param offset
     * @param value
     */
    public void writeInt(int offset, int value) {

        if (page.length - offset < 4)
            log.error(String
                    .format("Not enough space in page to write 4 bytes at offset %s in page %s",
                            offset, pageID));

        page[offset] = (byte) (value >> 24 & 0xFF);
        page[offset + 1] = (byte) (value >> 16 & 0xFF);
        page[offset + 2] = (byte) (value >> 8 & 0xFF);
        page[offset + 3] = (byte) (value & 0xFF);

        setModified(true);
    }

    /**
     * Method to write one long at the given offset as eight bytes.
     * 
     * @param offset
     * @param value
     */
    public void writeLong(int offset, long value) {

        if (page.length - offset < 8)
            log.error(String
                    .format("Not enough space in page to write 8 bytes at offset %s in page %s",
                            offset, pageID));

        page[offset] = (byte) (value >> 56 & 0xFF);
        page[offset + 1] = (byte) (value >> 48 & 0xFF);
        page[offset + 2] = (byte) (value >> 40 & 0xFF);
        page[offset + 3] = (byte) (value >> 32 & 0xFF);
        page[offset + 4] = (byte) (value >> 24 & 0xFF);
        page[offset + 5] = (byte) (value >> 16 & 0xFF);
        page[offset + 6] = (byte) (value >> 8 & 0xFF);
        page[offset + 7] = (byte) (value & 0xFF);

        setModified(true);
    }

    /**
     * Replaces "oldLength" bytes starting from offset in the page with the
     * contents of the array "newBytes".
     * 
     * @param offset
     * @param oldLength
     * @param newBytes
     */
    public void replaceBytes(int offset, int oldLength, byte[] newBytes) {

        // Growing: on a 10-byte page with offset 2, oldLength 3 and 5 new bytes, bytes 5..7 move
        // to 7..9 and the old bytes 8..9 are lost. Both checks only log; oversized input then
        // throws inside arraycopy.
        int newLength = newBytes.length;

        // Check if the record occupies more space than the remaining space of
        // the
        // page
        if (oldLength < 0 || oldLength > page.length
                || offset + oldLength > page.length)
            log.error(String
                    .format("Cannot replace %s bytes in page %s (usable: %s bytes, page.length: %s bytes)",
                            newLength, pageID, getNettoPageSize(),
                            page.length));

        // Cannot use this page (too large)
        if (offset + newLength > page.length)
            log.error(String
                    .format("Replacing %s bytes in page %s starting at offset %s exceeds page.length of %s bytes",
                            newLength, pageID, offset, page.length));

        // Shift elements between old position of record to end of page to the
        // new position
        if (oldLength < newLength) {
            System.arraycopy(page, offset + oldLength, page, offset
                    + newLength, page.length - (offset + newLength));
        } else if (oldLength > newLength) {
            // Shrinking: with offset 2, oldLength 5 and 2 new bytes, bytes 7..9 move to 4..6 and
            // bytes 7..9 are zeroed.
            System.arraycopy(page, offset + oldLength, page, offset
                    + newLength, page.length - (offset + oldLength));
            Arrays.fill(page, page.length - (oldLength - newLength),
                    page.length, (byte) 0);
        }

        // Copy contents of newBytes to offset in page
        System.arraycopy(newBytes, 0, page, offset, newLength);

        setModified(true);
    }

    /**
     * Deletes "length" bytes out of the array of the page.
     * 
     * @param offset
     * @param length
     */
    public void deleteBytes(int offset, int length) {

        // Example: on a 10-byte page, deleting 2 bytes at offset 3 moves bytes 5..9 to 3..7 and
        // zeroes 8..9.
        int avaliableBytes = page.length - offset;

        if (length > avaliableBytes)
            log.error(String
                    .format("Cannot delete %s bytes in page %s starting from offset %s because there are only %s to delete",
                            length, pageID, offset, avaliableBytes));

        System.arraycopy(page, offset + length, page, offset, page.length
                - (offset + length));
        Arrays.fill(page, page.length - length, page.length, (byte) 0);

        setModified(true);
    }

    /**
     * Method to get the size of the page byte array.
     * 
     * @return the page size
     */
    public int getPageSize() {
        return page.length;
    }

    public int getNettoPageSize() {
        return page.length - GENERAL_HEADER_SIZE;
    }

    @Deprecated
    public int getType()
    {
        // Returns the type as unsigned, 0 to 255.
        return page[TYPE_OFFSET] & 0xFF;
    }

    @Deprecated
    private void setType(int type)
    {
        // Writes the byte directly, so the page is not marked modified.
        page[TYPE_OFFSET] = (byte)(type & 0xFF);
    }

    public long getLSN()
    {
        // Same big-endian layout that writeLong uses, but without a trace call.
        return (page[LSN_OFFSET+0] & 0xFFL) << 56
        | (page[LSN_OFFSET+1] & 0xFFL) << 48
        | (page[LSN_OFFSET+2] & 0xFFL) << 40
        | (page[LSN_OFFSET+3] & 0xFFL) << 32
        | (page[LSN_OFFSET+4] & 0xFFL) << 24
        | (page[LSN_OFFSET+5] & 0xFFL) << 16
        | (page[LSN_OFFSET+6] & 0xFFL) << 8
        | (page[LSN_OFFSET+7] & 0xFFL) << 0;
    }

    public void setLSN(long LSN)
    {
        // writeLong marks the page modified, which resets redoLSN to Long.MAX_VALUE. The check
        // below therefore normally holds, and redoLSN takes this LSN.
        writeLong(LSN_OFFSET, LSN);

        if (getRedoLSN() == Long.MAX_VALUE) {
            setRedoLSN(LSN);
        }
    }

    @Override
    public void setModified(boolean modified) {
        super.setModified(modified);
    }

    @Override
    public String toString() {
        // Cachable does not override toString, so this appends Object's class-and-hash form.
        return String.format("%s (pageHandle %s : %s)", pageID, getID(),
                super.toString());
    }

    public Object getCache() {
        return cache.get();
    }

    public void setCache(Object cache) {
        // The first non-null value wins. Later calls, and null, change nothing until init clears
        // the cache.
        this.cache.compareAndSet(null, cache);
    }

}
