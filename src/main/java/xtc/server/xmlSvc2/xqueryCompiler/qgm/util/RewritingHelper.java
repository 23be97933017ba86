package xtc.server.xmlSvc2.xqueryCompiler.qgm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.MatchableObserver;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmMergeOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmReverseOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSetOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmStructuralJoinOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmUnnestOp;

/**
 * Rewriting utilities that move tuple variable references through the operator graph and keep
 * projection masks consistent.
 */
public class RewritingHelper
{
	/**
	 * Goes through the references of the specified tuple variable and updates their projection masks to point to the corresponding output positions.
	 * 
	 * First find out to which output positions of the projection list the references belong.
	 * Then look for the output expressions that contain no references and remove it from the projection list.
	 * All references to remaining output expressions that reside after the removed positions must now belong to a previous position.
	 * Finally, adjust the projection masks of the remaining references by moving them a number of positions equal to the number of removed references.   
	 */
	public static void recheckLocalReferences(QgmTupleVariable tupVar) throws XQueryException
	{
		QgmOperator op = tupVar.getInput();
		QgmProjectionSpecification projSpec = op.getProjectionSpecification();
		// Without a projection specification there are no output positions to prune.
		if (projSpec == null)
			return;
		
		ArrayList<QgmTupleVariableRef> tupVarRefs = tupVar.getLocalReferences();
		
		// Find out which tuple var refs belong to which output expression
		HashMap<Integer, ArrayList<QgmTupleVariableRef>> positionMap = new HashMap<Integer, ArrayList<QgmTupleVariableRef>>();
		// Several references may share one mask, so each output position maps to a list of
		// references.
		for (QgmTupleVariableRef tupVarRef : tupVarRefs)
		{
			int mask = tupVarRef.getProjectionMask();
			
			ArrayList<QgmTupleVariableRef> dependentVarRefs = positionMap.get(mask);
			if (dependentVarRefs == null)
				dependentVarRefs = new ArrayList<QgmTupleVariableRef>(); // Initialize list if not exists
			dependentVarRefs.add(tupVarRef);
			positionMap.put(mask, dependentVarRefs);
		}
		
		// Setup a list to record which output expressions(positions) are not referenced
		ArrayList<QgmExpression> projOutputExpressions = projSpec.getOutputExpressions();
		ArrayList<Integer> outputExpressionsToRemove = new ArrayList<Integer>(projOutputExpressions.size());
		// Output positions that no local reference uses are removal candidates. They are collected
		// in ascending order.
		for (int i = 0 ; i < projOutputExpressions.size() ; ++i)
			if (positionMap.keySet().contains(i) == false)
				outputExpressionsToRemove.add(i);

		// Adjust the output expression positions of remaining referenced output expressions 
		for (int i = outputExpressionsToRemove.size() - 1 ; i >= 0 ; --i)
		{
			int position = outputExpressionsToRemove.get(i);
			
			// Adjust all the positions from the current position onwards
			for (int j = position ; j < projOutputExpressions.size() ; ++j)
			{
				// positionMap stays keyed by the original masks, so j walks the original layout
				// even after masks have been decremented.
				ArrayList<QgmTupleVariableRef> dependentVarRefs = positionMap.get(j);
				
				if (dependentVarRefs != null)
					for (QgmTupleVariableRef tupVarRef : dependentVarRefs)
						tupVarRef.setProjectionMask(tupVarRef.getProjectionMask() - 1);
			}
			
			// Finally remove this output expression; positions are processed in decreasing order
			projSpec.removeOutputExpression(position);
		}
		
		// We have removed output expressions. Therefore we must recheck the expressions of other tuple variables,
		// since they may have lost a reference to the tuple variable.
		if (outputExpressionsToRemove.size() > 0)
		{
			// A set rechecks each affected tuple variable once per pass. The recursion ends when a
			// recheck removes nothing.
			Set<QgmTupleVariable> modifiedTupVars = new HashSet<QgmTupleVariable>();
			for (QgmExpression projectedExpression : projSpec.getOutputExpressions())
				for (QgmTupleVariableRef tupVarRef : projectedExpression.getTupleVariableRefs())
					modifiedTupVars.add(tupVarRef.getTupleVariable());
		
			for (QgmTupleVariable modTupVar : modifiedTupVars)
				recheckLocalReferences(modTupVar);
		}
	}

	
	/**
	 * Propagates a reference to the specified tuple variable up to the subtree root, starting at mask 0,
	 * and returns the resulting projection mask.
	 */
	public static int returnFromQuerySubtree(QgmTupleVariable subtreeRoot, QgmTupleVariable tupVar, boolean generateOuterJoins) throws XQueryException
	{
		// The propagated reference starts at output position 0.
		return returnFromQuerySubtree(subtreeRoot, tupVar, 0, generateOuterJoins);	
	}

