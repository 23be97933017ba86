/*
 * Checked exception for PlanVisitor methods; the message-and-cause constructor passes the cause to
 * ServerException inside a one-element Object array.
 */
package xtc.server.xmlSvc2.optimizer.visitor;

import xtc.server.util.ServerException;

@SuppressWarnings("serial")
public class VisitorException extends ServerException {
  public VisitorException() {
    super();
  }
  public VisitorException(String msg) {
    super(msg);
  }
  public VisitorException(Throwable t) {
    super(t);
  }
  public VisitorException(String msg, Throwable t) {
    super(msg, new Object[] { t });
  }
}
