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

/**
 * The PalExceptOperator reads the output of two input operators and produces the "set difference"
 * of the nodes (here we just accept nodes): the nodes of the first input that are not
 * in the second one. Both inputs are expected in node order.
 * All tuples should have a size of 1.
 */
public class PalExceptOperator extends PalAbstractTupleGenerator implements PalOperator {

  /**
   * Current head node of each input. Null means that input is exhausted.
   */
  private PalNode<?>[] nodes;
  private long[] inputCounts;

  /**
   * Creates an instance of PalExceptOperator.
   * 
   * @param queryContext XQuery execution context
   * @param inputVariables list of input variables
   * @throws XQueryException if number of input variables is different from 2
   */
  public PalExceptOperator(XTCxqueryContext queryContext, ArrayList<QgmTupleVariable> inputVariables)
      throws XQueryException {
    super(queryContext, inputVariables);
    this.nodes = null;
    // Exactly two inputs are allowed. Nodes from input 0 are returned unless the same node also
    // appears in input 1.
    if (inputVariables.size() != 2) {
      throw new XQueryException("The except operator can only operate on 2 input operators. Found "
          + inputVariables.size());
    }
  }

  @Override
  public void open() throws XQueryException {
    this.inputCounts = new long[this.inputOperators.length];
    for (int i = 0; i < this.inputCounts.length; ++i) {
      this.inputCounts[i] = 0;
    }
    for (int i = 0; i < this.inputOperators.length; ++i) {
      this.inputOperators[i].open();
    }
    // Loads one look-ahead node per input. next() relies on both heads being set.
    this.nodes = new PalNode<?>[this.inputOperators.length];
    for (int i = 0; i < this.inputOperators.length; ++i) {
      this.nodes[i] = getNode(i);
    }
  }

  @Override
  public PalTuple next() throws XQueryException {
    PalTuple nextTuple = null;

    while (this.nodes[0] != null) {
      // Merge step: advances input 1 past every node ordered before the current node of input 0.
      // Both inputs must be in node order. For example, inputs (1,3,5) and (3,4) yield 1 and 5.
      while ((this.nodes[1] != null) && (this.nodes[0].compareTo(this.nodes[1]) > 0)) {
        this.nodes[1] = getNode(1);
      }
      // If input 1 is exhausted or its head comes after node 0, node 0 has no match and is
      // returned.
      if ((this.nodes[1] == null) || (this.nodes[0].compareTo(this.nodes[1]) < 0)) {
        nextTuple = this.nodes[0];
        this.nodes[0] = getNode(0);
        return nextTuple;
      } else {
        // Equal nodes: node 0 is dropped. Input 1 keeps its head, so a repeat of the same node in
        // input 0 is dropped too.
        this.nodes[0] = getNode(0);
      }
    }
    // Input 0 is exhausted. Any remaining nodes of input 1 are not read.
    return null;
  }

  /**
   * Helper function for retrieving a node from an input operator
   * 
   * @param index index to input operator
   * @return retrieved node or null if input operator is exhausted
   */
  private PalNode<?> getNode(int index) throws XQueryException {
    PalOperator inputOperator = this.inputOperators[index];
    PalTuple inputTuple = inputOperator.next();
    if (inputTuple == null) {
      return null;
    }
    // Counted before the empty-sequence check, so empty tuples are included in the dot label
    // count.
    this.inputCounts[index]++;

    if (inputTuple.isEmptySequence()) {
      // An empty-sequence tuple is treated like end of input for that input.
      return null;
    }

    if (inputTuple.tupleSize() != 1) {
      throw new XQueryException("In a union the tuples may only have one field");
    }

    PalItem tupleItem = inputTuple.getTupleItemAtPos(0);
    if (!(tupleItem instanceof PalNode<?>)) {
      throw new XQueryException("Type error: only nodes can be processed by a union operator");
    }
    return (PalNode<?>) tupleItem;
  }

  @Override
  public void close() {
    for (int i = 0; i < this.inputOperators.length; ++i) {
      this.inputOperators[i].close();
    }
    this.nodes = null;
  }

  @Override
  public String toDotString() throws XQueryException {
    String returnString = "";
    String idSt = (DotHelper.getDotSupressIDs() ? ""
        : " (" + this.id + ")");

    String headerString = "Except " + idSt;
    String tableString = "";
    tableString += getDotTableStart();
    tableString += getDotTableRow(2, new String[] { headerString });
    tableString += getDotTableEnd();

    // Add node to dot representation.
    returnString += "node" + this.id + " [shape=\"box\",label=<" + tableString + ">,color=\""
        + DotColorManager.getColor(this) + "\"];\n";

    String label;
    // Add arcs to dot representation.
    for (int i = 0; i < this.inputOperators.length; ++i) {
      label = this.inputCounts[i] != 0 ? "[label=\" #Input: " + inputCounts[i] + "\"]"
          : "";

      returnString += this.inputOperators[i].toDotString();
      returnString += "node" + this.id + " -> " + "node" + this.inputOperators[i].getId() + ";\n";
    }
    return returnString;
  }

  /**
   * Returns an array of input nodes
   * @return an array of input nodes
   */
  public PalNode<?>[] getNodes() {
    return nodes;
  }

  /**
   * Sets the internal array of input nodes
   * @param nodes an array of nodes
   */
  public void setNodes(PalNode<?>[] nodes) {
    this.nodes = nodes;
  }
}
