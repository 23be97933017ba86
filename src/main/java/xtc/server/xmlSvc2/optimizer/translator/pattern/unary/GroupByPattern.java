/*
 * Translates a GroupBy plan into a PalGroupingOperator. It builds a boolean mask over the input
 * tuple positions that marks each position named by the nesting specification. It then creates the
 * operator, follows its input chain down to the tuple generator at the bottom, and gives that
 * generator the popped top of the translation stack as its only input. The grouping operator is
 * pushed back in the input's place.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.plans.GroupBy;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalGroupingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class GroupByPattern extends AbstractPattern 
{
  public GroupByPattern()
  {
    PatternNode node = new PatternNode(GroupBy.class);
    super.setParentNode(node);
  }
  
  protected void translate(Plan     currentPlan, 
                           TranslationContext context,
                           ArrayList<Plan> results) throws TranslationException
  {
    try
    {
      if(currentPlan instanceof GroupBy)
      {
        GroupBy groupBy = (GroupBy)currentPlan;
              
        ArrayList<QgmTupleVariable> tupVars = groupBy.getTupleVariables();
        
        // The tuple size comes from the first tuple variable's input, so the GroupBy must have at
        // least one tuple variable.
        QgmOperator inputOp = tupVars.get(0).getInput();
        
        int inputTupleSize = inputOp.getProjectionSpecification().getTupleSize(true);
        
        QgmNestingSpecification nestSpec = groupBy.createAndGetNestingSpecification();
        
        boolean[] groupDefinition = new boolean[inputTupleSize];
        for(int i = 0; i < groupDefinition.length; i++)
        {
          groupDefinition[i] = false;
        }
        
        int i = 0;
        for(QgmTupleVariableRef tupVarRef : nestSpec.getNestRefs())
        {
          // Each nest reference's projection mask is used as a tuple position and must be below
          // inputTupleSize. For example, size 3 with masks 0 and 2 gives {true, false, true}.
          groupDefinition[tupVarRef.getProjectionMask()] = true;
          i++;
        }
        
        PalGroupingOperator groupingOp = new PalGroupingOperator(context.getXQueryContext(), 
                                                                 tupVars, groupDefinition, 
                                                                 inputTupleSize, true);
        
        PalOperator plan = groupingOp;
        
        // find and set the child of the tuple generator
        PalAbstractOperator pao;
        // Follows getInput links until one is null. The operator reached must be a
        // PalAbstractTupleGenerator, or the cast below throws ClassCastException.
        for(pao = (PalAbstractOperator)plan;
        pao.getInput() != null;
        pao = (PalAbstractOperator)pao.getInput())
        { }
        
        ((PalAbstractTupleGenerator)pao).setInputOperators(new PalOperator[] { context.pop() });
        
        context.push(plan);
        currentPlan.setTranslated(true);
      }
    }
    catch (XQueryException e)
    {
      // The XQueryException is kept as the cause of the TranslationException.
      throw new TranslationException(e);
    }
  }
}
