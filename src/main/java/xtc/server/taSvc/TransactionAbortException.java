/*
 * Unchecked, so callers need no throws clause; each constructor hands its message and cause
 * straight to RuntimeException.
 */
package xtc.server.taSvc;

/**
 * An exception indicating an abort of a transaction
 */
public class TransactionAbortException extends RuntimeException {
	public TransactionAbortException() {
		super();
	}

	public TransactionAbortException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public TransactionAbortException(String message) {
        super(message);
    }

    public TransactionAbortException(Throwable message) {
        super(message);
    }
}
