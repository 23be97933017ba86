package xtc.server.xmlSvc2.optimizer.translator.pattern.binary;

import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

/**
 * This class is the base class for all patterns that match the StructuralJoin
 * logical operator.
 * 
 */
public abstract class AbstractStructJoinPattern extends AbstractPattern {

  /**
   * Every subclass matches only StructuralJoin plans through this root pattern node.
   */
  public AbstractStructJoinPattern() {
    PatternNode structJoinNode = new PatternNode(StructuralJoin.class);
    super.setParentNode(structJoinNode);
  }

}