	/**
	 * Counts split operators and closing merge operators passed on the way to the root. An unequal
	 * count means the variable sits inside an open split branch.
	 */
	public static boolean isInsideSplit(QgmTupleVariable tupVar) throws XQueryException
	{
		QgmOperator housingOperator = tupVar.getHousingOperator();
		
		int foundSplitOps = 0;
		int foundMergeOps = 0;
		
		if (housingOperator != null)
		{
			while (tupVar != null)
			{
				if (housingOperator instanceof QgmSplitOp)
				{
					++foundSplitOps;
					QgmSplitOp splitOp = (QgmSplitOp) housingOperator;
					// Jumps straight to the split's closing merge, so the next step counts that
					// merge and the pair balances out.
					housingOperator = splitOp.getClosingMergeOperator();
				}
				else
				{
					if (housingOperator.isClosingMergeOperator())
						++foundMergeOps;						
					housingOperator = tupVar.getHousingOperator();
				}
				
				tupVar = housingOperator.getContainingTupleVariable();
			}					
		}
		
		if (foundSplitOps != foundMergeOps)
			return true;
		else
			return false;
	}
	
	/**
	 * Breadth-first search upward from the branch for the subtree root's housing operator. It fans
	 * out at splits and does not pass mergeOperator.
	 */
	public static boolean branchContains(QgmTupleVariable subtreeRoot, QgmTupleVariable branch, QgmOperator mergeOperator) throws XQueryException
	{
		QgmOperator targetOperator = subtreeRoot.getHousingOperator();

		QgmTupleVariable tupVar = branch;
		Queue<QgmOperator> operatorList = new LinkedList<QgmOperator>();
		operatorList.add(tupVar.getHousingOperator());	
		
		while(tupVar != null && !operatorList.isEmpty())
		{
			QgmOperator housingOperator = operatorList.remove();
			if (housingOperator == targetOperator)
				return true;
			
			if (housingOperator instanceof QgmSplitOp)
			{
				ArrayList<QgmTupleVariable> tupVars = ((QgmSplitOp) housingOperator).getContainingTupleVariables();
				for (QgmTupleVariable currentTupVar : tupVars)
					operatorList.add(currentTupVar.getHousingOperator());
			}
			else if (housingOperator != mergeOperator)
			{
				tupVar = housingOperator.getContainingTupleVariable();
				operatorList.add(tupVar.getHousingOperator());					
			}
		}
		return false;
	}		
	
