package xtc.server.accessSvc.idxMgr.content;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.accessSvc.record.IndexEncoderHelper;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Content index over node values. An index number here is the value of the index's root page, as
 * the builder stores it into the definition when it finishes loading.
 */
public interface ContentIndex<E extends PalNode<E>> {

  /**
   * Returns a listener that collects entries while a subtree is parsed and builds the index only
   * in end(), so nothing is searchable before end() has run. The new index number is written into
   * idxDef.
   */
  public SubtreeListener<? super E> createBuilder(XTCtransaction transaction,
      IndexEncoder<E> encoder, int containerNo, SingleIdxDefinition idxDef)
      throws DocumentException;

  /**
   * Opens an iterator, which contains all content nodes, which are in the
   * range of minSearchKey and maxSearchKey.
   *
   * @param transaction
   * @param helper
   * @param idxNo
   * @param searchMode
   * @param minSearchKey, can be <code>null</code> if the index should be
   *          opened, before the minSearchKey
   * @param maxSearchKey, can be <code>null</code> if the index should be
   *          opened, after the maxSearchKey
   * @param includeMax if this is true, than the nodes with maxSearchKey are
   *          also returned
   * @return a stream which contains node records
   * @throws DocumentException
   */
  public Stream<? extends E> open(XTCtransaction transaction,
      IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode,
      String minSearchKey, String maxSearchKey, boolean includeMin,
      boolean includeMax) throws DocumentException;

  /**
   * Opens an iterator, which contains all content nodes, which are in the
   * range of minSearchKey and maxSearchKey.
   *
   * @param transaction
   * @param helper
   * @param idxNo
   * @param searchMode
   * @param minSearchKey, can be -1 if the index should be opened, before the
   *          minSearchKey
   * @param maxSearchKey, can be -1 if the index should be opened, after the
   *          maxSearchKey
   * @param includeMax if this is true, than the nodes with maxSearchKey are
   *          also returned
   * @return a stream which contains node records
   * @throws DocumentException
   */
  public Stream<? extends E> open(XTCtransaction transaction,
      IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode,
      int minSearchKey, int maxSearchKey, boolean includeMin,
      boolean includeMax) throws DocumentException;

  /**
   * Opens an iterator, which contains all content nodes, which are in the
   * range of minSearchKey and maxSearchKey.
   *
   * @param transaction
   * @param helper
   * @param idxNo
   * @param searchMode
   * @param minSearchKey, can be -1 if the index should be opened, before the
   *          minSearchKey
   * @param maxSearchKey, can be -1 if the index should be opened, after the
   *          maxSearchKey
   * @param includeMax if this is true, than the nodes with maxSearchKey are
   *          also returned
   * @return a stream which contains node records
   * @throws DocumentException
   */
  public Stream<? extends E> open(XTCtransaction transaction,
      IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode,
      long minSearchKey, long maxSearchKey, boolean includeMin,
      boolean includeMax) throws DocumentException;

  /**
   * Opens an iterator, which contains all content nodes, which are in the
   * range of minSearchKey and maxSearchKey.
   *
   * @param transaction
   * @param helper
   * @param idxNo
   * @param searchMode
   * @param minSearchKey, can be -1 if the index should be opened, before the
   *          minSearchKey
   * @param maxSearchKey, can be -1 if the index should be opened, after the
   *          maxSearchKey
   * @param includeMax if this is true, than the nodes with maxSearchKey are
   *          also returned
   * @return a stream which contains node records
   * @throws DocumentException
   */
  public Stream<? extends E> open(XTCtransaction transaction,
      IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode,
      double minSearchKey, double maxSearchKey, boolean includeMin,
      boolean includeMax) throws DocumentException;

  /**
   * Returns a listener that applies node changes to an existing index in the given mode, using the
   * same encoder and definition as the build.
   */
  public SubtreeListener<? super E> createListener(XTCtransaction transaction,
      IndexEncoder<E> encoder, ListenMode modus, SingleIdxDefinition idxDef)
      throws DocumentException;

  /**
   * Removes the index whose root page has the number idxNo.
   */
  public void drop(XTCtransaction transaction, int idxNo)
      throws DocumentException;

  /**
   * Recomputes statistics by walking the index and stores them in the given definition. Despite
   * its name, the parameter is the definition, and its ID selects the index.
   */
  public void calculateStatistics(XTCtransaction transaction,
      SingleIdxDefinition idxNo) throws DocumentException;

}
