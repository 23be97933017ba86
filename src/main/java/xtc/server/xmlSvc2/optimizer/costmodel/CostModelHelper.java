/*
 * Holds the logarithm helper that the cost formulas share.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

public class CostModelHelper {

	enum Type{
		NaN,PINFTY,NINFTY;
	}
	
	/**
	 * Returns ln(1 + pVal). Zero gives 0, and e−1 gives exactly 1.
	 */
	public static double calcLog(final double pVal){		
		return Math.log1p(pVal);
	}	
}
