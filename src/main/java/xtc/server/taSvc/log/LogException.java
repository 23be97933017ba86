package xtc.server.taSvc.log;

import xtc.server.taSvc.TransactionException;

/**
 * The log could not be written or read.
 */
public class LogException extends TransactionException {
	/**
	 * Callers pass a format string with %s placeholders, followed by its arguments.
	 */
	public LogException(String message, Object... args) {
		super(message, args);
	}

	public LogException(Throwable cause, String message, Object... args) {
		super(cause, message, args);
	}
}
