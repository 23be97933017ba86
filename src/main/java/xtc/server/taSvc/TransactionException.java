/*
 * Transaction-service exception whose five constructors forward an optional error code, optional
 * cause, and a message with its format arguments, unchanged, to the matching ServerException
 * constructor.
 */
package xtc.server.taSvc;

import xtc.server.util.ServerException;

public class TransactionException extends ServerException {
	public TransactionException(int errorCode, String message, Object... args) {
        super(errorCode, message, args);
    }

    public TransactionException(int errorCode, Throwable cause, String message, Object... args) {
        super(errorCode, cause, message, args);
    }

    /**
     * This form passes only the code and the cause, with no message.
     */
    public TransactionException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public TransactionException(String message, Object... args) {
        super(message, args);
    }

    public TransactionException(Throwable cause, String message, Object... args) {
        super(cause, message, args);
    }
}
