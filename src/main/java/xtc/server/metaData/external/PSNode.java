package xtc.server.metaData.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import xtc.server.metaData.pathSynopsis.PsNode;

/**
 * Detached copy of one node of a path synopsis, as handed to clients: it holds the values of the
 * node and the copies of its children, and no link to the server's synopsis.
 */
public class PSNode implements PsNode, Serializable {
	private static final long serialVersionUID = 1L;

	private final int pcr;
	private final int vocID;
	private final String name;
	private final int count;
	/**
	 * Not final because addChild sets it. A node is a root until it is added to a parent.
	 */
	private PSNode parent;
	private final List<PSNode> children = new ArrayList<PSNode>();

	public PSNode(int pcr, int vocID, String name, int count) {
		this.pcr = pcr;
		this.vocID = vocID;
		this.name = name;
		this.count = count;
	}

	/**
	 * A child added to two parents appears in both lists but keeps only the last one as its
	 * parent.
	 */
	public void addChild(PSNode child) {
		child.parent = this;
		this.children.add(child);
	}

	/**
	 * The live list is returned, so changes to it change this node.
	 */
	public List<PSNode> getChildren() {
		return this.children;
	}

	public int getPCR() {
		return this.pcr;
	}

	public int getVocID() {
		return this.vocID;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Counts the parents up to the root, for example 0 for the root and 2 for a grandchild; the
	 * cost grows with depth.
	 */
	public int getLevel() {
		return (this.parent == null) ? 0 : this.parent.getLevel() + 1;
	}

	public int getCount() {
		return this.count;
	}

	public PSNode getParent() {
		return this.parent;
	}

	@Override
	public String toString() {
		return String.format("%s(pcr=%s, vocID=%s, count=%s)", this.name, this.pcr, this.vocID, this.count);
	}
}
