package xtc.server.xmlSvc2.optimizer.translator.pattern;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;

/**
 * A pattern registered with the {@link xtc.server.xmlSvc2.optimizer.translator.TranslationWalker}.
 * The walker notifies it of every node of the plan tree, bottom-up, and the pattern translates
 * the plans it matches into PAL operators.
 */
public interface TranslationPattern {

  /**
   * Called for every leaf of the plan tree.
   */
  void notifyLeafNodeFound(Plan operator, TranslationContext context, String dewey, int level);

  /**
   * Called for every inner node, after all its children's subtrees are finished.
   */
  void notifyInnerNodeFound(Plan operator, TranslationContext context, String dewey, int level);

  /**
   * Called when the subtree below the given node is completely walked.
   */
  void notifySubtreeFinished(Plan operator, TranslationContext context, String deweyId, int level);
}
