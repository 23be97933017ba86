package xtc.server.xmlSvc.external;

import java.util.ArrayList;

import xtc.driver.InfoObject;

/**
 * The rewrite patterns that matched while a query was compiled and optimized, in the order they
 * matched.
 */
public class MatchedPatterns implements InfoObject {

  private static final long serialVersionUID = 23L;

  /**
   * Held and returned as passed in, not copied, so the caller and this object share one list.
   */
  private final ArrayList<String> patterns;

  public MatchedPatterns(ArrayList<String> patterns) {
    this.patterns = patterns;
  }

  public ArrayList<String> getPatterns() {
    return patterns;
  }
}
