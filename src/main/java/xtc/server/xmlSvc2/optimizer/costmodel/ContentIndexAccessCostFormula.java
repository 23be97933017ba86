/*
 * Estimates the I/O and CPU cost of a content index access from seven positional arguments. It
 * works like the CAS formula, but selectivity is taken over all index entries and no path fraction
 * applies. The getters return 0.0 until evaluate runs.
 */
package xtc.server.xmlSvc2.optimizer.costmodel;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;

public class ContentIndexAccessCostFormula  extends AbstractCostFormula {

	/**
	 * The argument order is index height, leaf page count, total entries, key type, min key, max
	 * key, and predicate or null; the three counts must be boxed Long values.
	 */
	private Object[] parameters;
	private double ioCost;
	private double cpuCost;
	
	public ContentIndexAccessCostFormula(Object ... parameters) {
		super();
		this.parameters = parameters;

		
	}

	@SuppressWarnings("static-access")
	@Override
	public void evaluate() throws CostCalculationException {
		/*
		 *  Quick check
		 */
		if(this.parameters.length != 7)
			throw new CostCalculationException("Please provide the required number of parameters");
		long indexHeight = (Long)this.parameters[0];
		long pageCard = (Long)this.parameters[1];
		long totalCard = (Long)this.parameters[2];
		FieldType keyType = (FieldType)this.parameters[3];
		String minKey = (String)this.parameters[4];
		String maxKey = (String)this.parameters[5];
		QgmOperator predicate = (QgmOperator)this.parameters[6];
		final double selectivity;
		// Without a predicate, the whole index qualifies, so selectivity is 1.0.
		if(predicate != null)
			selectivity = estimateSelectivity(totalCard,
				keyType,
				minKey,
				maxKey,
				predicate);
		else
			selectivity = 	1.0;
		/*
		 * estimatedLeavePages calculates the pages needed in the worst case
		 */
		final double estimatedLeavePages = Math.ceil(selectivity * pageCard);
		// Example: height 2, 40 leaf pages, 1000 entries and selectivity 0.25 give ceil(0.25 * 40)
		// = 10 leaves, so (2 + 10 - 1) = 11 page fetches. The CPU cost below uses ceil(1000 *
		// 0.25) = 250 predicate evaluations, times the predicate cost and the CPU weight.
		this.ioCost = (indexHeight + estimatedLeavePages - 1) * this.CONTENT_INDEX_PAGEFETCH_COST;
		/*
		 * Worst case again, assume for every accessed record we need to evaluate
		 * the index search predicate
		 */
		this.cpuCost = Math.ceil(totalCard * selectivity) * this.PREDICATE_EVALUATION_COST_CPU * this.WEIGHT_CPU;	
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
