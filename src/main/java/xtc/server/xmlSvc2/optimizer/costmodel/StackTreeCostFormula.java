/*
 * Costs a structural join of A and B element lists. The I/O sums both inputs. The CPU sums both
 * inputs plus A's element count times a factor chosen from the step kind and how the counts
 * compare.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

final class StackTreeCostFormula extends AbstractCostFormula {
	private Object[] parameters;
	private double ioCost;
	private double cpuCost;
	
	StackTreeCostFormula(Object ...parameters){
		this.parameters = parameters;
	}
	
	@Override
	public final void evaluate() throws CostCalculationException {
		// Eight arguments: the counts of A, B and the output, the I/O and CPU of A and B as
		// Doubles, then a location step Boolean.
		if(parameters.length!=8){
			throw new CostCalculationException("Please provide the right number of parameters");
		}
		double noElementsA = (Double) parameters[0];		
		double noElementsB = (Double) parameters[1];
		double outputCard = (Double) parameters[2];
		double ioCostA = (Double) parameters[3];
		double ioCostB = (Double) parameters[4];
		double cpuCostA = (Double) parameters[5];
		double cpuCostB = (Double) parameters[6];
		boolean isLocationStep = (Boolean)parameters[7];
		
		// The output is divided by B's count for a location step and by A's count otherwise. A
		// zero count gives an infinite or NaN selectivity.
		double selectivity = (isLocationStep)?outputCard/noElementsB:outputCard/noElementsA;
		double hitRatio = outputCard/noElementsA;
		double inputRatio = noElementsA/noElementsB;
		double factor = 0;
		
		
    	
    	if(isLocationStep){

    		// The output size chooses among three fitted curves only when A is smaller than B.
    		// Otherwise a constant close to one is used.
    		if(noElementsA<noElementsB){
    			// For example, A = 10, B = 100 and output 10 give a selectivity of 0.1 and a
    			// factor of 1/(0.016+0.967714), about 1.017.
    			if(noElementsA==outputCard)
    				factor = 1/(0.16*selectivity + 0.967714);
    			else if(noElementsA<outputCard){
    				factor = 1/(0.060000*selectivity + 0.988538);
    			}
    			else
    				factor = -0.180000*selectivity + 1.083730;

    		}
    		else
    			factor = 1.003;
    	}
    	else{
    		// A non-location step charges three units per A element. For example, 10 A elements
    		// add 30 before weighting.
    		factor = 3;
    	}
    	ioCost = ioCostA + ioCostB;
    	cpuCost = cpuCostA + cpuCostB + noElementsA*factor;
    	
		cpuCost *= WEIGHT_CPU;
    	    	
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
