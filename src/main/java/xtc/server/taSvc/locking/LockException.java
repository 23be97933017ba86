package xtc.server.taSvc.locking;

import xtc.server.taSvc.TransactionException;

/**
 * A lock could not be granted (conflict without waiting, or the wait timed out).
 */
public class LockException extends TransactionException {
	/**
	 * Message and args go to TransactionException unchanged, as a pattern with its arguments.
	 */
	public LockException(String message, Object... args) {
		super(message, args);
	}

	public LockException(Throwable cause, String message, Object... args) {
		super(cause, message, args);
	}
}
