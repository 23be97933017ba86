/*
 * Wraps one node of a remote XTC document as a W3C DOM node, reaching the server through the
 * RemoteDocument stub. Each navigation or update sends the wrapped node's Dewey ID to that
 * document and turns the returned XTCnode back into an Element, Attr or Text through
 * createDomNode. Any RemoteException is rethrown as a DOMException with code -1. The document
 * reference is fixed at construction, while the wrapped XTCnode is replaced after setNodeValue.
 * Many DOM methods only throw a DOMException saying they are not implemented.
 */
package xtc.driver.dom;

import java.rmi.RemoteException;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.UserDataHandler;

import xtc.driver.DocID;
import xtc.driver.XTCdeweyID;
import xtc.driver.XTCnode;

/**
 * The XTC DOM Node.
 */
public class Node implements org.w3c.dom.Node {
	
	/** Node type definitions. */
	public static final byte NODETYPE_ELEMENT = 0;
	public static final byte NODETYPE_ATTRIBUTE = 1;
	public static final byte NODETYPE_TEXT = 2;
	public static final byte NODETYPE_DOCUMENT = 3;
	/**
	 * These byte codes are what XTCnode.getType returns and what appendChild and insertBefore send
	 * to the server; createDomNode and getDomNodeType map only the element, attribute and text
	 * codes, so document and blob nodes get null or -1 there.
	 */
	public static final byte NODETYPE_BLOB = 4;

	/** XTC document containing this node. */
	protected final RemoteDocument document;
	/** The xtc node. */
	protected XTCnode node;
	
	/** Creates a new node and sets the xtc node. */
	Node(RemoteDocument document, XTCnode node) {
		// The constructor is package-private, so wrappers are created inside this package, for
		// example by createDomNode through the Element, Attr and Text subclasses.
		this.document = document;
		this.node = node;
	}
	
	/** Returns the remote document this node is stored. */
	public RemoteDocument getRemoteDocument() {
		return document;
	}
	
