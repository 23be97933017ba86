/*
 * Test pattern for an A plan with another A one dewey level below it, such as "1" at level 0 over
 * "1.1" at level 1. translate only counts the match.
 */
package xtc.server.xmlSvc2.optimizer.translator.junit.pattern;

import java.util.ArrayList;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;

public class AAPattern extends AbstractPattern {

    public AAPattern() {
        PatternNode rootOfPattern = new PatternNode(A.class);
        super.setParentNode(rootOfPattern);
        // Both nodes match the same class, so one A plan is recorded as a hit of the root and of
        // this child at once.
        PatternNode a = new PatternNode(A.class, rootOfPattern);
        rootOfPattern.addChild(a);
    }

    @Override
    protected void translate(Plan plan, TranslationContext context,
            ArrayList<Plan> results) {
        System.out.println("Transforming!");
        increaseMatchesCount();
    }

}
