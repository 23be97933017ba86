/*
 * Collects encoded key/value pairs from the attribute and text nodes of a parsed subtree into a
 * sorter, then in end() creates a new index and loads the pairs into it in ascending key order
 * through an iterator opened in LOAD mode. The sorter is the shared state: addItem fills it during
 * parsing, end() calls finalizeSort and then drains it, and either the finally block of end() or
 * fail() closes it. On success, the collected statistics, the smallest and largest key and the new
 * root page id are written back into the index definition.
 */
package xtc.server.accessSvc.idxMgr.content.impl;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.content.ContentIndex;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.util.sort.Sort;
import xtc.server.util.sort.SortDynamicMemory;
import xtc.server.util.sort.SortItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 *
 * This class collects the index entries of a parsed subtree, sorts them and
 * bulk loads them into a content index.
 *
 */
public class ContentIndexBuilder<E extends PalNode<E>> implements
    SubtreeListener<E> {

  private static final Logger log = Logger.getLogger(ContentIndex.class);
  private final XTCtransaction transaction;
  private final Index index;
  private final int containerNo;
  private final SingleIdxDefinition idxDefinition;
  private final IndexEncoder<E> encoder;
  private final Sort sorter;

  public ContentIndexBuilder(XTCtransaction transaction, Index index,
      IndexEncoder<E> encoder, int containerNo, SingleIdxDefinition idxDefinition) {
    this.transaction = transaction;
    this.index = index;
    this.containerNo = containerNo;
    this.idxDefinition = idxDefinition;
    this.encoder = encoder;
    // The sorter is sized from the definition's existing statistics when it has any; without them,
    // -1 is passed for both the size and the tuple count. Ascending order matters because end()
    // inserts items in exactly the order the sorter returns them.
    this.sorter = new SortDynamicMemory(transaction.getID(), encoder,
        idxDefinition.getIndexStatistics() != null ? idxDefinition
            .getIndexStatistics().getIdxSize() : -1, Sort.SortDirection.ASC,
        idxDefinition.getIndexStatistics() != null ? idxDefinition
            .getIndexStatistics().getIndexTuples() : -1);
  }

  @Override
  public void beginSubtree(XTCtransaction transaction)
      throws DocumentException {
  }

  @Override
  public void endSubtree(XTCtransaction transaction) throws DocumentException {
  }

  @Override
  public <T extends E> void attribute(XTCtransaction trx, T node)
      throws DocumentException {
    // Attributes are collected when the definition covers all content or is not limited to element
    // content.
    if ((idxDefinition.isAllContent()) || (!idxDefinition.isElementContent())) {
      byte[] key = encoder.encodeKey(trx, node);
      byte[] value = encoder.encodeValue(trx, node);
      try {
        sorter.addItem(new SortItem(key, value));
      } catch (ServerException e) {
        throw new DocumentException(e);
      }
    }
  }

  @Override
  public void begin(XTCtransaction trx) throws DocumentException {
  }

  @Override
  public void end(XTCtransaction transaction) throws DocumentException {
    // if we are finished parsing the document
    // we now have to create the appropriate index
    // please Note: since we have ordered keys we can use a bulk load
    // variant to create the the index
    try {
      long start = System.nanoTime();

      // Must come before getNextItem so that items can be read back in sorted order.
      sorter.finalizeSort();
      // Creates an empty index; its root page id is used both to open the load iterator and, at
      // the end, as the definition's id.
      PageID rootPageID = index.createIndex(transaction, containerNo, encoder
          .getKeyType(), encoder.getValueType(), false, true, encoder
          .getUnitID());

      // Opened at FIRST with no bounds so that loading starts at the beginning of the empty index;
      // triggerStatistics makes the iterator gather the statistics that are read back after
      // closing.
      IndexIterator iterator = index.open(transaction, rootPageID,
          SearchMode.FIRST, null, null, OpenMode.LOAD);
      iterator.triggerStatistics();

      int i = 0;
      SortItem first = null;
      SortItem last = null;
      // Because items arrive in ascending order, the first item holds the minimum key and the last
      // the maximum; if nothing was collected, both stay null and the stored min and max keys are
      // null.
      for (SortItem item = sorter.getNextItem(); item != null; item = sorter
          .getNextItem()) {
        if (first == null)
          first = item;
        last = item;

        iterator.insert(item.getKey(), item.getValue());
        // Advancing after each insert places the iterator behind the new entry, so the next,
        // larger key is appended.
        iterator.next();
        i++;
      }

      iterator.close();

      // get min and max key
      String minKey = first != null ? encoder.getKeyType().valueToString(
          first.getKey()) : null;
      String maxKey = last != null ? encoder.getKeyType().valueToString(
          last.getKey()) : null;

      idxDefinition.setIndexStatistics(iterator.getStatistics());
      idxDefinition.getIndexStatistics().setMinKey(minKey);
      idxDefinition.getIndexStatistics().setMaxKey(maxKey);

      long end = System.nanoTime();

      if (log.isInfoEnabled()) {
        log.info(String.format("Building content index took %s ms.",
            (end - start) / 1000000));
      }
      // Reached only if every earlier step succeeded, so a failed build leaves the definition's id
      // unchanged.
      idxDefinition.setID(rootPageID.value());
    } catch (ServerException e) {
      throw new DocumentException(e);
    } finally {
      // Runs whether the build succeeds or throws, so the sorter's resources are released in both
      // cases.
      sorter.close();
    }
  }

  @Override
  public <T extends E> void endElement(XTCtransaction transaction, T node)
      throws DocumentException {
  }

  @Override
  public void fail(XTCtransaction transaction) throws DocumentException {
    // When parsing fails, the sorter is only closed; no index is created.
    sorter.close();
  }

  @Override
  public <T extends E> void startElement(XTCtransaction transaction, T node)
      throws DocumentException {
  }

  @Override
  public <T extends E> void text(XTCtransaction trx, T node)
      throws DocumentException {
    // Text nodes are collected when the definition covers all content or all element content.
    if ((idxDefinition.isAllContent()) || (idxDefinition.isAllElement())) {
      byte[] key = encoder.encodeKey(trx, node);
      byte[] value = encoder.encodeValue(trx, node);
      try {
        sorter.addItem(new SortItem(key, value));
      } catch (ServerException e) {
        throw new DocumentException(e);
      }
    }
  }

  @Override
  public <T extends E> void comment(XTCtransaction transaction, T node)
      throws DocumentException {
  }

  @Override
  public <T extends E> void processingInstruction(XTCtransaction transaction,
      T node) throws DocumentException {
  }
}
