package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import java.util.ArrayList;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalAbstractConstructedNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Base of the twig-join cursors, which move over nodes compared by DeweyID. The consumed flag
 * marks the end, and bounded restricts accepted nodes to the path parent's stack.
 */
public abstract class AbstractTwigOptCursor {

	private static final boolean debugAll = false;

	protected int id;

	protected XTCxqueryContext context;
	
	protected AbstractTwigOptNode node;

	// Last connected Id
	protected PalNode<?> currentNode;

	// States
	protected boolean consumed = false;
	protected boolean virtual = false;
	protected boolean bounded = false;
	protected boolean fulfillsConstraints = false;

	// ------------------------------------------------
	// METHODS
	// ------------------------------------------------

	public AbstractTwigOptCursor(XTCxqueryContext context) {
		this.context = context;
		// Id comes from the query context and names this cursor's node in dot output.
		this.id = context.getPalId();
	}

	/**
	 * Moves cursor to first element
	 * 
	 * @throws XQueryException
	 */
	abstract public void setToFirst() throws XQueryException;

	/**
	 * Move cursor to the first certain position which depends on the deweyID
	 * 
	 * @param pos
	 * @throws XQueryException
	 */
	abstract public void forwardTo(PalNode<?> pos) throws XQueryException;

	/**
	 * Returns whether deeper constraints are fulfilled
	 */
	public boolean getFulfillsConstraints() {
		return fulfillsConstraints;
	}

	public void setFulfillsConstraints(boolean value) {
		fulfillsConstraints = value;
	}

	public void setTwigNode(AbstractTwigOptNode node) {
		this.node = node;
	}

	// ------------------------------------------------
	// CURSOR AND NODE MOVEMENT METHODS
	// ------------------------------------------------

	/**
	 * Used by non-leafs to connect to new nodes
	 * 
	 * @param newNode
	 *            New node to connect to
	 */
	public void setBegin(PalNode<?> newNode) {
		if (newNode == null) {
			setConsumed();
		}

		if (this.bounded) {
			AbstractTwigOptNode parent = node.getPathParent();
			if (parent != null) {
				if (!parent.stackContains(newNode)) {
					setConsumed();
				}
			}
		}

		currentNode = newNode;
	}

	public void setBounded(boolean value) {
		this.bounded = value;
	}

	/**
	 * Get the current node
	 * 
	 * @return The current node this cursor points to
	 */
	public PalNode<?> getBegin() {
		return currentNode;
	}

	public PalNode<?> getCurrentNode() throws XQueryException {
		if (currentNode != null) {
			return currentNode;
		}
		throw new XQueryException("No current node found");
	}

	/**
	 * Compares the current positions of both cursors; a consumed cursor counts
	 * as greater
	 * 
	 * @param other
	 * @return
	 */
	public int compareTo(AbstractTwigOptCursor other) {
		if (consumed)
			return 1;
		if (other.isConsumed())
			return -1;
		return currentNode.getDeweyID().compareTo(
				other.currentNode.getDeweyID());
	}

	/**
	 * Returns null when consumed. Otherwise it returns a placeholder node that carries only a
	 * DeweyID derived from the current one.
	 */
	public PalNode<?> getBeginPlusOne() {
		if (consumed)
			return null;
		return new TwigDummyNode(new XTCdeweyID(
				currentNode.getDeweyID(), 1));
	}

	/**
	 * Requires a twig node with at least one child whose cursor has a current node. The result is
	 * a placeholder built from the LCA of this node and that child, plus the child's division at
	 * the LCA's division count.
	 */
	public PalNode<?> getEndPlusOne() throws XQueryException {
		PalNode<?> result;
		PalNode<?> childID = node.getChildren().get(0).getCursor().getCurrentId();
		PalNode<?> tmpID = childID;
		XTCdeweyID lca = currentNode.getDeweyID().getLCA(tmpID.getDeweyID());
		if (tmpID.getDeweyID().compareTo(currentNode.getDeweyID()) > 0) {
			if (tmpID.isAncestorOf(childID)) {
				result = tmpID;
				return result;
			}
		}

		int lcaDivisionLength = lca.getNumberOfDivisions();
		int divAfterLca;
		try {
			divAfterLca = childID.getDeweyID().getDivisionValue(
					lcaDivisionLength);
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}
		result = new TwigDummyNode(new XTCdeweyID(lca, divAfterLca));
		return result;
	}

