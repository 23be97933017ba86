/*
 * Records chip operations as entries holding a kind, a timestamp and one int (the segment or block
 * number). The list is guarded by its own lock so that concurrent callers see a consistent
 * sequence.
 */
package xtc.server.store.flash.chip;

import java.util.ArrayList;
import java.util.List;

public class InspectableFlashChipHistory
{
	public enum Operation
	{
		ERASE,
		READ,
		WRITE
	}

	/**
	 * Starts with room for 1024*1024 entries before the list has to grow.
	 */
	private List<Entry> entries = new ArrayList<Entry>(1024 * 1024);

	public void add(Operation operation, long nanoTime, int data0)
	{
		synchronized (this.entries)
		{
			this.entries.add(new Entry(operation, nanoTime, data0));
		}
	}

	public int size()
	{
		synchronized (this.entries)
		{
			return this.entries.size();
		}
	}

	public Entry get(int index)
	{
		synchronized (this.entries)
		{
			return this.entries.get(index);
		}
	}

	public void rollup(int toIndex)
	{
		synchronized (this.entries)
		{
			// Removes the oldest toIndex entries one at a time from the front; a toIndex above
			// size() throws IndexOutOfBoundsException after the earlier removals have already
			// happened.
			for (int i = 0; i < toIndex; i++)
			{
				this.entries.remove(0);
			}
		}
	}

	public static class Entry
	{
		private final Operation operation;
		private final long nanoTime;
		private final int data0;

		public Operation getOperation()
		{
			return this.operation;
		}

		public long getNanoTime()
		{
			return this.nanoTime;
		}

		public int getData0()
		{
			return this.data0;
		}

		public Entry(Operation operation, long nanoTime, int data0)
		{
			this.operation = operation;
			this.nanoTime = nanoTime;
			this.data0 = data0;
		}
	}
}
