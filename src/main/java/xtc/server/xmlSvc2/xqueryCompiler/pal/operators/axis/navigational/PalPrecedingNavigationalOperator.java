package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.FilteredStream;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTestFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Evaluates the preceding axis by scanning the whole document of the context node in document
 * order. It returns each scanned node that precedes the context node, and stops at the first node
 * that follows it.
 */
public class PalPrecedingNavigationalOperator extends
  PalAbstractAxisAccessOperator implements PalOperator {

  /**
   * Scanning object for scanning the whole document of the context node.
   */
  private Stream<? extends PalNode<?>> scanner;

  private PalNode<?> contextNode = null;

  public PalPrecedingNavigationalOperator(final XTCxqueryContext con,
      final QgmAccessOp op) throws XQueryException {
    super(con, op);
  }

  public PalTuple getContextTuple() throws XQueryException {
    return null;
  }

  /**
   * Open operator and initialize scanning object for scanning the whole subtree of the root node of the
   * context node's document.
   */
  public void open() throws XQueryException {
    contextItem = null;
    currentNode = null;

    if (contextItemProvider != null) {
      contextItem = contextItemProvider.getContextTuple();
    }

    if (contextItem == null) {
      return;
    }

    if (!(contextItem instanceof PalNode)) {
      throw new XQueryException("Context tuple %s is not a PalNode", contextItem);
    }

    contextNode = (PalNode<?>) contextItem;

    try {
      // The scan starts at the document root, because preceding nodes can lie anywhere before the
      // context node and not only in its own subtree.
      scanner = ((PalNode<?>) (Object) contextNode.getLocator().getRootNode(transaction)).getSubtree(transaction);
      if (nodeTest != null) {
        // The node test is applied before the preceding check. If no node after the context node
        // passes the test, the scan runs to the end of the document instead of stopping early.
        scanner = new FilteredStream<>(transaction, scanner, new NodeTestFilter(
        nodeTest));
      }
    } catch (DocumentException e) {
      throw new XQueryException(e);
    }
  }

  /**
   * Delivers the next node preceding the context node for which the node test succeeds. Stops scanning
   * as soon as a following node of the context node is reached.
   * 
   * @return PalNode
   * @throws XQueryException
   *           if an exception occurs while navigating.
   */
  public PalTuple getNext() throws XQueryException {
    PalTuple tuple;

    try {
      if (scanner != null && scanner.hasNext()) {
        tuple = scanner.next();
        currentNode = (PalNode<?>) tuple;

        do {
          // Ancestors are neither preceding nor following, so they are skipped and the loop goes
          // on.
          if (currentNode.isPrecedingOf(contextNode)) {
            return tuple;
          }

          // Only the first read is guarded by hasNext. After that, a null from next() marks the
          // end of the document.
          tuple = scanner.next();

          if (tuple == null) {
            return null;
          }
          currentNode = (PalNode<?>) tuple;
        } while (!currentNode.isFollowingOf(contextNode));

        // no preceding nodes left.
        scanner.close();
        // Setting the scanner to null makes every later call return null at once, without
        // rescanning.
        scanner = null;
        return null;
      }

      return null;
    } catch (DocumentException e) {
      throw new XQueryException(e);
    }
  }

}
