package xtc.server.xmlSvc2.optimizer.translator.pattern;

import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.Literal;

/** 
 * This class holds information about Literals. 
 * We keep track, which branch was the literal and 
 * if it is on the left branch - used for PairDataDistributePlan
 * if it is on the right branch - used for DataDistributePlan
 */
public class OperatorStatus {
  
  private Literal literal;
  private boolean isLeft;
  
  /**
   * Neither value changes after construction. isLeft tells which branch held the literal.
   */
  public OperatorStatus(Literal literal, boolean isLeft) {
    this.literal = literal;
    this.isLeft = isLeft;
  }
  
  public boolean isLeft() {
    return isLeft;
  }
  
  public Literal getLiteral() {
    return literal;
  }

}
