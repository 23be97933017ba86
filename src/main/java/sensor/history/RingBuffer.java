package sensor.history;

import java.math.BigDecimal;

public class RingBuffer 
{
	private BigDecimal[] buffer;
	private int ptrToFirstElement;
	private int ptrToLastElement;
	private int capacity;
	
	private final Object synchronizationSemaphore;
	
	public BigDecimal putAndGet(BigDecimal valueToPut)
	{
		BigDecimal valueToGet;
		
		synchronized (synchronizationSemaphore)
		{
			buffer[ptrToFirstElement] = calculateNewValue(valueToPut);
			// The slot one ahead holds the value written capacity-1 puts ago, so the buffer acts
			// as a fixed delay line. For example, with capacity 3 the third put returns the first
			// value.
			valueToGet = buffer[ptrToLastElement];
			
			advanceBuffer();
		}
		
		return valueToGet;
	}
	
	/**
	 * @param valueToPut The value to be manipulated.
	 * @return The new value that should replace the old value in <b>valueToPut</b>.
	 */
	private BigDecimal calculateNewValue(BigDecimal valueToPut)
	{
		return valueToPut.add(BigDecimal.ZERO);
	}
	
	private void advanceBuffer()
	{
		ptrToFirstElement++;
		ptrToLastElement++;
		
		if (ptrToFirstElement == capacity)
		{
			ptrToFirstElement = 0;
		}	

		if (ptrToLastElement == capacity)
		{
			ptrToLastElement = 0;
		}
		
		// Clears the new write slot ahead of the next put; that slot is the one the previous step
		// read.
		buffer[ptrToFirstElement] = new BigDecimal(0);
	}
	
	private void initBuffer()
	{
		for (int i = 0; i < capacity; i++)
		{
			buffer[i] = BigDecimal.ZERO;
		}
	}
	
	public RingBuffer(int capacity)
	{
		// With capacity 1 the first and last pointers would point to the same slot.
		if (capacity < 2)
		{
			throw new IllegalArgumentException("capacity must be at least 2");
		}
		
		synchronizationSemaphore = new Object();
		this.capacity = capacity;
		buffer = new BigDecimal[capacity];
		ptrToFirstElement = 0;
		ptrToLastElement = 1; // The last element is always one slot ahead of the first.
		initBuffer();
	}
}
