package xtc.server.xmlSvc2.optimizer.translator.pattern.binary;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.optimizer.plans.StructuralJoin;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;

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

  /**
   * The join operators put the tuple of their first input before the one of their second input,
   * while the output expressions read each tuple variable at its position in the query graph
   * operator that houses it. When the inputs of the join were swapped (JoinCommutativity), the two
   * parts are put back into that order; otherwise the join operator is returned as it is.
   * 
   * @param firstSize the tuple size of the first input (B)
   * @param secondSize the tuple size of the second input (A)
   */
  protected PalOperator restoreInputOrder(TranslationContext context,
      StructuralJoin join, PalOperator joinOp, int firstSize, int secondSize)
      throws XQueryException {
    if (join.getTupleVariables().get(0).getInputOperatorPosition() < join
        .getTupleVariables().get(1).getInputOperatorPosition())
      return joinOp;
    ArrayList<PalExpression> fields = new ArrayList<PalExpression>();
    for (int i = 0; i < secondSize + firstSize; i++) {
      int pos = (i < secondSize) ? firstSize + i : i - secondSize;
      fields.add(new PalTupleAccessOperator(context.getXQueryContext(), 0, pos,
          pos, null));
    }
    PalProjectOperator reorder = new PalProjectOperator(context
        .getXQueryContext(), fields, true);
    reorder.setInputOperator(joinOp);
    return reorder;
  }

}
