package xtc.server.xmlSvc2.optimizer.costmodel;

/**
 * Interface to implement an arbitrary cost formula. 
 *
 */
public interface CostFormula {

	/**
	 * In the shown implementations the costs are computed here, and the getters return 0.0 until
	 * this runs.
	 */
	public void evaluate() throws CostCalculationException;

	public double getCpuCost();
	
	public double getIoCost();
	
}
