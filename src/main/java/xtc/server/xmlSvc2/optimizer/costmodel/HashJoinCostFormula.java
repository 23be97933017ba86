/*
 * Costs a hash join of two inputs. The I/O is the sum of both sides. The CPU is both sides' CPU
 * plus a hashing term over the right cardinality and a probing term over the left, all weighted.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

public class HashJoinCostFormula extends AbstractCostFormula {
    private Object[] parameters;
    private double ioCost;
    private double cpuCost;

    HashJoinCostFormula(final Object[] parameters) {
        this.parameters = parameters;
    }

    @Override
    public void evaluate() throws CostCalculationException {

        // Six Doubles in this fixed order: left and right cardinality, left and right I/O, then
        // left and right CPU. A different count throws before any cast.
        if (parameters.length != 6) {
            throw new CostCalculationException(
                    "Please provide the right number of parameters");
        }       
      
        double totalCardLeft = (Double) parameters[0];
        double totalCardRight = (Double) parameters[1];
        double ioCostLeft = (Double) parameters[2];
        double ioCostRight = (Double) parameters[3];
        double cpuCostLeft = (Double) parameters[4];
        double cpuCostRight = (Double) parameters[5];
        
        ioCost = ioCostLeft + ioCostRight;
        // Both terms grow with ln(1+cardinality), so a side with cardinality 0 adds nothing. A
        // right cardinality of e−1 adds exactly HASHING_COST_CPU.
        cpuCost = (cpuCostLeft + cpuCostRight + CostModelHelper.calcLog(totalCardRight)*HASHING_COST_CPU 
                     + CostModelHelper.calcLog(totalCardLeft)*PROBING_COST_CPU) * WEIGHT_CPU;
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
