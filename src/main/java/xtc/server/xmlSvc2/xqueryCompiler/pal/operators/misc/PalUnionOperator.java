/*
 * Merges the node streams of several inputs into one ascending, duplicate-free stream ordered by
 * PalNode.compareTo. nodes holds the current head of each input and is filled by open. next
 * returns the smallest head, then advances every input past it, so each returned node is strictly
 * greater than the one before. Each input must deliver single-field tuples that hold a node.
 * inputCounts records the tuples read from each input for the dot graph.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class PalUnionOperator extends PalAbstractTupleGenerator implements
		PalOperator {
  private PalNode<?>[] nodes = null;

	private long[] inputCounts;

	public PalUnionOperator(XTCxqueryContext context,
			ArrayList<QgmTupleVariable> tupVars) throws XQueryException {
		super(context, tupVars);
  }

	public void open() throws XQueryException {
		// Counts are rebuilt on every open and left in place by close, so the dot output after
		// execution still shows them.
		inputCounts = new long[inputOperators.length];
		for (int i = 0; i < inputOperators.length; i++) {
			inputCounts[i] = 0;
		}
    for (int i = 0; i < inputOperators.length; i++) {
      inputOperators[i].open();
    }
    // Primes each input with its first node; null marks an exhausted input.
    nodes = new PalNode[inputOperators.length];
    for (int i = 0; i < inputOperators.length; i++) {
      nodes[i] = getNode(i);
    }
  }

  public PalTuple next() throws XQueryException {
    // -1 means every input is exhausted.
    int index = getIndexOfSmallestInput();
    if (index == -1) {
      return null;
    } else {
      PalNode<?> result = nodes[index];
      maintainNodesArray(result);
      return result;
    }
  }

  private int getIndexOfSmallestInput() throws XQueryException {
    int index = 0;
    PalNode<?> smallest = null;
    // skip all empty inputs
    while ((index < nodes.length) && (nodes[index] == null)) {
      index++;
    }
    // if there is no input return -1
    if (index == nodes.length) {
      return -1;
    } else {
      smallest = nodes[index];
    }
    // now look for the smallest node
    for (int i = index + 1; i < nodes.length; i++) {
      if (nodes[i] != null) {
        // The strict comparison keeps the lowest index among equal heads.
        if (nodes[i].compareTo(smallest) < 0) {
          smallest = nodes[i];
          index = i;
        }
      }
    }
    return index;
  }

  // advances every input past the node just returned, dropping duplicates
  private void maintainNodesArray(PalNode<?> node) throws XQueryException {
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] != null) {
        // Example: inputs [1,3] and [1,2] start as heads [1,1]; node 1 is returned, input 0 moves
        // to 3 and input 1 to 2. Next, 2 is returned and input 1 runs dry. Then 3 is returned and
        // the merge ends.
        while ((nodes[i] != null) && (nodes[i].compareTo(node) <= 0)) {
        nodes[i] = getNode(i);
        }
      }
    }
  }

  private PalNode<?> getNode(int index) throws XQueryException {
    PalOperator inputOperator = inputOperators[index];
    // A null tuple ends this input; its head stays null and is skipped from then on.
    PalTuple tuple = inputOperator.next();
    if (tuple == null)
      return null;
    inputCounts[index]++;
    // An empty-sequence tuple is counted but also ends this input, because a null head is never
    // refilled.
    if (tuple.isEmptySequence()) {
      return null;
		} else if (tuple.tupleSize() == 1) {
      PalItem item = tuple.getTupleItemAtPos(0);
      if (item instanceof PalNode<?>) {
        return (PalNode<?>) item;
      } else {
        throw new XQueryException(
            "Type error: only nodes can be processed by a union operator");
      }
    } else {
      throw new XQueryException(
          "In a union the tuples may only have one field");
    }
  }

	public void close() {
    for (int i = 0; i < inputOperators.length; i++) {
      inputOperators[i].close();
    }
    // Without the heads, next cannot run until open is called again.
    nodes = null;
	}

	public String toDotString() throws XQueryException {
		String result = "";

		String dotId = (DotHelper.getDotSupressIDs() ? "" : " (" + this.id
				+ ")");
		String[] row = { "Union " + dotId };
		String label = getDotTableStart() + getDotTableRow(2, row);
		label = label + getDotTableEnd();
		result = "node" + id + " [shape=\"box\",label=<" + label + ">,color=\""
				+ DotColorManager.getColor(this) + "\"];\n";
		for (int i = 0; i < inputOperators.length; i++) {
			String inputCountSt;
			// inputCounts is null before the first open, and zero counts get no edge label.
			if ((inputCounts == null) || (inputCounts[i] == 0)) {
				inputCountSt = "";
			} else {
				inputCountSt = "[label=\" #Input: " + inputCounts[i] + "\"]";
			}
			result += inputOperators[i].toDotString();
			result += "node" + id + " -> node" + inputOperators[i].getId()
					+ inputCountSt + ";\n";
		}
		return result;
  }

  // Get & Set - Methods
  public PalNode<?>[] getNodes() {
    return nodes;
  }

  public void setNodes(PalNode<?>[] nodes) {
    this.nodes = nodes;
  }

}
