package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.AbstractPattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Match;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.MatchNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.Pattern;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.PatternNodeHit;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.ProgrammedMatcher;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;

/**
 * Replaces a descendant structural join that has a document or collection access on one side with
 * the operator feeding the other side.
 */
public class DocumentAccessRemovalPattern extends AbstractPattern implements Pattern {
	
	public boolean keepInMesh() {
		return false;
	}
	
	public DocumentAccessRemovalPattern()
	{
		// set the constraints for the matching 'this' filter
		ProgrammedMatcher tupVarFilter = new ProgrammedMatcher() {
			public boolean match(PatternNodeHit hit) throws XQueryException
			{
				QgmStructuralJoinOp structJoin =
					(QgmStructuralJoinOp) hit.getHitMatchable();

				// no complex projection specification
				if(structJoin.getProjectionSpecification().isComplexProjSpec())
					return false;
				
				// only axis predicates qualify
				QgmExpression predicate =
					structJoin.getPredicate();
				if(!(predicate.getExpression() instanceof QgmAxisPredicate))
					return false;
				
				// don't mess with sorted access
				if(structJoin.getSortingSpecification() != null)
					return false;
					
				// only the descendant axis qualifies
				if(!(predicate.getExpression() instanceof QgmAxisPredicate))
					return false;
				QgmAxisPredicate axisPredicate =
					(QgmAxisPredicate) predicate.getExpression();
				if(axisPredicate.getAxis() != XTCxqueryAxisStep.DESCENDANT_STEP)
					return false;

				// the structural join will match tuples to documents,
				// so let us make sure to see a document reference
				// among the tuple variables
				ArrayList<QgmTupleVariable> tupVars =
					structJoin.getTupleVariables();
				// Matching succeeds as soon as any tuple variable reads a document or collection
				// access. transform then assumes the join has at least two tuple variables.
				for(QgmTupleVariable tupVar : tupVars)
				{
					QgmOperator input =
						tupVar.getInput();
					if(input instanceof QgmAccessOp)
					{
						QgmAccessOp accessOp =
							(QgmAccessOp) input;
						if(accessOp.isDocumentAccess() ||
								accessOp.isCollectionAccess())
							return true;
					}
				}
				
				// failed to match
				return false;
			}
		};
		
		// structure the pattern
		patternRoot = new PatternNode(
				"QgmStructuralJoinOp",
				null,
				1,
				1,
				tupVarFilter);
		patternNodes = exposePatternNodes();
	}
	
	public void transform(Match match) throws XQueryException
	{
		// get the main operator
		MatchNode structJoinMatchNode =
			match.getMatchNode();
		QgmStructuralJoinOp structJoin =
			(QgmStructuralJoinOp)
			structJoinMatchNode.getHit().getHitMatchable();
		
		// we will retain the access the structural join is consuming
		// and drop the join itself together with the document access
		QgmOperator toRetain = null;

		// decide on which tuple variable's input to retain
		QgmTupleVariable tupVarA =
			structJoin.getTupleVariables().get(0);
		// Only the first tuple variable decides. If it reads a document or collection, the second
		// input is kept; otherwise the first input is kept, whatever the second is.
		if(tupVarA.getInput() instanceof QgmAccessOp)
		{
			QgmAccessOp accessOp =
				(QgmAccessOp) tupVarA.getInput();
			if(accessOp.isDocumentAccess() || accessOp.isCollectionAccess())
			{
				// document or collection access is dropped, the other
				// input is retained
				toRetain =
					structJoin.getTupleVariables().get(1).getInput();
			}
			else
				toRetain =
					accessOp;
		}
		else
			toRetain =
				tupVarA.getInput();
				
		// pull the remaining operator out
		toRetain.detachFrom(
				toRetain.getContainingTupleVariable(),
				true);

		// disconnect and re-attach and make sure the containing tuple
		// variable is marked for retraversal
		QgmTupleVariable containingTupVar =
			structJoin.getContainingTupleVariable();
		// The join is detached before replaceChild so the retained operator takes its place under
		// the same containing tuple variable.
		structJoin.detachFrom(
				containingTupVar,
				true);
		containingTupVar.replaceChild(
				structJoin,
				toRetain);
		// Retraversal lets other patterns match again at the spliced position.
		containingTupVar.setRetraverse(true);
		
		// notify the engine on successful transform
		notifyModification(
				structJoinMatchNode.getHit());
	}
}