	/**
	 * (and-decider) Checks if the deweyID of this cursor contains the
	 * deweyIDs of the cursors of the given nodes
	 * 
	 * @param pathChildren
	 *            ArrayList with nodes to be checked
	 * @return true if this cursor contains every cursor in the list
	 */
	public boolean containsAllCursorsOf(ArrayList<AbstractTwigOptNode> pathChildren) {
		for (AbstractTwigOptNode child : pathChildren) {
			switch (child.getType()) {

			case PATH_NODE:
				if (child.getCursor().consumed || !currentNode
						.isAncestorOf(child.getCursor().currentNode)
						|| !child.constraints()) {
					return false;
				}
				break;

			case AND_NODE:
				if (!containsAllCursorsOf(child.getChildren())) {
					return false;
				}
				break;

			case OR_NODE:
				if (!child.isOuterJoinNode()
						&& !containsOneCursorOf(child.getChildren())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 
	 * (or-decider) Checks if the deweyID of this cursor contains the
	 * deweyID of one of the cursors of the given nodes
	 * 
	 * @param pathChildren
	 *            ArrayList with nodes to be checked
	 * @return true if this cursor contains one cursor in the list
	 */
	public boolean containsOneCursorOf(ArrayList<AbstractTwigOptNode> pathChildren) {
		for (AbstractTwigOptNode child : pathChildren) {
			switch (child.getType()) {

			case PATH_NODE:
				if (!child.getCursor().consumed
						&& currentNode.isAncestorOf(child.getCursor().currentNode)
						&& child.constraints()) {
					return true;
				}
				break;
			case AND_NODE:
				if (containsAllCursorsOf(child.getChildren())) {
					return true;
				}
				break;

			case OR_NODE:
				if (child.isOuterJoinNode()) {
					return true;
				}
				if (containsOneCursorOf(child.getChildren())) {
					return true;
				}

			}
		}
		return false;
	}

	/**
	 * Used by non-leafs to consume the Cursor
	 * 
	 */
	public void setConsumed() {
		consumed = true;
		// Find parent node, bound childs, find parent cursor, consume it
		if (node != null) {
			for (AbstractTwigOptNode child : node.getPathChildren()) {
				child.getCursor().setBounded(true);
			}

			AbstractTwigOptNode parent = node.getParent();
			if (parent != null) {
				AbstractTwigOptCursor parentCursor;
				if (parent.getType() != AbstractTwigOptNode.NodeType.OR_NODE) {
					parentCursor = parent.getCursor();
					parentCursor.setConsumed();
					return;
				}

				if (!parent.isOuterJoinNode()) {
					boolean conS = true;

					for (AbstractTwigOptNode child : parent.getChildren()) {
						if (!child.getCursor().isConsumed()) {
							conS = false;
							break;
						}
					}

					if (conS) {
						parent.getCursor().setConsumed();
					}
				}
			}

		}
	}

	/**
	 * Checks if the cursor has reached its end - used by leafs
	 * 
	 * @return True if cursor is at the end of its list
	 */
	public boolean isConsumed() {
		return consumed;
	}

	public boolean isVirtual() {
		return virtual;
	}

	/**
	 * Checks if the deweyID of this cursor contains the deweyID of the given
	 * one. A deweyID contains another one if it represents an ancestor-element
	 * to the other.
	 * 
	 * @param other
	 *            Cursor to be compared
	 * @return true if this cursor contains the other cursor
	 */
	public boolean contains(AbstractTwigOptCursor other) {
		if (consumed || other.consumed)
			return false;

		return currentNode.isAncestorOf(other.currentNode);

	}

	public void setVirtual(boolean v) {
		virtual = v;
	}

	@Override
	public String toString() {
		return " consumed: " + (consumed ? 't' : 'f') + "\n" + " virtual: "
				+ (virtual ? 't' : "f\n " + currentNode);
	}

	public PalNode<?> getCurrentId() {
		return currentNode;
	}

	public AbstractTwigOptNode getNode() {
		return this.node;
	}

	public int getId() {
		return id;
	}

	public boolean isJumping() {
		return false;
	}

	/**
	 * Position-only node used as a search bound. Name and value are null, and its type is always
	 * 0.
	 */
	private class TwigDummyNode extends PalAbstractConstructedNode {

		TwigDummyNode(XTCdeweyID deweyID) {
			this.deweyID = deweyID;
		}

		@Override
		public String getName(XTCtransaction transaction)
				throws DocumentException {
			return null;
		}

		@Override
		public byte getType() {
			return 0;
		}

		@Override
		public String getValue(XTCtransaction transaction)
				throws DocumentException {
			return null;
		}
	}

	public String toDotString() throws XQueryException {
		return "";
	}

}
