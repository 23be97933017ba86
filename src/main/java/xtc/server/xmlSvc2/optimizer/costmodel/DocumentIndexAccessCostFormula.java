/*
 * Estimates a document index scan from index height, page count and element count, all passed as
 * Long values.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

final class DocumentIndexAccessCostFormula extends AbstractCostFormula {
	
	private Object[] parameters;	
	private double ioCost;
	private double cpuCost;	
	
	public DocumentIndexAccessCostFormula(Object ...parameters){
		this.parameters = parameters;
	}
	
	@Override
	public void evaluate() throws CostCalculationException {
		
		// The arguments must be boxed Long values in this order. Any other count throws, and a
		// value of another type fails with ClassCastException.
		if(parameters.length!=3){
			throw new CostCalculationException("Please provide the required number of parameters");
		}		
				
		long indexHeight = (Long) parameters[0];
		long pageCard = (Long) parameters[1];
		long elementCard = (Long) parameters[2];			
		
		// For example, height 3 and 10 pages give (3+10−1) = 12 fetches, each charged at the
		// document index page cost.
		ioCost = (indexHeight + pageCard - 1)*DOC_INDEX_PAGEFETCH_COST;		
	    // CPU charges one predicate evaluation per element.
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
