package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractAxisAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Walks the preceding-sibling axis one step per call, so results come out in reverse document
 * order. Siblings that fail the node test are passed over.
 */
public class PalPrecedingSiblingNavigationalOperator extends
    PalAbstractAxisAccessOperator implements PalOperator {

  /**
   * Constructor.
   * 
   * @throws XQueryException
   */
  public PalPrecedingSiblingNavigationalOperator(final XTCxqueryContext con,
      final QgmAccessOp op) throws XQueryException {
    super(con, op);
  }

  public PalTuple getContextTuple() throws XQueryException {
    return null;
  }

  /**
   * Operates on the current node of context item provider. Delivers as result first the nearest
   * preceding sibling of the context node that passes the node test, with each further call the
   * next such sibling before the previous result.
   * Delivers <code>null</code> if there are no more siblings or input is empty.
   * 
   * @return PalNode
   */
  public PalTuple getNext() throws XQueryException {
    // The context item is fetched on the first call rather than in open. A null context item
    // therefore means the operator has not started yet.
    if (contextItem == null) {
      contextItem = contextItemProvider.getContextTuple();
      if (contextItem == null) {
        return null;
      }
      if (!(contextItem instanceof PalNode<?>)) {
        throw new XQueryException("palPreviousSiblingNavigationalOperator "
            + "[next] cannot navigate on item of type "
            + contextItem.getClass().getSimpleName());
      }

      // The walk starts at the context node itself, which is never returned. The first call yields
      // its previous sibling.
      currentNode = (PalNode<?>) contextItem;
    }

    // Once getPreviousSibling has produced null, currentNode stays null and every further call
    // returns null.
    if (currentNode == null) {
      return null;
    }

    try {
      currentNode = currentNode.getPreviousSibling(transaction);
      while (currentNode != null && !nodeTest.evaluate(transaction, currentNode)) {
        currentNode = currentNode.getPreviousSibling(transaction);
      }
    } catch (DocumentException e) {
      throw new XQueryException(e);
    }

    return currentNode;
  }

}
