package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryAnyKindTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Folds a descendant-or-self node() step followed by a child step into a single descendant step.
 * The for-bound tuple variable over the descendant-or-self access is removed, and its one
 * correlated child access takes over that access's correlated input.
 */
public class DescOrSelfRemovalPattern extends AbstractPattern implements Pattern {
	
	public boolean keepInMesh() {
		return false;
	}
	
	public DescOrSelfRemovalPattern() {
		// create the template
		// specify the matching constraints
		ProgrammedMatcher tupVarFilter = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XQueryException
			{
				QgmTupleVariable tupVar =
					(QgmTupleVariable) hit.getHitMatchable();

				// we look for for-bound tuple variables
				if(!tupVar.isFor())
					return false;

				// we look for independent correlated tuple variables only
				// (no multiple corr. incoming references)
				ArrayList<QgmOperator> correlatedOperators =
					tupVar.getCorrelatedOperators();
				// Exactly one correlated consumer is required. With several, only one would get
				// the new axis and the others would be left reading a removed variable. transform
				// reads index 0 on the strength of this check.
				if(correlatedOperators == null ||  correlatedOperators.size() != 1)
					return false;
				
				// handle individual correlated access operator
				QgmOperator operator = correlatedOperators.get(0);
				
				// don't allow for no-access operators to be correlated
				if(!(operator instanceof QgmAccessOp))
					return false;
				QgmAccessOp accessOp = (QgmAccessOp) operator;
				
				// don't allow for non-node producing access operators
				if(!accessOp.isNodeAccess())
					return false;
				
				// we look for correlated operators that serve the 
				// child axis
				if(accessOp.getAxis() != XTCxqueryAxisStep.CHILD_STEP)
					return false;
				
				// projection specifications are allowed only if they
				// do not copy, sort or apply distinct doc order
				QgmProjectionSpecification projSpec =
					accessOp.getProjectionSpecification();
				if(projSpec != null && !projSpec.hasNoCpCsDdo())
					return false;
				
				// we look for access operators without predicates or 
				// sort specifications
				if(accessOp.getPredicate() != null)
					return false;
				if(accessOp.getSortingSpecification() != null)
					return false;
				
				// no predicate on the parent
				QgmOperator housingOp = tupVar.getHousingOperator();
				if(housingOp.getPredicate() != null)
					return false;
				
				// no sorting on the parent
				if(housingOp.getSortingSpecification() != null)
					return false;
				
				// the parent projection must reference a single
				// tuple variable only
				projSpec = housingOp.getProjectionSpecification();
				if(projSpec != null &&
						!projSpec.containsSingleTupleVariableReference())
					return false;
				
				// done
				return true;
			}
		};
		
		patternRoot = new PatternNode(
				"QgmTupleVariable",
				null,
				1,
				1,
				tupVarFilter);
		
		// Child pattern node for the descendant-or-self access below the tuple variable; transform
		// fetches its hit by index 0 and the type name.
		ProgrammedMatcher accessOpFilter = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XQueryException
			{
				QgmAccessOp accessOp =
					(QgmAccessOp) hit.getHitMatchable();

				// we look for node access
				if(!accessOp.isNodeAccess())
					return false;
				
				// we are looking for descendant-or-self access
				if(accessOp.getAxis() != XTCxqueryAxisStep.DESCENDANT_OR_SELF_STEP)
					return false;
				
				// only any-kind node tests qualify
				NodeTest nodeTest = accessOp.getNodeTest();
				if(nodeTest == null)
					return false;
				// Only node() qualifies. Any other test would filter nodes that the merged
				// descendant step never sees, so the rewrite would change the result.
				if(!(nodeTest instanceof XTCxqueryAnyKindTest))
					return false;
				
				// allow for an inclusive projection specification
				QgmProjectionSpecification projSpec =
					accessOp.getProjectionSpecification();
				if(projSpec != null && !projSpec.hasNoCpCsDdo())
					return false;
				
				// we look for access operators without predicates or 
				// sort specifications
				if(accessOp.getPredicate() != null)
					return false;
				if(accessOp.getSortingSpecification() != null)
					return false;
				
				// done
				return true;
			}
		};
		new PatternNode(
				"QgmAccessOp",
				patternRoot,
				0,
				1,
				accessOpFilter);
		
		patternNodes = exposePatternNodes();
	}
	
	/**
	 * Relies on the matchers: one correlated operator, which is a QgmAccessOp, and a matched
	 * descendant-or-self access.
	 */
	public void transform(Match match) throws XQueryException {
		// expose tuple variables
		MatchNode qgmTupleVariableMatchNode =
			match.getMatchNode();
		QgmTupleVariable tupVar =
			(QgmTupleVariable)
			qgmTupleVariableMatchNode.getHit().getHitMatchable();
		
		// expose correlated access operator
		QgmAccessOp corrAccessOp =
			(QgmAccessOp)
			tupVar.getCorrelatedOperators().get(0);
		
		// expose the descendant-or-self access operator
		MatchNode accessOpMatchNode =
			qgmTupleVariableMatchNode.getMatchNode(
					0, "QgmAccessOp");
		QgmAccessOp descAccessOp =
			(QgmAccessOp)
			accessOpMatchNode.getHit().getHitMatchable();
		
		// descendant-or-self followed by child becomes descendant
		corrAccessOp.setAxis(
				XTCxqueryAxisStep.DESCENDANT_STEP);
		
		// get the correlated input tuple variable
		QgmTupleVariable corrInputTupVar =
			descAccessOp.getCorrelatedInput();
		
		// move the correlation from the removed access operator
		// to the remaining correlated access operator
		corrInputTupVar.removeCorrelatedOperator(descAccessOp);
		// The correlation is moved before the tuple variable is removed. This way the child access
		// already reads the outer context and the old input no longer lists the dropped access.
		corrAccessOp.setCorrelatedInput(corrInputTupVar);
		
		// remove tuple variable and its descendant access operator
		tupVar.getHousingOperator().removeTupleVar(tupVar);
		
		// mark the housing operator for retraversal
		tupVar.getHousingOperator().setRetraverse(true);

		// notify the engine on successful transform
		this.notifyModification(
				qgmTupleVariableMatchNode.getHit());
	}
}
