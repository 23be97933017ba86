package xtc.server.metaData.pathSynopsis.manager;

import java.util.ArrayList;
import java.util.List;

import xtc.server.propCtrl.buffer.PageID;

/**
 * The in-memory tree of a path synopsis. Nodes are numbered by their PCR, which is handed out in
 * ascending order starting at 1, so a parent always has a smaller PCR than its children. The
 * stored form lies in the index whose root page is {@link #getPageID()}.
 */
public class PathSynopsis {

	private final PageID pageID;
	/** Nodes by PCR; slot 0 stays empty. */
	private final List<PathSynopsisNode> nodes = new ArrayList<PathSynopsisNode>();
	private final List<PathSynopsisNode> roots = new ArrayList<PathSynopsisNode>();

	public PathSynopsis(PageID pageID) {
		this.pageID = pageID;
		// Placeholder for PCR 0, so a PCR indexes the list directly and getMaxPCR is the size
		// minus one.
		this.nodes.add(null);
	}

	/**
	 * @return the root page of the index holding the stored nodes
	 */
	public PageID getPageID() {
		return pageID;
	}

	/**
	 * Creates a node, links it into the tree and registers it under its PCR.
	 */
	public synchronized PathSynopsisNode getNewNode(int pcr, String name, int vocID, byte nodeType, PathSynopsisNode parent,
			int count) {
		PathSynopsisNode node = new PathSynopsisNode(pcr, name, vocID, nodeType, parent, count);
		// Pads skipped PCRs with null, so getNodeByPcr returns null for them and getMaxPCR still
		// reports the highest slot.
		while (nodes.size() <= pcr) {
			nodes.add(null);
		}
		nodes.set(pcr, node);
		if (parent == null) {
			roots.add(node);
		} else {
			parent.addChild(node);
		}
		return node;
	}

	/**
	 * @return the node with the given PCR, or null
	 */
	public synchronized PathSynopsisNode getNodeByPcr(int pcr) {
		// PCR 0, negative values such as -1 and values past the end give null rather than an
		// exception.
		return ((pcr > 0) && (pcr < nodes.size())) ? nodes.get(pcr) : null;
	}

	/**
	 * @return the nodes without a parent
	 */
	public synchronized PathSynopsisNode[] getRoots() {
		// A copy, so callers may iterate it without the lock while roots are added.
		return roots.toArray(new PathSynopsisNode[roots.size()]);
	}

	/**
	 * @return the highest PCR handed out, 0 for an empty synopsis
	 */
	public synchronized int getMaxPCR() {
		return nodes.size() - 1;
	}
}
