/*
 * Lists the physical operators that a plan can map to. Each carries four flags about
 * duplicate-free and sorted input and output, plus a child count.
 */
package xtc.server.xmlSvc2.optimizer.implMgr;

/**
 * Lists physical operators available for plan evaluation.
 * 
 */
public enum PhysicalOperator {

	// LEAF OPERATORS
	
	/** Access */
	DocumentRootAccess(true,true,true,true,0),
	DocumentIndexScan(true,true,true,true,0),
	ElementIndexScan(true,true,true,true,0),
	PathIndexScan(true,true,true,true,0),
	ContentIndexScan(true,true,true,true,0),
	CasIndexScan(true,true,true,true,0),
	
	SplitRef(true,true,true,true,0),
	
	// UNARY OPERATORS
	Quantified(true,true,true,true,1),
	Reference(true,true,true,true,1),
	Unnest(true,true,true,true,1),
	Split(true,true,true,true,1),
	
	GroupBy(true,true,true,true,1),
	
	// UNARY OPERATORS
	Project(false,false,false,false,1),
	
	// UNARY OPERATORS
	Sort(false,true,false,true,1),
	/**
	 * Like Sort, it is marked as giving duplicate-free, sorted output, but without needing such
	 * input.
	 */
	DistinctDocOrder(false,true,false,true,1),

	// BINARY OPERATORS
	StackTree(true,true,true,true,2),
	HashJoin(true,true,true,true,2),
	NavTree(true,true,true,true,2),

	// MULTIARY OPERATORS
	TwigOptimal(true, true, true, true, -1),
	
	// BINARY VALUE JOIN OPERATORS
	ValueNestedLoopsJoin(true,true,false,true,2),
	ValueMergeJoin(true,true,true,true,2),
	ValueHashJoin(true,true,true,true,2),
	
	// MULTIARY OPERATORS:
	Select(true,true,true,true,-1),
	Merge(true,true,true,true,-1),
	Set(true,true,true,true,-1);
	
	final boolean duplicateFreeInput;
	final boolean duplicateFreeOutput;
	final boolean sortedInput;
	final boolean sortedOutput;
	/**
	 * 0 for leaf operators, 1 for unary, 2 for binary, and -1 for operators taking any number of
	 * inputs, such as Select, Merge, Set and TwigOptimal.
	 */
	public final int noChildren;
	
	/**
	 * The arguments are positional, in the field order above. Swapping two of them in a constant
	 * silently changes its meaning.
	 */
	PhysicalOperator(boolean duplicateFreeInput, boolean duplicateFreeOutput,
			boolean sortedInput, boolean sortedOutput, int noChildren) {
		this.duplicateFreeInput = duplicateFreeInput;
		this.duplicateFreeOutput = duplicateFreeOutput;
		this.sortedInput = sortedInput;
		this.sortedOutput = sortedOutput;
		this.noChildren = noChildren;
	}
}
