/*
 * Shares one input cursor among several output cursors by feeding the input's elements into a
 * TwigOptAncestorTupleBuilder, which keeps one stack of nodes per output slot. Each
 * ATBtwigOptCursor registers itself in outputs, calls open, and then reads its own stack by index.
 * When a cursor needs positions beyond what its stack holds, it calls clearAndPropagateTo or
 * processTo, which pull more elements from the input into the builder. open must run before any
 * stack is read, and its body runs only once until close resets the flag.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

public class ATBinput {

	private AbstractTwigOptCursor input;
	private TwigOptAncestorTupleBuilder atb;
	private List<ATBtwigOptCursor> outputs;
	private HashMap<QgmHtjNode, Integer> nodeMap = null;
	private boolean opened = false;
	private boolean dotPrinted = false;

	/**
	 * True when every output stack of the builder holds at least one node; with an output width of
	 * 0 it is true at once.
	 */
	private boolean allStacksFilled() {
		int width = atb.getOutputWidth();
		for (int i = 0; i < width; i++) {
			if (atb.getStackSize(i) == 0) {
				return false;
			}
		}
		return true;
	}

	public ATBinput(XTCxqueryContext context, Collection<?> collection,
			AbstractTwigOptCursor input, SimplePathExpr pathExpr,
			ArrayList<QgmHtjNode> atbNodes) throws XQueryException {
		this.input = input;
		outputs = new ArrayList<ATBtwigOptCursor>();
		nodeMap = new HashMap<QgmHtjNode, Integer>();
		int atbSize = atbNodes.size();

		int[] outputIdx = new int[atbSize];
		int[] outputOrder = new int[atbSize];

		for (int i = 0; i < atbSize; i++) {
			// A node's builder output slot is its path level minus one, so a level-1 node goes to
			// slot 0; the output order is simply the list order.
			outputIdx[i] = (atbNodes.get(i)).getPathLevel() - 1;
			nodeMap.put(atbNodes.get(i), i);
			outputOrder[i] = i;
		}
		atb = new TwigOptAncestorTupleBuilder(context.getMetaDataMgr(),
				context.getTransaction(), (ElCollection) collection, pathExpr,
				outputIdx, outputOrder);

	}

	public void open() throws XQueryException {
		if (!opened) {
			opened = true;

			input.setToFirst();

			// Processes the first element, then keeps moving the input on from its current node
			// and processing until every stack has an entry or the input runs out, so each output
			// cursor has a start position.
			if (!input.isConsumed()) {
				atb.processOneElement(input.currentNode);
			}
			while (!input.isConsumed() && !allStacksFilled()) {
				PalNode<?> pos = input.currentNode;
				input.forwardTo(pos);
				if (!input.isConsumed()) {
					atb.processOneElement(input.currentNode);
				}
			}
		}
	}

	public AbstractTwigOptCursor getCursor() {
		return input;
	}

	public void close() {
		opened = false;
	}

	public Stack<PalNode<?>> getStack(int nodeIndex) {
		return atb.getStack(nodeIndex);
	}

	public int getTupleSize() {
		return atb.getOutputWidth();
	}

	/**
	 * The index is the node's position in the constructor's list; for an unknown node the map
	 * gives null, which throws NullPointerException on unboxing.
	 */
	public int getNodeIndexFor(QgmHtjNode node) {
		return nodeMap.get(node);
	}

	void clearAndPropagateTo(int nodeIndex, PalNode<?> pos)
			throws XQueryException {
		// Clearing every stack invalidates each registered cursor's saved search index, so all of
		// them are reset to 0.
		atb.clearAllStacks();
		for (ATBtwigOptCursor output : outputs) {
			output.setNextSearchPosition(0);
		}

		input.forwardTo(pos);
		Stack<PalNode<?>> stack = atb.getStack(nodeIndex);
		// Feeds elements until the requested stack gets an entry; if the input runs out first,
		// that stack stays empty.
		for (boolean ok = false; !ok && !input.consumed;) {
			atb.processOneElement(input.currentNode);
			ok = !stack.empty();
			if (!ok && !input.consumed) {
				input.forwardTo(input.currentNode);
			}
		}
	}

	/**
	 * Unlike clearAndPropagateTo, this clears only this node's stack and advances the input before
	 * processing each element. It stops once the stack's top is at or past pos: with pos 1.5, a
	 * pushed 1.3 continues the loop and a pushed 1.7 ends it.
	 */
	void processTo(int nodeIndex, PalNode<?> pos) throws XQueryException {
		// clear first to prevent wrong cursor positions
		Stack<PalNode<?>> stack = atb.getStack(nodeIndex);
		stack.clear();
		// fill atb-stacks
		for (boolean ok = false; !ok && !input.consumed;) {
			input.forwardTo(input.currentNode);
			atb.processOneElement(input.currentNode);
			ok = !stack.empty() && stack.peek().compareTo(pos) >= 0;
		}
	}

	public List<ATBtwigOptCursor> getOutputs() {
		return outputs;
	}

	public String toDotString() throws XQueryException {
		// Each output cursor calls this while printing itself; the flag makes the box and the
		// input subgraph appear only once, and later calls return an empty string.
		if (!dotPrinted) {
			dotPrinted = true;
			String result = "";
			String label = "";
			String[] row = { "ATB Input" };
			label += PalAbstractOperator.getDotTableStart();
			label += PalAbstractOperator.getDotTableRow(2, row);
			label += PalAbstractOperator.getDotTableEnd();
			result += "atb" + input.getId() + " [shape=\"box\",label=<" + label
					+ ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";
			result += input.toDotString();
			result += "atb" + input.getId() + "-> node" + input.getId()
					+ ";\n";
			return result;
		} else {
			return "";
		}
	}
}
