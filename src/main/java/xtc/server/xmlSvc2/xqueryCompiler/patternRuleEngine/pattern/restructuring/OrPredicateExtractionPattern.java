package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryOrExpr;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

/**
 * This class is responsible to identify logical OR expressions that
 * qualify for boolean predicate extraction.
 * 
 * 
 */
public class OrPredicateExtractionPattern extends
    BooleanPredicateExtractionPattern implements Pattern {

  /**
   * Constructs and initializes the pattern graph. All details of the
   * pattern graph are set, the pattern becomes ready to run.
   * 
   * @param context
   */
  public OrPredicateExtractionPattern(QgmTranslationContext context) {
    super(context);
    ProgrammedMatcher filter = new ProgrammedMatcher() {
      public boolean match(PatternNodeHit hit) throws XQueryException {
        XTCxqueryOrExpr orExpr = (XTCxqueryOrExpr) hit.getHitMatchable();
        // Whether the OR expression qualifies is decided entirely by the inherited
        // checkBooleanExpr.
        return (OrPredicateExtractionPattern.checkBooleanExpr(orExpr));
      }
    };
    // The root node type must match the cast to XTCxqueryOrExpr in the filter above.
    patternRoot = new PatternNode("XTCxqueryOrExpr", null, 1, 1, filter);
    patternNodes = exposePatternNodes();
  }

}
