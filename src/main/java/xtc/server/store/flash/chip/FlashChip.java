package xtc.server.store.flash.chip;

import xtc.server.store.FileException;

/**
 * A flash chip: a number of erase blocks, each made of segments, the unit of reads and writes.
 * Segment n of the chip lies in block n / (block size / segment size).
 */
public interface FlashChip
{
	public int getBlockCount();

	/**
	 * With 4096 blocks of 64 KB and 1 KB segments, as in Performance, this is 262144. Segment 130
	 * then lies in block 2, because a block holds 64 segments.
	 */
	public int getSegmentCount();

	/**
	 * @return size of an erase block in bytes
	 */
	public int getBlockSize();

	/**
	 * @return size of a segment in bytes
	 */
	public int getSegmentSize();

	/**
	 * Reads a segment into the array, starting at offset.
	 * 
	 * @throws FileException
	 *             if the array has less than a segment's room from offset on
	 */
	public void read(int segmentNo, byte[] block, int offset) throws FileException;

	public void read(int segmentNo, byte[] block) throws FileException;

	/**
	 * Writes a segment from the array, starting at offset. A segment can only be written again
	 * once its block has been erased.
	 * 
	 * @throws FileException
	 *             if the array has less than a segment's bytes from offset on
	 */
	public void write(int segmentNo, byte[] block, int offset) throws FileException;

	public void write(int segmentNo, byte[] block) throws FileException;

	/**
	 * Erases a whole block.
	 */
	public void erase(int blockNo);
}
