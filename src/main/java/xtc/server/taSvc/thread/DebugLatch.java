/*
 * Checks, for each thread, that latch calls come in a legal order while passing every call on to
 * the wrapped Latch. Each thread's state is kept in the states array, indexed by the id from
 * ThreadControlBlock. Each acquire or release first tests that state and throws a RuntimeException
 * on a mismatch, carrying the current state. After that it delegates and records the new state.
 */
package xtc.server.taSvc.thread;

public class DebugLatch implements Latch {

	private final Latch latch;

	public DebugLatch(final Latch latch) {
		this.latch = latch;
	}

	/**
	 * Per-thread latch state: 0 is nothing held, a positive value counts shared holds, -1 is
	 * update and -2 is exclusive. Thread ids must be below 500 or indexing fails.
	 */
	private final int[] states = new int[500];

	/**
	 * Only a thread holding update (-1) may downgrade, and it ends with exactly one shared hold.
	 */
	public void downgradeLatchShared() {
		final int myID = myID();
		if (states[myID] != -1)
			throw new RuntimeException();
		latch.downgradeLatchShared();
		states[myID] = 1;
	}

	/**
	 * The thread's id selects its slot, so each thread reads and writes only its own entry.
	 */
	private int myID() {
		return ThreadControlBlock.get().id;
	}

	public int getMode() { // Latch
		return latch.getMode();
	}

	public String info() {
		return latch.info();
	}

	public boolean isLatchedExclusive() {
		return latch.isLatchedExclusive();
	}

	public boolean isLatchedShared() {
		return latch.isLatchedShared();
	}

	public boolean isLatchedUpdate() {
		return latch.isLatchedUpdate();
	}

	public void latchExclusive() {
		final int myID = myID();
		if (states[myID] != 0)
			throw new RuntimeException(Integer.toString(states[myID]));
		latch.latchExclusive();
		states[myID] = -2;
	}

	public boolean latchExclusiveConditional() {
		final int myID = myID();
		if (states[myID] != 0)
			throw new RuntimeException(Integer.toString(states[myID]));
		final boolean res = latch.latchExclusiveConditional();
		if (res)
			states[myID] = -2;
		return res;
	}

	/**
	 * Shared holds may nest: taking shared from 0 gives 1, and taking it again gives 2. Update and
	 * exclusive holders are refused.
	 */
	public void latchShared() {
		final int myID = myID();
		if (states[myID] < 0)
			throw new RuntimeException(Integer.toString(states[myID]));
		latch.latchShared();
		states[myID]++;
	}

	public boolean latchSharedConditional() {
		final int myID = myID();
		if (states[myID] < 0)
			throw new RuntimeException(Integer.toString(states[myID]));
		final boolean res = latch.latchSharedConditional();
		if (res)
			states[myID]++;
		return res;
	}

	/**
	 * The state is left unchanged because the wrapped latch acquires and releases within this one
	 * call.
	 */
	public void latchSharedInstant() {
		final int myID = myID();
		if (states[myID] < 0)
			throw new RuntimeException(Integer.toString(states[myID]));
		latch.latchSharedInstant();
	}

	public void latchUpdate() {
		final int myID = myID();
		if (states[myID] != 0)
			throw new RuntimeException(Integer.toString(states[myID]));
		latch.latchUpdate();
		states[myID] = -1;
	}

	public boolean latchUpdateConditional() {
		final int myID = myID();
		if (states[myID] != 0)
			throw new RuntimeException(Integer.toString(states[myID]));
		final boolean res = latch.latchUpdateConditional();
		if (res)
			states[myID] = -1;
		return res;
	}

	public void unlatch() {
		final int myID = myID();
		if (states[myID] == 0)
			throw new RuntimeException(Integer.toString(states[myID]));
		latch.unlatch();
		// Update and exclusive are released fully, while shared holds drop one at a time, e.g. 2
		// goes to 1.
		if (states[myID] < 0)
			states[myID] = 0;
		else
			states[myID]--;
	}

	/**
	 * Upgrade is allowed only from update (-1) and records exclusive (-2).
	 */
	public void upgradeLatchExclusive() {
		final int myID = myID();
		if (states[myID] != -1)
			throw new RuntimeException(Integer.toString(states[myID]));
		latch.upgradeLatchExclusive();
		states[myID] = -2;
	}

	/**
	 * Asserts the calling thread's recorded state, adding the wrapped latch's info to the failure
	 * message.
	 */
	public void check(final int expected) {
		final int myID = myID();
		if (states[myID] != expected)
			throw new RuntimeException(String.format("Expected %s but was %s: %s", expected, Integer.toString(states[myID]), latch.info()));
	}
}
