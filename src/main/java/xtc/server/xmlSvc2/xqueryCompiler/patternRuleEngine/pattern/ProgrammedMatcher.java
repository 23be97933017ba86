package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import xtc.server.xmlSvc2.XQueryException;

/**
 * A programmed matcher is an object which is used as a parameter to the PatternNode class to attach a hit probe.
 * The interface just declares a method match(PatternNodeHit hit) which will be called on the object. The user now
 * can implement his own matching here
 */
public interface ProgrammedMatcher {

  /**
   * Called only for hits that passed the class and axis checks. True keeps the hit, and an
   * exception propagates out of notifyNodeFound.
   */
  public boolean match(PatternNodeHit hit) throws XQueryException;

}
