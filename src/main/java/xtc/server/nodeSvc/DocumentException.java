package xtc.server.nodeSvc;

import xtc.server.util.ServerException;

/**
 * <p>
 * Exceptions thrown in a <code>DocumentMgr</code>.
 */
public class DocumentException extends ServerException {
  /**
   * @see xtc.server.util.ServerException#ServerException()
   */
  public DocumentException() {
    // Adds no state; each constructor hands its arguments unchanged to the matching
    // ServerException constructor.
    super();
  }

  /**
   * @see xtc.server.util.ServerException#ServerException(Throwable)
   */
  public DocumentException(Throwable cause) {
    super(cause);
  }

  /**
   * @see xtc.server.util.ServerException#ServerException(int, Throwable,
   *      String, Object[])
   */
  public DocumentException(int errorCode, Throwable cause, String message,
      Object... args) {
    // This class does no formatting of its own on message or args.
    super(errorCode, cause, message, args);
  }

  /**
   * @see xtc.server.util.ServerException#ServerException(int, Throwable)
   */
  public DocumentException(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  /**
   * @see xtc.server.util.ServerException#ServerException(int, String,
   *      Object[])
   */
  public DocumentException(int errorCode, String message, Object... args) {
    super(errorCode, message, args);
  }

  /**
   * @see xtc.server.util.ServerException#ServerException(String, Object[])
   */
  public DocumentException(String message, Object... args) {
    // A Throwable passed after the message lands in args, not as the cause. Pass it first to reach
    // the cause-taking overload.
    super(message, args);
  }

  /**
   * @see xtc.server.util.ServerException#ServerException(Throwable, String,
   *      Object[])
   */
  public DocumentException(Throwable cause, String message, Object... args) {
    super(cause, message, args);
  }

}
