/*
 * Wraps one QgmOperator tree, becomes that tree's parent, and keeps a list of the
 * QgmTupleVariableRef nodes found in it by a top-down TreeWalker pass with ExpressionObserver. The
 * list is rebuilt when the constructor with a parent runs, when reorganizeTupVarRefs is called,
 * and when replaceChild swaps the root; the list-taking constructor and setExpression leave it as
 * given. Both transform overloads build one tuple access operator per listed reference, then clone
 * the tree and put those operators in place of the clone's references by position. As a Matchable,
 * it shows the operator as its only child and forwards the printing and signature calls to it.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.TreeWalker;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.MatchableVisitor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class QgmExpression implements Matchable {
  protected QgmOperator expression;
  /**
   * Held in top-down traversal order; transform relies on a clone of the tree yielding its
   * references in this same order.
   */
  protected ArrayList<QgmTupleVariableRef> tupleVariableRefs;
  protected Matchable parent;
  /**
   * Only stored and returned here; nothing in this class reads it.
   */
  protected boolean retraverse = false;
  
  public QgmExpression(QgmOperator expression) throws XQueryException
  {
    // The parent stays null, so setParent must be called before convertToEmptySequenceGuard, which
    // calls parent.replaceChild.
    this(expression,(Matchable)null);
  }
  
  public QgmExpression(QgmOperator expression, Matchable parent) throws XQueryException {
    this.expression = expression;
    // Making this the operator's parent lets a rewrite of the root reach replaceChild below, which
    // then rebuilds the reference list.
    this.expression.setParent(this);
    this.parent = parent;
    this.tupleVariableRefs = new ArrayList<QgmTupleVariableRef>();
    TreeWalker exprTreeWalker = new TreeWalker();
    exprTreeWalker.register(new ExpressionObserver());
    // ExpressionObserver appends each QgmTupleVariableRef it visits to tupleVariableRefs, which
    // must already exist at this point.
    exprTreeWalker.traverseTopDown(this.expression);
  }
  
  
  /**
   * No walk is done and the parent is left null, so the caller must pass a list that matches the
   * references in the given tree.
   */
  public QgmExpression(QgmOperator expression, ArrayList<QgmTupleVariableRef> tupleVariableRefs) {
    this.expression = expression;
  
    this.expression.setParent(this);
    this.tupleVariableRefs = tupleVariableRefs;
  }
  
  
  public void convertToEmptySequenceGuard() throws XQueryException
  {  
    if (this instanceof QgmEmptySequenceGuard)
    {
      return;
    }
    else if (this.expression instanceof QgmTupleVariableRef)
    {
      return;
    }
    else
    { 
      // The parent swaps this wrapper for a new QgmEmptySequenceGuard over the same operator and
      // the same reference list. A bare tuple variable reference is left unwrapped by the branch
      // above.
      parent.replaceChild(this, new QgmEmptySequenceGuard(expression,this.tupleVariableRefs));     
    }
  }
  

  /** Re-organize the ArrayList<QgmTupleVariableRef> tupleVariableRefs as tuple variables
   * may have been removed from the QgmExpression or added into it.
   * 
   * @throws XQueryException
   */
  public void reorganizeTupVarRefs() throws XQueryException
  {
    // A fresh list is needed because the observer only appends; walking without it would leave
    // stale references and add existing ones twice.
    this.tupleVariableRefs = new ArrayList<QgmTupleVariableRef>();
    TreeWalker exprTreeWalker = new TreeWalker();
    exprTreeWalker.register(new ExpressionObserver());
    exprTreeWalker.traverseTopDown(this.expression);
  }
  
  
  public PalExpression transform(XTCxqueryContext context, PalTupleGenerator tupGen) throws XQueryException {
    PalExpression palExpression = null;
    //build tuple access operators for each tupleVariableRef
    ArrayList<PalTupleAccessOperator> tupAccessOps = new ArrayList<PalTupleAccessOperator>(tupleVariableRefs.size());
    // Access operators are kept in the same order as tupleVariableRefs, so index i pairs with the
    // i-th reference found in the clone.
    for (QgmTupleVariableRef ref : tupleVariableRefs) {
      PalTupleAccessOperator tupAccess = ref.getTupleAccessOperator(context, tupGen);
      tupAccessOps.add(tupAccess);
    }
    
    //replace all tupleVariableRefs in palExpression with the tuple access operators
    return replaceTupVarRefsWithTupAccessOps(palExpression, tupAccessOps);
  }
  
  public PalExpression transform(XTCxqueryContext context, QgmHtjNode twigNode) throws XQueryException {
    PalExpression palExpression = null;
    //build tuple access operators for each tupleVariableRef
    ArrayList<PalTupleAccessOperator> tupAccessOps = new ArrayList<PalTupleAccessOperator>(tupleVariableRefs.size());
    for (QgmTupleVariableRef ref : tupleVariableRefs) {
      PalTupleAccessOperator tupAccess = ref.getTupleAccessOperator(context, twigNode);
      tupAccessOps.add(tupAccess);
    }
    
    //replace all tupleVariableRefs in palExpression with the tuple access operators
    return replaceTupVarRefsWithTupAccessOps(palExpression, tupAccessOps);
  }
  
  
  
  private PalExpression replaceTupVarRefsWithTupAccessOps(PalExpression palExpression
      , ArrayList<PalTupleAccessOperator> tupAccessOps) throws XQueryException {
    //clone expression (only need access to fresh tupleVariableRefs)
    boolean shallow = true;
    // Working on a clone leaves this expression's tree and reference list unchanged, so transform
    // can be called again.
    QgmOperator clonedOperator = (QgmOperator) this.expression.clone(new CloningContext(), shallow);
    // Building a QgmExpression walks the clone and collects its references in the same top-down
    // order as the original.
    QgmExpression expr = new QgmExpression(clonedOperator, this.parent);
    ArrayList<QgmTupleVariableRef> clonedTupVarRefs = expr.getTupleVariableRefs();
    // The replacement below pairs references and access operators by index, so a differing count
    // means the pairing cannot hold.
    if (clonedTupVarRefs.size() != tupAccessOps.size())
      throw new XQueryException("Something went wrong during cloning; resulting "
          + "tuple variable references differ.");
    
    //replace tuple references in clone with tuple access operators
    for (int i = 0; i < clonedTupVarRefs.size(); i++)
    {
      QgmTupleVariableRef ref = clonedTupVarRefs.get(i);
      // Example: refs [$a, $b] give operators [accA, accB]; in the clone, $a' is swapped for accA
      // and $b' for accB by their own parents.
      ref.getParent().replaceChild(ref, tupAccessOps.get(i));
    }
    
    //cast to palExpression and return
    try {
      // If the whole expression was one reference, its parent is the temporary wrapper, whose
      // replaceChild swapped the root, so the access operator itself is returned.
      palExpression = (PalExpression) expr.getExpression();
    } catch (ClassCastException ex) {
      throw new XQueryException("QgmExpression [transform] could not cast expression to PalExpression");
    }
    return palExpression;
  }
  
  public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
    QgmOperator clonedExpression = (QgmOperator) this.expression.clone(context, shallow);
    // The new wrapper collects references from the cloned tree and shares this wrapper's parent.
    return new QgmExpression(clonedExpression, this.parent);
  }
  
  public QgmOperator getExpression() {
    return this.expression;
  }
  
  public void dissolve() {
    ArrayList<QgmTupleVariableRef> tupVarRefs = this.tupleVariableRefs;
    // Each reference is taken off its tuple variable's correlated operators, undoing the link that
    // the reference records.
    for (QgmTupleVariableRef tupVarRef : tupVarRefs)
      tupVarRef.getTupleVariable().removeCorrelatedOperator(tupVarRef);
  }
  
  public boolean containsSingleTupleVariableReference() {
    // Only a reference at the root counts; references nested deeper return false here.
    return this.expression instanceof QgmTupleVariableRef;
  }
  
  public boolean containsTupleVariableRef(int qgmTupVarId) throws XQueryException {
    for (QgmTupleVariableRef ref : this.tupleVariableRefs)
      if (ref.getTupleVariable().getId() == qgmTupVarId) return true;
    return false;
  }
  
  
  public boolean containsTupleVariableRef(int qgmTupVarId, int mask) throws XQueryException {
    for (QgmTupleVariableRef ref : this.tupleVariableRefs)
      if (ref.getTupleVariable().getId() == qgmTupVarId && ref.getProjectionMask() == mask) return true;
    return false;
  }
  
  
  
  //implementation of Matchable interface
  public ArrayList<Matchable> getChildren() throws XQueryException {
    // There is always exactly one child, the wrapped operator.
    ArrayList<Matchable> children = new ArrayList<Matchable>(1);
    children.add(this.expression);
    return children;
  }
  
  public Matchable getParent() throws XQueryException
  {
    return this.parent;
  }
  
  public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
    // Any child other than the current root is ignored without error.
    if (oldChild.equals(this.expression)) {
      newChild.setParent(this);
      this.expression = (QgmOperator) newChild;
      // The new root may hold other references, so the list is cleared and collected again from
      // it.
      this.tupleVariableRefs = new ArrayList<QgmTupleVariableRef>();
      TreeWalker exprTreeWalker = new TreeWalker();
      exprTreeWalker.register(new ExpressionObserver());
      exprTreeWalker.traverseTopDown(this.expression);
    }
  }
  
  public void setParent(Matchable parent)
  {
    this.parent = parent;
  }
  
  public void setRetraverse(boolean retraverse)
  { this.retraverse = retraverse; }
  
  public boolean getRetraverse()
  { return this.retraverse; }
  
  
  public ArrayList<QgmTupleVariableRef> getTupleVariableRefs() {
    return this.tupleVariableRefs;
  }
  
  
  /**
   * Returns the first reference in traversal order with that tuple variable id, or null if there
   * is none.
   */
  public QgmTupleVariableRef getTupleVariableRef(int qgmTupVarId) {
    for (QgmTupleVariableRef ref : this.tupleVariableRefs)
      if (ref.getTupleVariable().getId() == qgmTupVarId) return ref;
    return null;
  }
  
  
  /////////////////////////////////////////////////////////////////////////////
  // forwarding methods
  ////////////////////////////////////////////////////////////////////////////
  
  
  public String toXmlString(String indent) {
    return this.expression.toXmlString(indent);
  }
  
  public StringBuilder getSignature() throws XQueryException {
    return this.expression.getSignature();
  }
  
  
  public String toDotString(String indent, DotTranslationContext context) {
    return this.expression.toDotString(indent, context);
  }
  
  
  /////////////////////////////////////////////////////////////////////////
  // AuxiliaryClasses
  ////////////////////////////////////////////////////////////////////////
  
  /** Collects every tuple variable reference found in the expression tree. */
  private class ExpressionObserver implements MatchableObserver {
    public boolean notifyNodeFound(Matchable matchable, LightID deweyId) throws XQueryException {
      // Only tuple variable references are collected; all other node types pass through.
      if (matchable instanceof QgmTupleVariableRef) {
        tupleVariableRefs.add((QgmTupleVariableRef) matchable);
      }
      return false;
    }
  }



/* (non-Javadoc)
 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#isEqual(xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable)
 */
@Override
public boolean isEqual(Matchable matchable) throws XQueryException
{
  // The superclass is Object, so this is identity: true only for this same wrapper instance.
  return super.equals(matchable);
}

/**
 * Replaces the expression without updating its parent or the tuple variable references.
 * @param expression
 */
public void setExpression(QgmOperator expression)
{
  // Call reorganizeTupVarRefs afterwards if transform or the contains methods must see the new
  // tree's references.
  this.expression = expression;
}


/* (non-Javadoc)
 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#accept(xtc.server.xmlSvc2.xqueryCompiler.qgm.MatchableVisitor)
 */
@Override
public void accept(MatchableVisitor visitor) throws XQueryException
{ visitor.visit(this); }

}
