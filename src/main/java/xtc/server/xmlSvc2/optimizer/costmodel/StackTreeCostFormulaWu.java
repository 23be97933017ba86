/*
 * Computes a stack-tree cost from logarithms of the input sizes. The I/O is the sum of the two
 * input costs. The CPU is left unweighted, and the result is printed to standard output.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

final class StackTreeCostFormulaWu extends AbstractCostFormula {
    private Object[] parameters;
    private double ioCost;
    private double cpuCost;

    StackTreeCostFormulaWu(Object... parameters) {
        this.parameters = parameters;
    }

    @Override
    public final void evaluate() throws CostCalculationException {
        // Six arguments: the counts of A, B and the output, the costs of A and B as Doubles, then
        // a location step Boolean.
        if (parameters.length != 6) {
            throw new CostCalculationException(
                    "Please provide the right number of parameters");
        }
        double noElementsA = (Double) parameters[0];
        double noElementsB = (Double) parameters[1];
        double outputCard = (Double) parameters[2];
        double costA = (Double) parameters[3];
        double costB = (Double) parameters[4];
        boolean isLocationStep = (Boolean) parameters[5];
        
        double f_st = 1.0;
        double f_io = 1.0;
        
    		
        if(isLocationStep) {
            // A location step costs 2 × ln(1+|A|) × f_st. For example, |A| = e−1 gives 2.
            cpuCost = 2 * CostModelHelper.calcLog(noElementsA) * f_st; 
        }
        else {
            // Other steps also add 2 × ln(1+output) × f_io.
            cpuCost = 2 * CostModelHelper.calcLog(outputCard) * f_io + 2 * CostModelHelper.calcLog(noElementsA) * f_st;
        }
        
        ioCost = costA + costB; 
        
        // This line prints on every evaluate call.
        System.out.println("StackTree has cost "+ioCost +"cpuCost "+ cpuCost);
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
