/*
 * Simulates a flash chip in a byte array whose erased state is all zeros. Erase zeroes a whole
 * block, writes can only set bits, and reads copy one segment out. Every operation busy-waits
 * until a fixed latency has passed since it began, so its timing resembles a real chip. Persist
 * saves the chip's geometry and contents to a stream, and the stream constructor rebuilds them by
 * reading the same fields in the same order.
 */
package xtc.server.store.flash.chip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import xtc.server.store.FileException;
import xtc.server.store.StoreException;
import xtc.server.store.flash.helper.Persistance;

public class InMemoryFlashChip implements FlashChip, PersistableFlashChip
{
	/**
	 * Simulated latencies in nanoseconds, added to the System.nanoTime() value taken at the start
	 * of each operation.
	 */
	private static final int DELAY_SEGMENT_READ = 25000;
	private static final int DELAY_SEGMENT_WRITE = 200000;
	private static final int DELAY_BLOCK_ERASE = 1500000;

	protected byte[] data;

	private final int numBlocks;
	private final int blockSize;
	private final int segmentSize;
	private final int segmentsPerBlock;

	@Override
	public int getBlockCount()
	{
		return numBlocks;
	}

	@Override
	public int getSegmentCount()
	{
		return numBlocks * segmentsPerBlock;
	}

	@Override
	public int getBlockSize()
	{
		return blockSize;
	}

	@Override
	public int getSegmentSize()
	{
		return segmentSize;
	}

	@Override
	public void read(int segmentNo, byte[] block, int offset) throws FileException
	{
		long start = System.nanoTime();
		// The caller's buffer must hold a full segment past offset; for example, with 512-byte
		// segments a 1024-byte buffer accepts offsets up to 512.
		if (block.length - offset < this.segmentSize)
			throw new FileException("Invalid block size.");
		int segmentOffset = segmentNo * this.segmentSize;
		System.arraycopy(this.data, segmentOffset, block, offset, this.segmentSize);
		delay(DELAY_SEGMENT_READ + start);
	}

	@Override
	public void read(int segmentNo, byte[] block) throws FileException
	{
		read(segmentNo, block, 0);
	}

	@Override
	public void write(int segmentNo, byte[] block, int offset) throws FileException
	{
		long start = System.nanoTime();
		if (block.length - offset < this.segmentSize)
			throw new FileException("Invalid block size.");
		int segmentOffset = segmentNo * this.segmentSize;
		boolean somethingWritten = false;
		for (int i = 0; i < this.segmentSize; i++)
		{
			// Bits are ORed into the stored byte, so a write never clears a bit; only erase can
			// return bytes to zero.
			byte newData = (byte) (this.data[segmentOffset + i] | block[offset + i]);
			this.data[segmentOffset + i] = newData;
			if (newData > 0)
				somethingWritten = true;
		}
		if (somethingWritten)
			delay(DELAY_SEGMENT_WRITE + start);
	}

	@Override
	public void write(int segmentNo, byte[] block) throws FileException
	{
		write(segmentNo, block, 0);
	}

	@Override
	public void erase(int blockNo)
	{
		long start = System.nanoTime();
		int blockOffset = blockNo * this.blockSize;
		for (int i = 0; i < this.blockSize; i++)
		{
			this.data[blockOffset + i] = 0x00;
		}
		delay(DELAY_BLOCK_ERASE + start);
	}

	// Busy-waits until the given System.nanoTime() value to simulate chip latency
	private void delay(long until)
	{
		// Prints a notice when the deadline had already passed before any waiting.
		if (System.nanoTime() > until)
		{
			System.out.println("Java is too slow :-(");
		}
		while (System.nanoTime() < until)
			;
	}

	@Override
	public void persist(OutputStream target) throws IOException
	{
		Persistance.write(target, this.numBlocks);
		Persistance.write(target, this.blockSize);
		Persistance.write(target, this.segmentSize);
		// The layout is three ints (block count, block size, segment size) followed by the raw
		// bytes of every block.
		target.write(this.data, 0, this.data.length);
	}

	public InMemoryFlashChip(int numBlocks, int blockSize, int segmentSize)
			throws StoreException
	{
		// Segments must tile a block exactly; for example, 4096/512 gives 8 segments per block,
		// while 4096 and 1000 are rejected.
		if ((blockSize % segmentSize) > 0)
			throw new StoreException(String.format(
					"%d is not an integer multiple of %d", blockSize, segmentSize));
		this.data = new byte[numBlocks * blockSize];
		this.numBlocks = numBlocks;
		this.blockSize = blockSize;
		this.segmentSize = segmentSize;
		this.segmentsPerBlock = blockSize / segmentSize;
	}

	public InMemoryFlashChip(InputStream source) throws StoreException
	{
		try
		{
			this.numBlocks = Persistance.readInt(source);
			this.blockSize = Persistance.readInt(source);
			this.segmentSize = Persistance.readInt(source);
			this.data = Persistance.readByte(source, numBlocks * blockSize);
			this.segmentsPerBlock = blockSize / segmentSize;
		}
		catch (IOException e)
		{
			throw new StoreException(e);
		}
	}
}
