package xtc.server.accessSvc.index.impl;

import xtc.server.util.ServerException;

/**
 * A generic exception that can occur when dealing with indexes.
 */
public class IndexOperationException extends ServerException {

    /**
     * Simple pass-up to super
     *
     * @param code an error code
     * @param message a message for the exception
     * @param args message details
     */
    public IndexOperationException(int code, String message, Object... args) {
	super(code, message, args);
    }

    /**
     * Simple pass-up to super
     *
     * @param message a message for the exception
     * @param args message details
     */
    public IndexOperationException(String message, Object... args) {
	super(message, args);
    }

    /**
     * Simple pass-up to super.
     *
     * @param cause the exception's cause
     * @param code an error code
     */
    public IndexOperationException(Throwable cause, int code) {
	// The superclass takes the code before the cause, the reverse of this constructor's parameter
	// order.
	super(code, cause);
    }

    /**
     * Simple pass-up to super.
     *
     * @param cause the exception's cause
     * @param message a message for the exception
     * @param args message details
     */
    public IndexOperationException(Throwable cause, String message, Object... args) {
	// Cause, message and args are passed on in the same order they arrive.
	super(cause, message, args);
    }

}
