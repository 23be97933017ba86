/*
 * Costs a merge of several inputs. It sums their I/O and CPU costs, then adds a predicate
 * evaluation charge scaled by the product of each input's log cardinality.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

public class MergeCostFormula extends AbstractCostFormula {
    private Object[] parameters;
    private double ioCost;
    private double cpuCost;

    MergeCostFormula(final Object[] parameters) {
        this.parameters = parameters;
    }

    @Override
    public void evaluate() throws CostCalculationException {

        if (parameters.length == 0) {
            throw new CostCalculationException("Please provide the correct number of parameters");
        }
        
        // Layout: index 1 holds the input count n. Then come n I/O costs from index 2, n CPU costs
        // from n+2 and n cardinalities from 2n+2. The array therefore needs at least 3n+2 entries,
        // or arraycopy throws IndexOutOfBoundsException.
        int noInputs = (Integer) parameters[1];
        
        Object[] ioCosts = new Object[noInputs];
        Object[] cpuCosts = new Object[noInputs];
        Object[] inputCards = new Object[noInputs];
        
        System.arraycopy(parameters, 2, ioCosts, 0, noInputs);
        System.arraycopy(parameters, noInputs + 2, cpuCosts, 0, noInputs);
        System.arraycopy(parameters, noInputs * 2 + 2, inputCards, 0,
                noInputs);
        
        ioCost = 0; 
        cpuCost = 0;
        // The product starts at 1 so that it stays neutral. Two inputs of cardinality e−1 each
        // give a product of 1×1 = 1.
        double inputCardProd = 1;
        
        for (int i = 0; i < ioCosts.length; i++) {
            ioCost += (Double) ioCosts[i];
        }
        
        for (int i = 0; i < cpuCosts.length; i++) {
            cpuCost += (Double) cpuCosts[i];
        }
        
        for(int i = 0; i < inputCards.length; i++){
            // An input with cardinality 0 has a log factor of 0, which zeroes the whole product
            // term.
            inputCardProd *= CostModelHelper.calcLog((Double) inputCards[i]);
        }
        
        cpuCost += inputCardProd * PREDICATE_EVALUATION_COST_CPU; 
        // The weight is applied after the merge term, so it also scales the summed input CPU.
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
