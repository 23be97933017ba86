package xtc.server.xmlSvc2.optimizer.translator;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationPattern;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;

/**
 * <p>
 * The TranslationWalker class is used for Optimizer2Pal translation. It
 * traverses the Optimizer tree and notifies all registered TranslationPatterns
 * when a leaf node or an inner node was found.
 * <p>
 * Such patterns have to be registered before the walker is used.
 * TranslationPatterns implement the actual translation.
 * 
 * @see TranslationPattern
 * 
 */
public final class TranslationWalker {

  /**
   * Patterns are notified in registration order, for every node.
   */
  ArrayList<TranslationPattern> observers;

  /**
   * Each dewey division is the 1-based child position times this value. The first three children
   * get 3, 6 and 9.
   */
  private static final int DISTANCE = 3;

  private static final boolean DEBUG = false;

  /** The current level number of the tree traversal. */
  private int levelCount;

  /** Indicates the current operator. */
  private PalOperator currentPalOperator;

  /**
   * Creates a TranslationWalker with an empty observer list and initialises
   * levelCount.
   */
  public TranslationWalker() {
    this.observers = new ArrayList<TranslationPattern>();
    this.levelCount = 0;
  }

  /**
   * Registers a new TranslationPattern for translating a LogicalOperator.
   * 
   * @param pattern
   *          a new TranslationPattern s.t. this pattern is processed
   */
  public final void register(TranslationPattern pattern) {
    observers.add(pattern);
  }

  /**
   * Unregisters a TranslationPattern from further use.
   * 
   * @param pattern
   *          a TranslationPattern which will be removed
   */
  public final void unregister(TranslationPattern pattern) {
    observers.remove(pattern);
  }

  /**
   * Traverses the given (Optimizer serialized) operator tree, translate it into
   * a PAL tree and injects all (internal) subtrees.
   * 
   * @param matchable
   *          the given operator root
   * @return the contextualized PAL tree
   */
  public final PalOperator traverse(Plan matchable, XTCxqueryContext context) {
    // A fresh context per call keeps the stack and maps of earlier translations out. Operator ids
    // from TranslationContext.getId() still keep counting.
    TranslationContext translationContext = new TranslationContext(context);
    traverse(matchable, translationContext, "1");
    // The patterns leave the operator for the plan root on top of the stack; a tree that no
    // pattern translated leaves it empty and gives no operator.
    PalOperator result = (translationContext.getSize() > 0) ? translationContext.pop() : null;
    // Injection runs only after the whole tree is walked, so every split subtree and reference is
    // registered, whatever their order in the plan.
    translationContext.injectSplitSubtrees();

    return result;
  }

  /**
   * This method recursively walks through the whole Optimizer operator tree.
   * 
   * @param rootNode
   *          the root of the (sub)tree to walk through
   * @param context
   *          the shared translation context
   * @param deweyId
   *          the dewey-id of the root node
   */
  private final void traverse(Plan rootNode, TranslationContext context, String deweyId) {
    // Post-order walk. All children are finished before their parent is notified, so their
    // operators are already on the stack.
    if (rootNode.getChildren().size() > 0) {
      for (int i = 0; i < rootNode.getChildren().size(); i++) {
        // The root is level 0 and each child is one level below its parent.
        levelCount++;
        Plan child = rootNode.getChildren().get(i);
        String oldDewey = deweyId;
        // With the root "1", the second child becomes "1.6" and its first child "1.6.3".
        deweyId += "." + createLastDivision((i + 1));

        traverse(child, context, deweyId);
        // Restoring the prefix keeps sibling ids from piling up, e.g. "1.3.6" instead of "1.6".
        deweyId = oldDewey;
        levelCount--;

      }

      // The node notification always comes before the subtree-finished notification of the same
      // node.
      notifyNode(rootNode, context, deweyId, levelCount, true);
      notifySubtreeFinished(rootNode, context, deweyId, levelCount);
    } else {
      notifyNode(rootNode, context, deweyId, levelCount, false);
      notifySubtreeFinished(rootNode, context, deweyId, levelCount);
    }
  }

  /**
   * Creates the dewey-id; the Id is the current position of the operator
   * multiplied by this constant
   * 
   * @param childPosition
   *          the position of the operator in his subtree
   * @return result the id
   */
  private final String createLastDivision(int childPosition) {
    // For childPosition 4 this returns "12".
    return "" + DISTANCE * childPosition;
  }

  /**
   * Notifies all registered TranslationPatterns when an inner node or a leaf
   * node was found.
   * 
   * @param plan
   *          a given tree node
   * @param context
   *          the shared translation context
   * @param deweyId
   *          the dewey-id of the given tree node
   * @param level
   *          the level of the given tree node
   * @param innerNode
   *          indicates whether the given tree node is an inner node or a leaf
   */
  private final void notifyNode(Plan plan, TranslationContext context, String deweyId, int level, boolean innerNode) {
    // Every pattern is told about every node; each pattern decides for itself whether it
    // translates it.
    for (TranslationPattern o : observers) {
      if (innerNode)
        o.notifyInnerNodeFound(plan, context, deweyId, level);
      else
        o.notifyLeafNodeFound(plan, context, deweyId, level);
    }
  }

  private final void notifySubtreeFinished(Plan plan, TranslationContext context, String deweyId, int level) {
    for (TranslationPattern o : observers) {
      o.notifySubtreeFinished(plan, context, deweyId, level);
    }
  }
}
