package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.scan.PalElIdxPartitionScan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * The PalElIdxScanFilter passes on the results of another operator.
 * 
 * If it is not activated, an element index scan of the collection is used instead.
 */
public class PalElIdxScanFilter extends PalAbstractTupleGenerator
  implements PalEagerTupleGenerator {

  /** Activation flag indicates if the input operator has to be used **/
  private boolean activated;

  /** Collection to scan **/
  private Collection<?> collection;

  /** element name to select **/
  private String elementName;

  /** Operator that is used for scanning **/
  private PalOperator inputOperator;

  /**
   * Creates an instance of PalElIdxScanFilter that remains to be activated
   * 
   * @param queryContext query context
   * @param elementName element name
   * @param collection document collection
   * @param inputOperator input operator if the filter is activated
   */
  public PalElIdxScanFilter(XTCxqueryContext queryContext, String elementName,
      Collection<?> collection, PalOperator inputOperator) {
    // No input variables are passed to the superclass. The single input is kept in inputOperator
    // instead.
    super(queryContext, null);
    this.elementName = elementName;
    this.inputOperator = inputOperator;
    this.collection = collection;
    // Starts deactivated. Unless activated before open(), the given input is replaced by an
    // element index partition scan.
    activated = false;
  }

  public String getSignature() {
    // Key built from the element name and collection ID. For example, element "book" in a
    // collection with ID 7 gives "book@7". Equal keys mean the same element name in the same
    // collection.
    return this.elementName+"@"+this.collection.getID();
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
    // The choice is made at open time, so activation must happen before open(). When not
    // activated, any input operator set earlier is discarded.
    if (!activated) {
      inputOperator = new PalElIdxPartitionScan(context, collection, elementName, null);
    }
    inputOperator.open();
  }

  @Override
  public PalTuple next() throws XQueryException {
    // No filtering happens here. Every tuple of the input is passed on, whether activated or not.
    PalTuple nextTuple = inputOperator.next();
    if (nextTuple != null) {
      // Only real tuples are counted. The end-of-input null is not.
      inputCount++;
    }
    return nextTuple;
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
      String headerString = "Adapter " + idSt;
      String tableString = "";
      tableString += getDotTableStart();
      tableString += getDotTableRow(2, new String[] { headerString });
      tableString += getDotTableEnd();

      // Add node to dot representation.
      returnString += "node" + this.id + " [shape=\"box\",label=<" + tableString + ">,color=\""
          + DotColorManager.getColor(this) + "\"];\n";
      // Add arc to dot representation and recursive call in case the operand
      // is not the input.
      returnString += this.inputOperator.toDotString();

      String label = inputCount != 0 ? "[label=\" #Input: " + inputCount + "\"]"
          : "";
      returnString += "node" + this.id + " -> " + "node" + this.inputOperator.getId() + label + ";\n";
    } else { // Operand is not adaptable, i.e., it is a index.
      String headerString = "Element Index Scan" + idSt;

      String tableString = "";
      tableString += getDotTableStart();
      tableString += getDotTableRow(2, new String[] { headerString });
      tableString += getDotTableRow(new String[] { "Element:", "'" + this.elementName + "'" });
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
   * Returns the name of the element that is scanned
   * @return the element name
   */
  public String getElementName() {
    return elementName;
  }

  /**
   * Returns the input operator of this index scan filter
   * @return the input operator of this index scan filter
   */
  public PalOperator getInputOperator() {
    return inputOperator;
  }

  /**
   * Set whether or not the input operator is to be used.
   * @param isActivated Activation flag
   */
  public void setActivated(boolean isActivated) {
    this.activated = isActivated;
  }

  /**
   * Sets the name of the element that is scanned
   * @param elementName element name
   */
  public void setElementName(String elementName) {
    this.elementName = elementName;
  }

  /**
   * Sets the input operator of this index scan filter
   * @param inputOperator input operator
   */
  public void setInputOperator(PalOperator inputOperator) {
    this.inputOperator = inputOperator;
  }

}
