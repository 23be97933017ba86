package xtc.server.taSvc;

import xtc.server.taSvc.locking.LockClass;

/**
 * Isolation levels; the IDs are those that clients send (0 = NONE .. 4 = SERIALIZABLE).
 */
public enum IsolationLevel {
	/** no locks at all */
	NONE(0, LockClass.NONE, LockClass.NONE),
	/** no read locks, write locks until commit */
	UNCOMMITTED(1, LockClass.NONE, LockClass.COMMIT),
	/** read locks only while reading, write locks until commit */
	COMMITTED(2, LockClass.SHORT, LockClass.COMMIT),
	/** read and write locks until commit */
	REPEATABLE(3, LockClass.COMMIT, LockClass.COMMIT),
	/** read and write locks until commit, including locks on edges against phantoms */
	SERIALIZABLE(4, LockClass.COMMIT, LockClass.COMMIT);

	/**
	 * fromID looks levels up by this value, never by ordinal.
	 */
	private final int id;
	private final LockClass readClass;
	private final LockClass writeClass;

	private IsolationLevel(int id, LockClass readClass, LockClass writeClass) {
		this.id = id;
		this.readClass = readClass;
		this.writeClass = writeClass;
	}

	public int getID() {
		return id;
	}

	/**
	 * @param write whether the lock is requested for a change
	 * @return how long a lock of a transaction at this level is kept
	 */
	public LockClass lockClass(boolean write) {
		// For example, COMMITTED gives SHORT for a read and COMMIT for a write.
		return write ? writeClass : readClass;
	}

	/**
	 * @throws IllegalArgumentException for an ID outside 0..4
	 */
	public static IsolationLevel fromID(int id) {
		// A linear search; there are only five levels.
		for (IsolationLevel level : values()) {
			if (level.id == id)
				return level;
		}
		throw new IllegalArgumentException("Invalid isolation level: " + id);
	}
}
