/*
 * Immutable value for one lock entry of one transaction: the resource name, transaction ID, mode,
 * request state and count, all set by the constructor. toString joins them into one line, for
 * example "name: TX 7 mode state (2)".
 */
package xtc.server.taSvc;

import xtc.server.taSvc.locking.LockName;
import xtc.server.taSvc.locking.protocol.LockMode;
import xtc.server.taSvc.locking.table.Request;

/**
 * A snapshot of one transaction's lock on one resource, as listed by the lock services.
 */
public class XTClock {
	private final LockName lockName;
	private final long taID;
	private final LockMode<?> mode;
	private final Request.State state;
	private final int count;

	public XTClock(LockName lockName, long taID, LockMode<?> mode, Request.State state, int count) {
		this.lockName = lockName;
		this.taID = taID;
		this.mode = mode;
		this.state = state;
		this.count = count;
	}

	public LockName getLockName() {
		return lockName;
	}

	public long getTaID() {
		return taID;
	}

	public LockMode<?> getMode() {
		return mode;
	}

	public Request.State getState() {
		return state;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return String.format("%s: TX %s %s %s (%s)", lockName, taID, mode, state, count);
	}
}
