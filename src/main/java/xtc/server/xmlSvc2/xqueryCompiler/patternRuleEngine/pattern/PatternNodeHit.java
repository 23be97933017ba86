package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

/**
 * This class represents a hit in a pattern node of the pattern based rule engine against the parsed xml document.
 * The node stores the matched document node and its dewey id.
 */
public class PatternNodeHit implements Comparable {

  //instance fields
  private Matchable hitMatchable;
  private LightID hitDeweyId;

  /**
   * Constructor with matchable node found and dewey id
   * @param matchable the node hit
   * @param deweyId its id
   */
  public PatternNodeHit(Matchable matchable, LightID deweyId) {
    this.hitMatchable = matchable;
    this.hitDeweyId = deweyId;
  }

  /**
   * this method is the additional for TreeSets to implement a comparable interface
   * @param object the object to compare with, must be instanceof PatternNodeHit
   * @return the comparison of the dewey ids, -1 if the object is of a wrong type
   */
  public int compareTo(Object object) {
    try {
      PatternNodeHit hit = (PatternNodeHit)object;
      // Order follows the dewey ids. Equal ids compare as 0, so a TreeSet keeps only one of the
      // hits.
      return hitDeweyId.compareTo(hit.getHitDeweyId());
    } catch(ClassCastException ex) {
      // An object of another type is reported and ordered as smaller-than, with -1 returned.
      System.out.println("got wrong type "+object.getClass().getSimpleName());
    }
    return -1;
  }

  /**
   * getter method for the DeweyID
   * @return the DeweyID
   */
  public LightID getHitDeweyId() {
    return hitDeweyId;
  }

  /**
   * returns the XML level this hit was found on
   * @return the XML level
   */
  public int getHitLevel() {
    return hitDeweyId.getLevel();
  }

  /**
   * returns the matchable object that generated the hit
   * @return the matchable source
   */
  public Matchable getHitMatchable() {
    return hitMatchable;
  }
  
  /**
   * Return a human readable representation of this pattern node hit
   * @return a human readable representation of this pattern node hit as string.
   */
  public String toString() {
	  return (hitMatchable.getClass().getSimpleName() + " " + hitDeweyId);
  }


}
