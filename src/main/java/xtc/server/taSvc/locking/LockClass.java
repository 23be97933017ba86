package xtc.server.taSvc.locking;

/**
 * How long a granted lock is kept.
 */
public enum LockClass {
	/** no lock is taken */
	NONE,
	/** the request is only checked against the held locks and not kept */
	INSTANT,
	/** kept until released by the requester (at the latest until the transaction ends) */
	SHORT,
	/** kept until the transaction ends */
	COMMIT
}
