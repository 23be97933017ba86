/*
 * Contract for a pattern-driven rewrite step: callers register patterns, report each visited node
 * with its Dewey id and report tree modifications, while matches come back as pattern ids.
 */
package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.transformer;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;

public interface Transformer extends MatchableObserver {

  public void registerPattern(Pattern pattern);

  /**
   * Returns whether the tree must be walked again because of matches found at this node.
   */
  public boolean notifyNodeFound(Matchable matchable, LightID deweyId) throws XQueryException;
  
  public void notifyMatchFound(int patternId);
  
  /**
   * Lets patterns drop state kept for a subtree that has changed.
   */
  public void notifyModification(PatternNodeHit hit) throws XQueryException;
  
  public boolean requiresRetraversal();
  
  public void clear();
  
  /**
   * One numbered line per recorded match.
   */
  public String getMatchedPatternsAsString();
  
  public ArrayList<String> getMatchedPatternsAsStringArray();
  
  public boolean isEmpty();

}
