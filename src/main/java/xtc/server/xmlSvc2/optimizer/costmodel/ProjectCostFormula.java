/*
 * Costs projection, and through the factory distinct document order as well. The input I/O is
 * passed through, and the CPU is the second argument times one predicate evaluation, weighted.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

public class ProjectCostFormula extends AbstractCostFormula {
    private Object[] parameters;
    private double ioCost;
    private double cpuCost;

    ProjectCostFormula(final Object... parameters) {
        this.parameters = parameters;
    }

    @Override
    public void evaluate() throws CostCalculationException {

        // Exactly two Doubles: the input I/O, then the value that the CPU charge multiplies.
        if (parameters.length != 2) {
            throw new CostCalculationException(
                    "Please provide the right number of parameters");
        }

        ioCost = (Double) parameters[0];
        cpuCost = (Double) parameters[1] * PREDICATE_EVALUATION_COST_CPU
                * WEIGHT_CPU;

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
