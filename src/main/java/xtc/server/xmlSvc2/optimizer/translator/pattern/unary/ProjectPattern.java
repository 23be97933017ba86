/*
 * Translates a Project plan into a PalProjectOperator over the operator popped from the
 * translation stack, pushes the result, and marks the plan translated. The translation is only
 * done when that input is a PalTupleGenerator. Any other input raises a TranslationException.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Project;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;

/**
 * This pattern implements rules as they are needed in the plan initialize
 * process. Basically it implements the rule Project -> PalProjectOperator.
 *  
 */
public final class ProjectPattern extends AbstractPattern
{
  /**
   * The Constructor.
   */
  public ProjectPattern()
  {
    PatternNode node = new PatternNode(Project.class);
    super.setParentNode(node);
  }

  
  protected void translate(Plan currentPlan, TranslationContext context,
                           ArrayList<Plan> results) throws TranslationException
  {
    if (currentPlan instanceof Project)
    {
      // The input is popped before it is checked, so when the exception below is thrown, the
      // operator is already gone from the stack.
      PalOperator input = context.pop();
      try
      {
        if(input instanceof PalTupleGenerator)
        {
          PalTupleGenerator tupGen = (PalTupleGenerator) input;
          // The tuple generator is passed both as the input operator and as the generator
          // argument.
          PalProjectOperator plan = 
            new PalProjectOperator(context.getXQueryContext(), 
                                   currentPlan.getProjectionSpecification(), 
                                   input, 
                                   tupGen, 
                                   true);
          context.push(plan);
          currentPlan.setTranslated(true);
        }
        else
        {
          throw new TranslationException("Not implemented yet");
        }
      }
      catch (XQueryException e)
      {
        // An XQueryException from building the operator is replaced by a fixed message, without
        // the cause.
        throw new TranslationException("Could not translate project plan");
      }
    }
  }
}
