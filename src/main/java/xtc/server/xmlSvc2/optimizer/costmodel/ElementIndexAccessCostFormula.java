/*
 * Estimates an element index scan by scaling the index's page count by the share of its entries
 * that are the requested elements.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

final class ElementIndexAccessCostFormula extends AbstractCostFormula{
	
	private Object[] parameters;	
	private double ioCost;
	private double cpuCost;

	ElementIndexAccessCostFormula(Object ...parameters){
		this.parameters = parameters;
	}
	
	@Override
	public void evaluate() throws CostCalculationException{
		if(parameters.length!=4){
			throw new CostCalculationException("Please provide the required number of parameters");
		}
		
		long indexHeight = (Long) parameters[0];
		long pageCard = (Long) parameters[1];
		long elementCard = (Long) parameters[2];
		long indexCardinality = (Long) parameters[3];
		// The matching fraction of the pages is rounded up. For example, 50 elements out of 1000
		// entries over 100 pages gives ceil(5.0) = 5. A zero index cardinality makes the estimate
		// infinite or NaN.
		double estimatedNoOfPages = Math.ceil((double) elementCard/indexCardinality * pageCard);
		// With height 3 and 5 pages, the I/O is (3+5−1) = 7 element index fetches.
		ioCost = (indexHeight + estimatedNoOfPages - 1)*ELEMENT_INDEX_PAGEFETCH_COST;
		cpuCost = elementCard*PREDICATE_EVALUATION_COST_CPU*WEIGHT_CPU;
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
