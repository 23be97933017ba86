/*
 * Procedure that builds a help listing of the procedures returned by ProcedureUtil.getPlans. Each
 * entry is numbered from 0 and shows the procedure's name and info, followed by its parameter
 * lines indented below when it declares any. It accepts any arguments and keeps no state, so
 * prepare does nothing.
 */
package xtc.server.xmlSvc.procedure.util;

import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class List implements Procedure {

  private static final String INFO = "Lists all avaliable procedures";

  private static final String[] PARAMETER = new String[]{};
  
  /* (non-Javadoc)
   * @see xtc.server.xmlSvc.procedure.Procedure#prepare(xtc.server.xmlSvc2.XTCxqueryContext, java.lang.String[])
   */
  public void prepare(XTCxqueryContext context, String... parameter)
      throws ServerException {
  }

  /* (non-Javadoc)
   * @see xtc.server.xmlSvc.procedure.Procedure#execute()
   */
  public XQueryResult execute() throws ServerException {
    
    StringBuffer result = new StringBuffer();
    
    int index = 0; 
    
    for (Procedure procedure : ProcedureUtil.getPlans()) {
      // The counter increments after formatting, so the first entry reads "0. name: info" followed
      // by a blank line.
      result.append(String.format("%s. %s: %s\n\n", index++, procedure.getName(), procedure.getInfo()));
      String[] parameter =  procedure.getParameter();
      // Procedures that return null or an empty array, such as ListWaitForGraph, get no
      // "Parameters:" header.
      if (null != parameter && 0< parameter.length) {
        result.append(String.format("   Parameters:\n"));
        for (String param : procedure.getParameter())
          result.append(String.format("   %s\n", param));
      }
    }
    
    return new XQueryResult(result.toString());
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
  @Override
  public String[] getParameter() {
    return PARAMETER;
  }

}
