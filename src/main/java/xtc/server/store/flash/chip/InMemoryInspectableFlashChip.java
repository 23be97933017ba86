/*
 * Wraps the in-memory chip so its use can be inspected. Each read, write and erase bumps a counter
 * and appends a timestamped history entry before delegating to the parent, and the raw contents
 * can be copied out.
 */
package xtc.server.store.flash.chip;

import java.util.Arrays;

import xtc.server.store.FileException;
import xtc.server.store.StoreException;

public class InMemoryInspectableFlashChip extends InMemoryFlashChip implements
		InspectableFlashChip
{
	private InspectableFlashChipHistory history;

	private int readCount = 0;
	private int writeCount = 0;
	private int eraseCount = 0;

	public InMemoryInspectableFlashChip(int numBlocks, int blockSize, int segmentSize)
			throws StoreException
	{
		super(numBlocks, blockSize, segmentSize);
		this.history = new InspectableFlashChipHistory();
	}

	@Override
	public void read(int segmentNo, byte[] block, int offset) throws FileException
	{
		// Counting happens before the parent call, so a read rejected for a short buffer is still
		// counted and logged.
		this.readCount++;
		this.history.add(InspectableFlashChipHistory.Operation.READ, System.nanoTime(),
				segmentNo);
		super.read(segmentNo, block, offset);
	}

	@Override
	public void read(int segmentNo, byte[] block) throws FileException
	{
		this.readCount++;
		this.history.add(InspectableFlashChipHistory.Operation.READ, System.nanoTime(),
				segmentNo);
		// Calls the three-argument parent read directly, because the parent's two-argument read
		// dispatches to the three-argument override here, which would count and log the read
		// twice.
		super.read(segmentNo, block, 0);
	}

	@Override
	public void write(int segmentNo, byte[] block, int offset) throws FileException
	{
		this.writeCount++;
		this.history.add(InspectableFlashChipHistory.Operation.WRITE, System.nanoTime(),
				segmentNo);
		super.write(segmentNo, block, offset);
	}

	@Override
	public void write(int segmentNo, byte[] block) throws FileException
	{
		this.writeCount++;
		this.history.add(InspectableFlashChipHistory.Operation.WRITE, System.nanoTime(),
				segmentNo);
		// This uses the same reasoning as the two-argument read: it avoids a second count through
		// dynamic dispatch.
		super.write(segmentNo, block, 0);
	}

	@Override
	public void erase(int blockNo)
	{
		this.eraseCount++;
		this.history.add(InspectableFlashChipHistory.Operation.ERASE, System.nanoTime(),
				blockNo);
		super.erase(blockNo);
	}

	@Override
	public int getBlockEraseCount()
	{
		return this.eraseCount;
	}

	@Override
	public int getSegmentReadCount()
	{
		return this.readCount;
	}

	@Override
	public int getSegmentWriteCount()
	{
		return this.writeCount;
	}

	@Override
	public byte[] getData()
	{
		// Returns a copy, so callers cannot alter the chip's contents through it.
		return Arrays.copyOf(this.data, this.data.length);
	}

	@Override
	public byte[] getData(int start, int length)
	{
		return Arrays.copyOfRange(this.data, start, start + length);
	}

	@Override
	public InspectableFlashChipHistory getHistory()
	{
		return this.history;
	}
}
