/*
 * Error type raised by the PAL tuple and item classes; every constructor except the no-argument
 * one passes its error code, cause, message and arguments unchanged to the matching
 * XQueryException constructor.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values;

import xtc.server.xmlSvc2.XQueryException;

/**
 * XQuery exceptions.
 */
public class PalException extends XQueryException {

  public PalException() {
  }

  public PalException(int errorCode, String message, Object ... args ) {
    super(errorCode, message, args);
  }

  public PalException(int errorCode, Throwable cause, String message, Object ... args ) {
    super(errorCode, cause, message, args);
  }

  public PalException(int errorCode, Throwable cause) {
    super(errorCode, cause);
  }

  public PalException(String message, Object ... args ) {
    super(message, args);
  }

  public PalException(Throwable cause, String message, Object ... args ) {
    super(cause, message, args);
  }

  public PalException(Throwable cause) {
    super(cause);
  }



}