	/**
	 * Propagates a reference to the specified tuple variable up to the subtree root, adding it to the projections
	 * of the traversed operators, and returns the resulting projection mask.
	 */
	public static int returnFromQuerySubtree(QgmTupleVariable subtreeRoot, QgmTupleVariable tupVar, int posForMask, boolean generateOuterJoins) throws XQueryException
	{
		boolean isInsideSplit = isInsideSplit(subtreeRoot);
		QgmOperator housingOperator = tupVar.getHousingOperator();
		
		int mask = 0;
		// A negative start position is treated as 0.
		if (posForMask >= 0)
			mask = posForMask;
		
		// Queue of unfinished non-LET splits. Every queued branch restarts from the mask recorded
		// at its split.
		ArrayList<SplitOpMemento> splitMap = new ArrayList<SplitOpMemento>();
		QgmSplitOp splitOp = null; 
		int maskBackup = -1;
		
		while ((tupVar != null && housingOperator != null && tupVar != subtreeRoot) || splitMap.isEmpty() == false)
		{
			// Reaching the root, or the closing merge of a replayed split (which sets tupVar to
			// the root), resumes the next pending branch. The returned mask is the one from the
			// last completed path.
			if (tupVar == subtreeRoot)
			{
				if (maskBackup == -1)
					maskBackup = mask;
				
				if (splitMap.isEmpty())
					return mask;
				
				SplitOpMemento memento = splitMap.get(0);
				splitOp = memento.splitOp;
				mask = memento.mask;
				tupVar = memento.branches.remove(0);
				
				// A memento is dropped once its last branch has been taken.
				if (memento.branches.isEmpty())
					splitMap.remove(0);
				
				housingOperator = tupVar.getHousingOperator();
			}
			
			// Reverse operators are passed through without changing any projection or the mask.
			if (housingOperator instanceof QgmReverseOp)
			{
				tupVar = housingOperator.getContainingTupleVariable();
				housingOperator = tupVar.getHousingOperator();
				continue;
			}

			QgmProjectionSpecification projSpec = housingOperator.getProjectionSpecification();

			// With outer joins, every output of each traversed projection becomes an
			// empty-sequence guard.
			if (generateOuterJoins)
				for (QgmExpression expr : projSpec.getOutputExpressions())
					expr.convertToEmptySequenceGuard();			
			
			if (housingOperator instanceof QgmStructuralJoinOp)
			{
				// The mask becomes this reference's position in the current projection; the next
				// level up refers to that position.
				mask = projSpec.addPlainTupleVariableReference(tupVar, mask);
				if (generateOuterJoins)
					tupVar.setOuter(true);
			}
			else if (housingOperator instanceof QgmSelectOp)
			{
				// Must distinguish whether we are dealing with a merge operator or not
				if (housingOperator instanceof QgmMergeOp)
					((QgmMergeOp) housingOperator).addNewMergeTupVarRef(new QgmTupleVariableRef(tupVar, mask));
				
				if (generateOuterJoins)
					tupVar.addOuter(mask);
				
				mask = projSpec.addPlainTupleVariableReference(tupVar, mask);
			}
			else if (housingOperator instanceof QgmGroupByOp)
			{			
				QgmGroupByOp groupByOp = (QgmGroupByOp) housingOperator;
				QgmNestingSpecification nestSpec = groupByOp.createAndGetNestingSpecification();
				// Avoids adding a second nest reference for the same variable id and mask.
				if (nestSpec.containsTupVarRef(tupVar.getId(), mask) == false)
					nestSpec.addNestRef(new QgmTupleVariableRef(tupVar, mask));
				
				mask = projSpec.addPlainTupleVariableReference(tupVar, mask);
			}
			else if (housingOperator instanceof QgmUnnestOp)
			{
				QgmUnnestOp unnestOp = (QgmUnnestOp) housingOperator;
				mask = projSpec.addPlainTupleVariableReference(tupVar, mask);
			}
			else if (housingOperator instanceof QgmSplitOp)
			{
				QgmSplitOp housingSplitOp = (QgmSplitOp) housingOperator;
				// LET splits do not branch; the walk just continues upward.
				if (housingSplitOp.getSplitMode() != QgmSplitOp.SplitMode.LET)
				{
					ArrayList<QgmTupleVariable> branches = new ArrayList<QgmTupleVariable>();
					branches.addAll(housingSplitOp.getContainingTupleVariables());

					// Inside an enclosing split, only the branch leading to the subtree root is
					// followed, and nothing is queued.
					if (isInsideSplit)
					{
						boolean foundBranch = false;
						for (QgmTupleVariable branch : branches)
							if (branchContains(subtreeRoot, branch, housingSplitOp.getClosingMergeOperator()))
							{
								tupVar = branch;
								housingOperator = tupVar.getHousingOperator();
								foundBranch = true;
								break;
							}

						if (foundBranch)
							continue; 
					}
					
					// The first branch is walked now, through the update at the end of the loop;
					// the rest are queued.
					branches.remove(0);
					
					splitMap.add(new SplitOpMemento(housingSplitOp, mask, branches));
				}
			}
			else if (housingOperator instanceof QgmSetOp || housingOperator instanceof QgmMergeOp) 
			{
				// Only the first branch continues past the closing merge. Replayed branches stop
				// there and hand over to the next pending branch.
				if (splitOp != null && housingOperator ==  splitOp.getClosingMergeOperator())
				{
					tupVar = subtreeRoot;
					continue;
				}
			}
			else
				throw new XQueryException("RewritingHelper [returnFromSubtree] unsupported operator: " + housingOperator.getClass().getSimpleName());

			tupVar = housingOperator.getContainingTupleVariable();
			housingOperator = tupVar.getHousingOperator();
		}
		
		return mask;	
	}
	
