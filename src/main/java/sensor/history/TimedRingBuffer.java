package sensor.history;

import java.math.BigDecimal;

/**
 * This ring buffer does not commit values immediately but moves through the buffer with
 * <b>elementSpan</b> time.
 */
public class TimedRingBuffer 
{
	private BigDecimal[] buffer;
	private int ptrToFirstElement;
	private int ptrToLastElement;
	private int capacity;
	private long elementSpan;
	private long currentElementTime;
	
	private final Object synchronizationSemaphore;
	
	/**
	 * Put an element into the buffer and advance the buffer if necessary.
	 * @param valueToPut The value to be put into the buffer at the first position.
	 * @return The value at the last position of the buffer
	 */
	public BigDecimal putAndGet(BigDecimal valueToPut)
	{
		BigDecimal valueToGet;
		
		synchronized (synchronizationSemaphore)
		{
			// A put overwrites the current slot, so several puts within one elementSpan keep only
			// the last value.
			buffer[ptrToFirstElement] = calculateNewValue(valueToPut);
			advanceBuffer();
			
			// The read happens after advancing. It returns the value from about
			// timespan-elementSpan milliseconds ago, or zero if that slot was skipped or cleared.
			valueToGet = buffer[ptrToLastElement];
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
		// The loop catches up on every whole span that has passed, clearing each slot it passes
		// over. After an idle gap longer than timespan, every slot is zero.
		while (currentElementTime + elementSpan < System.currentTimeMillis())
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
			
			buffer[ptrToFirstElement] = new BigDecimal(0);
			currentElementTime += elementSpan;
		}
	}
	
	private void initBuffer()
	{
		for (int i = 0; i < capacity; i++)
		{
			buffer[i] = BigDecimal.ZERO;
		}
	}
	
	/**
	 * Creates a new Buffer which stores values for <b>timespan</b> milliseconds in <b>capacity</b>
	 * number of elements.
	 * @param capacity The number of elements of the buffer.
	 * @param timespan The history of the buffer in milliseconds. Must be a multiple of capacity!
	 */
	public TimedRingBuffer(long timespan, int capacity)
	{
		// Ensures each slot covers an exact whole number of milliseconds. For example, 1000 ms
		// over 10 slots gives 100 ms per slot. A capacity of 0 throws ArithmeticException here.
		if (timespan % capacity > 0)
		{
			throw new IllegalArgumentException(
					String.format("%s must be a multiple of %s.", timespan, capacity));
		}
		
		synchronizationSemaphore = new Object();
		
		this.capacity = capacity;
		elementSpan = timespan / capacity;
		buffer = new BigDecimal[capacity];
		ptrToFirstElement = 0;
		ptrToLastElement = 1; // The last element is always one slot ahead of the first.
		initBuffer();
		
		// The clock starts at construction, so the first slot's window opens now.
		currentElementTime = System.currentTimeMillis(); 
	}

}
