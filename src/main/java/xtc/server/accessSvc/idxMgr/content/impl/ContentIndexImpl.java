package xtc.server.accessSvc.idxMgr.content.impl;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.content.ContentIndex;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.index.impl.visitor.IndexStatisticsVisitor;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.accessSvc.record.IndexEncoderHelper;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.services.KVLLockService;
import xtc.server.util.XTCcalc;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Serves content indexes from a single B+ tree Index that all builders and listeners created here
 * share, and treats each index number as the page id of the index's root. The typed open overloads
 * turn their bounds into bytes (null for an open end) and delegate to the private open, which
 * positions an iterator at the lower bound and wraps it in ContentIndexIteratorImpl along with
 * both bounds and inclusion flags. Building runs through a ContentIndexBuilder fed by the parser,
 * and statistics can be recomputed later by traversing the tree.
 */
public class ContentIndexImpl<E extends PalNode<E>> implements
    ContentIndex<E> {

  private final Index index;

  public ContentIndexImpl(BufferManager bufferManager) {
    // The lock service is named after ContentIndex's simple name and is shared by every index this
    // instance manages.
    this.index = new BPlusIndex(bufferManager, new KVLLockService(
        ContentIndex.class.getSimpleName()));
  }

  @Override
  public void calculateStatistics(XTCtransaction transaction,
      SingleIdxDefinition idxDef) throws DocumentException {
    try {
      IndexStatisticsVisitor visitor = new IndexStatisticsVisitor();
      // The definition's id is used as the root page; after the traversal, the definition's
      // statistics are replaced by the visitor's results.
      index.traverse(transaction, new PageID(idxDef.getID()), visitor);

      idxDef.setIndexStatistics(visitor.getIndexStatistics());
    } catch (IndexAccessException e) {
      throw new DocumentException(e);
    }
  }


  @Override
  public SubtreeListener<? super E> createBuilder(XTCtransaction transaction,
      IndexEncoder<E> encoder, int containerNo,
      SingleIdxDefinition idxDefinition) throws DocumentException {
    return new ContentIndexBuilder<E>(transaction, index, encoder, containerNo,
        idxDefinition);
  }


  private Stream<? extends E> open(XTCtransaction transaction,
      IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode,
      byte[] minSearchKey, byte[] maxSearchKey, boolean includeMin,
      boolean includeMax) throws DocumentException {
    try {
      PageID rootPageID = new PageID(idxNo);
      // Only the lower bound positions the iterator; a null bound leaves positioning entirely to
      // searchMode, and the upper bound is passed only to the wrapping iterator.
      byte[] key = (minSearchKey != null) ? minSearchKey : null;
      IndexIterator iterator = index.open(transaction, rootPageID, searchMode,
          key, null, OpenMode.READ);

      // The encoder is chosen from the key and value types recorded in the opened index, not from
      // the type of the caller's bounds.
      IndexEncoder<E> encoder = helper.getContentIndexEncoder(iterator
          .getKeyType(), iterator.getValueType());

      return new ContentIndexIteratorImpl<E>(transaction, iterator, encoder,
          minSearchKey, maxSearchKey, includeMin, includeMax);
    } catch (IndexAccessException e) {
      throw new DocumentException(e);
    }
  }

  @Override
  public Stream<? extends E> open(XTCtransaction transaction,
      IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode,
      String minSearchKey, String maxSearchKey, boolean includeMin,
      boolean includeMax) throws DocumentException {
    // A null String bound becomes a null byte bound, which leaves that end of the range open.
    return open(transaction, helper, idxNo, searchMode, minSearchKey != null ? XTCcalc
        .getBytes(minSearchKey) : null, maxSearchKey != null ? XTCcalc.getBytes(maxSearchKey)
        : null, includeMin, includeMax);
  }
  
  @Override
  public Stream<? extends E> open(XTCtransaction transaction,
      IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode,
      double minSearchKey, double maxSearchKey, boolean includeMin,
      boolean includeMax) throws DocumentException {
    // -1 stands for an open bound, so -1 itself cannot be given as a limit; for example, min -1
    // and max 10.5 open the index without a lower key and bound it only above.
    return open(transaction, helper, idxNo, searchMode, minSearchKey != -1 ? XTCcalc
        .getBytes(minSearchKey) : null, maxSearchKey != -1 ? XTCcalc
        .getBytes(maxSearchKey) : null, includeMin, includeMax);
  }

  @Override
  public Stream<? extends E> open(XTCtransaction transaction,
      IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode,
      int minSearchKey, int maxSearchKey, boolean includeMin, boolean includeMax)
      throws DocumentException {
    // Same -1 convention as the double overload; for example, min 5 and max -1 start at key 5 with
    // no upper limit.
    return open(transaction, helper, idxNo, searchMode, minSearchKey != -1 ? XTCcalc
        .getBytes(minSearchKey) : null, maxSearchKey != -1 ? XTCcalc
        .getBytes(maxSearchKey) : null, includeMin, includeMax);
  }
  
  @Override
  public Stream<? extends E> open(XTCtransaction transaction,
      IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode,
      long minSearchKey, long maxSearchKey, boolean includeMin, boolean includeMax)
      throws DocumentException {
    // Same -1 convention for long keys.
    return open(transaction, helper, idxNo, searchMode, minSearchKey != -1 ? XTCcalc
        .getBytes(minSearchKey) : null, maxSearchKey != -1 ? XTCcalc
        .getBytes(maxSearchKey) : null, includeMin, includeMax);
  }


  @Override
  public SubtreeListener<? super E> createListener(XTCtransaction transaction,
      IndexEncoder<E> encoder, ListenMode modus, SingleIdxDefinition idxDef)
      throws DocumentException {
    // The listener receives the shared index but not the transaction; the listen mode passes
    // through unchanged.
    return new ContentIndexListener<E>(index, encoder, idxDef, modus);
  }

  @Override
  public void drop(XTCtransaction transaction, int idxNo)
      throws DocumentException {
    try {
      // The index number is taken as the root page id of the tree to drop.
      index.dropIndex(transaction, new PageID(idxNo));
    } catch (IndexAccessException e) {
      throw new DocumentException();
    }
  }



}
