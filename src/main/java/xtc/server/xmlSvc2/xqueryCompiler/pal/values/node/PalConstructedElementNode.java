package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import java.util.ArrayList;
import java.util.List;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.OperationNotSupportedException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.StreamSubtreeParser;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.taSvc.XTCtransaction;

/**
 * A constructed element node, built by an element constructor. The document node of a
 * constructed document ({@link ConstructedLocator#getDocumentNode}) is an instance too, of type
 * document and without a name.
 * <p>
 * Content added with append is copied: appending a node adds a copy of its subtree.
 */
public class PalConstructedElementNode extends PalAbstractConstructedNode {

  /**
   * Either element or document, fixed at construction, so setName and setAttribute can branch on
   * it.
   */
  private final byte type;

  private String name;

  /**
   * Each child's DeweyID lies between those of its list neighbours, because insertChild derives
   * new IDs from the neighbours at the insert position.
   */
  private final List<PalAbstractConstructedNode> children = new ArrayList<PalAbstractConstructedNode>();

  private final List<PalAbstractConstructedNode> attributes = new ArrayList<PalAbstractConstructedNode>();

  /**
   * Builds an element without content as root of a new fragment.
   */
  public PalConstructedElementNode(String name) {
    this.type = XTCnode.NODETYPE_ELEMENT;
    this.name = name;
    initFragment();
  }

  /**
   * Builds the document node of the locator.
   */
  PalConstructedElementNode(ConstructedLocator locator) {
    this.type = XTCnode.NODETYPE_DOCUMENT;
    this.name = null;
    initDocument(locator);
  }

  /**
   * Builds a new node of the given type; value is the name of an element, otherwise the content.
   */
  static PalAbstractConstructedNode newNode(byte type, String value)
      throws OperationNotSupportedException {
    // Attribute and document types fall to the default and are rejected, since neither can be a
    // child.
    switch (type) {
    case XTCnode.NODETYPE_ELEMENT:
      return new PalConstructedElementNode(value);
    case XTCnode.NODETYPE_TEXT:
    case XTCnode.NODETYPE_COMMENT:
    case XTCnode.NODETYPE_PROC_INSTR:
      return new PalConstructedTextNode(value, type);
    default:
      throw new OperationNotSupportedException("Nodes of type %s cannot be added as child.", type);
    }
  }

  @Override
  public byte getType() {
    return type;
  }

  @Override
  public String getName(XTCtransaction transaction) {
    return name;
  }

  @Override
  public void setName(XTCtransaction transaction, String name)
      throws OperationNotSupportedException, DocumentException {
    if (type != XTCnode.NODETYPE_ELEMENT) {
      super.setName(transaction, name);
    }
    this.name = name;
  }

  /**
   * @return the string value: the text of all descendant text nodes in document order
   */
  @Override
  public String getValue(XTCtransaction transaction) throws DocumentException {
    StringBuilder value = new StringBuilder();
    appendText(value);
    return value.toString();
  }

  /**
   * Only text children contribute: comments and processing instructions are skipped, element
   * children recurse, and attributes are never read. A text child "x", a comment and an element
   * holding "y" give "xy".
   */
  private void appendText(StringBuilder value) {
    for (PalAbstractConstructedNode child : children) {
      if (child instanceof PalConstructedElementNode) {
        ((PalConstructedElementNode) child).appendText(value);
      } else if (child.getType() == XTCnode.NODETYPE_TEXT) {
        value.append(((PalConstructedTextNode) child).value);
      }
    }
  }

  @Override
  protected List<PalAbstractConstructedNode> getChildList() {
    return children;
  }

  @Override
  protected List<PalAbstractConstructedNode> getAttributeList() {
    return attributes;
  }

