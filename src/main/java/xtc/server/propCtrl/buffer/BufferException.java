/*
 * Gives buffer errors their own type, with each constructor passing its arguments straight to
 * ServerException. The (Throwable, int) constructor takes the cause first but hands the error code
 * to super first.
 */
package xtc.server.propCtrl.buffer;

import xtc.server.util.ServerException;

/**
 * Convenience class to store all buffer exceptions in.
 * 
 */
public class BufferException extends ServerException {
    public BufferException(Throwable cause) {
        super(cause);

    }

    public BufferException(int errorCode, String message, Object... args) {
        super(errorCode, message, args);
    }

    public BufferException(String message, Object... args) {
        super(message, args);
    }

    public BufferException(Throwable cause, int errorCode) {
        super(errorCode, cause);
        
    }

    public BufferException(Throwable cause, String message, Object... args) {
        super(cause, message, args);
    }

}
