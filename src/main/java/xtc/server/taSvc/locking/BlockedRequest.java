/*
 * Immutable record of one blocked lock request: the object being locked, the lock class, the
 * requesting transaction and the transaction it is blocked by.
 */
package xtc.server.taSvc.locking;

import xtc.server.taSvc.XTCtransaction;

/**
 * Blocked request holds information about why a request blocks
 * 
 */
public class BlockedRequest {
	private final Object blockedAt;
	private final LockClass lockClass;
	private final XTCtransaction requestedBy;
	private final XTCtransaction blockedBy;

	/**
	 * Stores the arguments as given, with no null checks, and keeps the lockable object as a plain
	 * Object.
	 */
	public BlockedRequest(Object lockableObj, LockClass lockClass, XTCtransaction requestedBy, XTCtransaction blockedBy) {
		blockedAt = lockableObj;
		this.lockClass = lockClass;
		this.requestedBy = requestedBy;
		this.blockedBy = blockedBy;
	}

	public Object getBlockedAt() {
		return blockedAt;
	}

	public LockClass getLockClass() {
		return lockClass;
	}

	public XTCtransaction getRequestedBy() {
		return requestedBy;
	}

	public XTCtransaction getBlockedBy() {
		return blockedBy;
	}

}
