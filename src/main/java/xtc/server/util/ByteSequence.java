/*
 * Growable byte buffer that keeps a logical length apart from the backing ByteBuffer's capacity.
 * Reads and writes share one cursor, which position(int) moves within 0..length. Writes call
 * ensureCapacity first, so the backing array is swapped for a larger one before it can overflow.
 */
package xtc.server.util;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class ByteSequence
{
	/**
	 * Count of valid bytes. Reads stop here, and a write grows it only when the write starts
	 * exactly at this offset.
	 */
	private int length;

	private ByteBuffer buffer;

	private final int initialCapacity;

	private final int growSize;

	public ByteSequence(int initialCapacitiy, int growSize)
	{
		this.initialCapacity = initialCapacitiy;
		this.growSize = growSize;
		this.buffer = ByteBuffer.allocate(initialCapacitiy);
		this.length = 0;
	}

	public int getLength()
	{
		return length;
	}

	public void position(int pos)
	{
		if (pos < 0)
			throw new BufferUnderflowException();
		if (pos > length)
			throw new BufferOverflowException();
		buffer.position(pos);
	}

	public int get(byte[] b)
	{
		// Copies only what lies before length, e.g. length 10, position 7, b.length 5 copies 3
		// bytes and returns 3.
		int get = Math.min(length - buffer.position(), b.length);
		buffer.get(b, 0, get);
		return get;
	}

	public void put(byte[] b)
	{
		int putLength = b.length;
		ensureCapacity(putLength);
		if (buffer.position() == length)
			length += putLength;
		buffer.put(b);
	}

	/**
	 * Truncates the ByteSequence to its first length bytes.
	 */
	public void truncate(int length)
	{
		buffer.limit(length);
		buffer.limit(buffer.capacity());
		this.length = length;
	}

	private void ensureCapacity(int length)
	{
		// Example: capacity 16, growSize 16, position 14, request 8 gives 22 > 16, so the new
		// capacity is max(32, 22) = 32.
		if ((buffer.position() + length) > buffer.capacity())
		{
			ByteBuffer newBuffer = ByteBuffer.allocate(Math.max(buffer.capacity() + growSize,
					buffer.position() + length));
			// The whole old array is copied from index 0, then the cursor is restored so the
			// pending write lands at the same offset.
			newBuffer.put(buffer.array());
			newBuffer.position(buffer.position());
			buffer = newBuffer;
		}

	}

	public int position()
	{
		return buffer.position();
	}

	public int getInt()
	{
		// Checked against the logical length rather than the capacity, so bytes past length cannot
		// be read as an int.
		if (length - buffer.position() < 4)
			throw new BufferUnderflowException();
		return buffer.getInt();
	}

	public void putInt(int i)
	{
		ensureCapacity(4);
		if (buffer.position() == length)
			length += 4;
		buffer.putInt(i);
	}

	public void putLong(long l)
	{
		ensureCapacity(8);
		if (buffer.position() == length)
			length += 8;
		buffer.putLong(l);
	}

	public long getLong()
	{
		if (length - buffer.position() < 8)
			throw new BufferUnderflowException();
		return buffer.getLong();
	}
}
