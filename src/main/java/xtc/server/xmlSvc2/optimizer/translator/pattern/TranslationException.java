package xtc.server.xmlSvc2.optimizer.translator.pattern;

/**
 * Thrown by a translation pattern that cannot translate a matched plan into PAL operators.
 */
@SuppressWarnings("serial")
public class TranslationException extends Exception {
  /**
   * Checked, so each pattern's translate must declare it and its callers must catch or declare it.
   */
  public TranslationException() {
    super();
  }

  public TranslationException(String message) {
    super(message);
  }

  public TranslationException(String message, Throwable cause) {
    super(message, cause);
  }

  public TranslationException(Throwable cause) {
    super(cause);
  }
}
