/*
 * Applies each gathered match that passes its pattern's dynamic check and, when collecting,
 * records which pattern fired on which operator. Besides the flat list of descriptions, it groups
 * pattern names by operator id in matchGroups, sorted by id. Callers read all rewrites per
 * operator through getMatchGroups.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.util.ArrayList;
import java.util.SortedMap;
import java.util.TreeMap;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class PlanGenerationTransformer extends AbstractTransformer implements Transformer {

  /**
   * Operator id to the simple names of patterns applied on it, in application order; a name may
   * appear more than once.
   */
  private TreeMap<Integer, ArrayList<String>> matchGroups = new TreeMap<Integer, ArrayList<String>>();   

  public PlanGenerationTransformer(boolean collectMatchedPatterns, boolean printImmediately) {
    
    super(collectMatchedPatterns, printImmediately);
  }

  @Override
  protected void transformImmediately() throws XQueryException {

    for (Match match : matches) {

      // refine dynamically
      if (match.getPattern().matchDynamically(match)) {

        // The hit must be a QgmOperator, or this cast throws ClassCastException.
        QgmOperator op = ((QgmOperator) match.getMatchNode().getHit().getHitMatchable());

        // A split operator already marked as transformed is skipped: it is neither recorded nor
        // transformed again.
        if (op instanceof QgmSplitOp && op.wasTransformed())
          continue;
        
        int matchedOperator = -1;
        Matchable matchedItem = match.getMatchNode().getHit().getHitMatchable(); 
        
        if (collectMatchedPatterns) {
          // Tuple variable references get a plain entry with no operator id, e.g. "SomePattern on
          // operator 7" for an operator versus just "SomePattern".
          if (matchedItem instanceof QgmOperator && !(matchedItem instanceof QgmTupleVariableRef)) {
            matchedOperator = ((QgmOperator)matchedItem).getId();
            matchedPatternsAsStrings.add(match.getPattern().getClass()
                .getSimpleName() + " on operator " + matchedOperator);
            ArrayList<String> group = matchGroups.get(matchedOperator);
            if (group == null) {
              group = new ArrayList<String>();
              matchGroups.put(matchedOperator, group);
            }
            group.add(match.getPattern().getClass().getSimpleName());
          }
          else {
            matchedPatternsAsStrings.add(match.getPattern().getClass()
                .getSimpleName());
          }
        }
        // apply the pattern
        Pattern pattern = match.getPattern();
        pattern.transform(match);
      }
    }
  }
  
  public SortedMap<Integer, ArrayList<String>> getMatchGroups() {
    return matchGroups;
  }

  public boolean requiresRetraversal() {
    return true;
  }

}
