package xtc.server.xmlSvc.procedure;

import xtc.server.util.ServerException;

/**
 * ServerException subtype that procedures throw for rejected input; AI's prepare, for instance,
 * throws it for bad values, documents or commands. Every constructor passes its optional status,
 * cause, message and extra arguments unchanged to the matching ServerException constructor.
 */
public class ProcedureException extends ServerException {
  
  public ProcedureException() {
    super();
  }
  
  public ProcedureException(int status, String message, Object... args) {
    super(status, message, args);
  }

  public ProcedureException(int status, Throwable cause, String message, Object... args) {
    super(status, cause, message, args);
  }

  public ProcedureException(int status, Throwable cause) {
    super(status, cause);
  }

  public ProcedureException(String message, Object... args) {
    super(message, args);
  }

  public ProcedureException(Throwable cause, String message, Object... args) {
    super(cause, message, args);
  }

  public ProcedureException(Throwable cause) {
    super(cause);
  }

}
