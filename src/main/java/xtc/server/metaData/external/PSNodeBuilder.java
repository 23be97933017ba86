package xtc.server.metaData.external;

import java.util.ArrayDeque;
import java.util.Deque;

import xtc.server.metaData.pathSynopsis.PathSynopsisSnapshotBuilder;
import xtc.server.nodeSvc.DocumentException;

public class PSNodeBuilder implements PathSynopsisSnapshotBuilder {
	private Deque<PSNode> stack = new ArrayDeque<PSNode>(20);

	private PSNode root = null;

	public void endNode() throws DocumentException {
		// Each endNode must pair with an earlier startNode; an extra call throws
		// NoSuchElementException on the empty deque.
		this.stack.pop();

	}

	public void startNode(int pcr, int vocId, String name, byte attributeFlag,
			int count, int updates, double avgLength) throws DocumentException {

		// create PSNode
		PSNode parent = this.stack.peek();
		// Only pcr, vocId, name and count are kept; the remaining statistics are dropped.
		PSNode current = new PSNode(pcr, vocId, name, count);

		// set as child of topmost node
		if (parent != null) {
			parent.addChild(current);
		} else if (this.root == null) {
			this.root = current;
		}

		// push on stack
		this.stack.push(current);
	}

	public PSNode getRoot() {
		// The first node started on an empty stack; the stack itself is empty again once every
		// startNode has been matched by endNode.
		return this.root;
	}

}
