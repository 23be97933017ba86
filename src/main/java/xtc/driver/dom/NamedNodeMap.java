/*
 * NamedNodeMap holds a snapshot of an element's attributes, converted to DOM nodes once when the
 * map is built, so later changes on the server are not seen through it. Lookups by index and by
 * name work on that list; the methods that would change the map or need namespaces throw a
 * DOMException with code -1.
 */
package xtc.driver.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;

import xtc.driver.XTCnode;

/**
 * The attributes of an element, as read from the server.
 */
public class NamedNodeMap implements org.w3c.dom.NamedNodeMap {

	/** The attribute nodes. */
	private final List<org.w3c.dom.Node> nodes;

	/** Creates an empty map. */
	public NamedNodeMap() {
		// With this constructor getLength is 0 and every lookup returns null.
		nodes = new ArrayList<org.w3c.dom.Node>();
	}

	/** Creates the map of the given attributes of the owner element. */
	public NamedNodeMap(Node owner, List<XTCnode> attributes) {
		// The list is presized, and each stored attribute is converted through the owner's
		// createDomNode, keeping the order of the given list.
		nodes = new ArrayList<org.w3c.dom.Node>(attributes.size());
		for (XTCnode attribute : attributes) {
			nodes.add(owner.createDomNode(attribute));
		}
	}

	@Override
	public int getLength() {
		return nodes.size();
	}

	@Override
	public org.w3c.dom.Node item(int index) {
		// An out-of-range index, negative or too large, yields null rather than an exception; with
		// 3 attributes, item(3) and item(-1) both return null.
		return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
	}

	@Override
	public org.w3c.dom.Node getNamedItem(String name) {
		// A linear scan in list order; if two nodes share a name, the first wins, and a null name
		// matches nothing.
		for (org.w3c.dom.Node node : nodes) {
			if (node.getNodeName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	@Override
	public org.w3c.dom.Node getNamedItemNS(String namespaceURI, String localName) throws DOMException {
		throw new DOMException((short) -1, "NamedNodeMap [getNamedItemNS]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Node removeNamedItem(String name) throws DOMException {
		throw new DOMException((short) -1, "NamedNodeMap [removeNamedItem]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
		throw new DOMException((short) -1, "NamedNodeMap [removeNamedItemNS]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Node setNamedItem(org.w3c.dom.Node arg) throws DOMException {
		throw new DOMException((short) -1, "NamedNodeMap [setNamedItem]: Not implemented yet.");
	}

	@Override
	public org.w3c.dom.Node setNamedItemNS(org.w3c.dom.Node arg) throws DOMException {
		throw new DOMException((short) -1, "NamedNodeMap [setNamedItemNS]: Not implemented yet.");
	}
}
