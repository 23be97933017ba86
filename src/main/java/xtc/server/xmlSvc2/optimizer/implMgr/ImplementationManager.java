package xtc.server.xmlSvc2.optimizer.implMgr;

import java.util.List;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;

/**
 * Provides access to the available physical implementations of a QGM operator.
 */
public interface ImplementationManager {

  /**
   * 
   * @param plan the logical plan operator
   * @param ctx the query context
   * @return a list of implementations, which stand for the alternative physical implementations.
   * @throws MissingImplementationException
   */
  List<Implementation> getAlternatives(Plan plan, XTCxqueryContext ctx) throws MissingImplementationException;
  
  
  /**
   * Returns one fixed implementation without a query context. Only StructuralJoin (when mapped to
   * navigation), Sort, Project and DistinctDocOrder get one. Every other plan, and a
   * StructuralJoin not mapped to navigation, throws MissingImplementationException.
   */
  Implementation getImplementation(Plan plan) throws MissingImplementationException;
  
    
  /**
   * Determines whether a path is backed by an index.
   * @param aCtx
   * @param coll
   * @param pattern
   */
  SingleIdxDefinition indexAvailable(XTCxqueryContext aCtx, Collection<?> coll, SimplePathExpr pattern);


  /**
   * @param aCtx
   * @param coll
   * @param isAttrAcccess 
   */
  SingleIdxDefinition isContentIndexAvailable(XTCxqueryContext aCtx, Collection<?> coll, boolean isAttrAcccess);


  /**
   * @param ctx
   * @param coll
   * @param isAttrSequence
   * @param nodeTest
   */
  boolean isCasIndexAvailable(
      XTCxqueryContext ctx, Collection<?> coll, boolean isAttrSequence, String nodeTest);


  /**
   *
   * @param ctx
   * @param coll
   * @param patternExpr
   */
  boolean pathEndsOnLeaf(XTCxqueryContext ctx, Collection<?> coll, SimplePathExpr patternExpr);

}
