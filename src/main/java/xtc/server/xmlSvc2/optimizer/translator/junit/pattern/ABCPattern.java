/*
 * Test pattern for an A plan with both a B and a C one level below it. translate prints a banner
 * and counts the match.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.C;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public final class ABCPattern extends AbstractPattern {

  public ABCPattern() {
    PatternNode a = new PatternNode(A.class);
    super.setParentNode(a);
    PatternNode b = new PatternNode(B.class, a);
    a.addChild(b);
    // C is a second child of the root, not of B. A match therefore needs one B hit and one C hit
    // under the same A dewey, and checkPattern fails if either is missing.
    PatternNode c = new PatternNode(C.class, a);
    a.addChild(c);
  }
  
  @Override
  protected void translate(Plan matchable, TranslationContext context,
    ArrayList<Plan> results) {
    
    System.out.println("=======> Transforming! <======= \n");
    increaseMatchesCount();
  }

}
