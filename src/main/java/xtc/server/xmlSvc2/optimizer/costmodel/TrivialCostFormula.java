/*
 * Passes the input costs straight through and weights only the CPU part. The factory uses it for
 * Select.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

final class TrivialCostFormula extends AbstractCostFormula {
	
	private Object[] parameters;
	private double ioCost;
	private double cpuCost;
	
	TrivialCostFormula(Object... parameters){
		this.parameters = parameters;
	}
	
	@Override
	public void evaluate() throws CostCalculationException {
		// Three Doubles: the output size, the input I/O, then the input CPU. A value of another
		// type throws ClassCastException.
		if(parameters.length!=3){
			throw new CostCalculationException("Please provide the right number of parameters");
		}
		
		double outputSize = (Double) parameters[0];
		double ioCostInput = (Double) parameters[1];
		double cpuCostInput = (Double) parameters[2];				
		
		ioCost = ioCostInput;
		cpuCost = cpuCostInput * WEIGHT_CPU;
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
