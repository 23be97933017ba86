package xtc.server.autoIndex;

import java.util.concurrent.atomic.AtomicInteger;

import xtc.driver.PutInfoObject;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.XTCcalc;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Hands out virtual index IDs from a counter kept in the id attribute of the root element of
 * /_autoindex.xml. The counter is written back only in shutdown.
 */
public class VirtualIndexIDManager {

  private MetaDataMgr                metaDataMgr;
  private XTCtaMgr taMgr;

  private AtomicInteger maxID;

  private int startID;

  /**
   * Create a new VirtualIndexIDManager object.
   * @param metaDataMgr
   *          the metadata manager
   * @param taMgr
   *          the transaction manager
   * @throws DocumentException
   *           when the metadata to store the last used virtual ID could not be made
   *           persistent.
   * @throws TransactionException
   *           problems with the transaction
   */
  public VirtualIndexIDManager(MetaDataMgr metaDataMgr, XTCtaMgr taMgr)
      throws TransactionException, DocumentException {

    this.metaDataMgr = metaDataMgr;
    this.taMgr = taMgr;

    XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE,
                                             null, false);

    // A failure rolls the transaction back, so it holds no locks on the master document.
    try {
    // start with max ID of previous runs
    
    Locator<?> aiDoc = null;
    // A failed lookup is treated like a missing document, so a new one is created.
    try {
      aiDoc = this.metaDataMgr.getLocator(transaction, "/_autoindex.xml");
    } catch (DocumentException e ) {
      
    }

    // The new document stores the virtual base, and the in-memory counter starts there too.
    // shutdown overwrites the stored value.
    if (aiDoc == null) {

      PutInfoObject pio = new PutInfoObject("", "/_autoindex.xml",
                                            PutInfoObject.DOCUMENT_SOURCE.SERVER);

      maxID = new AtomicInteger(XTCcalc.setByte(0, 3, Byte.MAX_VALUE));
      String virtualDoc = "<?xml version=\"1.0\"?> " + "<ai id=\"" + maxID.get() + "\" />";
      metaDataMgr.putDocument(transaction, pio, new DocumentParser(virtualDoc));

    } else {

      PalNode<?> rootNode = aiDoc.getRootNode(transaction);

      // create the root element holding the @id counter
      if (rootNode == null) {

        rootNode = ((PalNode<?>) aiDoc.getDocumentNode(transaction)).append(transaction,
                                                                            XTCnode.NODETYPE_ELEMENT, "ai");
        maxID = new AtomicInteger(XTCcalc.setByte(0, 3, Byte.MAX_VALUE));
        rootNode.setAttribute(transaction, "id", String.valueOf(maxID.get()));

      } else {

        String value = rootNode.getAttributeValue(transaction, "id");
        // A non-numeric or absent attribute throws NumberFormatException. It is unchecked; the
        // transaction is rolled back.
        maxID = new AtomicInteger(Integer.valueOf(value));

      }

    }

    } catch (DocumentException e) {
      transaction.rollback();
      throw e;
    } catch (RuntimeException e) {
      transaction.rollback();
      throw e;
    }

    // Commits the created document or root element, so shutdown can later find it.
    transaction.commit();

    this.startID = maxID.get();
  }

  /**
   * Return the next virtual id. Make sure to call shutdown to make the id
   * persistent.
   * 
   * @return the new ID.
   */
  public int getNextVirtualIndexID() {
    // Increments before returning, so the first ID is base + 1. The atomic counter keeps
    // concurrent callers distinct. Without shutdown, a restart resumes from the last stored value
    // and hands out the same IDs again.
    return maxID.incrementAndGet();
  }

  /**
   * Return true if <tt>idxID</tt> is a ID of a virtual index. Virtual indexes
   * have the byte 3 set to 127.
   * 
   * @param idxID
   *          an index id
   * @return true if <tt>idxID</tt> is a ID of a virtual index.
   */
  public static boolean isIDVirtual(int idxID) {
    // Only byte 3 is compared against 127; the other bytes are ignored.
    if (XTCcalc.getByte3(idxID) == Byte.MAX_VALUE) { return true; }
    return false;
  }

  /**
   * Fails if the document or its root element is missing. Errors are printed and the counter is
   * not written.
   */
  public void shutdown() {

    try {
      XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE,
                                               null, false);

      Locator<?> aiDoc = metaDataMgr.getLocator(transaction,
                                                        "/_autoindex.xml");
      if (aiDoc == null) { throw new DocumentException(
                                                       "Cannot materialize virtual index counter, AI broken."); }

      // make the counter persistent
      PalNode<?> rootNode = aiDoc.getRootNode(transaction);

      if (rootNode == null) { throw new DocumentException(
                                                          "Cannot materialize virtual index counter, AI broken."); }

      // update
      rootNode.setAttribute(transaction, "id", String.valueOf(maxID.get()));

      transaction.commit();

    } catch (TransactionException e) {
      e.printStackTrace();
    } catch (DocumentException e) {
      e.printStackTrace();
    }

  }

}
