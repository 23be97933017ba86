/*
 * Procedure that returns the metadata manager's listing of temporary documents for the current
 * transaction; prepare rejects any argument and stores the context that execute needs.
 */
package xtc.server.xmlSvc.procedure.util;

import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class ListTemp implements Procedure {

  private static final String INFO = "Lists temporary documents.";
  
  /**
   * This is descriptive text only: prepare still requires zero arguments, so List shows this line
   * even though it is not a real argument.
   */
  private static final String[] PARAMETER = {"No parameters."};
  
  private XTCxqueryContext context = null;

  public XQueryResult execute() throws ServerException {
    return new XQueryResult(this.context.getMetaDataMgr().listTemp(this.context.getTransaction()));
  }

  public String getInfo() {
    return INFO;
  }

  public String getName() {
    return this.getClass().getSimpleName();
  }

  public String[] getParameter() {
    return PARAMETER;
  }

  public void prepare(XTCxqueryContext context, String... params) throws ServerException {
    ProcedureUtil.checkParameterCount(params, 0, 0, PARAMETER);
    this.context = context;

  }

}
