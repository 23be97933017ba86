/*
 * Procedure that builds statistics for one document: prepare validates a single argument and keeps
 * it with the context, and execute looks the document up as a collection in the context's
 * transaction, obtains a statistics manager from a new factory for that context and collection,
 * and runs the build. The reply names the collection as the metadata manager reports it, not the
 * raw argument.
 */
package xtc.server.xmlSvc.procedure.statistics;

import xtc.server.metaData.Collection;
import xtc.server.metaData.statistics.StatisticsManager;
import xtc.server.metaData.statistics.StatisticsManagerFactory;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc.procedure.Procedure;
import xtc.server.xmlSvc.procedure.ProcedureUtil;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;

public class Runstats implements Procedure {

  private final String info = "Collects statistics on a document";
  
  private static final String[] PARAMETER = {"runstats 'name of the document'"};
  
  private XTCxqueryContext context = null;
  
  private String documentName;

  /* (non-Javadoc)
   * @see xtc.server.xmlSvc.procedure.Procedure#execute()
   */
  public XQueryResult execute() throws ServerException {
    XTCtransaction transaction = this.context.getTransaction();
    // The lookup uses the transaction fetched above, so the collection and the statistics built
    // from it belong to the caller's transaction.
    Collection<?> collection = this.context.getMetaDataMgr().getCollection(
        transaction, this.documentName);
    StatisticsManagerFactory statisticsManagerFactory = new StatisticsManagerFactory();
    // A new manager is created on each call, and it receives the same collection that it builds
    // statistics on in the next step.
    StatisticsManager statisticsManager = statisticsManagerFactory.newInstance(
        this.context, collection);
    statisticsManager.buildStatistics(collection);
    return new XQueryResult("Created statistics on document " + collection.getName());
  }

  /* (non-Javadoc)
   * @see xtc.server.xmlSvc.procedure.Procedure#getInfo()
   */
  public String getInfo() {
    return info;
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

  /* (non-Javadoc)
   * @see xtc.server.xmlSvc.procedure.Procedure#prepare(xtc.server.xmlSvc2.XTCxqueryContext, java.lang.String[])
   */
  public void prepare(XTCxqueryContext context, String... params)
      throws ServerException {
    // Exactly one argument is required, so params[0] is always present when it is stored below.
    ProcedureUtil.checkParameterCount(params, 1, 1, PARAMETER);
    this.context = context;
    this.documentName = params[0];
  }

}
