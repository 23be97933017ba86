package xtc.server.metaData.pathSynopsis.manager;

import xtc.server.metaData.pathSynopsis.PsNode;

/**
 * A node of a path synopsis: one distinct path of element and attribute names from a root. Besides
 * its name and place it counts the document nodes on this path, the average length of their
 * content and the number of updates on them.
 */
public class PathSynopsisNode implements PsNode {

	private static final PathSynopsisNode[] NO_CHILDREN = new PathSynopsisNode[0];

	private final int pcr;
	private final String name;
	private final int vocID;
	private final byte nodeType;
	private final PathSynopsisNode parent;
	private final int level;
	private int count;
	private double avgCntLength;
	private int updateCount;
	/**
	 * addChild replaces the array rather than changing it, so an array from getChildren stays
	 * valid while children are added.
	 */
	private PathSynopsisNode[] children = NO_CHILDREN;

	PathSynopsisNode(int pcr, String name, int vocID, byte nodeType, PathSynopsisNode parent, int count) {
		this.pcr = pcr;
		this.name = name;
		this.vocID = vocID;
		this.nodeType = nodeType;
		this.parent = parent;
		// Roots are at level 0; each child is one below its parent.
		this.level = (parent == null) ? 0 : parent.level + 1;
		this.count = count;
	}

	public int getPCR() {
		return pcr;
	}

	public int getVocID() {
		return vocID;
	}

	public String getName() {
		return name;
	}

	public int getLevel() {
		return level;
	}

	public synchronized int getCount() {
		return count;
	}

	public PathSynopsisNode getParent() {
		return parent;
	}

	/**
	 * @return {@link PathSynopsisMgr#NODETYPE_ATTRIBUTE} or {@link PathSynopsisMgr#NODETYPE_ELEMENT}
	 */
	public byte getNodeType() {
		return nodeType;
	}

	public synchronized double getAvgCntLength() {
		return avgCntLength;
	}

	public synchronized void setAvgCntLength(double avgCntLength) {
		this.avgCntLength = avgCntLength;
	}

	public synchronized int getUpdateCount() {
		return updateCount;
	}

	public synchronized void increaseUpdateCount(int updates) {
		this.updateCount += updates;
	}

	/**
	 * Adds (or with a negative delta removes) document nodes of the given content length to the
	 * count and keeps the average content length in step.
	 */
	public synchronized void increaseCount(int delta, int length) {
		// Example: count 4 with average 10, plus delta 2 of length 16, gives total 72, count 6 and
		// average 12.
		double total = avgCntLength * count + delta * (double) length;
		count += delta;
		// Falls to 0 once the count is 0 or below, rather than dividing by it.
		avgCntLength = (count > 0) ? total / count : 0;
	}

	/**
	 * @return the children in the order of their PCRs
	 */
	public synchronized PathSynopsisNode[] getChildren() {
		return children;
	}

	/**
	 * @return the child with the given vocabulary ID and node type, or null
	 */
	public synchronized PathSynopsisNode getChild(int vocID, byte nodeType) {
		for (PathSynopsisNode child : children) {
			// Vocabulary ID and type together identify a child, so an element and an attribute
			// with the same ID are different children.
			if ((child.vocID == vocID) && (child.nodeType == nodeType)) {
				return child;
			}
		}
		return null;
	}

	synchronized void addChild(PathSynopsisNode child) {
		PathSynopsisNode[] newChildren = new PathSynopsisNode[children.length + 1];
		System.arraycopy(children, 0, newChildren, 0, children.length);
		newChildren[children.length] = child;
		children = newChildren;
	}

	public boolean isAttribute() {
		return nodeType == PathSynopsisMgr.NODETYPE_ATTRIBUTE;
	}

	@Override
	public String toString() {
		// Example: an attribute "id" with PCR 7 and count 3 prints "@id(pcr=7, count=3)".
		return String.format("%s%s(pcr=%s, count=%s)", isAttribute() ? "@" : "", name, pcr, getCount());
	}
}
