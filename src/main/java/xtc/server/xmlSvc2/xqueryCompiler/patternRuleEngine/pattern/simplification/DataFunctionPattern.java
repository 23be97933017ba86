/*
 * Removes fn:data calls whose argument is already atomic. The matcher accepts function calls named
 * exactly fn:data. transform computes the first argument's static type with the stored context
 * and, for an atomic sequence or any-atomic type, puts the argument in the call's place in its
 * parent.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class DataFunctionPattern
  extends AbstractPattern
  implements Pattern
{
  /* ********************************************************************************************
   * MEMBERS
   * ******************************************************************************************** */
  private XTCxqueryContext context;
  
  /* ********************************************************************************************
   * CONSTRUCTION
   * ******************************************************************************************** */
  public DataFunctionPattern(XTCxqueryContext context)
  {
    // The context is used only to compute the argument's static type in transform.
    this.context = context;
    
    ProgrammedMatcher isDataFunctionPM = new ProgrammedMatcher()
    {
      @Override public boolean match(PatternNodeHit hit)
      {
        XTCxqueryFunctionCall expr = (XTCxqueryFunctionCall)hit.getHitMatchable();
        // The comparison is exact, so the name without the fn: prefix is not accepted.
        return expr.getFunctionName().equals("fn:data");
      }
    };
    
    patternRoot = new PatternNode("XTCxqueryFunctionCall", null, 1, 1, isDataFunctionPM);
    patternNodes = exposePatternNodes();
  }
  
  /* ********************************************************************************************
   * TRANSFORMATION
   * ******************************************************************************************** */ 
  @Override public void transform(Match match) throws XQueryException
  {
    /**
     * Just remove the data function for atomic sequence types and any-atomic
     */
    MatchNode dataFunctionMatchNode = match.getMatchNode();
    XTCxqueryFunctionCall dataFunction = (XTCxqueryFunctionCall)dataFunctionMatchNode.getHit().getHitMatchable();
    // Only the first argument is read, so the call is expected to carry at least one argument.
    XTCxqueryExpression argument = dataFunction.getArguments().get(0);
    XTCxqueryType argumentType = argument.getStaticType(context);
    
    // Any other static type leaves the call in place.
    if (argumentType.isAtomicSequence() || argumentType.isAnyAtomic())
    {
      Matchable parent = dataFunction.getParent();
      
      // A call without a parent has no slot to replace and is kept as is.
      if (parent != null)
        parent.replaceChild(dataFunction, argument);
    }
  }
}
