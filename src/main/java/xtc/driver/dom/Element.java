/*
 * Element backs a DOM element with remote calls on its RemoteDocument, always addressing the
 * stored node by its Dewey ID. Every attribute read goes through fetchAttribute, which asks the
 * server anew on each call, so results reflect the stored state rather than a local copy. Writes
 * go to document.setAttribute and deletes to document.delete. Any RemoteException is rethrown as a
 * DOMException with code -1 and a message naming the method. The namespace, id-attribute,
 * schema-type and tag-search methods throw a DOMException of the same form instead of reaching the
 * server.
 */
package xtc.driver.dom;

import java.rmi.RemoteException;

import org.w3c.dom.DOMException;
import org.w3c.dom.TypeInfo;

import xtc.driver.XTCnode;

/**
 * A stored element; its attributes are read and written on the server.
 */
public class Element extends Node implements org.w3c.dom.Element {

	/** Creates the element for the given xtc node. */
	public Element(RemoteDocument document, XTCnode node) {
		super(document, node);
	}

	@Override
	public String getTagName() {
		// The tag name is the name held by the xtc node, with no namespace handling.
		return node.getName();
	}

	/** Returns the value of the named attribute, or "" if there is none. */
	@Override
	public String getAttribute(String name) {
		// A missing attribute and one whose stored value is null both yield "", so callers cannot
		// tell them apart here; use hasAttribute for that.
		XTCnode attribute = fetchAttribute(name);
		return (attribute == null || attribute.getValue() == null) ? "" : attribute.getValue();
	}

	@Override
	public org.w3c.dom.Attr getAttributeNode(String name) {
		XTCnode attribute = fetchAttribute(name);
		// A new Attr wrapper is built on every call, so two calls for the same name return
		// distinct objects over the same stored node.
		return (attribute == null) ? null : new Attr(document, attribute);
	}

	@Override
	public boolean hasAttribute(String name) {
		// Costs one remote lookup per call; nothing is cached between calls.
		return fetchAttribute(name) != null;
	}

	@Override
	public boolean hasAttributes() {
		// True only when the attribute map holds at least one entry, so the map is built just to
		// test for emptiness.
		return getAttributes().getLength() > 0;
	}

	/** Sets the named attribute, creating it if it does not exist. */
	@Override
	public void setAttribute(String name, String value) throws DOMException {
		try {
			// Whether the attribute is created or replaced is left to the server; the element is
			// identified only by its Dewey ID.
			document.setAttribute(node.getDeweyID(), name, value);
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Element [setAttribute]: " + re.getMessage());
		}
	}

	@Override
	public void removeAttribute(String name) throws DOMException {
		// Looking the attribute up first means removing a name that is not present makes no delete
		// call and is a silent no-op.
		XTCnode attribute = fetchAttribute(name);
		if (attribute != null) {
			try {
				// The attribute is deleted as a node of its own, by its own Dewey ID, not the
				// element's.
				document.delete(attribute.getDeweyID());
			} catch (RemoteException re) {
				throw new DOMException((short) -1, "Element [removeAttribute]: " + re.getMessage());
			}
		}
	}

	/**
	 * Returns null when the server has no attribute of that name. A remote failure is reported as
	 * getAttribute even when removeAttribute, hasAttribute or getAttributeNode triggered it.
	 */
	private XTCnode fetchAttribute(String name) {
		try {
			return document.getAttribute(node.getDeweyID(), name);
		} catch (RemoteException re) {
			throw new DOMException((short) -1, "Element [getAttribute]: " + re.getMessage());
		}
	}

	@Override
	public org.w3c.dom.Attr setAttributeNode(org.w3c.dom.Attr newAttr) throws DOMException {
		// Only the name and value are copied to the server, so the passed Attr stays detached;
		// null is returned whether or not an attribute was replaced.
		setAttribute(newAttr.getName(), newAttr.getValue());
		return null;
	}

	@Override
	public org.w3c.dom.Attr removeAttributeNode(org.w3c.dom.Attr oldAttr) throws DOMException {
		// Removal is by name alone, and the argument itself is returned unchanged.
		removeAttribute(oldAttr.getName());
		return oldAttr;
	}

	@Override
	public org.w3c.dom.NodeList getElementsByTagName(String name) {
		throw new DOMException((short) -1, "Element [getElementsByTagName]: Not implemented yet.");
	}

	@Override
	public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
		throw new DOMException((short) -1, "Element [getAttributeNS]: Not implemented yet.");
	}

	@Override
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
		throw new DOMException((short) -1, "Element [setAttributeNS]: Not implemented yet.");
	}

	@Override
	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
		throw new DOMException((short) -1, "Element [removeAttributeNS]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
		throw new DOMException((short) -1, "Element [getAttributeNodeNS]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Attr setAttributeNodeNS(org.w3c.dom.Attr newAttr) throws DOMException {
		throw new DOMException((short) -1, "Element [setAttributeNodeNS]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.NodeList getElementsByTagNameNS(String namespaceURI, String localName) throws DOMException {
		throw new DOMException((short) -1, "Element [getElementsByTagNameNS]: Not implemented yet.");
	}

	@Override
	public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
		throw new DOMException((short) -1, "Element [hasAttributeNS]: Not implemented yet.");
	}

	@Override
	public TypeInfo getSchemaTypeInfo() {
		throw new DOMException((short) -1, "Element [getSchemaTypeInfo]: Not implemented yet.");
	}

	@Override
	public void setIdAttribute(String name, boolean isId) throws DOMException {
		throw new DOMException((short) -1, "Element [setIdAttribute]: Not implemented yet.");
	}

	@Override
	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
		throw new DOMException((short) -1, "Element [setIdAttributeNS]: Not implemented yet.");
	}

	@Override
	public void setIdAttributeNode(org.w3c.dom.Attr idAttr, boolean isId) throws DOMException {
		throw new DOMException((short) -1, "Element [setIdAttributeNode]: Not implemented yet.");
	}
}
