package xtc.server.metaData.statistics;

import java.util.List;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Collection;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * This class is used to create instances of the {@link StatisticsManager} 
 * interface. Instances of <code>StatisticsManager</code> cannot be created
 * directly.
 */
public class StatisticsManagerFactory {
	
	/**
	 * Property for enabling/disabling the building of statistics.
	 */
	public static final String STATISTICS_DOCUMENT_DURING_STORAGE = 
		"xtc.server.metaData.statistics.document.auto";

	/**
	 * Property for enabling/disabling the building of statistics.
	 */
	public static final String STATISTICS_INDEX_DURING_STORAGE = 
		"xtc.server.metaData.statistics.index.auto";

	/**
	 * Method for getting StatisticsManager instances. This method will return
	 * either an already initialized StatisticsManager or an instance with 
	 * calculated statistics. 
	 * @param context
	 * @param collection
	 * @return an instance of the statistics manager
	 * @throws DocumentException is thrown if loading or calculation of
	 *         statistics fails.
	 */
	public StatisticsManager newInstance(XTCxqueryContext context,
			Collection<?> collection) throws DocumentException {
		// create StatisticsManager
		StatisticsManager m = new StatisticsManagerImpl(context);

		// find out, whether we have calculated statistics
		XTCtransaction transaction = context.getTransaction();
		// getSummary may read from disk. Null means no summary is stored for the collection.
		DocumentStatistics documentStatistics = collection.get(transaction,
				DocumentStatistics.class);
		// Stored statistics are reused only if the summary exists and every index carries
		// statistics. Otherwise the collection's statistics are recalculated.
		boolean statisticsAvailable = 
			(documentStatistics.getSummary(transaction) != null) &&
			allIndexesCarryStatistics(collection, transaction);
		
		if (statisticsAvailable) {
			// The returned manager replaces m.
			m = m.loadStatistics(collection);
		} else {
			m.buildStatistics(collection);
		}

		return m;
	}

	/**
	 * Checks, whether all of the single document indexes have statistics.
	 * @param collection
	 * @param transaction 
	 * @return true if all of the single document indexes have statistics
	 * @throws DocumentException
	 */
	private boolean allIndexesCarryStatistics(Collection<?> collection,
			XTCtransaction transaction) throws DocumentException {
		// get the indexes
		List<SingleIdxDefinition> sid = collection.get(transaction, 
				Indexes.class).getIdxDefinitions();
		// An empty index list counts as every index carrying statistics.
		for (SingleIdxDefinition def : sid) {
			if (def.getIndexStatistics() == null) {
				return false;
			}
		}
		// all indexes carry statistics
		return true;
	}
}
