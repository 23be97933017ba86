/*
 * Removes fn:distinct-doc-order calls around arguments that need no reordering or deduplication,
 * judged by the argument alone. The matcher accepts calls named exactly fn:distinct-doc-order.
 * transform replaces the call with its first argument in two cases: when that argument's static
 * type, computed with the stored context, is an atomic sequence or any-atomic, or when the
 * argument is a single forward or reverse axis step.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryForwardStep;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryReverseStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class DdoFunctionPattern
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
  public DdoFunctionPattern(XTCxqueryContext context)
  {
    // The context is used only to compute the argument's static type in transform.
    this.context = context;
    
    // Whatever the variable name suggests, the matcher accepts only calls named
    // fn:distinct-doc-order; the spelling without the prefix does not match.
    ProgrammedMatcher isDataFunctionPM = new ProgrammedMatcher()
    {
      @Override public boolean match(PatternNodeHit hit)
      {
        XTCxqueryFunctionCall expr = (XTCxqueryFunctionCall)hit.getHitMatchable();
        return expr.getFunctionName().equals("fn:distinct-doc-order");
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
     * Just remove the distinct-doc-order function for atomic sequence types, any-atomic and single axis steps
     */
    MatchNode ddoFunctionMatchNode = match.getMatchNode();
    XTCxqueryFunctionCall ddoFunction = (XTCxqueryFunctionCall)ddoFunctionMatchNode.getHit().getHitMatchable();
    // Only the first argument is read, so the call is expected to carry at least one argument.
    XTCxqueryExpression argument = ddoFunction.getArguments().get(0);
    XTCxqueryType argumentType = argument.getStaticType(context);
    
    // The step test looks at the argument's class, not its type: a single forward or reverse step
    // is unwrapped whatever its static type, while any other expression needs an atomic type to be
    // unwrapped.
    if (argumentType.isAtomicSequence() || argumentType.isAnyAtomic() || argument instanceof XTCxqueryForwardStep || argument instanceof XTCxqueryReverseStep)
    {
      Matchable parent = ddoFunction.getParent();
      
      // A call without a parent has no slot to replace and is kept as is.
      if (parent != null)
        parent.replaceChild(ddoFunction, argument);
    }
  }
}
