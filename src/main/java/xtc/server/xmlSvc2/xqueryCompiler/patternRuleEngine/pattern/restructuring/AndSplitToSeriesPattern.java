/*
 * Turns an AND split back into a straight chain of operators. The filter accepts only QgmSplitOp
 * nodes in AND mode. transform detaches the split's input and each branch operator from the
 * closing intersection. It then feeds the input into the first branch, each branch into the next,
 * and the last branch into the variable that held the intersection, so the split and the
 * intersection both drop out of the graph.
 */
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

/**
 * This pattern transforms a QgmSplitOp into a series of its branch operators,
 * if the QgmSplitOp has AND semantics.
 */
public class AndSplitToSeriesPattern extends AbstractPattern implements Pattern {
	@Override
	public boolean keepInMesh() {
		return false;
	}

	public AndSplitToSeriesPattern(QgmTranslationContext context) {
		super(context);
		ProgrammedMatcher splitFilter = new ProgrammedMatcher() {
			@Override
			public boolean match(PatternNodeHit hit) {
				QgmSplitOp splitOp = (QgmSplitOp) hit.getHitMatchable();

				// OR splits are left as they are and keep their union.
				if (splitOp.getSplitMode() != QgmSplitOp.SplitMode.AND) {
					return false;
				}
				else {
					return true;
				}
			}
		};
		patternRoot = new PatternNode("QgmSplitOp", null, 1, 1, splitFilter);
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XQueryException {
		MatchNode qgmSplitOpMatchNode = match.getMatchNode();
		QgmSplitOp splitOp = (QgmSplitOp) qgmSplitOpMatchNode.getHit()
				.getHitMatchable();

		// The split is read through its first tuple variable, which binds the split's input.
		QgmTupleVariable splitTupVar = splitOp.getTupleVariables().get(0);
		QgmOperator splitInput = splitTupVar.getInput();
		splitInput.detachFrom(splitTupVar, true);
		ArrayList<QgmTupleVariable> containingTupVars = splitOp
				.getContainingTupleVariables();
		// The cast assumes the closing merge operator is a QgmSetOp, the intersection that joins
		// the branches.
		QgmSetOp intersectOp = (QgmSetOp) splitOp.getClosingMergeOperator();
		ArrayList<QgmOperator> branchOperators = new ArrayList<QgmOperator>(
				intersectOp.getTupleVariables().size());

		for (QgmTupleVariable tupVar : intersectOp.getTupleVariables()) {
			QgmOperator op = tupVar.getInput();
			op.detachFrom(tupVar, true);
			branchOperators.add(op);
		}
		// TODO is the following actually needed?
		if (branchOperators.size() != containingTupVars.size()) {
			// Branches and containing variables are paired by index below, so their counts must
			// agree.
			throw new XQueryException("Number of branches and tuple variables differs");
		}

		// attach the chain of boolean selectOps
		QgmOperator newInput = splitInput;

		for (int i = 0; i < branchOperators.size(); i++) {
			QgmOperator op = branchOperators.get(i);
			QgmTupleVariable opTupVar = containingTupVars.get(i);
			// Example with branches B0, B1, B2 and containing variables V0, V1, V2: V0 now reads
			// the split input, V1 reads B0 and V2 reads B1.
			opTupVar.replaceChild(splitOp, newInput);
			newInput = op;
		}
		// Continuing the example, B2 ends the chain; this step needs at least one branch.
		QgmOperator last = branchOperators.get(branchOperators.size() - 1);
		// Now set the intersection operator input variable to the last boolean
		// selectOp
		QgmTupleVariable intersectTupVar = intersectOp.getContainingTupleVariable();
		// Putting the last branch in the intersection's place hands the whole chain to the
		// intersection's consumer.
		intersectTupVar.replaceChild(intersectOp, last);

		notifyModification(qgmSplitOpMatchNode.getHit());
		// The consumer is marked for retraversal after the change is reported, since its input has
		// been replaced.
		intersectTupVar.setRetraverse(true);
	}
}
