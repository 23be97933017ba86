package xtc.server.xmlSvc2.optimizer.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.plans.Select;
import xtc.server.xmlSvc2.optimizer.translator.junit.PatternABCDTest;
import xtc.server.xmlSvc2.optimizer.translator.junit.PatternABCTest;
import xtc.server.xmlSvc2.optimizer.translator.junit.PatternABTest;
import xtc.server.xmlSvc2.optimizer.translator.junit.PatternDescTest;
import xtc.server.xmlSvc2.optimizer.translator.junit.pattern.ABAPattern;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.A;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.B;
import xtc.server.xmlSvc2.optimizer.translator.junit.plans.C;
import xtc.server.xmlSvc2.optimizer.translator.pattern.AbstractPattern;
import xtc.server.xmlSvc2.optimizer.translator.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

/**
 * The pattern engine test suite of the main source (PatternEngineTestSuite) passes, the pattern
 * engine matches on the hits of each checked subtree alone, and the value join checks of
 * TranslatorHelp reject the selects they cannot match.
 */
public class PatternEngineTest {

	@Test
	public void patternEngineTestSuitePasses() {
		Result result = JUnitCore.runClasses(PatternABCDTest.class, PatternABCTest.class,
				PatternABTest.class, PatternDescTest.class);
		assertTrue(String.valueOf(result.getFailures()), result.wasSuccessful());
		assertEquals(6, result.getRunCount());
	}

	/**
	 * A three-level pattern matches a chain whose middle node is its only hit, and a match is
	 * handed only its own hits, not those of an earlier check that failed.
	 */
	@Test
	public void matchesUseOnlyTheirOwnHits() {
		A a1 = new A(null, "a1");
		B b1 = new B(a1, "b1");
		a1.addChild(b1);
		A a2 = new A(b1, "a2");
		b1.addChild(a2);
		ABAPattern aba = new ABAPattern();
		TranslationWalker walker = new TranslationWalker();
		walker.register(aba);
		walker.traverse(a1, null);
		assertEquals(1, aba.getMatchesCount());

		// a1(b1(a2(b2)), c1): a2 has a B child but no C child, a1 has both.
		B b2 = new B(a2, "b2");
		a2.addChild(b2);
		C c1 = new C(a1, "c1");
		a1.addChild(c1);
		final ArrayList<Plan> translated = new ArrayList<Plan>();
		AbstractPattern abc = new AbstractPattern() {
			{
				PatternNode a = new PatternNode(A.class);
				a.addChild(new PatternNode(B.class, a));
				a.addChild(new PatternNode(C.class, a));
				setParentNode(a);
			}

			@Override
			protected void translate(Plan matched, TranslationContext context, ArrayList<Plan> results) {
				translated.addAll(results);
			}
		};
		walker = new TranslationWalker();
		walker.register(abc);
		walker.traverse(a1, null);
		assertEquals(Arrays.asList(b1, c1), translated);
	}

	/**
	 * A select over an independent for and a dependent let is no value hash join without a
	 * comparison predicate, and no value merge join when a reference is an operand of the
	 * comparison itself ($f < $l).
	 */
	@Test
	public void valueJoinChecksRejectSelectsTheyCannotMatch() throws Exception {
		QgmTupleVariable forVar = new QgmTupleVariable(1, "f", null, QgmTupleVariable.Quantifier.FOR);
		QgmTupleVariable letVar = new QgmTupleVariable(2, "l", null, QgmTupleVariable.Quantifier.LET);
		letVar.setDependent(true);
		final QgmExpression[] pred = { null };
		Select select = new Select(1) {
			@Override
			public QgmExpression getPredicate() {
				return pred[0];
			}
		};
		select.setTupleVariables(new ArrayList<QgmTupleVariable>(Arrays.asList(forVar, letVar)));
		assertFalse(TranslatorHelp.isValueHashJoin(select));
		pred[0] = new QgmExpression(new XTCxqueryComparisonExpr(XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON,
				new ArrayList<QgmOperator>(Arrays.asList(new QgmTupleVariableRef(forVar), new QgmTupleVariableRef(letVar)))));
		assertFalse(TranslatorHelp.isValueMergeJoin(select));
	}
}
