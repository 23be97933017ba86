/*
 * Procedure that takes no arguments; prepare only validates that none were given and keeps no
 * state, and execute returns a fixed text result without consulting the context.
 */
package xtc.server.xmlSvc.procedure.statistics;

import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class ListWaitForGraph implements Procedure {

  private static final String INFO = "Dumps the current wait-for graph";

  /**
   * The array is empty, so List prints no parameter lines for this procedure.
   */
  private static final String[] PARAMETER = new String[] {};
  
  public void prepare(XTCxqueryContext context, String... params)
      throws ServerException {
    // Minimum and maximum are both zero, so passing any argument makes this check fail before
    // execute can run.
    ProcedureUtil.checkParameterCount(params, 0, 0, PARAMETER);
  }

  public XQueryResult execute() throws ServerException {
    return new XQueryResult("FIXME");
  }

  /* (non-Javadoc)
   * @see xtc.server.xmlSvc.procedure.Procedure#getInfo()
   */
  public String getInfo() {
    return INFO;
  }

  /* (non-Javadoc)
   * @see xtc.server.xmlSvc.procedure.Procedure#getName()
   */
  public String getName() {
    return getClass().getSimpleName();
  }

  /* (non-Javadoc)
   * @see xtc.server.xmlSvc.procedure.Procedure#getParameter()
   */
  public String[] getParameter() {
    return PARAMETER;
  }

}
