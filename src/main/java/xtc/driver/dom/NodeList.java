package xtc.driver.dom;

import java.util.ArrayList;
import java.util.List;

import xtc.driver.XTCnode;

/**
 * Respresents a list of children of a xtc node.
 */
public class NodeList implements org.w3c.dom.NodeList {
	
	/** Node list itself. */
	private List<org.w3c.dom.Node> nodeList = null;
	
	/** Create empty dom node list. */
	public NodeList() {
		nodeList = new ArrayList<org.w3c.dom.Node>();
	}
	
	/** Creates a dom node list from a xtc node list. */
	public NodeList(org.w3c.dom.Node parent, List<XTCnode> children) {
		// One DOM node is created per xtc child, in server order; children of unmapped types
		// appear as null entries.
		nodeList = new ArrayList<org.w3c.dom.Node>(children.size());
		Node parentNode = (Node) parent;
		for (XTCnode child : children) {
			nodeList.add(parentNode.createDomNode(child));
		}
	}

	/** Length of this list. */
	@Override
	public int getLength() {
		return nodeList.size();
	}

	/** Returns the node at the specified index. */
	@Override
	public org.w3c.dom.Node item(int index) {
		// An out-of-range index returns null as the DOM interface describes.
		if (index < 0 || index >= nodeList.size()) {
			return null;
		}
		return nodeList.get(index);
	}
	
	/** Adds the given node to this node list. */
	public void add(org.w3c.dom.Node node) {
		nodeList.add(node);
	}
}