	/**
	 * A pending split: its remaining branches, taken front first, and the mask each branch starts
	 * from.
	 */
	private static class SplitOpMemento
	{
		private QgmSplitOp splitOp;
		private int mask;
		private ArrayList<QgmTupleVariable> branches;
		
		public SplitOpMemento(QgmSplitOp splitOp, int mask, ArrayList<QgmTupleVariable> branches)
		{
			this.splitOp = splitOp;
			this.mask = mask;
			this.branches = branches;
		}
	}

	
	/**
	 * Checks whether only supported operators are traversed from the specified tuple variable up to the subtree root,
	 * i.e. whether the first unsupported ancestor found is the subtree root itself.
	 */
	public static boolean checkSupportedOperators(QgmTupleVariable subtreeRoot, QgmTupleVariable tupVar) throws XQueryException
	{
		// Compares ids rather than object identity.
		QgmTupleVariable forTupVar = getForTupVarFromAncestors(subtreeRoot, tupVar, false);
		
		if (forTupVar.getId() == subtreeRoot.getId())
			return true;
		else
			return false;
	}
 
	
	/**
	 * Returns the first tuple variable whose housing operator blocks the rewrite, or subtreeRoot
	 * when every path, including every split branch, reaches it.
	 */
	public static QgmTupleVariable getForTupVarFromAncestors(QgmTupleVariable subtreeRoot, QgmTupleVariable tupVar, boolean checkForAccessOpsWithPredicates) throws XQueryException
	{
		QgmOperator housingOperator = tupVar.getHousingOperator();
		ArrayList<SplitOpMemento> splitMap = new ArrayList<SplitOpMemento>();
		QgmSplitOp splitOp = null; 
		int maskBackup = -1;

		while ((tupVar != null && housingOperator != null && tupVar != subtreeRoot) || splitMap.isEmpty() == false)
		{
			if (tupVar == subtreeRoot)
			{
				if (splitMap.isEmpty())
					return subtreeRoot;
				
				SplitOpMemento memento = splitMap.get(0);
				splitOp = memento.splitOp;
				tupVar = memento.branches.remove(0);
				
				if (memento.branches.isEmpty())
					splitMap.remove(0);
				
				housingOperator = tupVar.getHousingOperator();
			}
			
			// Reverse operators always block.
			if (housingOperator instanceof QgmReverseOp)
				return tupVar;
			
			if (housingOperator instanceof QgmStructuralJoinOp)
			{
				// Structural joins block only when predicates are checked and one of their inputs
				// is an access operator with a predicate.
				if (checkForAccessOpsWithPredicates)
					for (QgmTupleVariable currentTupVar : housingOperator.getTupleVariables())
					{
						QgmOperator input = currentTupVar.getInput();
						if (input instanceof QgmAccessOp && ((QgmAccessOp) input).getPredicate() != null)
							return tupVar;
					}
			}
			else if (housingOperator instanceof QgmSelectOp && housingOperator instanceof QgmMergeOp == false)
			{
				if (tupVar.isFor() == false)
					return tupVar;
					
				if (housingOperator.getCorrelatedInput() != null)
					return tupVar;
				
				if (housingOperator.getTupleVariables().size() > 1)
					return tupVar;
				
				for (QgmTupleVariable currentTupVar : ((QgmSelectOp) housingOperator).getTupleVariables())
					if (currentTupVar.getCorrelatedOperators().size() > 0)
						return tupVar;
			}
			else if (housingOperator instanceof QgmGroupByOp)
			{
			}			
			else if (housingOperator instanceof QgmUnnestOp)
			{
			}
			else if (housingOperator instanceof QgmSplitOp)
			{
				QgmSplitOp housingSplitOp = (QgmSplitOp) housingOperator;
				if (housingSplitOp.getSplitMode() != QgmSplitOp.SplitMode.LET)
				{
					ArrayList<QgmTupleVariable> branches = new ArrayList<QgmTupleVariable>();
					branches.addAll(housingSplitOp.getContainingTupleVariables());
					branches.remove(0);
					
					// The mask is not used on this path, so -1 is stored.
					splitMap.add(new SplitOpMemento(housingSplitOp, -1, branches));
				}
			}
			else if (housingOperator instanceof QgmMergeOp)
			{}
			else if (housingOperator instanceof QgmSetOp) 
			{
				// A set operator is allowed only as the closing merge of a queued or current
				// split. The first branch of a split goes on above the merge; a replayed branch
				// ends there and the walk continues with the next pending branch.
				if (splitMap != null)
				{
					boolean isSplitClosing = false;
					for (int i = 0 ; i < splitMap.size() && isSplitClosing == false ; ++i)
					{
						SplitOpMemento memento = splitMap.get(i);
						if (housingOperator == memento.splitOp.getClosingMergeOperator())
						{
							isSplitClosing = true;
							break;
						}
					}
					
					
					if (splitOp != null && housingOperator ==  splitOp.getClosingMergeOperator())
					{
						tupVar = subtreeRoot;
						continue;
					}
										
					if (isSplitClosing)
					{
						tupVar = housingOperator.getContainingTupleVariable();
						housingOperator = tupVar.getHousingOperator();
						continue;
					}
										
				}
				
				return tupVar;
			}
			else
				return tupVar;

			tupVar = housingOperator.getContainingTupleVariable();
			housingOperator = tupVar.getHousingOperator();
		}
		
		return subtreeRoot;

	}
	
	
	
