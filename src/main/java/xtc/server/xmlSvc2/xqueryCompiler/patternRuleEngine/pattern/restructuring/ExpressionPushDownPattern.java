/*
 * Moves boolean sub-conditions of a QGM expression down to the operator that produces the data
 * they test, where they become or join that operator's predicate. The matcher and transform run
 * the same steps for each tuple variable reference in the expression. getAncestorsAsHashSets
 * records each reference's operator ancestors. findBelowLcaOperator uses those sets to find the
 * top of the subtree around the reference that holds no other reference. findTargetOperator traces
 * the reference through input projection specifications to the operator that subtree can move to,
 * and transform then cuts the subtree out and attaches it there.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;
import java.util.HashSet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAndExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyNodeAccessExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Rewrite pattern to move expressions to earlier execution spots
 */
public class ExpressionPushDownPattern extends AbstractPattern implements
    Pattern {
  public boolean keepInMesh() {
    return false;
  }

  public ExpressionPushDownPattern(QgmTranslationContext context) {
    super(context);

    // Accepts the expression as soon as one reference reaches the final return; references whose
    // subtree is only the reference itself, or whose target is their own housing operator, are
    // skipped, and any other failed check rejects the whole expression.
    ProgrammedMatcher tupVarFilter =new  ProgrammedMatcher() {
      public boolean match(PatternNodeHit hit) throws XQueryException {
        QgmExpression expr = (QgmExpression) hit.getHitMatchable();
        if(expr.containsSingleTupleVariableReference()) 
          return false;
        if((expr.getParent() instanceof QgmAccessOp) || (expr.getParent() instanceof QgmProjectionSpecification) || (expr.getParent() instanceof QgmSortingSpecification))
          return false;
        // preliminary checks
        ArrayList<QgmTupleVariableRef> refs = expr.getTupleVariableRefs();
        int indexOfCurrentTupVar;
        QgmOperator housingOperator;
        
        if(refs.size() == 0) {
          return false;
        }
        // tupVars comes from the first reference's housing operator and is reused for every
        // reference checked below.
        housingOperator = refs.get(0).getTupleVariable().getHousingOperator();
        ArrayList<QgmTupleVariable> tupVars = housingOperator.getTupleVariables();
        // When that operator binds several tuple variables, an expression with two or more
        // references is rejected if any of them refers to a for variable; a single for reference
        // still passes.
        if(tupVars.size() > 1) {
          for (QgmTupleVariableRef ref : refs) {
            if(ref.getTupleVariable().isFor() && refs.size() != 1)
              return false;
          }
        }
      
        // create structure that encodes the ancestor list of all containing
        // tuple variable references
        ArrayList<HashSet<QgmOperator>> ancestors = getAncestorsAsHashSets(refs);
        // search all tuple variable references ...
        for (indexOfCurrentTupVar = 0; indexOfCurrentTupVar < refs.size(); indexOfCurrentTupVar++) {
          QgmTupleVariableRef currentRef = refs.get(indexOfCurrentTupVar);

          // tuple variable references with context access cannot be handled
          // properly
          if (currentRef.getContextMode() != null) {
            return false;
          }
          // The below-LCA result must be boolean even when it is the reference itself, so a
          // non-boolean lone reference rejects the expression instead of being skipped.
          QgmOperator currentHousingOp = currentRef.getTupleVariable().getHousingOperator();
          // find the conditions operator
          QgmOperator belowLcaOperator = findBelowLcaOperator(
              currentRef, indexOfCurrentTupVar, ancestors, true);
          // the below LCA operator must be a boolean expression o.w. the
          // tuple stream may not be injected correctly.
     
          if (!belowLcaOperator.isBooleanExpression())
            return false;
          if(belowLcaOperator == currentRef) {
            continue;
          }                    
          // find the target operator for the condition
          TargetOperatorAndTupVar targetOpAndTupVar = findTargetOperator(currentRef);
          if (targetOpAndTupVar == null)
            return false;
          // check, whether target operator is already downstream of current housing operator
          QgmOperator targetOp = targetOpAndTupVar.targetOp;
          // This looks at the first reference's housing operator, not the current one: a single
          // for variable there must read directly from an access operator.
          if (tupVars.size() == 1 && tupVars.get(0).isFor()) {
            QgmOperator input = tupVars.get(0).getInput();
            if (!(input instanceof QgmAccessOp))
              return false;
          }
          // A null target means the reference could not be traced past itself; a target equal to
          // the housing operator means the condition is already there.
          if (targetOp == null || targetOp == currentHousingOp) {
            continue;
          }
            
          if (targetOp instanceof QgmAccessOp)
            return true;
          else
            return true;
        }
        return false;
      } 
    };
    
    patternRoot = new PatternNode("QgmExpression", null, 1, 1, tupVarFilter);
    patternNodes = exposePatternNodes();
  }

  /**
   * Repeats the matcher's per-reference walk, but skips a reference wherever the walk cannot move
   * its subtree instead of failing, and moves each remaining subtree into its target's predicate.
   */
  public void transform(Match match) throws XQueryException {
    // get the match nodes
    MatchNode exprMatchNode = match.getMatchNode();
    QgmExpression expr = (QgmExpression) exprMatchNode.getHit()
        .getHitMatchable();

    // retrieve all tuple variable references, this is the list of things to
    // check
    ArrayList<QgmTupleVariableRef> refs = expr.getTupleVariableRefs();
    // create structure that encodes the ancestor list of all containing
    // tuple variable references
    ArrayList<HashSet<QgmOperator>> ancestors = getAncestorsAsHashSets(refs);

    // search all tuple variable references ...
    for (int indexOfCurrentTupVar = 0; indexOfCurrentTupVar < refs.size(); indexOfCurrentTupVar++) {
      QgmTupleVariableRef currentRef = refs.get(indexOfCurrentTupVar);
      QgmOperator currentHousingOp = currentRef.getTupleVariable()
          .getHousingOperator();

      // find the conditions operator
      QgmOperator belowLcaOperator = findBelowLcaOperator(currentRef,
          indexOfCurrentTupVar, ancestors, true);
      // Captured before the cut: whenever the loop goes on, belowLcaOperator is an ancestor of the
      // reference, so this parent lies inside the moved subtree and is where the reference is
      // rewritten.
      QgmOperator bottomExpression = (QgmOperator) currentRef.getParent();

      if (belowLcaOperator == currentRef) {
        continue;
      }
      // find the target operator for the condition
      TargetOperatorAndTupVar targetOpAndTupVar = findTargetOperator(currentRef);
      if (targetOpAndTupVar == null)
        continue;
      // check, whether target operator is already downstream of current housing operator
      QgmOperator targetOp = targetOpAndTupVar.targetOp;
      QgmTupleVariable targetTupVar = targetOpAndTupVar.tupVar;
      if (targetOp == null || targetOp == currentHousingOp) {
        continue;
      }
      // cut conditions operator
      belowLcaOperator.getParent().replaceChild(belowLcaOperator, currentRef);
      currentRef.getTupleVariable().getInput().setRetraverse(true);


      // For an access target, findTargetOperator leaves targetTupVar null, so a
      // QgmDummyNodeAccessExpression stands in; otherwise a new reference to the target variable
      // is used, and seqToItemConversion is applied for access targets and for-bound targets.
      if (targetOp instanceof QgmAccessOp) {
        bottomExpression.replaceChild(currentRef,
            new QgmDummyNodeAccessExpression());
        belowLcaOperator = belowLcaOperator.seqToItemConversion();
      } else {
        bottomExpression.replaceChild(currentRef,
            new QgmTupleVariableRef(targetTupVar));
        if (targetTupVar.isFor())
          belowLcaOperator = belowLcaOperator.seqToItemConversion();
      }
      QgmTupleVariable currentTupVar = currentRef.getTupleVariable();
      // A non-for variable whose housing operator binds several tuple variables is switched to the
      // EXISTS quantifier once one of its conditions moves out.
      if (currentTupVar.getHousingOperator().getTupleVariables().size() > 1 && !currentTupVar.isFor())
        currentTupVar.setQuantifier(QgmTupleVariable.Quantifier.EXISTS);
      // An existing predicate is combined with the moved condition in a new XTCxqueryAndExpr, so
      // repeated moves to one target build nested ANDs.
      QgmExpression predicate = targetOp.getPredicate();
      if (predicate == null) {
        targetOp.setPredicate(belowLcaOperator);
      } else {
        QgmOperator predExpr = predicate.getExpression();
        XTCxqueryAndExpr and = new XTCxqueryAndExpr(predExpr, belowLcaOperator);
        targetOp.setPredicate(and);
      }
    }
    // The reference list is rebuilt because references inside moved subtrees were replaced, and
    // the parent is marked for retraversal.
    expr.reorganizeTupVarRefs();
    // retraverse the expression
    expr.getParent().setRetraverse(true);

    notifyModification(exprMatchNode.getHit());
  }

  /**
   * Builds, at the same index as each reference, the set of its QgmOperator ancestors, climbing
   * until a parent is not an operator; the reference itself is not in its own set.
   */
  public static ArrayList<HashSet<QgmOperator>> getAncestorsAsHashSets(ArrayList<QgmTupleVariableRef> refs) throws XQueryException {
    ArrayList<HashSet<QgmOperator>> ancestors =  new ArrayList<HashSet<QgmOperator>>(refs.size());
    
    for(int i = 0; i < refs.size(); i++) {
      HashSet<QgmOperator> ancestorList = new HashSet<QgmOperator>();
      QgmTupleVariableRef ref = refs.get(i);
      Matchable parent = ref.getParent();
      while (parent instanceof QgmOperator) {
        ancestorList.add((QgmOperator) parent);
        parent = parent.getParent();
      }
      ancestors.add(ancestorList);
    }
    return ancestors;
  }

  /**
   * Climbs from currentRef until the parent is null or a QgmExpression; when another reference's
   * set holds the parent, the node just below it is returned. Example: in And(Eq1(a, x), Eq2(b,
   * y)), reference a climbs to Eq1, finds And among b's ancestors and returns Eq1. With
   * checkSeqToItemConvertible the climb also stops at a non-convertible node.
   */
  public static QgmOperator findBelowLcaOperator(QgmTupleVariableRef currentRef, int indexOfCurrentRef, ArrayList<HashSet<QgmOperator>> ancestors, boolean checkSeqToItemConvertible) throws XQueryException {
    // find the lowest common ancestor
    QgmOperator parent = currentRef;
    QgmOperator laParent = (QgmOperator)parent.getParent();
    QgmOperator belowLcaOperator = null;
    // find the first operator, the one below that is lca with any other reference
    while (laParent != null && !(laParent instanceof QgmExpression)) {
      // Its own index is skipped because the parent is always in the reference's own ancestor set.
      for (int j=0; j < ancestors.size(); j++) {
        if (j != indexOfCurrentRef) {
          if(ancestors.get(j).contains(laParent)) {
            belowLcaOperator = parent;
            break;
          }
        }
      }
      if (belowLcaOperator != null) break;
      parent = laParent;

      if (!(laParent.getParent() instanceof QgmOperator))
        break;
      laParent = (QgmOperator) laParent.getParent();
      if (checkSeqToItemConvertible)
        if (!parent.isSeqToItemConvertible())
          break;
    }

    // No shared ancestor was found, for example with a single reference: the climb restarts and
    // returns the highest convertible operator below the expression root, or the reference itself
    // if its parent already fails.
    if (belowLcaOperator == null) {
      belowLcaOperator = currentRef;
      laParent = (QgmOperator)currentRef.getParent();
      while (laParent != null && !(laParent instanceof QgmExpression)) {
        if(checkSeqToItemConvertible)
          if (!laParent.isSeqToItemConvertible())
            break;
        belowLcaOperator = laParent;
        if (!(laParent.getParent() instanceof QgmOperator))
          break;
        laParent = (QgmOperator) laParent.getParent();
      }
      return belowLcaOperator;
    }
    return belowLcaOperator;
  }

  /**
   * Advances targetRef along source references past select or access operators that have a
   * non-complex projection and no predicate or sorting (a structural join is passed despite
   * those); a merge or other operator type returns null, which makes the matcher reject and
   * transform skip.
   */
  public TargetOperatorAndTupVar findTargetOperator(QgmTupleVariableRef currentRef) throws XQueryException {
    QgmOperator targetOp = null;
    QgmTupleVariableRef targetRef = currentRef;

    // extract the tuple variable reference of the tuple variable that serves
    // as input
    QgmTupleVariableRef laRef = currentRef.getSourceTupVarRefInInputProjSpec();
    while (laRef != null) {
      QgmOperator laRefHousingOp = laRef.getTupleVariable()
          .getHousingOperator();
      if(laRefHousingOp instanceof QgmMergeOp) 
        return null;
      if (!((laRefHousingOp instanceof QgmSelectOp) || (laRefHousingOp instanceof QgmAccessOp)))
        return null;
      // there is a predicate or sorting involved
      if (!(laRefHousingOp instanceof QgmStructuralJoinOp)
          && (laRefHousingOp.getPredicate() != null
          || laRefHousingOp.getSortingSpecification() != null))
        break;
      // there is a complex projection involved
      QgmProjectionSpecification projSpec = laRefHousingOp
          .getProjectionSpecification();
      if(projSpec.isComplexProjSpec())
        break;
      // take the current reference as the correct one.
      targetRef = laRef;
      laRef = laRef.getSourceTupVarRefInInputProjSpec();
    }

    // An access input stays the target with a null tuple variable unless its projection uses
    // context position, context size or is complex; then, as for any traced non-access input, the
    // last traced variable's housing operator is used, and an untraced non-access input gives a
    // null target.
    targetOp = targetRef.getTupleVariable().getInput();
    QgmTupleVariable targetTupVar = null;
    if (targetOp instanceof QgmAccessOp) {
      QgmProjectionSpecification projSpec = targetOp.getProjectionSpecification();
      if(projSpec != null && (projSpec.getContextPosition() || projSpec.getContextSize() || projSpec.isComplexProjSpec())) {
        targetOp = targetRef.getTupleVariable().getHousingOperator();
        targetTupVar = targetRef.getTupleVariable();
      }
    } else if (targetRef != currentRef) {
      targetOp = targetRef.getTupleVariable().getHousingOperator();
      targetTupVar = targetRef.getTupleVariable();
    }
    else {
      targetOp = null;
    }
    return new TargetOperatorAndTupVar(targetOp, targetTupVar);
  }

  /**
   * Pairs the operator that receives the condition with the variable the moved reference is
   * rebound to; tupVar stays null when the target is kept as an access operator or is null.
   */
  private class TargetOperatorAndTupVar {
    private QgmOperator targetOp;
    private QgmTupleVariable tupVar;
    
    public TargetOperatorAndTupVar(QgmOperator op, QgmTupleVariable tupVar) {
      this.targetOp = op;
      this.tupVar = tupVar;
    }
  }
}