	/**
	 * Appends an element or text node as the last child of this node.
	 * Other node types are not appended and yield null.
	 * Note that this is an XTC object which uses RMI/stub technology.
	 */
	@Override
	public org.w3c.dom.Node appendChild(org.w3c.dom.Node child) throws DOMException {
		try {
			// Stays null for any child type other than element or text, so nothing is sent to the
			// server and createDomNode returns null.
			XTCnode cnode = null;
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Only the child's name is sent, so its attributes and children are not carried
				// over; the result is a new wrapper for the server-side node, not the argument.
				cnode = document.appendChild(node.getDeweyID(), NODETYPE_ELEMENT, child.getNodeName());
			} else if (child.getNodeType() == Node.TEXT_NODE) {
				// A text child contributes only its value.
				cnode = document.appendChild(node.getDeweyID(), NODETYPE_TEXT, child.getNodeValue());
			}
			return createDomNode(cnode);
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Node [appendChild]: "+re.getMessage());
		}
	}
	
	/**
	 * Note that this is an XTC object which uses RMI/stub technology.
	 */
	@Override
	public org.w3c.dom.Node cloneNode(boolean deep) throws DOMException {
		throw new DOMException((short) -1, "Node [cloneNode]: Not implemented yet.");
	}
	
	/**
	 * Compares the position of the specified node with this node by
	 * comparing their dewey ids.
	 */
	@Override
	public short compareDocumentPosition(org.w3c.dom.Node other) throws DOMException {
		// The order of the two Dewey IDs gives the preceding or following flag, an ancestor also
		// the containment flag. Casting other to Node means a foreign DOM node fails with
		// ClassCastException.
		XTCdeweyID self = this.node.getDeweyID(), id = ((Node) other).node.getDeweyID();
		int cmp = self.compareTo(id);
		// Equal Dewey IDs mean the same node, for which the DOM result is 0.
		if (cmp == 0) return 0;
		// Example with the DOM constants: when this node is an ancestor of other, the result is
		// CONTAINED_BY 16 plus FOLLOWING 4, i.e. 20; the reverse case gives CONTAINS 8 plus
		// PRECEDING 2, i.e. 10.
		if (self.isAncestorOf(id)) return (short) (Node.DOCUMENT_POSITION_CONTAINED_BY | Node.DOCUMENT_POSITION_FOLLOWING);
		if (id.isAncestorOf(self)) return (short) (Node.DOCUMENT_POSITION_CONTAINS | Node.DOCUMENT_POSITION_PRECEDING);
		// Unrelated nodes are ranked by compareTo alone, so the DISCONNECTED flag is never
		// returned.
		return cmp < 0 ? Node.DOCUMENT_POSITION_FOLLOWING : Node.DOCUMENT_POSITION_PRECEDING;
	}
	
	/**
	 * Note that this is an XTC object which uses RMI/stub technology.
	 */
	@Override
	public org.w3c.dom.NamedNodeMap getAttributes() throws DOMException {
		// Only element nodes have attributes here; other types get an empty map without a remote
		// call.
		if (node.getType() != NODETYPE_ELEMENT) {
			return new NamedNodeMap();
		}
		try {
			// All attribute nodes come back in one remote call and are wrapped with this node as
			// their owner.
			List<XTCnode> children = document.getAttributes(node.getDeweyID());
			return new NamedNodeMap(this, children);
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Node [getAttributes]: "+re.getMessage());
		}
	}

	@Override
	public String getBaseURI() {
		throw new DOMException((short) -1, "Node [getBaseURI]: Not implemented yet.");
	}

	/**
	 * Note that this is an XTC object which uses RMI/stub technology.
	 */
	@Override
	public org.w3c.dom.NodeList getChildNodes() throws DOMException {
		// Only elements and the document node can have children; text and attribute nodes get an
		// empty list without a remote call.
		if (node.getType() != NODETYPE_ELEMENT && node.getType() != NODETYPE_DOCUMENT) {
			return new NodeList();
		}
		try {
			// NodeList copies the wrapped children into its own ArrayList, so the result is a
			// snapshot that does not follow later inserts or deletes.
			List<XTCnode> children = document.getChildren(node.getDeweyID());
			return new NodeList(this, children);
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Node [getChildNodes]: "+re.getMessage());
		}
	}

	@Override
	public String getFeature(String feature, String version) {
		throw new DOMException((short) -1, "Node [getFeature]: Not implemented yet.");
	}

	/**
	 * Note that this is an XTC object which uses RMI/stub technology.
	 */
	@Override
	public org.w3c.dom.Node getFirstChild() throws DOMException {
		// Same restriction as getChildNodes, but the result is null instead of an empty list.
		if (node.getType() != NODETYPE_ELEMENT && node.getType() != NODETYPE_DOCUMENT) {
			return null;
		}
		try {
			// createDomNode turns a null result, or a child of a type it does not map, into null.
			return createDomNode(document.getFirstChild(node.getDeweyID()));
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Node [getFirstChild]: "+re.getMessage());
		}
	}

	/**
	 * Note that this is an XTC object which uses RMI/stub technology.
	 */
	@Override
	public org.w3c.dom.Node getLastChild() throws DOMException {
		if (node.getType() != NODETYPE_ELEMENT && node.getType() != NODETYPE_DOCUMENT) {
			return null;
		}
		try {
			return createDomNode(document.getLastChild(node.getDeweyID()));
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Node [getLastChild]: "+re.getMessage());
		}
	}
	
	@Override
	public String getLocalName() throws DOMException {
		throw new DOMException((short) -1, "Node [getLocalName]: Not implemented yet.");
	}

	@Override
	public String getNamespaceURI() throws DOMException {
		throw new DOMException((short) -1, "Node [getNamespaceURI]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Node getNextSibling() throws DOMException {
		// Sibling navigation is only done for element and text nodes; attributes and the document
		// node get null.
		if (node.getType() != NODETYPE_ELEMENT && node.getType() != NODETYPE_TEXT) {
			return null;
		}
		try {
			return createDomNode(document.getNextSibling(node.getDeweyID()));
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Node [getNextSibling]: "+re.getMessage());
		}
	}

	@Override
	public String getNodeName() throws DOMException {
		// The document node reports a null name.
		if (node.getType() == NODETYPE_DOCUMENT)
			return null;
		return node.getName();
	}

	@Override
	public short getNodeType() throws DOMException {
		// Element, attribute and text codes map to the DOM constants; any other code maps to -1.
		return getDomNodeType(node.getType());
	}
	
	@Override
	public String getNodeValue() throws DOMException {
		// Only text and document nodes expose a value in this class; elements and attributes get
		// null here.
		if (node.getType() != NODETYPE_TEXT && node.getType() != NODETYPE_DOCUMENT) {
			return null;
		}
		return node.getValue();
	}
	
	@Override
	public org.w3c.dom.Document getOwnerDocument() throws DOMException {
		Document doc = null;
		DocID docID = null;
		// A null wrapped node has no Dewey ID to take a document ID from, so it is reported as a
		// DOMException rather than a NullPointerException.
		if (node != null) {
			docID = node.getDeweyID().getDocID();
			// Each call builds a new Document from the shared remote reference and the DocID
			// inside this node's Dewey ID.
			doc = new Document(document, docID);
		} else {
			throw new DOMException((short) -1,
					"Node [getOwnerDocument]: Internal node name and value is null.");
		}
		return doc;
	}
	
	/**
	 * Note that this is an XTC object which uses RMI/stub technology.
	 */
	@Override
	public org.w3c.dom.Node getParentNode() throws DOMException {
		// Parents are only fetched for element and text nodes, so attributes and the document node
		// get null.
		if (node.getType() != NODETYPE_ELEMENT && node.getType() != NODETYPE_TEXT) {
			return null;
		}
		try {
			return createDomNode(document.getParent(node.getDeweyID()));
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Node [getParentNode]: "+re.getMessage());
		}
	}

	@Override
	public String getPrefix() throws DOMException {
		if (node.getType() != NODETYPE_ELEMENT)
			return null;
		// The prefix is cut from the qualified element name. For example, "xs:element" has its
		// colon at index 2 and gives "xs", while "item" has no colon and gives null.
		String name = getNodeName();
		int idx = name.indexOf(':');
		if (idx < 0)
			return null;
		return name.substring(0, idx);
	}

	@Override
	public org.w3c.dom.Node getPreviousSibling() throws DOMException {
		if (node.getType() != NODETYPE_ELEMENT && node.getType() != NODETYPE_TEXT) {
			return null;
		}
		try {
			return createDomNode(document.getPrevSibling(node.getDeweyID()));
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Node [getPrevSibling]: "+re.getMessage());
		}
	}

	@Override
	public String getTextContent() throws DOMException {
		throw new DOMException((short) -1, "Node [getTextContent]: Not implemented yet.");
	}
	
	@Override
	public Object getUserData(String key) throws DOMException {
		throw new DOMException((short) -1, "Node [getUserData]: Not implemented yet.");
	}

	@Override
	public boolean hasAttributes() throws DOMException {
		throw new DOMException((short) -1, "Node [hasAttributes]: Not implemented yet.");
	}

	@Override
	public boolean hasChildNodes() throws DOMException {
		throw new DOMException((short) -1, "Node [hasChildNodes]: Not implemented yet.");
	}

	/**
	 * Note that this is an XTC object which uses RMI/stub technology.
	 */
	@Override
	public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) throws DOMException {
		// A null refChild means insertion at the end, so the call becomes appendChild.
		if (refChild == null) {
			return appendChild(newChild);
		}
		// refChild must be a direct child, meaning its parent Dewey ID has to equal this node's
		// ID; a refChild that is not an XTC Node fails the cast.
		if (((Node) refChild).node.getDeweyID().getParentDeweyID().compareTo(node.getDeweyID()) != 0) {
			throw new DOMException((short) -1, "Node [insertBefore]: " +
					"The refChild node is not a child node of this node.");
		}
		if (document == null) {
			throw new DOMException((short) -1, "Node [appendChild]: Connection lost.");
		}
		// Unlike appendChild, an unsupported child type is rejected with an exception instead of
		// yielding null.
		if (newChild.getNodeType() != Node.ELEMENT_NODE && newChild.getNodeType() != Node.TEXT_NODE) {
			throw new DOMException((short) -1, "Node [insertBefore]: Only element or text nodes can be inserted before.");
		}
		try {
			XTCnode cnode = null;
			if (newChild.getNodeType() == Node.ELEMENT_NODE) {
				// The position is given only by refChild's Dewey ID; the new node's ID is assigned
				// by the server.
				cnode = document.insertBefore(((Node) refChild).node.getDeweyID(), NODETYPE_ELEMENT, newChild.getNodeName());
			} else if (newChild.getNodeType() == Node.TEXT_NODE) {
				cnode = document.insertBefore(((Node) refChild).node.getDeweyID(), NODETYPE_TEXT, newChild.getNodeValue());
			}
			// A null remote result gives null without calling createDomNode.
			if (cnode == null) return null;
			return createDomNode(cnode);
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Node [insertBefore]: "+re.getMessage());
		}
	}

	@Override
	public boolean isDefaultNamespace(String namespaceURI) throws DOMException {
		throw new DOMException((short) -1, "Node [isDefaultNamespace]: Not implemented yet.");
	}

	@Override
	public boolean isEqualNode(org.w3c.dom.Node other) throws DOMException {
		throw new DOMException((short) -1, "Node [isEqualNode]: Not implemented yet.");
	}

	@Override
	public boolean isSameNode(org.w3c.dom.Node other) throws DOMException {
		// Identity is decided by Dewey ID, so two separate wrappers of the same stored node are
		// the same node; a foreign DOM node fails the cast.
		if (node.getDeweyID().compareTo(((Node) other).node.getDeweyID()) == 0) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSupported(String feature, String version) throws DOMException {
		throw new DOMException((short) -1, "Node [isSupported]: Not implemented yet.");
	}

	@Override
	public String lookupNamespaceURI(String prefix) throws DOMException {
		throw new DOMException((short) -1, "Node [lookupNamespaceURI]: Not implemented yet.");
	}

	@Override
	public String lookupPrefix(String namespaceURI) throws DOMException {
		throw new DOMException((short) -1, "Node [lookupPrefix]: Not implemented yet.");
	}

	@Override
	public void normalize() throws DOMException {
		throw new DOMException((short) -1, "Node [normalize]: Not implemented yet.");
	}

	/**
	 * Note that this is an XTC object which uses RMI/stub technology.
	 */
	@Override
	public org.w3c.dom.Node removeChild(org.w3c.dom.Node child) throws DOMException {
		try {
			// The local variable hides the field, which is why the wrapped node is read as
			// node.node.
			Node node = this;
			Node cld = (Node) child;
			// Only a direct child may be removed, and this is checked before anything is deleted
			// remotely.
			if (!node.node.getDeweyID().isParentOf(cld.node.getDeweyID())) {
				throw new DOMException((short) -1, String.format("%s is not a child node.", child));
			}
			// The stored node is deleted, but the returned child wrapper still holds its XTCnode.
			document.delete(cld.node.getDeweyID());
			return child;
		} catch (Exception e) {
			throw new DOMException((short) -1, "Node [removeChild]: "+e.getMessage());
		}
	}

	@Override
	public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild) throws DOMException {
		throw new DOMException((short) -1, "Node [replaceChild]: Not implemented yet.");
	}

	/**
	 * Note that this is an XTC object which uses RMI/stub technology.
	 */
	@Override
	public void setNodeValue(String value) throws DOMException {
		// Only text and attribute nodes take a value; any other type fails with
		// NO_DATA_ALLOWED_ERR before any remote call.
		if (node.getType() != NODETYPE_TEXT && node.getType() != NODETYPE_ATTRIBUTE) {
			throw new DOMException(DOMException.NO_DATA_ALLOWED_ERR, "Node [setNodeValue]: Only allowed for attribute, or text nodes.");
		}
		try {
			document.setValue(node.getDeweyID(), value);
			// The node is fetched again after the update, so getNodeValue and toString read the
			// stored value; swapping the two calls would keep the old one.
			node = document.getNode(node.getDeweyID());
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Node [setNodeValue]: "+re.getMessage());
		}
	}

	@Override
	public void setPrefix(String prefix) throws DOMException {
		throw new DOMException((short) -1, "Node [setPrefix]: Not implemented yet.");
	}

	@Override
	public void setTextContent(String textContent) throws DOMException {
		throw new DOMException((short) -1, "Node [setTextContent]: Not implemented yet.");
	}

	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) throws DOMException {
		throw new DOMException((short) -1, "Node [setUserData]: Not implemented yet.");
	}
	
	/** Converts the given xtc node into the appropriate DOM node. */
	public org.w3c.dom.Node createDomNode(XTCnode node) {
		// A null input gives null, which lets the navigation methods pass on the absence of a node
		// unchanged.
		if (node == null) return null;
		if (node.getType() == NODETYPE_ELEMENT) {
			return new Element(document, node);
		} else if (node.getType() == NODETYPE_ATTRIBUTE) {
			return new Attr(document, node);
		} else if (node.getType() == NODETYPE_TEXT) {
			return new Text(document, node);
		}
		// Document, blob and any other type codes give null.
		return null;
	}
	
	/** Converts the xtc node type into the appropriate dom node type. */
	private short getDomNodeType(int xtcNodeType) {
		// The int parameter takes the byte type codes widened.
		if (xtcNodeType == NODETYPE_ELEMENT) {
			return Node.ELEMENT_NODE;
		} else if (xtcNodeType == NODETYPE_ATTRIBUTE) {
			return Node.ATTRIBUTE_NODE;
		} else if (xtcNodeType == NODETYPE_TEXT) {
			return Node.TEXT_NODE;
		} else {
			return -1;
		}
	}
	
	/** Converts this node object into an appropriate string representation. */
	@Override
	public String toString() {
		// The node name followed by a space is used when one is set; without a wrapped node the
		// interface name is returned.
		if (node != null) {
			return node.getName() != null ? node.getName() + " " :
				(" " + node.getValue() != null ? node.getValue() + " " : "  (" + node.getDeweyID() + ")");
		} else {
			return "org.w3c.dom.Node";
		}
	}
	
	/** Returns the underlying xtc node. */
	public XTCnode getXTCnode() {
		// Returns the live field, which setNodeValue replaces, so callers holding an earlier
		// result keep the previous XTCnode.
		return node;
	}
	
	/**
	 * Does nothing.
	 */
	public void close() {
	}
}
