/*
 * Maps a physical operator to a new cost formula that has not been evaluated yet, and passes the
 * caller's argument array unchanged to its constructor. Each formula checks and unpacks its
 * arguments only inside evaluate, so callers must call evaluate before they read the CPU or I/O
 * cost. Operators that have no branch here yield null.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.xmlSvc2.optimizer.implMgr.PhysicalOperator;

public final class CostFormulaFactory {
	
	
	/**
	 * Each branch compares by identity against a single enum constant. The constants are distinct,
	 * so the order of the branches does not change the result. Document root access ignores the
	 * arguments.
	 */
	public static CostFormula getFormula(final PhysicalOperator physOp, Object... parameters)  {
		if(physOp==PhysicalOperator.DocumentRootAccess){
			return new DocumentAccessCostFormula();	
		}
		else if(physOp==PhysicalOperator.DocumentIndexScan){
			return new DocumentIndexAccessCostFormula(parameters);
		}
		else if(physOp==PhysicalOperator.ElementIndexScan){
			return new ElementIndexAccessCostFormula(parameters);	
		}
		else if(physOp==PhysicalOperator.PathIndexScan){
			return  new PathIndexAccessCostFormula(parameters);
		}
		else if(physOp==PhysicalOperator.ContentIndexScan){
			return  new ContentIndexAccessCostFormula(parameters);
		}
		else if(physOp==PhysicalOperator.CasIndexScan){
			return new CasIndexAccessCostFormula(parameters);
		}
		else if(physOp==PhysicalOperator.HashJoin){
			return new HashJoinCostFormula(parameters);
		}
		else if(physOp==PhysicalOperator.StackTree){
			return new StackTreeCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.NavTree){
			return new NavTreeCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.TwigOptimal){
			return new TwigOptimalCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.ValueNestedLoopsJoin){
			return new ValueNestedLoopsJoinCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.ValueMergeJoin){
			return new ValueMergeJoinCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.ValueHashJoin){
			return new ValueHashJoinCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.Unnest){
			return new UnnestCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.GroupBy){
			return new GroupingCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.Merge){
			return new MergeCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.Set){
			return new SetCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.Split){
			return new SplitCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.Sort){
			return new SortCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.Project){
			return new ProjectCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.DistinctDocOrder){
			// Distinct document order reuses the projection formula, so it takes the same two
			// arguments.
			return new ProjectCostFormula(parameters);			
		}
		else if(physOp==PhysicalOperator.Select){
			// Select gets the trivial formula, which passes input costs through and only weights
			// the CPU part.
			return new TrivialCostFormula(parameters);			
		}
		// Any other operator, and a null one, falls through to null, so callers must check the
		// result before calling evaluate.
		return null;
	}
}
