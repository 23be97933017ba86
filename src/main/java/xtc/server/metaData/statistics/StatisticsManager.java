package xtc.server.metaData.statistics;

import xtc.server.metaData.Collection;

/**
 * Instances of this interface handle statistics for collections. Instances of this class 
 * need to be created using the {@link StatisticsManagerFactory}
 */

public interface StatisticsManager {
	
	/**
	 * Calculate output cardinality for query(secondNode) when first node evaluates to output
	 * @param output output node
	 * @param querynode query node in the summary(location step in the summary)
	 * @return output cardinality
	 */
	public double getOutputCardinality(String output, String querynode, boolean hasIndex, int axis);

	/**
	 * Builds statistics for the given collection and makes statistic data
	 * available from now on.
	 * 
	 * @param locator
	 *            collection for which statistics have to be gathered
	 * @throws StatisticsGatheringException
	 *             if statistics could not be calculated
	 */
	public void buildStatistics(Collection<?> locator)
			throws StatisticsGatheringException;
	
	/**
	 * Returned as a double. The implementation yields 0 for an unknown name.
	 */
	public double getElementCardinality(String e);
	
	public double getTotalElementCount();
	
	public String printStatistics(String elementA);
	
	/**
	 * Callers must keep the returned manager; the implementation returns itself after loading.
	 */
	public StatisticsManager loadStatistics(Collection<?> locator) throws StatisticsGatheringException;
}
