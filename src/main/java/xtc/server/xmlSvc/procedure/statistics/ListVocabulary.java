/*
 * Server procedure that returns a named document's vocabulary as text: prepare checks for exactly
 * one argument and stores the name with the query context, and execute resolves the document
 * through the metadata manager and asks its dictionary to list the vocabulary. prepare must run
 * before execute, which reads both stored fields.
 */
package xtc.server.xmlSvc.procedure.statistics;

import xtc.server.metaData.Locator;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class ListVocabulary implements Procedure {

  private static final String INFO = "Dumps the vocabulary of a document.";

  private static final String[] PARAMETER = { "DOCUMENT - name of the document" };
  
  private XTCxqueryContext context = null;
  
  private String documentName;
  
  public void prepare(XTCxqueryContext context, String... params)
      throws ServerException {
    // Exactly one argument is accepted, so params[0] below always exists once this check passes.
    ProcedureUtil.checkParameterCount(params, 1, 1, PARAMETER);
    this.documentName = params[0];
    this.context = context;
  }

  public XQueryResult execute() throws ServerException {
    Locator<?> document = context.getMetaDataMgr().getLocator(context.getTransaction(), documentName);
    // The vocabulary is read under the same transaction that was used to look up the locator.
    String vocabulary = document.getDictionary().listVocabulary(context.getTransaction());
    return new XQueryResult(vocabulary);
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
