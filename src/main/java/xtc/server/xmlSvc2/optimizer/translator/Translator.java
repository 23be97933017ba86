package xtc.server.xmlSvc2.optimizer.translator;

import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;

/**
 * Translates an optimized plan into an executable PAL operator tree.
 * 
 * @see TranslatorFactory
 */
public interface Translator {

  /**
   * @param plan the root of the optimized plan
   * @param context the query context
   * @return the root of the PAL operator tree
   */
  PalOperator translate(Plan plan, XTCxqueryContext context);
}
