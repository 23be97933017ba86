package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalDocumentPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * The PalDocScanFilter implements a simple operator which non-destructively
 * applies a node-test to the results of another operator.
 * 
 * If it is not activated, a document scan of the collection is used instead.
 */
public class PalDocScanFilter extends PalAbstractTupleGenerator
  implements PalEagerTupleGenerator {

  /** Activation flag indicates if the input operator has to be used **/
  private boolean activated;

  /** Collection to scan **/
  private Collection<?> collection;

  /** node test to be applied **/
  private NodeTest nodeTest;

  /** Operator that is used for scanning **/
  private PalOperator inputOperator;

  /**
   * Creates an instance of PalDocScanFilter that remains to be activated
   * 
   * @param queryContext query context
   * @param nodeTest node test that determines the document
   * @param collection document collection
   * @param inputOperator input operator if the filter is activated
   */
  public PalDocScanFilter(XTCxqueryContext queryContext, NodeTest nodeTest,
      Collection<?> collection, PalOperator inputOperator) {
    // No input variables are passed to the superclass. The single input is kept in inputOperator,
    // so the generic per-variable input wiring is not used.
    super(queryContext, null);
    this.nodeTest = nodeTest;
    this.inputOperator = inputOperator;
    this.collection = collection;
    // Starts deactivated. Unless activate() or setActivated(true) is called before open(), the
    // given input operator is replaced by a document partition scan.
    activated = false;
  }

  @Override
  public void setInputOperator(QgmTupleVariable tupleVariable, PalOperator operator)
      throws XQueryException {
    // Rejects the generic wiring path. The input is set only through the constructor or
    // setInputOperator(PalOperator).
    throw new XQueryException("May not be called on a node test filter");
  }

  public void activate() {
    activated = true;
  }

  @Override
  public void open() throws XQueryException {
    // The choice of operator is made at open time, so the flag must be set before open(). Changing
    // it later only switches whether next() applies the node test; it does not change which
    // operator is read.
    if (!activated) {
      inputOperator = new PalDocumentPartitionScan(context, collection, nodeTest);
    }
    inputOperator.open();
  }

  @Override
  public PalTuple next() throws XQueryException {
    PalTuple nextTuple = null;
    // Loops until a tuple passes the node test or the input runs out. Rejected tuples are skipped
    // rather than returned as null, because null signals end of input.
    do {
      nextTuple = inputOperator.next();
      if (nextTuple == null) {
        return null;
      }
      // Counts every tuple read, including those the node test rejects, so the dot label shows
      // input volume rather than output.
      inputCount++;

      if (!activated) {
        // When not activated, tuples pass through unchecked, because the node test was handed to
        // the partition scan at open().
        return nextTuple;
      } else {
        try {
          // A tuple that is not a node never passes and is skipped.
          if (nextTuple instanceof PalNode<?>) {
            if (this.nodeTest.evaluate(context.getTransaction(), (PalNode<?>) nextTuple)) {
              return nextTuple;
            }
          }
        } catch (DocumentException e) {
          // Wraps the storage exception so callers only deal with XQueryException.
          throw new XQueryException(e);
        }
      }
    } while (true);
  }

  @Override
  public void close() {
    inputOperator.close();
  }

  @Override
  public String toDotString() throws XQueryException {
    String idSt = (DotHelper.getDotSupressIDs() ? ""
        : " (" + this.id + ")");
    String returnString = "";

    if (this.activated) {
      // Operand is an adapter.

      String headerString = "Adapter" + idSt;
      String tableString = "";
      tableString += getDotTableStart();
      tableString += getDotTableRow(2, new String[] { headerString });
      tableString += getDotTableRow(new String[] { "NodeTest:",
          "'" + this.nodeTest.toString() + "'" });
      tableString += getDotTableEnd();

      // Add node to dot representation.
      returnString += "node" + this.id + " [shape=\"box\",label=<" + tableString + ">,color=\""
          + DotColorManager.getColor(this) + "\"];\n";
      // Add arc to dot representation and recursive call in case the operand
      // is not the input.
      returnString += this.inputOperator.toDotString();

      // The edge label is left out while nothing has been read yet, for example before execution.
      String label = inputCount != 0 ? "[label=\" #Input: " + inputCount + "\"]"
          : "";
      returnString += "node" + this.id + " -> " + "node" + this.inputOperator.getId() + label + ";\n";

    } else { // Operand is not adaptable, i.e., it is a document scan.

      String headerString = "Document Scan (na)" + idSt;

      String tableString = "";
      tableString += getDotTableStart();
      tableString += getDotTableRow(2, new String[] { headerString });
      tableString += getDotTableRow(new String[] { "NodeTest:",
          "'" + this.nodeTest.toString() + "'" });
      tableString += getDotTableRow(new String[] { "Document:", this.collection.getName() });
      tableString += getDotTableEnd();

      // Add node to dot representation.
      returnString += "node" + this.id + " [shape=\"box\",label=<" + tableString + ">,color=\""
          + DotColorManager.getColor(this) + "\"];\n";

    }

    return returnString;
  }

  /**
   * Returns whether or not the input operator is to be used.
   * @return whether or not the input operator is to be used.
   */
  public boolean isActivated() {
    return activated;
  }

  /**
   * Returns the collection (document) that is scanned
   * @return the collection (document) that is scanned
   */
  public Collection<?> getCollection() {
    return collection;
  }

  /**
   * Returns the node test that filters the nodes of given type
   * @return the node test that filters the nodes of given type
   */
  public NodeTest getNodeTest() {
    return nodeTest;
  }

  /**
   * Set whether or not the input operator is to be used.
   * @param isActivated Activation flag
   */
  public void setActivated(boolean isActivated) {
    this.activated = isActivated;
  }

  /**
   * Sets the input operator of this scan filter
   * @param inputOperator input operator
   */
  public void setInputOperator(PalOperator inputOperator) {
    this.inputOperator = inputOperator;
  }

}
