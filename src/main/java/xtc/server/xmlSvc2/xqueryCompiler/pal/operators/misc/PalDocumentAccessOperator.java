package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * The PalDocumentAccessOperator returns the document nodes of the collection
 * with the given name.
 */
public class PalDocumentAccessOperator extends PalAbstractAccessOperator
  implements PalOperator {

  /** an expression that calculates the document name **/
  private PalExpression documentName;
  /** the document name itself **/
  private PalString evaluatedName;

  /** collection that encapsulates the document to be accessed **/
  private Collection<?> collection;

  /** stream of document nodes **/
  private Stream<? extends PalNode<?>> stream;

  /**
   * Creates an instance of PalDocumentAccessOperator
   * @param queryContext query environment
   * @param evaluatedName fully qualified path name of document
   */
  public PalDocumentAccessOperator(XTCxqueryContext queryContext,
      PalString evaluatedName) {
    super(queryContext);
    this.evaluatedName = evaluatedName;
  }

  @Override
  public void open() throws XQueryException {
    try {

      // The lookup uses the string form of evaluatedName inside the operator's transaction. A
      // DocumentException from this lookup or from creating the stream is rethrown as an
      // XQueryException.
      this.collection = metaDataMgr.getCollection(
          this.transaction, this.evaluatedName.toString()
      );
      this.stream = this.collection.getDocumentNodes(
          this.transaction
      );

    } catch (DocumentException de) {
      throw new XQueryException(de);
    }
  }

  @Override
  public PalTuple getNext() throws XQueryException {

    try {

      // A null return tells the caller the stream is exhausted; the stream itself is not closed
      // here but in close.
      if (!this.stream.hasNext()) {
        return null;
      } else {
        // Each document node is returned directly as the tuple, without being wrapped.
        return this.stream.next();
      }

    } catch (DocumentException de) {
      throw new XQueryException(de);
    }
  }

  @Override
  public void close() {

    // stream is still null if open never ran or failed before creating it, so the check skips the
    // close call in that case.
    if (stream != null) {
      stream.close();
    }

    if (debug) {
      printReturnedTuples();
    }
  }

  @Override
  public String toDotString() throws XQueryException {
    String idSt = (DotHelper.getDotSupressIDs() ? ""
        : " (" + this.id + ")");
    String returnString = "";

    String headerString = "Document Access" + idSt;

    String tableString = "";
    tableString += getDotTableStart();
    tableString += getDotTableRow(2, new String[] { headerString });
    // Unlike the header row, this row shows the document name wrapped in single quotes.
    tableString += getDotTableRow(new String[] { "Document:", "'" + evaluatedName + "'" });
    tableString += getDotTableEnd();

    // Add node to dot representation.
    returnString += "node" + this.id + " [shape=\"box\",label=<" + tableString + ">,color=\""
        + DotColorManager.getColor(this) + "\"];\n";

    return returnString;
  }
}
