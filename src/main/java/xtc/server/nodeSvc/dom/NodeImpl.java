/*
 * Presents one stored node, identified by its DeweyID, as a read-only leaf in the W3C DOM. The
 * constructor fixes the owner document, parent, ID and node type, while the name and value stay
 * mutable. Queries about children, attributes and namespaces give empty or null answers, and tree
 * edits throw a DOMException. Sibling navigation, cloning and document-position comparison throw
 * an unchecked exception. User data goes into a map that is created on first use.
 */
package xtc.server.nodeSvc.dom;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

import xtc.server.nodeSvc.XTCdeweyID;

/**
 * A DOM node for a stored node, identified by its DeweyID. The nodes built here are leaves
 * (character data), so they have no children and no attributes; changes of the tree are not
 * supported.
 */
public class NodeImpl implements Node {

  protected final Document document;

  /**
   * Set once by the constructor and returned as is by getParentNode; this node does not appear
   * among that parent's children here.
   */
  protected final Node parent;

  protected final XTCdeweyID deweyID;

  protected final short type;

  protected String name;

  /**
   * Shared by the node-value and text-content accessors, so a write through either one shows up in
   * both getters.
   */
  protected String value;

  private Map<String, Object> userData;

  public NodeImpl(Document document, Node parent, XTCdeweyID deweyID, short type, String name, String value) {
    this.document = document;
    this.parent = parent;
    this.deweyID = deweyID;
    this.type = type;
    this.name = name;
    this.value = value;
  }

  /**
   * @return the ID of the stored node
   */
  public XTCdeweyID getDeweyID() {
    return deweyID;
  }

  @Override
  public String getNodeName() {
    return name;
  }

  @Override
  public String getNodeValue() throws DOMException {
    return value;
  }

  @Override
  public void setNodeValue(String nodeValue) throws DOMException {
    this.value = nodeValue;
  }

  @Override
  public short getNodeType() {
    return type;
  }

  @Override
  public Node getParentNode() {
    return parent;
  }

  @Override
  public NodeList getChildNodes() {
    // Builds a new empty list on each call: getLength is 0 and item returns null for any index.
    return new NodeList() {
      public Node item(int index) {
        return null;
      }

      public int getLength() {
        return 0;
      }
    };
  }

  @Override
  public Node getFirstChild() {
    return null;
  }

  @Override
  public Node getLastChild() {
    return null;
  }

  @Override
  public Node getPreviousSibling() {
    // Sibling navigation is not supported, so callers get an unchecked exception rather than null.
    throw new RuntimeException();
  }

  @Override
  public Node getNextSibling() {
    throw new RuntimeException();
  }

  @Override
  public NamedNodeMap getAttributes() {
    return null;
  }

  @Override
  public Document getOwnerDocument() {
    return document;
  }

  @Override
  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, null);
  }

  @Override
  public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
    throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, null);
  }

  @Override
  public Node removeChild(Node oldChild) throws DOMException {
    // Reports NOT_FOUND_ERR because a leaf has no child to remove, unlike the insert, replace and
    // append methods, which report HIERARCHY_REQUEST_ERR.
    throw new DOMException(DOMException.NOT_FOUND_ERR, null);
  }

  @Override
  public Node appendChild(Node newChild) throws DOMException {
    throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, null);
  }

  @Override
  public boolean hasChildNodes() {
    return false;
  }

  @Override
  public Node cloneNode(boolean deep) {
    throw new RuntimeException();
  }

  @Override
  public void normalize() {
  }

  @Override
  public boolean isSupported(String feature, String version) {
    return false;
  }

  @Override
  public String getNamespaceURI() {
    return null;
  }

  @Override
  public String getPrefix() {
    return null;
  }

  @Override
  public void setPrefix(String prefix) throws DOMException {
    throw new DOMException(DOMException.NAMESPACE_ERR, null);
  }

  @Override
  public String getLocalName() {
    // Namespaces are not handled, so the local name is the full name given to the constructor.
    return name;
  }

  @Override
  public boolean hasAttributes() {
    return false;
  }

  @Override
  public String getBaseURI() {
    return null;
  }

  @Override
  public short compareDocumentPosition(Node other) throws DOMException {
    throw new RuntimeException();
  }

  @Override
  public String getTextContent() throws DOMException {
    return value;
  }

  @Override
  public void setTextContent(String textContent) throws DOMException {
    this.value = textContent;
  }

  @Override
  public boolean isSameNode(Node other) {
    // Compares identity only, so two instances built for the same DeweyID are not the same node.
    return this == other;
  }

  @Override
  public String lookupPrefix(String namespaceURI) {
    return null;
  }

  @Override
  public boolean isDefaultNamespace(String namespaceURI) {
    return false;
  }

  @Override
  public String lookupNamespaceURI(String prefix) {
    return null;
  }

  @Override
  public boolean isEqualNode(Node arg) {
    // Compares only type, name and value with null-safe equality, not the DeweyID, parent or
    // document. For example, two text nodes with different IDs that both hold "abc" are equal.
    if (arg == null || arg.getNodeType() != type)
      return false;
    return (name == null ? arg.getNodeName() == null : name.equals(arg.getNodeName()))
        && (value == null ? arg.getNodeValue() == null : value.equals(arg.getNodeValue()));
  }

  @Override
  public Object getFeature(String feature, String version) {
    return null;
  }

  @Override
  public Object setUserData(String key, Object data, UserDataHandler handler) {
    // The map is created on the first call, and only the key and data are stored. The result is
    // the value the key held before, or null.
    if (userData == null)
      userData = new HashMap<String, Object>();
    return userData.put(key, data);
  }

  @Override
  public Object getUserData(String key) {
    // Returns null for any key until setUserData has been called.
    return (userData != null) ? userData.get(key) : null;
  }
}
