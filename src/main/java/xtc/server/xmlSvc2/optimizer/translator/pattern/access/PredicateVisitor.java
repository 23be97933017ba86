/*
 * Walks a predicate expression tree and narrows an index key range from comparisons between an
 * indexed operand and a key. visit(Matchable) recurses into the children before calling accept on
 * the node itself. accept dispatches to the typed overloads: comparisons update min, max and their
 * inclusive flags, and every other expression is ignored. The bounds accumulate across all
 * comparisons seen by one instance, and callers read them through the getters after the walk.
 */
package xtc.server.xmlSvc2.optimizer.translator.pattern.access;

import java.util.ArrayList;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.optimizer.translator.IndexMatchingUtil;
import xtc.server.xmlSvc2.optimizer.translator.pattern.OperatorStatus;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.MatchableVisitor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

/**
 * Helper class to visit the expression trees and collect the min/max
 * key range from the comparison predicates
 *
 */

public class PredicateVisitor  implements MatchableVisitor{
  private XTCxqueryContext context;
  private SingleIdxDefinition idxDef;
  /**
   * A null bound means no comparison has set that side; the getter then returns null.
   */
  private PalItem min = null;
  private PalItem max = null;
  private boolean minInclusive = true;
  private boolean maxInclusive = true;
  /**
   * When true, a comparison whose indexed operand is any function call qualifies, not only the
   * atomize calls checked in the comparison visit.
   */
  private boolean pathEndsOnLeaf;
  
  private static final boolean DEBUG = true;
  public PredicateVisitor(XTCxqueryContext context, SingleIdxDefinition idxDef,		  boolean pathEndsOnLeaf){
    this.context = context;
    this.idxDef = idxDef;
    this.pathEndsOnLeaf = pathEndsOnLeaf;
  }
 
  @Override
  public void visit(Matchable parent) throws XQueryException {
    // Children are visited before the node's own accept, so the walk is post-order and nested
    // comparisons are handled before their enclosing expression.
    for (Matchable child: parent.getChildren()){
      this.visit(child);
    }
    parent.accept(this);
  }
  
