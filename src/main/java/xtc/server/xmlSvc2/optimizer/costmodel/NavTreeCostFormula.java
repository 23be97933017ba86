/*
 * Costs navigation from A elements to B. In an ordinary step, every A element repeats B's I/O and
 * CPU. An attribute step instead charges a fixed attribute navigation cost per element.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

final class NavTreeCostFormula extends AbstractCostFormula {

	private Object[] parameters;	
	private double ioCost;
	private double cpuCost;
	
	NavTreeCostFormula(final Object ...parameters){
		this.parameters = parameters;
	}
	
	@Override
	public void evaluate() throws CostCalculationException{
		
		// Eight arguments: the counts of A and B, the I/O of A and B, and the CPU of A and B as
		// Doubles, then two Booleans for attribute step and location step.
		if(parameters.length!=8){
			throw new CostCalculationException("Please provide the right number of parameters");
		}
		
		double noElementsA = (Double) parameters[0];		
		double noElementsB = (Double) parameters[1];
		
		double ioCostA = (Double) parameters[2];
		double ioCostB = (Double) parameters[3];		
		
		double cpuCostA = (Double) parameters[4];
		double cpuCostB = (Double) parameters[5];
		
		boolean isAttributeStep = (Boolean)parameters[6];	
		boolean isLocationStep = (Boolean)parameters[7];
		
		if(isAttributeStep) {
		    if(isLocationStep){
		        // An attribute location step counts its per-element charge over B's elements
		        // instead of A's.
		        ioCost = ioCostA + noElementsB * ATTRIBUTE_NAVIGATION_COST;
		        cpuCost = cpuCostA + noElementsB * PREDICATE_EVALUATION_COST_CPU;
		    }
		    else {
		        ioCost = ioCostA + noElementsA * ATTRIBUTE_NAVIGATION_COST;
		        cpuCost = cpuCostA + noElementsA * PREDICATE_EVALUATION_COST_CPU;		        
		    }
		}
		else {
		    // For example, 10 A elements with a B I/O of 2 add 20 to A's I/O. B's own totals are
		    // not added once more on top.
		    ioCost = ioCostA + noElementsA * ioCostB;
		    cpuCost = cpuCostA + noElementsA * cpuCostB;
		}
		
		// Only the CPU is weighted. The I/O stays in raw units.
		cpuCost = cpuCost * WEIGHT_CPU;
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
