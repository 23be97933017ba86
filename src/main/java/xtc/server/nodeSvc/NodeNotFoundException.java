package xtc.server.nodeSvc;

/**
 * <p>
 * Exceptions for not found nodes in a <code>DocumentMgr</code>.
 */
public class NodeNotFoundException extends DocumentException {
  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException()
   */
  public NodeNotFoundException() {
    // A subclass of DocumentException, so handlers for DocumentException also catch it. Catch this
    // type first when a missing node needs separate handling.
    super();
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(Throwable)
   */
  public NodeNotFoundException(Throwable cause) {
    super(cause);
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(int, String,
   *      Object[])
   */
  public NodeNotFoundException(int errorCode, String message, Object... args) {
    super(errorCode, message, args);
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(int, Throwable,
   *      String, Object[])
   */
  public NodeNotFoundException(int errorCode, Throwable cause, String message,
      Object... args) {
    super(errorCode, cause, message, args);
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(int, Throwable)
   */
  public NodeNotFoundException(int errorCode, Throwable cause) {
    // A null second argument selects this overload, since varargs overloads are only tried when no
    // fixed-arity one fits.
    super(errorCode, cause);
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(String,
   *      Object[])
   */
  public NodeNotFoundException(String message, Object... args) {
    super(message, args);
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(Throwable,
   *      String, Object[])
   */
  public NodeNotFoundException(Throwable cause, String message, Object... args) {
    super(cause, message, args);
  }

}
