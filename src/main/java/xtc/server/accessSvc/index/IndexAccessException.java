package xtc.server.accessSvc.index;

import xtc.server.util.ServerException;

/**
 * An index specific exception.
 * 
 */
public class IndexAccessException extends ServerException {
	/**
	 * @param cause
	 */
	public IndexAccessException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param errorNr
	 * @param message
	 * @param messageArgs
	 */
	public IndexAccessException(int errorNr, String message,
			Object... messageArgs) {
		super(errorNr, message, messageArgs);
	}

	/**
	 * @param message
	 * @param messageArgs
	 */
	public IndexAccessException(String message, Object... messageArgs) {
		super(message, messageArgs);
	}

	/**
	 * @param cause
	 * @param errorNr
	 */
	public IndexAccessException(Throwable cause, int errorNr) {
		// Takes the cause first but hands it to the superclass after the error number, matching
		// the (errorNr, cause) order that ServerException expects.
		super(errorNr, cause);
	}

	/**
	 * @param cause
	 * @param message
	 * @param messageArgs
	 */
	public IndexAccessException(Throwable cause, String message,
			Object... messageArgs) {
		super(cause, message, messageArgs);
	}

}