  @Override
  public void visit(XTCxqueryComparisonExpr cmpExpr) throws XQueryException {
    cmpExpr.getParent();
    ArrayList<QgmOperator> operands = cmpExpr.getQgmOperands();
    

    // A null status means the comparison does not fit the index matching rules, and the bounds
    // stay unchanged.
    OperatorStatus opStatus = IndexMatchingUtil.checkCmpExpr(cmpExpr);
    if (opStatus == null){
      return;
    }
    
    Literal cmpLiteral = opStatus.getLiteral();
    boolean fCallIsLeft = opStatus.isLeft();
    
    
    QgmOperator fCall = (fCallIsLeft ? operands.get(0) : operands.get(1));
    if (fCall instanceof XTCxqueryFunctionCall) {
      XTCxqueryFunctionCall fc = (XTCxqueryFunctionCall) fCall;
      String funcName = fc.toString();
      boolean endsOnAttribute = idxDef.getPaths().get(idxDef
          .getPaths().size() - 1).endsOnAttributeStep();      

      // A function-call operand is accepted only as xtc:atomize(fn:text()), as xtc:atomize() when
      // the index's last path ends on an attribute step, or as any call when pathEndsOnLeaf is
      // set; otherwise the comparison is skipped. Operands that are not function calls go straight
      // on.
      if (!funcName.equals("xtc:atomize(fn:text())")
          && !(funcName.equals("xtc:atomize()") && endsOnAttribute)
          && !pathEndsOnLeaf
      )
        return;
    }
    
    PalItem key = null;
    // A literal key is typed against the index definition by inferType; without a literal, the key
    // comes from the second operand, read as a function call, through inferDataType.
    if (cmpLiteral!=null){
      key = AbstractIndexAccessPattern.inferType(cmpLiteral.evaluate(context, null), idxDef);
    } else{
      XTCxqueryFunctionCall call = (XTCxqueryFunctionCall)cmpExpr.getOperands().get(1);
      key = AbstractIndexAccessPattern.inferDataType(call);
    }
    int comparisonMethod = cmpExpr.getComparisonMethod();
    // each comparison comes as a general and a value comparison; GE and LE are the inclusive
    // variants of GT and LT
    if (comparisonMethod==XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON || comparisonMethod==XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON){
      // Equality pins both bounds to the key, inclusive, and replaces whatever earlier comparisons
      // set; for example x > 5 followed by x = 3 leaves min = max = 3.
      min = key;
      max = key;
      minInclusive = true;
      maxInclusive = true;
    } else if ( 
      ( comparisonMethod == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON ||
        comparisonMethod==	XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON ||
        comparisonMethod== XTCxqueryComparisonExpr.GT_VALUE_COMPARISON ||
        comparisonMethod== XTCxqueryComparisonExpr.GE_VALUE_COMPARISON ) &&
        fCallIsLeft ||
      ( comparisonMethod == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON ||
        comparisonMethod==	XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON ||
        comparisonMethod== XTCxqueryComparisonExpr.LT_VALUE_COMPARISON ||
        comparisonMethod== XTCxqueryComparisonExpr.LE_VALUE_COMPARISON ) &&
        !fCallIsLeft ){
        // Lower bound: the key is on the right of > or >=, or on the left of < or <=. For x > 5
        // then x >= 7, min first becomes 5 exclusive; if 5 compareTo 7 returns -1, min becomes 7
        // inclusive.
        if (min==null){
          min = key;
          minInclusive = ( comparisonMethod == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON ||
              comparisonMethod== XTCxqueryComparisonExpr.GE_VALUE_COMPARISON ||
              comparisonMethod == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON ||
              comparisonMethod== XTCxqueryComparisonExpr.LE_VALUE_COMPARISON);
        } else if (min.compareTo(key)== -1){
          min = key;
          minInclusive = ( comparisonMethod == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON ||
              comparisonMethod== XTCxqueryComparisonExpr.GE_VALUE_COMPARISON ||
              comparisonMethod == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON ||
              comparisonMethod== XTCxqueryComparisonExpr.LE_VALUE_COMPARISON);
        }
    } else if ( (
      ( comparisonMethod == XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON ||
        comparisonMethod==	XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON ||
        comparisonMethod== XTCxqueryComparisonExpr.GT_VALUE_COMPARISON ||
        comparisonMethod== XTCxqueryComparisonExpr.GE_VALUE_COMPARISON ) &&
        !fCallIsLeft ||
      ( comparisonMethod == XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON ||
        comparisonMethod==	XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON ||
        comparisonMethod== XTCxqueryComparisonExpr.LT_VALUE_COMPARISON ||
        comparisonMethod== XTCxqueryComparisonExpr.LE_VALUE_COMPARISON ) && 
      fCallIsLeft )){
        // Upper bound, mirroring the case above: a later key replaces max only when
        // max.compareTo(key) returns 1, keeping the smaller limit, with inclusiveness taken from
        // LE or GE.
        if (max==null){
          max = key;
          maxInclusive = ( comparisonMethod == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON ||
          comparisonMethod== XTCxqueryComparisonExpr.LE_VALUE_COMPARISON ||
          comparisonMethod == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON ||
          comparisonMethod== XTCxqueryComparisonExpr.GE_VALUE_COMPARISON);
        } else if (max.compareTo(key)== 1){
          max = key;   
          maxInclusive = ( comparisonMethod == XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON ||
              comparisonMethod== XTCxqueryComparisonExpr.LE_VALUE_COMPARISON ||
              comparisonMethod == XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON ||
              comparisonMethod== XTCxqueryComparisonExpr.GE_VALUE_COMPARISON);
        }
    }
  }

  /**
   * Other expressions are ignored
   */
  @Override
  public void visit(XTCxqueryAbstractExpression epxr) throws XQueryException {
    
  }

  /**
   * @return the min
   */
  public PalItem getMin() {
    return min;
  }

  /**
   * @return the max
   */
  public PalItem getMax() {
    return max;
  }

  /**
   * @return the minInclusive
   */
  public boolean isMinInclusive() {
    return minInclusive;
  }

  /**
   * @return the maxInclusive
   */
  public boolean isMaxInclusive() {
    return maxInclusive;
  }


}
