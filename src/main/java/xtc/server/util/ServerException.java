package xtc.server.util;

/**
 * Base of all exceptions raised inside the server. A message may carry format arguments
 * (<code>%s</code> as in {@link String#format}); an error code is optional and is 0 when none
 * is given.
 */
public class ServerException extends Exception {

  /** error code of this exception, 0 if none was given */
  private final int errorCode;

  public ServerException() {
    super();
    this.errorCode = 0;
  }

  public ServerException(Throwable cause) {
    // Every constructor without a code stores 0, so a code of 0 cannot be told apart from no code.
    super(cause);
    this.errorCode = 0;
  }

  public ServerException(String message, Object... args) {
    // The message is formatted before super() gets it, so getMessage() returns the filled-in text.
    super(format(message, args));
    this.errorCode = 0;
  }

  public ServerException(Throwable cause, String message, Object... args) {
    super(format(message, args), cause);
    this.errorCode = 0;
  }

  public ServerException(int errorCode, Throwable cause) {
    super(cause);
    this.errorCode = errorCode;
  }

  public ServerException(int errorCode, String message, Object... args) {
    super(format(message, args));
    this.errorCode = errorCode;
  }

  public ServerException(int errorCode, Throwable cause, String message, Object... args) {
    super(format(message, args), cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  /**
   * Fills the arguments into the message. A message without arguments is taken as it is, so a
   * plain '%' in it does no harm; a message that does not fit its arguments is kept unformatted.
   */
  private static String format(String message, Object... args) {
    if (message == null || args == null || args.length == 0)
      return message;
    try {
      // String.format ignores extra arguments. Too few arguments, or a conversion that does not
      // fit one, throws IllegalFormatException, and the raw message is kept.
      return String.format(message, args);
    } catch (java.util.IllegalFormatException e) {
      return message;
    }
  }
}
