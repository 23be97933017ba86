package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * This class calculates the cost for the nested loops join operator.
 */
final class ValueNestedLoopsJoinCostFormula extends AbstractCostFormula {
    /**
     * The parameters to calculate the cost. The parameters have the following order:
     * totalCard,ioCostLeft,ioCostRight,cpuCostLeft,and cpuCostRight.
     */
    private Object[] parameters;
    private double ioCost;
    private double cpuCost;

    /**
     * Creates a new cost calculator for the nested loops join operator.
     * @param parameters the input parameters to calculate the cost for the operator.
     */
    ValueNestedLoopsJoinCostFormula(Object... parameters) {
        this.parameters = parameters;
    }

    /**
     * The right input's I/O and CPU costs are repeated according to the log of totalCard, while
     * the left input is counted once.
     */
    public void evaluate() throws CostCalculationException {
        if (parameters.length != 5) {
            throw new CostCalculationException("Please provide the right number of parameters");
        }

        double totalCard = (Double) parameters[0];
        double ioCostLeft = (Double) parameters[1];
        double ioCostRight = (Double) parameters[2];
        double cpuCostLeft = (Double) parameters[3];
        double cpuCostRight = (Double) parameters[4];

        ioCost = ioCostLeft + CostModelHelper.calcLog(totalCard) * ioCostRight;
        // Here PREDICATE_EVALUATION_COST_CPU multiplies the whole CPU sum instead of being added
        // to it, unlike the merge join formula.
        cpuCost = (cpuCostLeft + CostModelHelper.calcLog(totalCard) * cpuCostRight) *
                PREDICATE_EVALUATION_COST_CPU * WEIGHT_CPU;
    }

    public double getCpuCost() {
        return cpuCost;
    }

    public double getIoCost() {
        return ioCost;
    }
}
