/*
 * Reads matches for one twig node from a stack kept by a shared ATBinput instead of scanning its
 * own source. The constructor registers the cursor with that input and requires the node's source
 * to be an access operator with a name test and a collection. setToFirst opens the shared input
 * and starts at the first stack entry. forwardTo asks the input to refill stacks when the target
 * lies beyond the stack's top, then scans the stack from a remembered index. Here, consuming the
 * cursor only sets the flag, without the parent and child propagation the base class performs.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import java.util.Stack;

import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.translator.IndexMatchingUtil;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class ATBtwigOptCursor extends AbstractTwigOptCursor {

	private static final boolean debug = false;

	private final ATBinput atbInput;
	private final int nodeIndex;
	/**
	 * True for nodes without path children; forwardTo then rebuilds all stacks through
	 * clearAndPropagateTo instead of extending only this node's stack.
	 */
	private final boolean isInputNode; // for faster forwardTo access

	private Stack<PalNode<?>> stack;
	/**
	 * Index of the last forwardTo match in the stack; later searches start there, and ATBinput
	 * resets it to 0 whenever it clears all stacks.
	 */
	private int nextSearchPosition;

	/**
	 * nodeType, name and level are read only to label the DOT output.
	 */
	private byte nodeType;
	private String name;
	private int level;
	private Collection<?> collection;

	public ATBtwigOptCursor(XTCxqueryContext context, QgmHtjNode node,
			ATBinput atbInput) throws XQueryException {
		super(context);
		this.atbInput = atbInput;
		nodeIndex = atbInput.getNodeIndexFor(node);
		isInputNode = node.getHtjPathChildren() == null
				|| node.getHtjPathChildren().size() == 0;

		// Registering lets ATBinput reset this cursor's search index when it clears all stacks.
		this.atbInput.getOutputs().add(this);
		// translation
		if (!(node.getTupleVariable().getInput() instanceof QgmAccessOp)) {
			throw new XQueryException(
					"Ancestor tuple builder only possible for access operators");
		}

		QgmAccessOp accessOp = (QgmAccessOp) node.getTupleVariable()
				.getInput();

		collection = accessOp.getCollection();

		if (accessOp.isAttrSequence()) {
			nodeType = XTCnode.NODETYPE_ATTRIBUTE;
		} else {
			nodeType = XTCnode.NODETYPE_ELEMENT;
		}

		name = IndexMatchingUtil
				.getQnameFromNodeTest(accessOp.getNodeTest(), true);
		if (name == null) {
			throw new XQueryException(
					"No name test for ancestor tuple builder found");
		}

		if (collection == null) {
			throw new XQueryException(
					"No locator for ancestor tuple builder found");
		}

		level = node.getPathLevel();
	}

	@Override
	public void setToFirst() throws XQueryException {
		setFulfillsConstraints(false);
		atbInput.open();
		stack = atbInput.getStack(nodeIndex);

		// An empty stack after opening means there is no match, so the cursor is consumed at once.
		if (stack == null || stack.size() <= 0) {
			setConsumed();
		} else {
			setBegin(stack.get(0));
			nextSearchPosition = 0;
		}
	}

	@Override
	public void forwardTo(PalNode<?> pos) throws XQueryException {
		setFulfillsConstraints(false);

		// fill stacks on path-steps
		if (pos.compareTo(stack.peek()) > 0) {
			if (isInputNode) {
				atbInput.clearAndPropagateTo(nodeIndex, pos);
				nextSearchPosition = 0;
			} else {
				atbInput.processTo(nodeIndex, pos);
				nextSearchPosition = 0;
			}

		}

		// search in stack
		int i = nextSearchPosition;
		boolean found = false;
		while (i < stack.size()) {
			PalNode<?> n = stack.get(i);
			XTCdeweyID id = n.getDeweyID();
			if (virtual) {
				found = id.compareTo(pos.getDeweyID()) >= 0;
			} else {
				found = id.compareTo(pos.getDeweyID()) > 0;
			}

			if (found) {
				setBegin(n);
				nextSearchPosition = i;
				return;
			}
			i++;
		}
		// No entry from the search index upward passed the test, so the cursor ends.
		setConsumed();
	}

	@Override
	public void setConsumed() {
		super.consumed = true;
	}

	public void setNextSearchPosition(int nextSearchPosition) {
		this.nextSearchPosition = nextSearchPosition;
	}

	@Override
	public String toDotString() throws XQueryException {
		String result = "";
		String[] row = { "ATB Twig Opt Cursor (" + String.valueOf(id) + ")" };
		String label = PalAbstractOperator.getDotTableStart();
		label += PalAbstractOperator.getDotTableRow(2, row);

		row = new String[] { "Match Name:", String.valueOf(name) };
		label += PalAbstractOperator.getDotTableRow(row);
		row = new String[] { "Path Level:", String.valueOf(level) };
		label += PalAbstractOperator.getDotTableRow(row);
		row = new String[] { "Type:",
				(nodeType == XTCnode.NODETYPE_ATTRIBUTE ? "attribute" : "element") };
		label += PalAbstractOperator.getDotTableRow(row);
		label += PalAbstractOperator.getDotTableEnd();

		result += "node" + id + " [shape=\"box\",label=<" + label + ">,color=\""
				+ DotColorManager.getColor(this) + "\"];\n";
		result += atbInput.toDotString();
		result += "node" + id + " -> atb" + atbInput.getCursor().getId()
				+ ";\n";
		return result;
	}

}
