/*
 * Declares what a QGM enumeration needs from its context for auto-indexing: the running path
 * manager, adding candidates from AutoIndexPath values, removing them by Locator, the query
 * context, filtering, and passing candidates to the query context.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexPath;
import xtc.server.autoIndex.ai2.qgmTraversal.AutoIndexRunningPathManager;
import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;

public interface AutoIndexQGMEnumerationContext {

  public AutoIndexRunningPathManager getRunningPath();
  
  public void addCandidateIndex(AutoIndexPath autoIndexPath) throws XQueryException;

  public void removeCandidateIndex(Locator<?> autoIndexPath) throws XQueryException;
  
  public XTCxqueryContext getXqueryContext();
  public void filterCandidateIndex() throws XQueryException;
  public void addCandidateIndexToQueryContext() throws XQueryException;
}
