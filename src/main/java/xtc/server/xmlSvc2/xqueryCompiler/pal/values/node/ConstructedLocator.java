package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

import xtc.driver.DocID;
import xtc.server.accessSvc.idxMgr.IndexController;
import xtc.server.metaData.Collection;
import xtc.server.metaData.Locator;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.SubtreePrinter;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;

/**
 * Locator of a constructed document or of a constructed fragment (a node built on its own and
 * its subtree). Constructed documents live in memory only: they belong to no collection and have
 * no indexes, dictionary or metadata. Each locator has a document ID of its own; these IDs are
 * negative, so they do not meet the IDs of stored documents.
 */
public class ConstructedLocator implements Locator<PalAbstractConstructedNode> {

  /**
   * Shared by all locators. Decrementing yields -1, -2, …, and the atomic update keeps IDs
   * distinct when documents are built concurrently.
   */
  private static final AtomicInteger lastID = new AtomicInteger(0);

  private final DocID docID;

  /** The document node; null for a fragment. */
  private final PalAbstractConstructedNode documentNode;

  /** The root of a fragment; null for a document. */
  private final PalAbstractConstructedNode fragmentRoot;

  /**
   * Creates a new empty constructed document.
   */
  public ConstructedLocator() {
    // The ID is set before the document node is built because this locator is handed to the node
    // while it is being constructed.
    this.docID = new DocID(lastID.decrementAndGet());
    this.fragmentRoot = null;
    this.documentNode = new PalConstructedElementNode(this);
  }

  /**
   * The locator of the fragment with the given root.
   */
  ConstructedLocator(PalAbstractConstructedNode fragmentRoot) {
    // A fragment gets a fresh ID as well, so nodes of different fragments never share a document
    // ID.
    this.docID = new DocID(lastID.decrementAndGet());
    this.fragmentRoot = fragmentRoot;
    this.documentNode = null;
  }

  public DocID getID() {
    return docID;
  }

  public String getName() {
    return "constructed:" + docID;
  }

  /**
   * @return the document node, or null for a fragment
   */
  public PalAbstractConstructedNode getDocumentNode(XTCtransaction transaction) {
    return documentNode;
  }

  /**
   * @return the document element of a document (null while it has none), or the root of a
   *         fragment
   */
  public PalAbstractConstructedNode getRootNode(XTCtransaction transaction) {
    // A fragment root is returned whatever its node type.
    if (documentNode == null) {
      return fragmentRoot;
    }
    // Text, comment or processing-instruction children before the first element are skipped.
    for (PalAbstractConstructedNode child : documentNode.getChildList()) {
      if (child.getType() == XTCnode.NODETYPE_ELEMENT) {
        return child;
      }
    }
    return null;
  }

  /**
   * @return null, constructed documents belong to no collection
   */
  public Collection<PalAbstractConstructedNode> getCollection() {
    return null;
  }

  /**
   * @return null, constructed documents have no indexes
   */
  public IndexController<PalAbstractConstructedNode> getIndexController() {
    return null;
  }

  /**
   * @return null, the names of constructed nodes are kept as strings
   */
  public DictionaryMgr getDictionary() {
    return null;
  }

  /**
   * Constructed documents keep no statistics.
   */
  public void calculateStatistics(XTCtransaction ta) {
  }

  /**
   * Only builds the exception. Callers throw it.
   */
  private DocumentException noMetadata() {
    return new DocumentException("Constructed document %s has no metadata.", docID);
  }

  public <T extends Materializable> void set(XTCtransaction transaction, T item)
      throws DocumentException {
    throw noMetadata();
  }

  public <T extends Materializable> T get(XTCtransaction transaction, Class<T> item)
      throws DocumentException {
    throw noMetadata();
  }

  /**
   * @return null, constructed documents have no metadata
   */
  public <T extends Materializable> T check(XTCtransaction transaction, Class<T> item) {
    // Unlike get, set and remove, check reports missing metadata as null instead of throwing.
    return null;
  }

  public <T extends Materializable> void remove(XTCtransaction transaction, Class<T> item)
      throws DocumentException {
    throw noMetadata();
  }

  /**
   * Nothing to do, constructed documents are not stored.
   */
  public void delete(XTCtransaction ta) {
  }

  /**
   * Writes the subtree of the root node as XML.
   */
  public void serialize(XTCtransaction transaction, OutputStream out) throws DocumentException {
    // Exactly one of the two fields is non-null, as set by the two constructors.
    PalAbstractConstructedNode root = (documentNode != null) ? documentNode : fragmentRoot;
    SubtreePrinter.print(transaction, root, new PrintWriter(out));
  }
}
