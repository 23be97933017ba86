/*
 * Limits how many leading items of a sequence reach cardinality-testing functions. The matcher
 * accepts fn:not, fn:exists, fn:empty, fn:one-or-more, fn:zero-or-one and fn:exactly-one, with or
 * without the prefix. transform wraps the call's first argument in a for clause that binds each
 * item to fs:dot and its position to fs:position, filters on fs:position, and returns fs:dot. The
 * call keeps its own name and only receives the new argument.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.simplification;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryVarRef;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryForClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryInBindingExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryWhereClause;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class FirstPosOverFunctionIntroductionPattern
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
  public FirstPosOverFunctionIntroductionPattern(XTCxqueryContext context)
  {
    // The context supplies the argument's static type and is where fs:position gets declared.
    this.context = context;
    
    ProgrammedMatcher isDataFunctionPM = new ProgrammedMatcher()
    {
      @Override public boolean match(PatternNodeHit hit)
      {
        XTCxqueryFunctionCall expr = (XTCxqueryFunctionCall)hit.getHitMatchable();
        String functionName = expr.getFunctionName();
        // Six functions, each listed in prefixed and unprefixed form, make twelve accepted names;
        // any other name is rejected.
        if (functionName.equals("fn:not")
            || functionName.equals("not")
            || functionName.equals("fn:exists")
            || functionName.equals("exists")
            || functionName.equals("fn:empty")
            || functionName.equals("empty")
            || functionName.equals("fn:one-or-more")
            || functionName.equals("one-or-more")
            || functionName.equals("fn:zero-or-one")
            || functionName.equals("zero-or-one")
            || functionName.equals("fn:exactly-one")
            || functionName.equals("exactly-one"))
          return true;
        else return false; 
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
     * Wrap the function argument in a for clause that restricts it to the positions the function needs
     */
    MatchNode functionMatchNode = match.getMatchNode();
    XTCxqueryFunctionCall function = (XTCxqueryFunctionCall)functionMatchNode.getHit().getHitMatchable();
    String functionName = function.getFunctionName();
    // Normalizing to the fn: form lets the checks below compare one spelling, so exists becomes
    // fn:exists; only this local string changes, not the call's name.
    if (!functionName.startsWith("fn:"))
      functionName = "fn:" + functionName;
    XTCxqueryExpression argument = function.getArguments().get(0);
    XTCxqueryType argumentType = argument.getStaticType(context);
    
    XTCxqueryComparisonExpr cmpExpr = null;
    // For these four functions only the first item is kept, so (a, b, c) becomes (a). This happens
    // only when the argument's static type is a sequence type; otherwise cmpExpr stays null and
    // the call is left untouched.
    if (functionName.equals("fn:not") || functionName.equals("fn:exists") || functionName.equals("fn:one-or-more") || functionName.equals("fn:empty") )
    {
      if (argumentType.isSequenceType())
      {
        IntegerLiteral lit = new IntegerLiteral(1);
        XTCxqueryVarRef varRef = new XTCxqueryVarRef("fs:position");
        // The declaration is repeated each time a comparison is built.
        context.declareVariable("fs:position", new XTCxqueryItemType(11));
        cmpExpr = new XTCxqueryComparisonExpr(XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON);
        cmpExpr.addOperand(varRef);
        cmpExpr.addOperand(lit);
      }
    }
    else if (functionName.equals("fn:zero-or-one") || functionName.equals("fn:exactly-one"))
    {
      // Up to two items are enough to tell one item from more than one, so le 2 turns (a, b, c)
      // into (a, b), which still has more than one item; this branch does not check the argument's
      // type.
      IntegerLiteral lit = new IntegerLiteral(2);
      XTCxqueryVarRef varRef = new XTCxqueryVarRef("fs:position");
      context.declareVariable("fs:position", new XTCxqueryItemType(11));
      cmpExpr = new XTCxqueryComparisonExpr(XTCxqueryComparisonExpr.LE_VALUE_COMPARISON);
      cmpExpr.addOperand(varRef);
      cmpExpr.addOperand(lit);
    }
    
    if (cmpExpr != null)
    { 
      // The original argument becomes the input of the binding, with fs:dot naming each item and
      // fs:position its position.
      XTCxqueryInBindingExpr inBinding = new XTCxqueryInBindingExpr("fs:dot", null, "fs:position", argument);
      XTCxqueryForClause forClause = new XTCxqueryForClause(inBinding);
      XTCxqueryWhereClause whereClause = new XTCxqueryWhereClause(cmpExpr);
      forClause.setWhereClause(whereClause);
      XTCxqueryVarRef dotRef = new XTCxqueryVarRef("fs:dot");
      forClause.setReturnClause(dotRef);      
      
      // The call now reads: for $fs:dot at $fs:position in argument where the comparison holds
      // return $fs:dot.
      function.replaceChild(argument, forClause);
    }
  }
}
