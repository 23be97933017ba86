package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Self axis. Each run yields at most one node: the context node, and only if it passes the node
 * test.
 */
public class PalSelfNavigationalOperator extends PalAbstractAccessOperator
    implements PalOperator {

  /**
   * Provider of the context items.
   */
  private PalTupleGenerator contextItemProvider;

  /**
   * Current context item.
   */
  private PalTuple contextItem;

  /**
   * Current context node; Context item as PalNode.
   */
  private PalNode<?> currentNode;

  /**
   * The node test for this axis navigation specifies a node kind to be found on this axis.
   */
  private NodeTest nodeTest;

  /**
   * Delivered a result?
   */
  private boolean resultDelivered;

  /**
   * Constructor for a self axis navigation operator.
   * 
   * @param context
   *          the query context
   * @param op
   *          access operator providing node test and correlated input
   */
  public PalSelfNavigationalOperator(final XTCxqueryContext context,
      final QgmAccessOp op) throws XQueryException {
    super(context);

    // getNext evaluates this test without a null check, so this access operator must supply a node
    // test.
    this.nodeTest = op.getNodeTest();

    QgmTupleVariable tupVar = op.getCorrelatedInput();
    if (tupVar == null) {
      throw new XQueryException(
          "PalChildNavigationOperator [init] requires correlated input");
    }
    // The context items come from the first tuple generator of the operator that houses the
    // correlated input variable.
    this.contextItemProvider = tupVar.getHousingOperator()
        .getTupleGenerators().get(0);
  }

  /**
   * Decoupled constructor.
   * 
   * @param context
   *          the query context
   * @param nodeTest
   *          the node test to be found on the self axis
   * @param ciProvider
   *          PalTupleGenerator
   */
  public PalSelfNavigationalOperator(final XTCxqueryContext context,
      final NodeTest nodeTest, final PalTupleGenerator ciProvider) {
    super(context);
    this.nodeTest = nodeTest;

    this.contextItemProvider = ciProvider;
  }

  /**
   * This operator provides no context tuple.
   * 
   * @return <code>null</code>
   */
  public PalTuple getContextTuple() throws XQueryException {
    return null;
  }

  /**
   * Open operator.
   * 
   * @throws XQueryException
   *           should not occur
   */
  public void open() throws XQueryException {
    // Resetting here lets the operator run again for the next context item. close performs the
    // same reset.
    this.contextItem = null;
    this.currentNode = null;
    this.resultDelivered = false;
  }

  /**
   * Operates on the current node of context item provider; Delivers the same node if it passes the node
   * test, otherwise <code>null</code>.
   * 
   * @return PalNode
   * @throws XQueryException
   *           if an exception occurs while navigating
   */
  public PalTuple getNext() throws XQueryException {
    // Only one attempt is made per run. Whether the node was returned or rejected, later calls
    // yield null until open or close resets the flag.
    if (resultDelivered == true) {
      return null;
    }

    if (contextItem == null) {
      // The flag is set before the provider is asked. An empty input, or a node that fails the
      // test, therefore also ends the run.
      resultDelivered = true;
      this.contextItem = contextItemProvider.getContextTuple();
      if (contextItem == null) {
        return null;
      }
      
      if (!(contextItem instanceof PalNode)) {
        throw new XQueryException("PalSelfNavigationalOperator [next] "
            + "context node has wrong type; found "
            + contextItem.getClass().getSimpleName());
      }
      this.currentNode = (PalNode<?>) contextItem;

      try {
        if (nodeTest.evaluate(transaction, this.currentNode)) {
          return currentNode;
        }

      } catch (DocumentException e) {
        throw new XQueryException(e);
      }
    }
    return null;
  }

  /**
   * Resets the operator state.
   */
  public void close() {
    this.contextItem = null;
    this.currentNode = null;
    this.resultDelivered = false;
    if (debug)
      printReturnedTuples();
  }
}
