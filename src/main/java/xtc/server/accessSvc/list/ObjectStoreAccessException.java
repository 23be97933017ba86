/*
 * Signals a failed object store access; each constructor passes its arguments unchanged to the
 * matching ServerException constructor, which handles the error code, cause, message and format
 * arguments.
 */
package xtc.server.accessSvc.list;

import xtc.server.util.ServerException;

public class ObjectStoreAccessException extends ServerException {

    public ObjectStoreAccessException() {
        super();
    }

    /**
     * The message and args are forwarded as given, so how they are combined is decided by
     * ServerException.
     */
    public ObjectStoreAccessException(int errorCode, String message, Object... args) {
        super(errorCode, message, args);
    }

    public ObjectStoreAccessException(int errorCode, Throwable cause, String message, Object... args) {
        super(errorCode, cause, message, args);
    }

    public ObjectStoreAccessException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }

    public ObjectStoreAccessException(String message, Object... args) {
        super(message, args);
    }

    public ObjectStoreAccessException(Throwable cause, String message, Object... args) {
        super(cause, message, args);
    }

    /**
     * Wraps a lower-level failure without adding a message or error code of its own.
     */
    public ObjectStoreAccessException(Throwable cause) {
        super(cause);
    }
}
