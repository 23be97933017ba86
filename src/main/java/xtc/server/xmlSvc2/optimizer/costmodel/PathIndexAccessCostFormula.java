/*
 * Estimates a path index scan. It takes the fraction of index entries that are matching path
 * instances, then charges a descent of the index plus that fraction of the leaf pages.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

public class PathIndexAccessCostFormula extends AbstractCostFormula {

	private Object[] parameters;	
	private double ioCost;
	private double cpuCost;

	public PathIndexAccessCostFormula(Object ...parameters){
		this.parameters = parameters;
	}
	@Override
	public void evaluate() throws CostCalculationException {
		if(parameters.length!=4){
			throw new CostCalculationException("Please provide the required number of parameters");
		}
		
		long indexHeight = (Long) parameters[0];
		long pageCard = (Long) parameters[1];
		long totalCardinality = (Long) parameters[2];
		long noPathInstances = (Long) parameters[3];
		// For example, 200 instances out of 10000 entries give a selectivity of 0.02, and 300
		// pages then give ceil(6.0) = 6 leaf pages. A total cardinality of 0 makes the selectivity
		// infinite or NaN.
		double selectivity = (double) noPathInstances/totalCardinality;
		double estimatedLeavePages = Math.ceil(pageCard * (selectivity));
		// Height 4 plus 6 pages minus one gives 9 path index fetches.
		ioCost = (indexHeight + estimatedLeavePages - 1)*PATH_INDEX_PAGEFETCH_COST;
		// CPU charges one predicate evaluation per path instance.
		cpuCost = noPathInstances*PREDICATE_EVALUATION_COST_CPU*WEIGHT_CPU;
	}
	@Override
	public double getCpuCost() {
		return cpuCost;
	}
	@Override
	public double getIoCost() {
		return ioCost;
	}
}
