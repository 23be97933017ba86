/*
 * Test pattern for an A plan with a B one level below it. translate prints the plan whose finished
 * subtree matched and counts the match.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public class ABPattern extends AbstractPattern {

  public ABPattern() {
    PatternNode a  = new PatternNode(A.class);
    super.setParentNode(a);
    PatternNode b = new PatternNode(B.class, a);
    a.addChild(b);
  }

  @Override
  protected void translate(Plan matchable, TranslationContext context,
    ArrayList<Plan> results) {
    
    // matchable is the operator that notifySubtreeFinished received, the A root of the match. The
    // B hit found by traversePatternTree sits in results.
    System.out.println("Transforming at " + matchable.toString());
    increaseMatchesCount();
  }

}
