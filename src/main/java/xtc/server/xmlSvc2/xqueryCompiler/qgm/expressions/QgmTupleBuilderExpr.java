package xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * Helper expression that builds a tuple ("tup") from a list of
 * tuple variable references.
 */
public class QgmTupleBuilderExpr extends XTCxqueryBinaryExpr implements Matchable {
  
  public QgmTupleBuilderExpr(ArrayList<QgmTupleVariableRef> tupVarRefs) {
    translatedToQgm = true;
    operatorName = "tup";
    qgmOperands = new ArrayList<QgmOperator>(tupVarRefs.size());
    qgmOperands.addAll(tupVarRefs);
  }
  
  /* (non-Javadoc)
   * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#clone(xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext, boolean)
   */
  @Override
  public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
    return null;
  }
  
  public ArrayList<QgmOperator> getOperators() {
    return qgmOperands;
  }
  
  /* (non-Javadoc)
   * @see xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator#toXmlString(java.lang.String)
   */
  public String toXmlString(String indent) {
    String result = indent + "<tupleBuilder>\n";
    // Operands appear in order, indented two spaces deeper than the tupleBuilder element.
    for (QgmOperator op : qgmOperands)
      result += op.toXmlString(indent + "  ") + "\n";
    result += indent + "</tupleBuilder>";
    return result;
  }
  
  /* (non-Javadoc)
   * @see xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpr#getSignature()
   */
  @Override
  public StringBuilder getSignature() {
    return null;
  }
  
  /* (non-Javadoc)
   * @see xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryBinaryExpr#getAcronym()
   */
  @Override
  public String getAcronym() {
    System.out.println("QgmTupleBuilderExpr [getAcronym] Warning: this method should not be called");
    return "";
  }
  
  /* (non-Javadoc)
   * @see xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpr#toDotString(java.lang.String, xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext)
   */
  @Override
  public String toDotString(String indent, DotTranslationContext context) {
    if (!translatedToQgm) return "";
    
    String result = "";
    
    // process all operands to include child node
    // definitions into result, as well as to collect
    // the ids of the respective child nodes
    ArrayList<String> generatedNodes = new ArrayList<String>(operands.size());    
    for (QgmOperator operator : qgmOperands) {
      result += operator.toDotString(indent, context) + "\n";
      generatedNodes.add(context.getCurrentRootId());
    }
    
    //set all child nodes at same level
    result += indent + "{\n" + indent + "  rank=same;\n";
    for (String childNodeId : generatedNodes) {
      result += indent + "  " + childNodeId + ";\n";
    }
    result += indent + "}\n";
    
    // generate the node for this one
    String thisNodeId = context.getNewNodeId();
    result += indent + thisNodeId + " [label=\"" + operatorName + "\"];\n";
    
    // generate the edges to the son nodes
    int i = 0;
    for (String childNodeId : generatedNodes) {
      // Edge labels are the operand positions: 0, 1, 2 and so on.
      context.addEdge(thisNodeId + " -> " + childNodeId + " [label=\"" + i++ + "\"]");
    }
    
    // Leaves this node as the current root so the enclosing node can pick up its id the same way.
    context.setCurrentRootId(thisNodeId);
    return result;
  }
}
