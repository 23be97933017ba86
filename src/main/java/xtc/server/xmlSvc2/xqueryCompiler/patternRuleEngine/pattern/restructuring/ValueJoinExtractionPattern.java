/*
 * Rewrites a select operator's comparison predicate that joins, through fn:data-wrapped
 * references, a for-bound tuple variable with a let-bound tuple variable whose input is itself a
 * tuple variable reference. The constructor's matcher decides whether the rewrite applies, and
 * transform relies on that check. transform moves both inputs and the comparison into a new select
 * operator and binds that select to the old one through a fresh for variable. It then renumbers
 * every remaining use of the old for variable's columns and flags the old select for retraversal.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.functions.ExistsFunction;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class ValueJoinExtractionPattern
  extends AbstractPattern
  implements Pattern
{
  /* ********************************************************************************************
   * CONSTRUCTION
   * ******************************************************************************************** */
  public ValueJoinExtractionPattern(QgmTranslationContext context)
  {
    super(context);
    
    // Accepts a comparison only if every operand yields a tuple variable reference, there are
    // exactly two of them, and the first lives in a select with at least three tuple variables.
    // One operand must also be a let variable fed by a tuple variable reference, paired with a for
    // variable on the other side.
    ProgrammedMatcher filter = new ProgrammedMatcher()
    {
      @Override public boolean match(PatternNodeHit hit) throws XQueryException
      {
        XTCxqueryComparisonExpr cmpExpr = (XTCxqueryComparisonExpr)hit.getHitMatchable();
        ArrayList<QgmTupleVariableRef> tupVarRefs = new ArrayList<QgmTupleVariableRef>();
        
        /**
         * Checks if each operand is a reference to a Tuple Variable that has been wrapped by a fn:data() function
         */
        for (QgmOperator operand : cmpExpr.getQgmOperands())
        {
          QgmTupleVariableRef tupVarRef = RangeQueryDetectionPattern.checkFnDataFunction(operand);
          
          if (tupVarRef == null)
            return false;
          else
            tupVarRefs.add(tupVarRef);
        }
        
        // Exactly two are required because the loop below finds each reference's partner through
        // index 1 - i; one or three fn:data operands are rejected here.
        if (tupVarRefs.size() != 2)
          return false;
        
        // Only the first operand's housing operator is examined; an operator of any kind other
        // than a select rejects the match.
        QgmOperator housingOperator = tupVarRefs.get(0).getTupleVariable().getHousingOperator();
        
        if (!(housingOperator instanceof QgmSelectOp))
          return false;
        
        // A select holding only two tuple variables, for example just the for and let variables of
        // the join, never matches; three or more are needed.
        if (housingOperator.getTupleVariables().size() <= 2)
          return false;
        
        /**
         * Checks if the operands are referencing a binary join between a let- and a for-tuple variable
         */
        boolean found = false;
        int i = 0;
        
        for (QgmTupleVariableRef tupVarRef : tupVarRefs)
        {
          QgmTupleVariable tupVar = tupVarRef.getTupleVariable();
          
          // A let variable whose input is not a tuple variable reference is skipped and cannot set
          // found; a qualifying let variable with more than one local reference rejects the whole
          // match.
          if (tupVar.isLet() && tupVar.getInput() instanceof QgmTupleVariableRef)
          {
            /**
             * Only those let-tuple variables that are referenced locally once are removed.
             */
            if (tupVar.getLocalReferences().size() > 1)
              return false;
            
            // With exactly two references, 1 - i picks the other one: i = 0 gives index 1 and i =
            // 1 gives index 0.
            QgmTupleVariable other = tupVarRefs.get(1 - i).getTupleVariable();
            if (other.isFor())
              found = true;
          }
          
          i++;
        }
        
        return found;
      }
    };
    
    // A one-node pattern: a comparison expression that the filter above accepts.
    patternRoot = new PatternNode("XTCxqueryComparisonExpr", null, 1, 1, filter);
    patternNodes = exposePatternNodes();
  }
  
  /* ********************************************************************************************
   * TRANSFORMATION
   * ******************************************************************************************** */
  @Override public void transform(Match match) throws XQueryException
  {
    MatchNode selectMatchNode = match.getMatchNode();
    // The filter has already accepted this comparison, so the operands are converted again without
    // null checks and exactly two references are indexed below.
    XTCxqueryComparisonExpr cmpExpr = (XTCxqueryComparisonExpr)selectMatchNode.getHit().getHitMatchable();
    ArrayList<QgmTupleVariableRef> tupVarRefs = new ArrayList<QgmTupleVariableRef>();
    
    /**
     * build the two tuple var refs
     */
    for (QgmOperator operand : cmpExpr.getQgmOperands())
      tupVarRefs.add(RangeQueryDetectionPattern.checkFnDataFunction(operand));
    
    /**
     * Get the two operands sorted by types (for tuple var and let tuple var)
     */
    QgmTupleVariableRef forTupVarRef = null;
    QgmTupleVariableRef letTupVarRef = null;
    QgmTupleVariable letTupVar = null;
    QgmTupleVariable forTupVar = null;
    
    // If the first reference is not a for variable, the second one is taken as the for side; the
    // filter only accepts a let operand paired with a for operand.
    if (tupVarRefs.get(0).getTupleVariable().isFor())
    {
      forTupVarRef = tupVarRefs.get(0);
      letTupVarRef = tupVarRefs.get(1);
    }
    else
    {
      forTupVarRef = tupVarRefs.get(1);
      letTupVarRef = tupVarRefs.get(0);
    }
    
    letTupVar = letTupVarRef.getTupleVariable();
    forTupVar = forTupVarRef.getTupleVariable();
    
    /**
     * Separate Input of the let- and for tuple variables and create new select below the let tuple variable
     */
    QgmSelectOp oldSelectOp = (QgmSelectOp)letTupVar.getHousingOperator();
    // newSelectOp will hold both original inputs and the join comparison, while oldSelectOp keeps
    // its other tuple variables.
    QgmSelectOp newSelectOp = new QgmSelectOp(translationContext);
    
    QgmOperator forInput = forTupVar.getInput();
    QgmOperator letInput = letTupVar.getInput();
    
    // Both inputs are detached from the variables that are removed from oldSelectOp further down,
    // then reused as inputs of the new variables.
    forInput.detachFrom(forTupVar, true);
    letInput.detachFrom(letTupVar, true);
    
    // Three fresh ids are drawn: two variables inside newSelectOp over the detached inputs,
    // keeping their for and let quantifiers, and newForTupVar2, a for variable in oldSelectOp
    // whose input is newSelectOp itself.
    QgmTupleVariable newForTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot", newSelectOp, forInput, QgmTupleVariable.Quantifier.FOR);
    QgmTupleVariable newLetTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot", newSelectOp, letInput, QgmTupleVariable.Quantifier.LET);    
    QgmTupleVariable newForTupVar2 = new QgmTupleVariable(translationContext.getTupVarId(), "fs:dot", oldSelectOp, newSelectOp, QgmTupleVariable.Quantifier.FOR);
    
    /**
     * Add exists around new for tuple variable
     */
    QgmTupleVariableRef exTupVarRef = new QgmTupleVariableRef(newForTupVar2, 0);
    // fn:exists over position 0 of newForTupVar2 is what takes the comparison's place in the old
    // predicate.
    ArrayList<QgmOperator> arguments = new ArrayList<QgmOperator>(1);
    arguments.add(exTupVarRef);
    
    XTCxqueryFunctionCall fc = new XTCxqueryFunctionCall("fn:exists", new ExistsFunction(), arguments);
    
    // When the parent is not a QgmExpression, the comparison is swapped for the fn:exists call and
    // the predicate's references are renumbered; otherwise the whole predicate is dropped and the
    // call built above goes unused.
    if (!(cmpExpr.getParent() instanceof QgmExpression))
    {
      cmpExpr.getParent().replaceChild(cmpExpr, fc);
      oldSelectOp.getPredicate().reorganizeTupVarRefs();
    }
    else
      oldSelectOp.removePredicate();
    
    /**
     * Add new variables to new select operator and replace the tuple var references (for var, then let)
     */
    newSelectOp.addTupleVar(newForTupVar);
    newSelectOp.addTupleVar(newLetTupVar);
    
    // The comparison's operands are rebound to the new inner variables with their original
    // projection masks, so it reads the same columns of the same inputs inside newSelectOp.
    QgmTupleVariableRef newForTupVarRef = new QgmTupleVariableRef(newForTupVar, forTupVarRef.getProjectionMask());   
    QgmTupleVariableRef newLetTupVarRef = new QgmTupleVariableRef(newLetTupVar, letTupVarRef.getProjectionMask());
    
    forTupVarRef.getParent().replaceChild(forTupVarRef, newForTupVarRef);
    letTupVarRef.getParent().replaceChild(letTupVarRef, newLetTupVarRef);
    
    /**
     * Move Predicate to the new select operator
     */
    ArrayList<QgmOperator> correlatedOperators = forTupVar.getCorrelatedOperators();
    // These lists describe the other uses of the old for variable's columns; each use is
    // redirected to newForTupVar2 further down.
    ArrayList<QgmTupleVariableRef> localRefs = forTupVar.getLocalReferences();
    
    // The comparison, now referring to newForTupVar and newLetTupVar, becomes the predicate of
    // newSelectOp.
    newSelectOp.setPredicate(cmpExpr);
    
    /**
     * Prepare Projection for the new Select operator from old
     */
    TreeSet<Integer> referencedPositions = new TreeSet<Integer>();
    
    // No let columns are exported, because the filter allowed the let variable at most one local
    // reference, the one inside the comparison; only the for variable's used columns are
    // collected.
    if (localRefs != null)
      for (QgmTupleVariableRef tupVarRef : localRefs)
        if (tupVarRef != forTupVarRef)
          referencedPositions.add(tupVarRef.getProjectionMask());
    
    if (correlatedOperators != null)
      for (QgmOperator operator : correlatedOperators)
        referencedPositions.add(operator.getCorrelatedInputMask());
    
    // Each distinct mask becomes one output of newSelectOp in ascending TreeSet order; masks 5, 0
    // and 5 collapse to {0, 5}, giving outputs 0 and 1, and the map records 0->0 and 5->1.
    HashMap<Integer, Integer> oldNewPositionMapping = new HashMap<Integer, Integer>();
    
    QgmProjectionSpecification newProjSpec = new QgmProjectionSpecification();
    
    int i = 0;
    
    for (Integer mask : referencedPositions)
    {
      newProjSpec.addOutputExpression(new QgmTupleVariableRef(newForTupVar, mask));
      oldNewPositionMapping.put(mask, i);
      i++;
    }
    
    newSelectOp.setProjectionSpecification(newProjSpec);
    
    /**
     * Prepare new tuple var to replace the old one
     */
    oldSelectOp.removeTupleVar(forTupVar);
    // Both old variables leave oldSelectOp and newForTupVar2 takes their place, so the select
    // loses one variable overall; the filter's minimum of three leaves at least two.
    oldSelectOp.removeTupleVar(letTupVar);
    
    oldSelectOp.addTupleVar(newForTupVar2);
    
    /**
     * Since the projection positions of the select operator got scrambled, local references and correlated
     * operators are redirected to the new tuple variable in the old select operator
     */
    if (localRefs != null)
    {
      for (QgmTupleVariableRef tupVarRef : localRefs)
      {
        if (tupVarRef != forTupVarRef)
        {
          // Each remaining reference keeps its context mode but reads the mapped position; in the
          // example above, a reference to mask 5 now reads position 1 of newForTupVar2.
          QgmTupleVariableRef newTupVarRef = new QgmTupleVariableRef(newForTupVar2, tupVarRef.getContextMode(), oldNewPositionMapping.get(tupVarRef.getProjectionMask()));
          tupVarRef.getParent().replaceChild(tupVarRef, newTupVarRef);
        }
      }
    }
    
    if (correlatedOperators != null)
    {
      for (QgmOperator operator : correlatedOperators)
      {
        // Correlated operators switch to newForTupVar2 at their mapped position and are registered
        // on it, because the old for variable is gone from oldSelectOp.
        operator.setCorrelatedInput(newForTupVar2, oldNewPositionMapping.get(operator.getCorrelatedInputMask()));
        newForTupVar2.addCorrelatedOperator(operator);
      }
    }
    
    /**
     * Reorganize Tuple Variable references for outwards facing expressions in the rest of the old select operator
     */
    
    QgmProjectionSpecification oldProjSpec = oldSelectOp.getProjectionSpecification();
    
    // Projection and sort expressions are renumbered after the tuple variable list changed; the
    // predicate was already handled when fn:exists was inserted or the predicate was removed.
    for (QgmExpression expr : oldProjSpec.getOutputExpressions())
      expr.reorganizeTupVarRefs();
    
    QgmSortingSpecification sortSpec = oldSelectOp.getSortingSpecification();
    
    if (sortSpec != null)
      for (QgmExpression expr : sortSpec.getSortExpressions())
        expr.reorganizeTupVarRefs();
    
    /**
     * Notify the modification and mark the old select operator for retraversal
     */
    notifyModification(selectMatchNode.getHit());
    // The retraverse flag is set after the engine has been notified of the changed hit.
    oldSelectOp.setRetraverse(true);
  }
}
