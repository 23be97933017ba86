package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Calculates the cost of the unnest operator.
 */
final class UnnestCostFormula extends AbstractCostFormula {
    /**
     * The input parameters in the following order: ioCost, cpuCost and outputCard.
     */
    private Object[] parameters;
    private double ioCost;
    private double cpuCost;

    /**
     * Creates a new unnest cost calculator.
     * @param parameters the input parameters to calculate the cost for unnesting.
     */
    UnnestCostFormula(Object[] parameters) {
        this.parameters = parameters;
    }

    /**
     * Reads the three boxed Double parameters and stores the unnest cost. The I/O cost passes
     * through unchanged and only the CPU cost grows with the output size.
     */
    public void evaluate() throws CostCalculationException {
        // Checks only the count. A null element fails on unboxing, and a non-Double element fails
        // with a ClassCastException.
        if (parameters.length != 3) {
            throw new CostCalculationException("Please provide the required number of parameters");
        }

        double ioCostInput = (Double) parameters[0];
        double cpuCostInput = (Double) parameters[1];
        double outputCard = (Double) parameters[2];

        ioCost = ioCostInput;
        // The log-scaled unnesting term is added before weighting, so WEIGHT_CPU scales the input
        // CPU cost as well.
        cpuCost = (cpuCostInput + CostModelHelper.calcLog(outputCard) * UNNESTING_COST_CPU) * WEIGHT_CPU;
    }

    public double getCpuCost() {
        return cpuCost;
    }

    public double getIoCost() {
        return ioCost;
    }
}
