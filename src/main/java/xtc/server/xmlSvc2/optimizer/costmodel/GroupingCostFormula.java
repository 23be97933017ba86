/*
 * Costs grouping: the I/O is passed through from the input, and the CPU adds a logarithmic
 * grouping term to the input's CPU.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

final class GroupingCostFormula extends AbstractCostFormula {

	private double ioCost;
	private double cpuCost;	
	private Object[] parameters;	
	
	GroupingCostFormula(final Object[] parameters){
		this.parameters = parameters;
	}
	
	@Override
	public void evaluate() throws CostCalculationException {
		// Expects exactly three Double arguments. The first two are the input I/O cost and the
		// input CPU cost.
		if(parameters.length !=3){
			throw new CostCalculationException("Please provide the required number of parameters");
		}       
       
        double ioCostInput = (Double) parameters[0];         
        double cpuCostInput = (Double) parameters[1];
		
        ioCost = ioCostInput;
		// The log term takes the input CPU cost itself as its argument. For example, an input CPU
		// of 0 gives a CPU cost of 0.
		cpuCost = (cpuCostInput + CostModelHelper.calcLog(cpuCostInput)*GROUPING_COST_CPU) * WEIGHT_CPU;		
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
