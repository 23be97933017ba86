/*
 * Estimates the I/O and CPU cost of a CAS index access from eight positional arguments stored by
 * the constructor. evaluate must run before the getters, which otherwise return the field default
 * of 0.0.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

public class CasIndexAccessCostFormula extends AbstractCostFormula {

	/**
	 * The argument order is index height, leaf page count, total entries, key type, min key, max
	 * key, predicate or null, and path instance count. The counts must be boxed Long values,
	 * because evaluate casts them to Long.
	 */
	private Object[] parameters;
	private double ioCost;
	private double cpuCost;
	
	public CasIndexAccessCostFormula(Object ... parameters) {
		super();
		this.parameters = parameters;

		
	}

	@SuppressWarnings("static-access")
	@Override
	public void evaluate() throws CostCalculationException {
		/*
		 *  Quick check
		 */
		if(this.parameters.length != 8)
			throw new CostCalculationException("Please provide the required number of parameters");
		long indexHeight = (Long)this.parameters[0];
		long pageCard = (Long)this.parameters[1];
		long totalCard = (Long)this.parameters[2];
		FieldType keyType = (FieldType)this.parameters[3];
		String minKey = (String)this.parameters[4];
		String maxKey = (String)this.parameters[5];
		QgmOperator predicate = (QgmOperator)this.parameters[6];
		long noPathInstances = (Long)this.parameters[7];
		final double selectivity;
		// Without a predicate, every path instance qualifies, so selectivity is 1.0.
		if(predicate != null)
			selectivity = estimateSelectivity(noPathInstances,
				keyType,
				minKey,
				maxKey,
				predicate);
			else
				selectivity = 	1.0;
		// Fraction of index entries that lie on the queried path. The predicate selectivity is
		// estimated among those path instances, and both fractions scale the leaf pages.
		final double pathSelectivity = (double)noPathInstances/(double)totalCard;
		/*
		 * estimatedLeavePages calculates the pages needed in the worst case
		 */
		final double estimatedLeavePages = Math.ceil(selectivity * pathSelectivity * pageCard);
		// Example: height 3, 200 leaf pages, 10000 entries, 5000 path instances and selectivity
		// 0.25 give ceil(0.25 * 0.5 * 200) = 25 leaves, so (3 + 25 - 1) = 27 page fetches. The CPU
		// cost below uses ceil(5000 * 0.25) = 1250 predicate evaluations, times the predicate cost
		// and the CPU weight.
		this.ioCost = (indexHeight + estimatedLeavePages - 1) * this.CAS_INDEX_PAGEFETCH_COST;
		/*
		 * Worst case again, assume for every accessed record we need to evaluate
		 * the index search predicate
		 */
		this.cpuCost = Math.ceil(noPathInstances * selectivity) * this.PREDICATE_EVALUATION_COST_CPU * this.WEIGHT_CPU;	
	}

	@Override
	public double getCpuCost() {
		return this.cpuCost;
	}


	@Override
	public double getIoCost() {
		return this.ioCost;
	}
	
}
