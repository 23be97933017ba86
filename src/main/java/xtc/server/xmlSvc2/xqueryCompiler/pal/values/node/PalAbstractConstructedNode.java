/*
 * Gives in-memory constructed nodes their identity, structural relations, navigation, attribute
 * lookup and updates, all built on a DeweyID per node and on the child and attribute lists that
 * subclasses supply. The relations only compare the DeweyIDs of the two nodes, while navigation
 * follows parent links and reads the parent's child list. The locator is kept by the fragment root
 * alone, so lookups climb the parent chain to reach it. A node must first get its ID from
 * initFragment, initDocument or attach. Until then deweyID is null and the relation methods cannot
 * work. Content and update methods throw OperationNotSupportedException here unless a subclass
 * overrides them.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xtc.server.metaData.Locator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.OperationNotSupportedException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.nodeSvc.stream.IteratorStream;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalAbstractItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

/**
 * A node built by a constructor expression during query evaluation. Constructed nodes live in
 * memory only; the transaction arguments are not used.
 * <p>
 * A node built on its own is the root of a new fragment with a locator (and document ID) of its
 * own. Nodes added to an element or document node get DeweyIDs below their parent, so the
 * structural relations and the subtree streams work as for stored nodes.
 */
public abstract class PalAbstractConstructedNode extends PalAbstractItem implements
    PalNode<PalAbstractConstructedNode> {

  /** The position of the node; null only for nodes that are no part of a tree. */
  protected XTCdeweyID deweyID;

  /** The element or document node this node belongs to, null for the root of a fragment. */
  protected PalConstructedElementNode parent;

  /** The locator of the fragment, kept by its root only. */
  private ConstructedLocator locator;

  @Override
  public abstract byte getType();

  @Override
  public abstract String getName(XTCtransaction transaction) throws DocumentException;

  @Override
  public abstract String getValue(XTCtransaction transaction) throws DocumentException;

  /**
   * Makes this node the root of a new fragment.
   */
  protected void initFragment() {
    // The locator must exist before the ID, because the root ID is derived from the locator's ID.
    this.locator = new ConstructedLocator(this);
    this.deweyID = XTCdeweyID.newRootID(locator.getID());
  }

  /**
   * Makes this node the document node of the given locator.
   */
  void initDocument(ConstructedLocator documentLocator) {
    this.locator = documentLocator;
    // The document node's ID has the document ID and no divisions, so it sits above every node of
    // the document.
    this.deweyID = new XTCdeweyID(documentLocator.getID(), new int[0]);
  }

  /**
   * Hangs this (new, childless) node below the parent with the given ID.
   */
  void attach(PalConstructedElementNode newParent, XTCdeweyID newDeweyID) {
    this.parent = newParent;
    this.deweyID = newDeweyID;
    // The locator is dropped because getLocator now reaches the new parent's fragment root. Only
    // the ID of this node is replaced, so it must have no children whose IDs would keep the old
    // prefix.
    this.locator = null;
  }

  /**
   * @return the children in document order (none unless overridden)
   */
  protected List<PalAbstractConstructedNode> getChildList() {
    // Leaf nodes share an immutable empty list; callers must only read it.
    return Collections.emptyList();
  }

  /**
   * @return the attributes (none unless overridden)
   */
  protected List<PalAbstractConstructedNode> getAttributeList() {
    return Collections.emptyList();
  }

  /**
   * @return the root of the fragment this node belongs to
   */
  protected PalAbstractConstructedNode getFragmentRoot() {
    // Walks the parent links upward, so the cost grows with the depth of the node.
    PalAbstractConstructedNode node = this;
    while (node.parent != null) {
      node = node.parent;
    }
    return node;
  }

  /**
   * Compares with == rather than equals, so two nodes with the same content are kept apart; -1
   * means the node is not in the list.
   */
  static int indexOf(List<PalAbstractConstructedNode> nodes, PalAbstractConstructedNode node) {
    for (int i = 0; i < nodes.size(); i++) {
      if (nodes.get(i) == node) {
        return i;
      }
    }
    return -1;
  }

  /*
   * Identity and relations
   */

  @Override
  public XTCdeweyID getDeweyID() {
    return deweyID;
  }

  @Override
  public Locator<PalAbstractConstructedNode> getLocator() {
    // Any node of a fragment answers with the root's locator, since attach cleared its own.
    return getFragmentRoot().locator;
  }

  @Override
  public boolean isRoot() {
    // A node not in any tree has a null ID and is never a root. The document node is ruled out by
    // its type whatever its level.
    return getType() != XTCnode.NODETYPE_DOCUMENT && deweyID != null && deweyID.level == 0;
  }

  @Override
  public boolean isAncestorOf(PalNode<?> node) {
    // Like the relations below, this depends only on the two DeweyIDs, so it works the same when
    // the other node is a stored node.
    return deweyID.isAncestorOf(node.getDeweyID());
  }

  @Override
  public boolean isAncestorOrSelfOf(PalNode<?> node) {
    return deweyID.isAncestorOrSelfOf(node.getDeweyID());
  }

  @Override
  public boolean isAttributeOf(PalNode<?> node) {
    // The node must itself be of attribute type as well as have an ID placed as attribute of the
    // other.
    return getType() == XTCnode.NODETYPE_ATTRIBUTE && deweyID.isAttributeOf(node.getDeweyID());
  }

  @Override
  public boolean isChildOf(PalNode<?> node) {
    return deweyID.isChildOf(node.getDeweyID());
  }

  @Override
  public boolean isDescendantOf(PalNode<?> node) {
    return deweyID.isDescendantOf(node.getDeweyID());
  }

  @Override
  public boolean isDescendantOrSelfOf(PalNode<?> node) {
    return deweyID.isDescendantOrSelfOf(node.getDeweyID());
  }

  @Override
  public boolean isDocumentOf(PalNode<?> node) {
    XTCdeweyID other = node.getDeweyID();
    // Only the document IDs are compared, so the document node is the document of every node
    // sharing its document ID, itself included. A node with a null ID gives false.
    return getType() == XTCnode.NODETYPE_DOCUMENT && other != null
        && deweyID.docID.equals(other.docID);
  }

  @Override
  public boolean isFollowingOf(PalNode<?> node) {
    return deweyID.isFollowingOf(node.getDeweyID());
  }

  @Override
  public boolean isFollowingSiblingOf(PalNode<?> node) {
    return deweyID.isFollowingSiblingOf(node.getDeweyID());
  }

  @Override
  public boolean isPrecedingOf(PalNode<?> node) {
    return deweyID.isPrecedingOf(node.getDeweyID());
  }

  @Override
  public boolean isPrecedingSiblingOf(PalNode<?> node) {
    return deweyID.isPrecedingSiblingOf(node.getDeweyID());
  }

  /*
   * Content
   */

  @Override
  public void setName(XTCtransaction transaction, String name)
      throws OperationNotSupportedException, DocumentException {
    // Nodes that have a name override this; the rest keep the exception.
    throw new OperationNotSupportedException("Nodes of type %s have no name to change.", getType());
  }

  @Override
  public void setValue(XTCtransaction transaction, String value)
      throws OperationNotSupportedException, DocumentException {
    throw new OperationNotSupportedException("The value of a node of type %s cannot be set.",
        getType());
  }

  /*
   * Navigation
   */

  @Override
  public PalAbstractConstructedNode getNode(XTCtransaction transaction, XTCdeweyID id)
      throws DocumentException {
    // Searches the whole fragment from its root, so the call finds any node of the fragment
    // whichever node it starts from. Each call flattens the fragment into a new list first, and it
    // returns null when no ID matches.
    for (PalAbstractConstructedNode node : getFragmentRoot().collectSubtree(
        new ArrayList<PalAbstractConstructedNode>())) {
      if (node.deweyID.equals(id)) {
        return node;
      }
    }
    return null;
  }

  @Override
  public PalAbstractConstructedNode getParent(XTCtransaction transaction) {
    return parent;
  }

  @Override
  public PalAbstractConstructedNode getFirstChild(XTCtransaction transaction) {
    List<PalAbstractConstructedNode> children = getChildList();
    return children.isEmpty() ? null : children.get(0);
  }

  @Override
  public PalAbstractConstructedNode getLastChild(XTCtransaction transaction) {
    List<PalAbstractConstructedNode> children = getChildList();
    return children.isEmpty() ? null : children.get(children.size() - 1);
  }

  @Override
  public PalAbstractConstructedNode getNextSibling(XTCtransaction transaction) {
    // A fragment root has no parent list and therefore no siblings.
    if (parent == null) {
      return null;
    }
    List<PalAbstractConstructedNode> siblings = parent.getChildList();
    int index = indexOf(siblings, this);
    // With siblings [a, b, c], b is found at 1 and c is returned; for c the index 2 plus 1 is not
    // below 3, so the result is null.
    return (index >= 0 && index + 1 < siblings.size()) ? siblings.get(index + 1) : null;
  }

  @Override
  public PalAbstractConstructedNode getPreviousSibling(XTCtransaction transaction) {
    if (parent == null) {
      return null;
    }
    List<PalAbstractConstructedNode> siblings = parent.getChildList();
    int index = indexOf(siblings, this);
    // The test index > 0 gives null both for the first child (0) and for a node not found (-1).
    return (index > 0) ? siblings.get(index - 1) : null;
  }

  @Override
  public Stream<PalAbstractConstructedNode> getChildren(XTCtransaction transaction) {
    // The list is copied, so children added or removed later do not change a stream already handed
    // out.
    return new IteratorStream<PalAbstractConstructedNode>(
        new ArrayList<PalAbstractConstructedNode>(getChildList()));
  }

  /**
   * Adds this node, its attributes and the subtrees of its children in document order.
   */
  private List<PalAbstractConstructedNode> collectSubtree(List<PalAbstractConstructedNode> nodes) {
    nodes.add(this);
    // Attributes come right after their element and before its children. An element e with
    // attribute @x and a child t gives [e, @x, t].
    nodes.addAll(getAttributeList());
    for (PalAbstractConstructedNode child : getChildList()) {
      child.collectSubtree(nodes);
    }
    return nodes;
  }

  @Override
  public Stream<PalAbstractConstructedNode> getSubtree(XTCtransaction transaction) {
    return new IteratorStream<PalAbstractConstructedNode>(
        collectSubtree(new ArrayList<PalAbstractConstructedNode>()));
  }

  /*
   * Attributes
   */

  @Override
  public PalAbstractConstructedNode getAttribute(XTCtransaction transaction, String name)
      throws DocumentException {
    for (PalAbstractConstructedNode attribute : getAttributeList()) {
      // The first attribute with an equal name wins; the element's setAttribute updates an
      // existing name in place, so names stay unique there.
      if (name.equals(attribute.getName(transaction))) {
        return attribute;
      }
    }
    return null;
  }

  @Override
  public String getAttributeValue(XTCtransaction transaction, String name)
      throws DocumentException {
    PalAbstractConstructedNode attribute = getAttribute(transaction, name);
    // Returns null both when the attribute is missing and when its value is null.
    return (attribute != null) ? attribute.getValue(transaction) : null;
  }

  @Override
  public Stream<PalAbstractConstructedNode> getAttributes(XTCtransaction transaction) {
    return new IteratorStream<PalAbstractConstructedNode>(
        new ArrayList<PalAbstractConstructedNode>(getAttributeList()));
  }

  @Override
  public PalAbstractConstructedNode setAttribute(XTCtransaction transaction, String name,
      String value) throws OperationNotSupportedException, DocumentException {
    throw new OperationNotSupportedException("Only elements have attributes.");
  }

  /*
   * Updates
   */

  private OperationNotSupportedException noChildren() {
    return new OperationNotSupportedException("Nodes of type %s have no children.", getType());
  }

  @Override
  public PalAbstractConstructedNode append(XTCtransaction transaction, byte type, String value)
      throws OperationNotSupportedException, DocumentException {
    throw noChildren();
  }

  @Override
  public PalAbstractConstructedNode append(XTCtransaction transaction, SubtreeParser parser)
      throws OperationNotSupportedException, DocumentException {
    throw noChildren();
  }

  @Override
  public PalAbstractConstructedNode append(XTCtransaction transaction, PalNode<?> node)
      throws OperationNotSupportedException, DocumentException {
    throw noChildren();
  }

  private void checkSibling() throws OperationNotSupportedException {
    // Fragment roots and attributes are in no child list, so there is no position next to them to
    // insert at.
    if (parent == null || getType() == XTCnode.NODETYPE_ATTRIBUTE) {
      throw new OperationNotSupportedException("This node has no siblings.");
    }
  }

  @Override
  public PalAbstractConstructedNode insertBefore(XTCtransaction transaction, byte type,
      String value) throws OperationNotSupportedException, DocumentException {
    checkSibling();
    // newNode rejects types that cannot be children before anything is changed.
    PalAbstractConstructedNode node = PalConstructedElementNode.newNode(type, value);
    // Inserting before this node gives the new node an ID between the previous sibling's and this
    // node's.
    parent.insertChild(node, this);
    return node;
  }

  @Override
  public PalAbstractConstructedNode insertAfter(XTCtransaction transaction, SubtreeParser parser)
      throws OperationNotSupportedException, DocumentException {
    checkSibling();
    // The next sibling is read before parsing, so every top-level node the parser yields lands in
    // order between this node and it. When this is the last child, null makes the builder append.
    ConstructedSubtreeBuilder builder = new ConstructedSubtreeBuilder(parent,
        getNextSibling(transaction));
    parser.parse(transaction, builder);
    // Null when the parser produced no top-level node.
    return builder.getFirstNode();
  }

  @Override
  public void delete(XTCtransaction transaction) throws DocumentException {
    if (parent != null) {
      // The detached node keeps its ID and subtree, and a node without a parent is left as it is.
      parent.remove(this);
      parent = null;
    }
  }

  /*
   * Item
   */

  @Override
  public boolean booleanValue() throws PalException {
    // the effective boolean value of a node is true
    return true;
  }

  /**
   * Nodes compare in document order.
   */
  @Override
  public int compareTo(PalItem other) throws PalException {
    // Only nodes can be compared, so atomic items raise PalException.
    if (!(other instanceof PalNode<?>)) {
      throw new PalException("A node cannot be compared with " + other);
    }
    // Document order is the order of the DeweyIDs.
    return deweyID.compareTo(((PalNode<?>) other).getDeweyID());
  }

  @Override
  public boolean equals(PalTuple other) throws PalException {
    // Two nodes are equal when their IDs and types match. A node whose ID is null equals only
    // itself.
    return other == this || (other instanceof PalAbstractConstructedNode
        && deweyID != null && deweyID.equals(((PalAbstractConstructedNode) other).deweyID)
        && getType() == ((PalAbstractConstructedNode) other).getType());
  }
}
