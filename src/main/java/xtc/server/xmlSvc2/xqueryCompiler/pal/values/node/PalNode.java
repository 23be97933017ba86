package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.OperationNotSupportedException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;

/**
 * A single XML node as PAL sees it: a stored node of a document (see
 * {@link xtc.server.nodeSvc.XTCnode}) or a node built by a constructor expression.
 * <p>
 * Node types: 0 = element, 1 = attribute, 2 = text, 3 = document, 4 = comment, 5 = processing
 * instruction. The structural relations compare the DeweyIDs of the two nodes.
 * 
 * @param <E> the concrete node class, returned by navigation
 */
public interface PalNode<E extends PalNode<E>> extends PalItem {

  /*
   * Identity
   */

  public XTCdeweyID getDeweyID();

  /**
   * @return the node type (0 = element, 1 = attribute, 2 = text, 3 = document, 4 = comment,
   *         5 = processing instruction)
   */
  public byte getType();

  /**
   * @return the locator of the document this node belongs to
   */
  public Locator<E> getLocator();

  /**
   * @return true if this is the root (document element) of its document
   */
  public boolean isRoot();

  /*
   * Structural relations
   */

  public boolean isAncestorOf(PalNode<?> node);

  /**
   * Relations read with this node as subject: a.isAncestorOrSelfOf(b) asks whether a is b or one
   * of b's ancestors.
   */
  public boolean isAncestorOrSelfOf(PalNode<?> node);

  public boolean isAttributeOf(PalNode<?> node);

  public boolean isChildOf(PalNode<?> node);

  public boolean isDescendantOf(PalNode<?> node);

  public boolean isDescendantOrSelfOf(PalNode<?> node);

  /**
   * @return true if this is the document node of <code>node</code>'s document
   */
  public boolean isDocumentOf(PalNode<?> node);

  public boolean isFollowingOf(PalNode<?> node);

  public boolean isFollowingSiblingOf(PalNode<?> node);

  public boolean isPrecedingOf(PalNode<?> node);

  public boolean isPrecedingSiblingOf(PalNode<?> node);

  /*
   * Content
   */

  public String getName(XTCtransaction transaction) throws DocumentException;

  /**
   * @return the value of the node; for elements and documents the concatenated text of the
   *         subtree
   */
  public String getValue(XTCtransaction transaction) throws DocumentException;

  /**
   * Both setters may throw OperationNotSupportedException for node kinds that do not support the
   * change.
   */
  public void setName(XTCtransaction transaction, String name)
      throws OperationNotSupportedException, DocumentException;

  public void setValue(XTCtransaction transaction, String value)
      throws OperationNotSupportedException, DocumentException;

  /*
   * Navigation
   */

  /**
   * @return the node with the given DeweyID in the document of this node
   */
  public E getNode(XTCtransaction transaction, XTCdeweyID deweyID) throws DocumentException;

  /**
   * Navigation returns E, the implementing node class, so calls chain without casts.
   */
  public E getParent(XTCtransaction transaction) throws DocumentException;

  public E getFirstChild(XTCtransaction transaction) throws DocumentException;

  public E getLastChild(XTCtransaction transaction) throws DocumentException;

  public E getNextSibling(XTCtransaction transaction) throws DocumentException;

  public E getPreviousSibling(XTCtransaction transaction) throws DocumentException;

  public Stream<? extends E> getChildren(XTCtransaction transaction) throws DocumentException;

  /**
   * @return this node and all its descendants (with attributes) in document order
   */
  public Stream<? extends E> getSubtree(XTCtransaction transaction) throws DocumentException;

  /*
   * Attributes
   */

  /**
   * @return the attribute with the given name or null
   */
  public E getAttribute(XTCtransaction transaction, String name) throws DocumentException;

  /**
   * @return the value of the attribute with the given name or null
   */
  public String getAttributeValue(XTCtransaction transaction, String name)
      throws DocumentException;

  public Stream<? extends E> getAttributes(XTCtransaction transaction) throws DocumentException;

  /**
   * Returns the attribute node that now holds the value. For constructed elements this is the
   * existing node when the name is already present.
   */
  public E setAttribute(XTCtransaction transaction, String name, String value)
      throws OperationNotSupportedException, DocumentException;

  /*
   * Updates
   */

  /**
   * Appends a new last child of the given type and value (name for elements).
   */
  public E append(XTCtransaction transaction, byte type, String value)
      throws OperationNotSupportedException, DocumentException;

  /**
   * Appends the subtree delivered by the parser as new last child.
   */
  public E append(XTCtransaction transaction, SubtreeParser parser)
      throws OperationNotSupportedException, DocumentException;

  /**
   * Appends a copy of the subtree of <code>node</code> as new last child.
   */
  public E append(XTCtransaction transaction, PalNode<?> node)
      throws OperationNotSupportedException, DocumentException;

  /**
   * Value is the element name for elements, otherwise the content, as in append.
   */
  public E insertBefore(XTCtransaction transaction, byte type, String value)
      throws OperationNotSupportedException, DocumentException;

  /**
   * Inserts the subtree delivered by the parser as next sibling.
   */
  public E insertAfter(XTCtransaction transaction, SubtreeParser parser)
      throws OperationNotSupportedException, DocumentException;

  /**
   * Deletes this node with its subtree.
   */
  public void delete(XTCtransaction transaction) throws DocumentException;
}
