package xtc.server.nodeSvc;

/**
 * <p>
 * Exception thrown if a <code>XTCdocument</code> does not support a method.
 * 
 */
public class OperationNotSupportedException extends DocumentException {
  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException()
   */
  public OperationNotSupportedException() {
    // A subclass of DocumentException, so handlers for DocumentException also receive it.
    super();
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(int, String,
   *      Object[])
   */
  public OperationNotSupportedException(int errorCode, String message,
      Object... args) {
    super(errorCode, message, args);
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(int, Throwable,
   *      String, Object[])
   */
  public OperationNotSupportedException(int errorCode, Throwable cause,
      String message, Object... args) {
    super(errorCode, cause, message, args);
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(int, Throwable)
   */
  public OperationNotSupportedException(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(String,
   *      Object[])
   */
  public OperationNotSupportedException(String message, Object... args) {
    // There is no cause-only constructor here. A cause after the message goes into args; use the
    // (Throwable, String, Object...) form to keep it as the cause.
    super(message, args);
  }

  /**
   * @see xtc.server.nodeSvc.DocumentException#DocumentException(Throwable,
   *      String, Object[])
   */
  public OperationNotSupportedException(Throwable cause, String message,
      Object... args) {
    super(cause, message, args);
  }

}