  /**
   * Adds a new node without content as child before the given child (at the end if null).
   */
  void insertChild(PalAbstractConstructedNode child, PalAbstractConstructedNode before) {
    // The new ID must sort between its neighbours. Without siblings it is a fresh child ID of this
    // node; otherwise newBetween gets the left and right IDs, null at an open end.
    int index = (before == null) ? children.size() : indexOf(children, before);
    XTCdeweyID left = (index > 0) ? children.get(index - 1).deweyID : null;
    XTCdeweyID right = (index < children.size()) ? children.get(index).deweyID : null;
    XTCdeweyID childID = (left == null && right == null) ? deweyID.getNewChildID()
        : XTCdeweyID.newBetween(left, right);
    child.attach(this, childID);
    // Added only after the ID was derived, so index still pointed at the right neighbour while
    // computing it.
    children.add(index, child);
  }

  /**
   * Removes a child or attribute.
   */
  void remove(PalAbstractConstructedNode node) {
    // Children are searched first, then attributes. A node found in neither list is ignored.
    int index = indexOf(children, node);
    if (index >= 0) {
      children.remove(index);
    } else {
      index = indexOf(attributes, node);
      if (index >= 0) {
        attributes.remove(index);
      }
    }
  }

  /**
   * Sets the value of the attribute with the given name; adds the attribute if there is none.
   */
  @Override
  public PalAbstractConstructedNode setAttribute(XTCtransaction transaction, String name,
      String value) throws OperationNotSupportedException, DocumentException {
    if (type != XTCnode.NODETYPE_ELEMENT) {
      return super.setAttribute(transaction, name, value);
    }
    // An existing attribute of that name keeps its node and DeweyID; only its value changes.
    PalAbstractConstructedNode attribute = getAttribute(transaction, name);
    if (attribute != null) {
      attribute.setValue(transaction, value);
      return attribute;
    }
    attribute = new PalConstructedAttributeNode(name, value);
    // New attributes always go after the last one, so the list keeps insertion order and their IDs
    // ascend along it.
    XTCdeweyID attributeID = attributes.isEmpty() ? deweyID.getNewAttributeID()
        : XTCdeweyID.newBetween(attributes.get(attributes.size() - 1).deweyID, null);
    attribute.attach(this, attributeID);
    attributes.add(attribute);
    return attribute;
  }

  /**
   * Adds a copy of the attribute node.
   */
  public PalAbstractConstructedNode setAttribute(XTCtransaction transaction, PalNode<?> attribute)
      throws OperationNotSupportedException, DocumentException {
    // Only name and value are read. The argument itself is never attached, and an attribute of the
    // same name here is overwritten.
    return setAttribute(transaction, attribute.getName(transaction),
        attribute.getValue(transaction));
  }

  /**
   * Appends a new last child of the given type; value is the name of an element, otherwise the
   * content.
   */
  @Override
  public PalAbstractConstructedNode append(XTCtransaction transaction, byte type, String value)
      throws OperationNotSupportedException, DocumentException {
    // The node is built detached as the root of its own fragment, then moved under this element by
    // insertChild.
    PalAbstractConstructedNode node = newNode(type, value);
    insertChild(node, null);
    return node;
  }

  @Override
  public PalAbstractConstructedNode append(XTCtransaction transaction, SubtreeParser parser)
      throws OperationNotSupportedException, DocumentException {
    // The parser drives the builder, which adds what it reads under this element. The first node
    // built is returned.
    ConstructedSubtreeBuilder builder = new ConstructedSubtreeBuilder(this, null);
    parser.parse(transaction, builder);
    return builder.getFirstNode();
  }

  /**
   * Appends a copy of the node's subtree; the children of a document node, an attribute node
   * becomes an attribute.
   */
  @Override
  public PalAbstractConstructedNode append(XTCtransaction transaction, PalNode<?> node)
      throws OperationNotSupportedException, DocumentException {
    // The node is read through its subtree stream, so stored and constructed nodes are copied the
    // same way.
    return append(transaction, new StreamSubtreeParser(node.getSubtree(transaction)));
  }

  /**
   * @return the string value
   */
  @Override
  public String toString() {
    // Same text as getValue, without needing a transaction.
    StringBuilder value = new StringBuilder();
    appendText(value);
    return value.toString();
  }
}
