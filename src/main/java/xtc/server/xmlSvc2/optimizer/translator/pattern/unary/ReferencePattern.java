package xtc.server.xmlSvc2.optimizer.translator.pattern.unary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Reference;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.optimizer.translator.pattern.TranslationException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

/**
 * This pattern implements a Reference pattern. The reference is used to implement
 * leaf access operations for referencing/selecting operations.
 *  
 */
public class ReferencePattern extends AbstractPattern 
{
  /**
   * The Constructor.
   */
  public ReferencePattern()
  {
    PatternNode node = new PatternNode(Reference.class);
    super.setParentNode(node);
  }
  
  // here plan reference (physical) reference (logical)! 
  protected void translate(Plan     currentPlan, 
                           TranslationContext context,
                           ArrayList<Plan> results) throws TranslationException
  {
    // Only references without a containing expression are handled. Other references are left
    // untranslated here.
    if (currentPlan instanceof Reference &&
       ((Reference)currentPlan).getContainingExpression() == null)
    {
      Reference reference = (Reference) currentPlan;
      boolean iterate = false;
      
      // the containing expression is null, so this is a
      // reference to a housing tuple variable
      QgmTupleVariable tupVar = reference.getContainingTupleVariable();
      
      // A for-bound tuple variable makes the access iterate. Any other tuple variable, or a null
      // one, gives a non-iterating access.
      if(tupVar != null && tupVar.isFor())
      {
        iterate = true;
      }
        
      PalTupleAccessOperator tupAccess = 
            new PalTupleAccessOperator(context.getXQueryContext(), 
                                       reference.getProjectionMask(),
                                       iterate);

      // The access operator is registered under the housing operator's QGM id and is also pushed
      // as the operand for the enclosing plan.
      context.addTupleAccessOperator(reference.getHousingOperatorQgmID(), 
                                     tupAccess);
      context.push(tupAccess);
      reference.setTranslated(true);
    }
  }

}
