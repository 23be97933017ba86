package xtc.server.xmlSvc2.optimizer.translator;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;

/**
 * Translates a plan by walking it with a walker whose patterns are registered.
 */
class TranslatorImpl implements Translator {

  /**
   * The walker is set once and never replaced, so its registered patterns decide every translation
   * this instance makes.
   */
  private final TranslationWalker walker;

  TranslatorImpl(TranslationWalker walker) {
    this.walker = walker;
  }

  @Override
  public PalOperator translate(Plan plan, XTCxqueryContext context) {
    return walker.traverse(plan, context);
  }
}
