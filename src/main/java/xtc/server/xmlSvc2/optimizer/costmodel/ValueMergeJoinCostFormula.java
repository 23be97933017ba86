package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * This class calculates the cost for the Merge Join operator.
 */
final class ValueMergeJoinCostFormula extends AbstractCostFormula {
    /**
     * The parameter to calculate the costs. The parameters have the following order:
     * totalCardLeft,totalCardRight,ioCostLeft,ioCostRight,cpuCostLeft and cpuCostRight.
     */
    private Object[] parameters;
    private double ioCost;
    private double cpuCost;

    /**
     * Creates a new cost calculator for the Merge Join operator.
     * @param parameters the input parameters to calculate the cost for the operator.
     */
    ValueMergeJoinCostFormula(Object[] parameters) {
        this.parameters = parameters;
    }

    /**
     * I/O costs are summed. The CPU cost is charged for predicate evaluation over the larger input
     * only.
     */
    public void evaluate() throws CostCalculationException {
        if (parameters.length != 6) {
            throw new CostCalculationException("Please provide the right number of parameters");
        }

        double totalCardLeft = (Double) parameters[0];
        double totalCardRight = (Double) parameters[1];
        double ioCostLeft = (Double) parameters[2];
        double ioCostRight = (Double) parameters[3];
        double cpuCostLeft = (Double) parameters[4];
        double cpuCostRight = (Double) parameters[5];

        // For example, 1000 left and 400 right rows give 1000. When both are equal, the right
        // value is taken, which is the same number.
        double max = totalCardLeft > totalCardRight ? totalCardLeft : totalCardRight;

        ioCost = ioCostLeft + ioCostRight;
        // The whole CPU sum, including both input costs, is multiplied by WEIGHT_CPU.
        cpuCost = (cpuCostLeft + cpuCostRight + (CostModelHelper.calcLog(max) * PREDICATE_EVALUATION_COST_CPU))
                * WEIGHT_CPU;
    }

    public double getCpuCost() {
        return cpuCost;
    }

    public double getIoCost() {
        return ioCost;
    }
}