	/**
	 * Checks that the input operators up to the specified tuple variable is not a Split operator.
	 */
	
	public static QgmTupleVariable getLetTupVarFromAncestors(QgmTupleVariable subtreeRoot, QgmTupleVariable tupVar) throws XQueryException
	{
		QgmTupleVariable currentTupVar = tupVar;
		
		QgmOperator housingOperator = currentTupVar.getHousingOperator();
		
		while (currentTupVar != null && housingOperator != null)
		{
 			if (housingOperator instanceof QgmSelectOp)
			{
				//TODO: support only linear select ops
				if (currentTupVar.isLet() || currentTupVar.isExists())
					return currentTupVar;
				
				for (QgmTupleVariable localTupVar : ((QgmSelectOp) housingOperator).getTupleVariables())
					if (localTupVar.getCorrelatedOperators().size() > 0)
						return null;
			}
			
			else if (housingOperator instanceof QgmSplitOp)
			{
				throw new XQueryException("RewritingHelper [getLetTupVarFromAncestors] not allowed");
			}
				
			// The subtree root's own housing operator is still examined before stopping.
			if (currentTupVar == subtreeRoot)
				break;
				
			currentTupVar = housingOperator.getContainingTupleVariable();
			housingOperator = currentTupVar.getHousingOperator();
		}
		
		return null;
	}
	
	/**
	 * Observer class used in the process of choosing the correlated edges to convert.
	 */
	public static class CorrelatedEdgesCorrectionObserver implements MatchableObserver
	{
		private QgmTupleVariable toFind;
		private QgmTupleVariable toReplace;
		
		public CorrelatedEdgesCorrectionObserver(QgmTupleVariable toFind, QgmTupleVariable toReplace)
		{
			this.toFind = toFind;
			this.toReplace = toReplace;
		}
		
		@Override
		public boolean notifyNodeFound(Matchable matchable, LightID deweyId) throws XQueryException
		{
			// Only access operators are rewired. Their correlated input mask is kept while the
			// input is swapped.
			if (matchable instanceof QgmAccessOp)
			{
				QgmOperator op = (QgmOperator) matchable;
				op.getCorrelatedInput();
				int correlatedInputMask = op.getCorrelatedInputMask();
				
				if (op.getCorrelatedInput() == toFind)
					op.setCorrelatedInput(toReplace, correlatedInputMask);
			}
			
			return false;
		}		
	}
}
