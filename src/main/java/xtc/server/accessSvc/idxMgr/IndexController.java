/*
 * Declares the index operations for nodes of type E: creating one index from a parameter string or
 * several from definitions, dropping an index, and opening node streams over content, element,
 * path and CAS indexes. Filters built by createPathFilter and createCASFilter, from parsed
 * SimplePathExpr lists or from a parameter string, have type Filter<E>. That lets them be passed
 * to openPathIndex and openCASIndex, which accept Filter<? super E>.
 */
package xtc.server.accessSvc.idxMgr;

import java.util.List;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public interface IndexController<E extends PalNode<E>> {

  /**
   * Returns the definition of the created index, the same type that createIndexes and dropIndex
   * take.
   */
  public SingleIdxDefinition createIndex(XTCtransaction transaction, String paramString)
      throws DocumentException;

  public void createIndexes(XTCtransaction transaction, SingleIdxDefinition... indexes)
      throws DocumentException;

  public void dropIndex(XTCtransaction transaction, SingleIdxDefinition index)
      throws DocumentException;

  /**
   * Four overloads take string, double, int or long bounds; includeLower and includeUpper decide
   * whether each bound itself matches, and mode gives the SearchMode.
   */
  public Stream<? extends E> openContentIndex(XTCtransaction transaction, int index, String lower, String upper,
      boolean includeLower, boolean includeUpper, SearchMode mode) throws DocumentException;

  public Stream<? extends E> openContentIndex(XTCtransaction transaction, int index, double lower, double upper,
      boolean includeLower, boolean includeUpper, SearchMode mode) throws DocumentException;

  public Stream<? extends E> openContentIndex(XTCtransaction transaction, int index, int lower, int upper, boolean includeLower,
      boolean includeUpper, SearchMode mode) throws DocumentException;
  
  public Stream<? extends E> openContentIndex(XTCtransaction transaction, int index, long lower, long upper, boolean includeLower,
      boolean includeUpper, SearchMode mode) throws DocumentException;

  public Stream<? extends E> openElementIndex(XTCtransaction transaction, int index, int lowerBound,
      XTCdeweyID deweyID, SearchMode mode) throws DocumentException;

  public Stream<? extends E> openPathIndex(XTCtransaction transaction, int index, Filter<? super E> filter,
      XTCdeweyID deweyID, SearchMode mode) throws DocumentException;

  /**
   * Combines a path filter with a value range given as PalAtomic bounds, unlike the content
   * overloads, which take plain Java values.
   */
  public Stream<? extends E> openCASIndex(XTCtransaction transaction, int index, Filter<? super E> filter,
      PalAtomic lower, PalAtomic upper, boolean includeLower, boolean includeUpper, SearchMode mode)
          throws DocumentException;

  public Filter<E> createPathFilter(XTCtransaction transaction, List<SimplePathExpr> expr)
      throws DocumentException;

  public Filter<E> createPathFilter(XTCtransaction transaction, String paramString)
      throws DocumentException;

  public Filter<E> createCASFilter(XTCtransaction transaction, List<SimplePathExpr> expr)
      throws DocumentException;

  public Filter<E> createCASFilter(XTCtransaction transaction, String paramString)
      throws DocumentException;

}
