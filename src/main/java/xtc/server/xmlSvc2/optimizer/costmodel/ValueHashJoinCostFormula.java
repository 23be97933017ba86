package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * This class calculates the cost for the value hash join operator.
 */
final class ValueHashJoinCostFormula extends AbstractCostFormula {
    /**
     * The parameters to calculate the cost. The parameters have the following order:
     * totalCardLeft,totalCardRight,ioCostLeft,ioCostRight,cpuCostLeft,cpuCostRight and forIndependent.
     */
    private Object[] parameters;
    private double ioCost;
    private double cpuCost;

    /**
     * Creates a new cost calculator for the value hash join operator.
     * @param parameters the input parameters to calculate the cost for the operator.
     */
    ValueHashJoinCostFormula(Object[] parameters) {
        this.parameters = parameters;
    }

    /**
     * Combines both inputs: I/O costs are summed, and CPU costs gain a hashing term for the left
     * input and a probing term for the right.
     */
    public void evaluate() throws CostCalculationException {
        if (parameters.length != 7) {
            throw new CostCalculationException("Please provide the right number of parameters");
        }

        double totalCardLeft = (Double) parameters[0];
        double totalCardRight = (Double) parameters[1];
        double ioCostLeft = (Double) parameters[2];
        double ioCostRight = (Double) parameters[3];
        double cpuCostLeft = (Double) parameters[4];
        double cpuCostRight = (Double) parameters[5];
        // A null or non-Boolean seventh element fails here, after the six cost values have already
        // been read.
        boolean forIndependent = (Boolean) parameters[6];

        ioCost = ioCostLeft + ioCostRight;
        cpuCost = (cpuCostLeft + cpuCostRight + (CostModelHelper.calcLog(totalCardLeft) *
                HASHING_COST_CPU) + (CostModelHelper.calcLog(totalCardRight) * PROBING_COST_CPU));

        // For dependent use the result is discounted. For example, a CPU sum of 100 becomes 80,
        // and I/O of 40 becomes 20.
        if (!forIndependent) {
            cpuCost *= 0.80;
            ioCost *= 0.50;
        }

        // The weight is applied after the discount, so the order of these two steps does not
        // change the result.
        cpuCost *= WEIGHT_CPU;
    }

    public double getCpuCost() {
        return cpuCost;
    }

    public double getIoCost() {
        return ioCost;
    }
}
