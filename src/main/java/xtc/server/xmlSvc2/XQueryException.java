/*
 * Exception raised by query processing steps such as parse and optimize. Each constructor passes
 * its arguments unchanged to ServerException, covering combinations of error code, cause, and
 * message with format arguments.
 */
package xtc.server.xmlSvc2;

import xtc.server.util.ServerException;

public class XQueryException extends ServerException {
	public XQueryException() {
		super();
	}

	public XQueryException(int errorCode, String message, Object... args) {
		super(errorCode, message, args);
	}

	public XQueryException(int errorCode, Throwable cause, String message, Object... args) {
		super(errorCode, cause, message, args);
	}

	public XQueryException(int errorCode, Throwable cause) {
		super(errorCode, cause);
	}

	public XQueryException(String message, Object... args) {
		super(message, args);
	}

	public XQueryException(Throwable cause, String message, Object... args) {
		super(cause, message, args);
	}

	public XQueryException(Throwable cause) {
		super(cause);
	}

}
