/*
 * Test pattern made of a single A node, which matches on its own whenever the subtree of an A plan
 * is finished. translate prints a line and counts the match.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public class APattern extends AbstractPattern {

  public APattern() {
    PatternNode a  = new PatternNode(A.class);
    // With no children added, AbstractPattern takes its single-node branch: results holds just the
    // A plan, and translate runs without a tree check.
    super.setParentNode(a);
  }

  @Override
  protected void translate(Plan matchable, TranslationContext context,
    ArrayList<Plan> results) {
    System.out.println("Transforming!");
    increaseMatchesCount();
  }

}
