package xtc.server.taSvc.thread;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per thread data: a small number that identifies the thread, and the number of latches it holds
 * as reported by the latches with {@link #latched()} and {@link #unlatched()}.
 */
public class ThreadControlBlock {

	private static final AtomicInteger nextID = new AtomicInteger();

	private static final ThreadLocal<ThreadControlBlock> blocks = new ThreadLocal<ThreadControlBlock>() {
		@Override
		protected ThreadControlBlock initialValue() {
			// Created on a thread's first get() with the next id, so ids are distinct and start at
			// 0.
			return new ThreadControlBlock(nextID.getAndIncrement());
		}
	};

	public final int id;

	private int latchedCount;

	private ThreadControlBlock(int id) {
		this.id = id;
	}

	/**
	 * @return the control block of the current thread
	 */
	public static ThreadControlBlock get() {
		return blocks.get();
	}

	public int getLatchedCount() {
		return latchedCount;
	}

	public void latched() {
		// Must be paired with unlatched(); the count is 0 when nothing is held.
		latchedCount++;
	}

	public void unlatched() {
		latchedCount--;
	}
}
