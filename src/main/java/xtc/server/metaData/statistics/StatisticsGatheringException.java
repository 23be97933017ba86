package xtc.server.metaData.statistics;

import xtc.server.nodeSvc.DocumentException;

/**
 * This class is used to indicate an exception during statistics gathering.
 */
@SuppressWarnings("serial")
public final class StatisticsGatheringException extends DocumentException {

  	/**
  	 * Creates an error containing no error details.
  	 */
  	public StatisticsGatheringException() {
  		// Extending DocumentException means handlers for DocumentException also catch this type.
  		// Methods declaring DocumentException may throw it unchanged.
  		super();
  	}

  	/**
  	 * Creates an error with an <code>errorCode</code> and a <code>message</code>
  	 * describing the error in more detail.
  	 * @param errorCode the error code
  	 * @param message a message describing the error
  	 * @param args arguments referenced by the format specifiers in the error message
  	 */
  	public StatisticsGatheringException(int errorCode, String message,
  			Object... args) {
  		// Message and args are passed on as they are, and formatting them is left to
  		// DocumentException.
  		super(errorCode, message, args);
  	}

  	/**
   	 * Creates a error with an <code>errorCode</code> and a <code>message</code>
   	 * describing the error in more detail and an <code>cause</code> describing
   	 * the previous error.
     * @param errorCode the error code
     * @param message a message describing the error
     * @param cause the cause (which is saved for later retrieval by the 
     * 	{@link #getCause() } method). A <code>null</code> cause is allowed and
     *  indicates that the cause is nonexistent or unknown.
     * @param args arguments referenced by the format specifiers in the error message  	
     */
  	public StatisticsGatheringException(int errorCode, Throwable cause,
  			String message, Object... args) {
  		// The order here is code, cause, message, unlike the cause-first constructor below. Check
  		// argument order when switching overloads.
  		super(errorCode, cause, message, args);
  	}

    /**
     * Creates a error with an <code>errorCode</code> and an <code>cause</code>
     * describing the previous error.
     * @param errorCode the error code
     * @param cause the cause (which is saved for later retrieval by the 
     * 	{@link #getCause() } method). A <code>null</code> cause is allowed and
     *  indicates that the cause is nonexistent or unknown.
     */
  	public StatisticsGatheringException(int errorCode, Throwable cause) {
  		// Carries a code and a cause without any message of its own.
  		super(errorCode, cause);
  	}

  	/**
  	 * Creates an error with a <code>message</code> describing the error in more 
  	 * detail.
  	 * @param message a message describing the error
  	 * @param args arguments referenced by the format specifiers in the error message  	
  	 */
  	public StatisticsGatheringException(String message, Object... args) {
  		super(message, args);
  	}

    /**
     * Creates an error with an <code>cause</code> describing the previous error
	 * and a <code>message</code> describing the error in more detail.
     * @param cause the cause (which is saved for later retrieval by the 
     * 	{@link #getCause() } method). A <code>null</code> cause is allowed and
     *  indicates that the cause is nonexistent or unknown.
     * @param message a message describing the error
     * @param args arguments referenced by the format specifiers in the error message  	
     */
  	public StatisticsGatheringException(Throwable cause, String message,
  			Object... args) {
  		super(cause, message, args);
  	}

    /**
     * Creates an error with a <code>cause</code> describing the previous error.
     * @param cause the cause (which is saved for later retrieval by the 
     * 	{@link #getCause() } method). A <code>null</code> cause is allowed and
     *  indicates that the cause is nonexistent or unknown.
     */
  	public StatisticsGatheringException(Throwable cause) {
  		// StatisticsManagerImpl uses this to wrap a DocumentException from loading or building
  		// statistics.
  		super(cause);
  	}

}
