/*
 * Translates a DistinctDocOrder plan into a PalDdoCpCsOperator that wraps the operator on top of
 * the translation context stack, replaces it there, and marks the plan translated.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.DistinctDocOrder;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalDdoCpCsOperator;

public final class DistinctDocOrderPattern extends AbstractPattern
{

  public DistinctDocOrderPattern()
  {
    // The pattern is a single DistinctDocOrder node with no children.
    PatternNode node = new PatternNode(DistinctDocOrder.class);
    super.setParentNode(node);
  }

  /**
   * @see AbstractPattern.translate
   */
  protected void translate(Plan currentPlan, TranslationContext context,
                           ArrayList<Plan> results) throws TranslationException
  {
    
    // Other plan types leave the stack unchanged.
    if (currentPlan instanceof DistinctDocOrder)
    {
      // The input must already be translated and on top of the stack.
      PalOperator input = context.pop();
      PalDdoCpCsOperator plan = new PalDdoCpCsOperator(context.getXQueryContext(), 
                                                       currentPlan.getProjectionSpecification(), 
                                                       input);
      context.push(plan);
      currentPlan.setTranslated(true);
    }
  }

}
