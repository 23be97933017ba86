package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;

/**
 * Pushes a structural join below a LET split operator: a split whose input is a structural join
 * over uncorrelated accesses (documents, collections or further such joins) is replaced by a copy
 * of the join in each tuple variable that consumes the split, as LetSplitDecompositionPattern does
 * for document accesses. Each consumer then works on a join of its own, which later rules can
 * merge with the consumer's accesses.
 */
public class SplitSTJPushDownPattern extends AbstractPattern implements Pattern {

	public boolean keepInMesh() {
		return false;
	}

	public SplitSTJPushDownPattern(QgmTranslationContext context) {
		super(context);

		ProgrammedMatcher splitFilter = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XQueryException {
				QgmSplitOp splitOp = (QgmSplitOp) hit.getHitMatchable();

				// Only LET splits are pushed down; other split modes are left unchanged.
				if (splitOp.getSplitMode() != QgmSplitOp.SplitMode.LET)
					return false;
				// The single tuple variable's input is the join that transform copies.
				if (splitOp.getNoOfTupleVariables() != 1)
					return false;
				// A split with no consumers has nowhere to push the join.
				if (splitOp.getContainingTupleVariables().size() == 0)
					return false;

				QgmOperator splitInput = splitOp.getTupleVariables().get(0).getInput();
				if (!(splitInput instanceof QgmStructuralJoinOp))
					return false;
				return isUncorrelatedJoin((QgmStructuralJoinOp) splitInput);
			}
		};

		patternRoot = new PatternNode("QgmSplitOp", null, 1, 1, splitFilter);
		patternNodes = exposePatternNodes();
	}

	/**
	 * @return true if the join and all the joins below it read only document, collection or node
	 *         accesses and depend on no tuple variable outside
	 */
	private static boolean isUncorrelatedJoin(QgmStructuralJoinOp join) throws XQueryException {
		if (join.getCorrelatedInput() != null)
			return false;
		for (QgmTupleVariable tupVar : join.getTupleVariables()) {
			QgmOperator input = tupVar.getInput();
			if (input instanceof QgmStructuralJoinOp) {
				if (!isUncorrelatedJoin((QgmStructuralJoinOp) input))
					return false;
			} else if (input instanceof QgmAccessOp) {
				QgmAccessOp access = (QgmAccessOp) input;
				// An access may be correlated only with the join that houses it; a correlation to
				// any other operator reaches outside the join.
				if (access.getCorrelatedInput() != null && access.getCorrelatedInput().getHousingOperator() != join)
					return false;
				// Dummy accesses stop the rewrite.
				if (access.isDummyAccessOp())
					return false;
			} else {
				// Any input other than a structural join or an access rejects the whole join tree.
				return false;
			}
		}
		return true;
	}

	/**
	 * Every consumer gets its own deep copy of the join, each made with a new CloningContext.
	 */
	public void transform(Match match) throws XQueryException {
		MatchNode splitOpMatchNode = match.getMatchNode();
		QgmSplitOp splitOp = (QgmSplitOp) splitOpMatchNode.getHit().getHitMatchable();

		QgmTupleVariable splitOpTupVar = splitOp.getTupleVariables().get(0);
		QgmStructuralJoinOp join = (QgmStructuralJoinOp) splitOpTupVar.getInput();

		// Copied first, since replacing the split in a consumer may change the split's list of
		// containing tuple variables while it is walked.
		ArrayList<QgmTupleVariable> containingTupVars =
			new ArrayList<QgmTupleVariable>(splitOp.getContainingTupleVariables());
		for (QgmTupleVariable tupVar : containingTupVars) {
			tupVar.replaceChild(splitOp,
					join.clone(new CloningContext(), false));
			tupVar.setRetraverse(true);
		}
		notifyModification(splitOpMatchNode.getHit());
	}
}
