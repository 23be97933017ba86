/*
 * Test pattern for a three-level chain of A, B and A, each hit one dewey level below the one above
 * it. translate prints a line and counts the match.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public final class ABAPattern extends AbstractPattern {

  public ABAPattern() {
    PatternNode a = new PatternNode(A.class);
    super.setParentNode(a);
    PatternNode b = new PatternNode(B.class, a);
    a.addChild(b);
    // The second A hangs under B, so traversePatternTree reaches it only after descending into a
    // matched B hit. A B with no A below leaves this node unmatched, and checkPattern then fails
    // the whole match.
    PatternNode a2 = new PatternNode(A.class, b);
    b.addChild(a2);
  }
  
  @Override
  protected void translate(Plan plan, TranslationContext context, ArrayList<Plan> results) {
    System.out.println("Transforming!");
    increaseMatchesCount();
    
  }

}
