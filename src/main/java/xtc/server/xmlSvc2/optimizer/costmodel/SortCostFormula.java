/*
 * Costs sorting: the I/O is passed through, and the CPU adds ln(1+n) × log2(n) sorting units for n
 * items, all weighted.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

final class SortCostFormula extends AbstractCostFormula {    
	
	private Object[] parameters;
	private double ioCost;
	private double cpuCost;	
	
    SortCostFormula(final Object[] parameters){
        this.parameters = parameters;
    }
    
    @Override
    public void evaluate() throws CostCalculationException{    	    	
    	    	
    	// Three Doubles: the input I/O, the input CPU, then the total cardinality.
    	if(parameters.length!=3){
    		throw new CostCalculationException("Cannot calculate costs for sort operator");
    	}
    	
        double ioInput = (Double) parameters[0];         
        double cpuInput = (Double) parameters[1];
        double totalCard = (Double) parameters[2];
        
        ioCost = ioInput;
        
        // fall back to a default cardinality for non-positive input
        if(totalCard<=0)
            totalCard = 1000;
        
        // This is the log base 2 of the cardinality. With the default of 1000 it is about 9.97. A
        // cardinality between 0 and 1 makes it negative.
        double logValue = Math.log(totalCard) / Math.log(2);
        
        // For example, n = 1 gives log2(1) = 0, so only the input CPU remains before weighting.
        cpuCost = (cpuInput + CostModelHelper.calcLog(totalCard)*logValue*SORTING_COST_CPU) * WEIGHT_CPU;        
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
