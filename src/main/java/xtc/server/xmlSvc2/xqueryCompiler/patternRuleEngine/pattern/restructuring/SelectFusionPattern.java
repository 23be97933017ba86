package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern.restructuring;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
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
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmDummyNodeAccessExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class SelectFusionPattern extends AbstractPattern implements Pattern
{
	@Override
	public boolean keepInMesh()
	{
		return false;
	}
	
	/**
	 * Construct the pattern tree
	 */
	public SelectFusionPattern() 
	{		
		/* Pattern consists of a QgmSelectOp with a single 
		 * QgmTupleVariable that flows out of
		 * a select or access operator
		 */
		
		/* First filter the select operator */
		/* Check that:
		 * - select has a projection list
		 * - select has no correlated input, no predicate and no sorting specification
		 * - select has exactly one tuple variable, whose input is a select or access operator
		 * - the projection specification is not complex
		 */
		ProgrammedMatcher selectOpFilter = new ProgrammedMatcher()
		{
			@Override
			public boolean match(PatternNodeHit hit) throws XQueryException 
			{
				QgmSelectOp selectOp = (QgmSelectOp)hit.getHitMatchable();
				
				/* A select with zero output slots has already been removed */
				if (selectOp.getProjectionSpecification() == null)
					return false;
				
				/* return false if op has sub-queries */
				if (selectOp.hasCorrelatedInput())
					return false;
				
				/* return false if op has a select condition */
				if (selectOp.hasPredicate())
					return false;
				
				/* check if select has sorting clause */
				if (selectOp.hasSortingSpecification())
					return false;
				
				// Exactly one tuple variable is required because transform replaces the select by
				// that variable's input.
				if (selectOp.getNoOfTupleVariables() != 1)
					return false;
				
				/* return false if select input is not an select or access operator */
				QgmTupleVariable tupVar = selectOp.getTupleVariables().get(0);
				if (!(tupVar.getInput() instanceof QgmSelectOp) && !(tupVar.getInput() instanceof QgmAccessOp))
					return false;
				
				QgmProjectionSpecification projSpec = selectOp.getProjectionSpecification();
					
				/* If projection spec is complex then don't rewrite */
				if (projSpec.isComplexProjSpec())
					return false;
				
				/* If output expression is not a simple linear list of tuple variable reference expressions
				 * and every tuple variable reference corresponds to a greater field number than the one
				 * before, then we cannot merge the projection lists
				 */
				int mask = -1;
				// Masks must rise strictly: 1, 2, 4 passes, while 2, 2 or 4, 1 fails, so each
				// output refers to a distinct field in ascending order.
				for (QgmExpression expr : projSpec.getOutputExpressions())
				{
					// Only the first tuple variable reference of each output expression is
					// checked, so each output expression must hold at least one.
					QgmTupleVariableRef tupVarRef = expr.getTupleVariableRefs().get(0);
					
					/* If tuple variable reference has complex type, then retrieval should be postponed */
					if (tupVarRef.getContextMode() != null)
						return false;
					
					int currentMask = tupVarRef.getProjectionMask();
					
					/* Observe that we can use this test for field types because we have assured that each field
					 * has not a complex context mode
					 */
					
					
					/* If the current mask is smaller than the previous one,
					 * or identical - this means we should not merge the two projection 
					 * specifications
					 */
					if (currentMask <= mask)
						return false;					
					mask = currentMask;
				}
				return true;
			}
		};
		
		patternRoot = new PatternNode("QgmSelectOp", null, 1, 1, selectOpFilter);
		
		/* The second node is the single tuple variable */

		ProgrammedMatcher tupVarFilter = null;
		
		new PatternNode("QgmTupleVariable", patternRoot, 0, 1, tupVarFilter);
		patternNodes = exposePatternNodes();
	}

	@Override
	public void transform(Match match) throws XQueryException
	{
		MatchNode selectMatchNode = match.getMatchNode();
		QgmSelectOp selectOp = (QgmSelectOp)selectMatchNode.getHit().getHitMatchable();
		Matchable parent = selectOp.getParent();
		
		/* Get single tuple Variable */
		MatchNode tupVarMatchNode = selectMatchNode.getMatchNode(0, "QgmTupleVariable");
		QgmTupleVariable tupVar = (QgmTupleVariable)tupVarMatchNode.getHit().getHitMatchable();
		
		
		// A select with no parent is left unchanged.
		if (parent != null)
		{
			/* Get single tuple variable source */
			QgmOperator inputOp = tupVar.getInput();
			
			/* Perform select fusion by merging the two operator's projection lists */
			QgmProjectionSpecification selectProjSpec = selectOp.getProjectionSpecification();
	
			QgmProjectionSpecification inputOpProjSpec = inputOp.getProjectionSpecification();
			
			// An access operator without its own projection specification takes over the select's
			// specification instead of merging it.
			if ( inputOpProjSpec == null && (inputOp instanceof QgmAccessOp) )
			{

				/* Do not create an identity projection specification */
				if (selectProjSpec.containsSingleTupleVariableReference() && selectProjSpec.getContextPosition() == false && 
					selectProjSpec.getContextSize() == false)
				{
					/* The current select is the identity operator, so the access operator needs no projection specification */
				}
				else
				{

					// The reference points at the select's tuple variable, which goes away with
					// the select, so it is replaced by a dummy node access before the
					// specification moves.
					QgmExpression expr = selectProjSpec.getOutputExpressions().get(0);
					QgmTupleVariableRef tupVarRef = expr.getTupleVariableRefs().get(0);
					tupVarRef.getParent().replaceChild(tupVarRef, new QgmDummyNodeAccessExpression());
					// The expression's list of tuple variable references has to be rebuilt after
					// the replacement.
					expr.reorganizeTupVarRefs();
					
					/* Perform select fusion by placing the select's projection specification to the access operator */
					inputOp.setProjectionSpecification(selectProjSpec);
				}
			}
			else
			{
				/* general Select fusion - merge the two projection lists */		
				if (inputOpProjSpec == null)
				{
					// Any other input needs a projection specification of its own to merge into;
					// the matcher only checked the select's specification.
					throw new XQueryException("SelectFusionPattern [transform] could not find projection specification");
				}
				
				inputOpProjSpec.mergeForSelectFusion(selectProjSpec);	
			}
			
			/* Detach the child from its output tuple variable */
			selectOp.detachFrom(selectOp.getContainingTupleVariable(), false);
						
			/* Replace the select operator with its input */
			parent.replaceChild(selectOp, inputOp);
			notifyModification(selectMatchNode.getHit());

			// The parent is marked for retraversal so that further fusions on the new input can
			// match.
			parent.setRetraverse(true);
		}
	}
}
