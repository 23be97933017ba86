/*
 * Costs a document root access as one fixed page read plus one weighted CPU unit, so evaluate has
 * nothing to compute.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

final class DocumentAccessCostFormula extends AbstractCostFormula {

	@Override
	public void evaluate() throws CostCalculationException{}

	@Override
	public double getCpuCost() {
		return 1.0*WEIGHT_CPU;
	}

	@Override
	public double getIoCost() {
		return 1.0;
	}
}
