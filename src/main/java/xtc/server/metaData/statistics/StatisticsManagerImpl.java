package xtc.server.metaData.statistics;

import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XTCxqueryContext;

/**
 * Instances of this class calculate statistics for a collection.
 */
final class StatisticsManagerImpl implements StatisticsManager {
	
	private XTCxqueryContext context;
	/**
	 * Current stored summary
	 */
	private Summary summary = null;
	
	StatisticsManagerImpl(XTCxqueryContext context) {
		this.context = context;
	}

	/**
	 * The statistics are read in a transaction of their own that takes no locks, so that the
	 * query's transaction does not lock the whole document for them.
	 */
	@Override
	public void buildStatistics(Collection<?> locator)
			throws StatisticsGatheringException {
		try {
			XTCtransaction transaction = context.getMetaDataMgr().getTaMgr().begin(IsolationLevel.NONE, null, false);
			try {
				locator.calculateStatistics(transaction);
				DocumentStatistics statistics = locator.get(transaction, 
						DocumentStatistics.class);
				// Taken from the collection after calculation, so it reflects what calculateStatistics
				// stored.
				summary = statistics.getSummary(transaction);
			} finally {
				transaction.commit();
			}
		} catch (ServerException e) {
			throw new StatisticsGatheringException(e);
		}
	}

	@Override
	public double getElementCardinality(String element){
		// An unknown name yields 0, not an error.
		return summary.getTotalOccurence(element);
	}
	
	@Override
	public double getTotalElementCount(){
		return summary.getTotalElementCount();
	}
	
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();
		for(String element : summary.getElements()){
			builder.append(summary.getStatistics(element));
		}
		
		return builder.toString();
	}

	@Override
	public double getOutputCardinality(String nodeA, String nodeB, boolean isLocationStep, int step) {
		SummaryNode summaryNode;
		
		//node is an element
		summaryNode = summary.getElementNode(nodeA);
		// Element names are checked before attribute names, so a name used as both resolves as an
		// element.
		if(summaryNode != null){
			if(isLocationStep){
				return summaryNode.getElementOccurence(nodeB, step);
			}
			//special case document check total occurence t of queryNode
			//if t < output => return min(t,total childs of last result
			else{
				SummaryNode root = summary.getElementNode(nodeB);
				int parentOcc = summaryNode.getOccurence();
				int childOcc = summaryNode.getElementOccurence(nodeB, step);
				
				// Takes the smaller value, e.g. parentOcc 5 and childOcc 8 give 5.
				return (parentOcc > childOcc)? childOcc:parentOcc;
			}
		}
		else{
			//attribute?
			summaryNode = summary.getAttributeNode(nodeA);
			// If nodeA is neither element nor attribute, -1.0 is returned, which callers must read
			// as unknown.
			if(summaryNode != null){
				double occ1 = summary.getAttributeCardinality(nodeA);
				double occ2 = summary.getTotalOccurence(nodeB);

				// Examples: occ1 3, occ2 10 give 3. occ1 10, occ2 4 give (10+4)/2 = 7.0.
				if(occ1 < occ2)
					return occ1;
				else
					return (occ1+occ2) / 2;
			}
			else
				return -1.0;
		}
	}
	
	private int getTotalChildOccurence(String nodeA, int axis){
		summary.getElementNode(nodeA);
		return 0;
	}
	
	@Override
	public String printStatistics(String elementA) {
		return summary.getStatistics(elementA);
	}
	
	/**
	 * Maps an axis code to the code of its inverse axis; other codes are
	 * returned unchanged.
	 */
	private int invertAxis(int axis){
		int newAxis = axis;
		
		// The mapping is its own inverse: invertAxis(invertAxis(a)) == a for every code.
		switch(axis){
		
		case 0:
			newAxis = 7;
			break;
		case 3:
			newAxis = 10;
			break;
		case 4:
			newAxis = 11;
			break;
		case 5:
			newAxis = 8;
			break;
		case 6:
			newAxis = 9;
			break;
		case 8:
			newAxis = 5;
			break;
		case 7:
			newAxis = 0;
			break;
		case 9:
			newAxis = 6;
			break;
		case 10:
			newAxis = 3;
			break;
		case 11:
			newAxis = 4;
			break;
		}
		
		return newAxis;
	}

	@Override
	public StatisticsManager loadStatistics(Collection<?> collection)
			throws StatisticsGatheringException {
		try {
			DocumentStatistics sat = collection.get(context.getTransaction(),
					DocumentStatistics.class);
			summary = sat.getSummary(context.getTransaction());
		} catch (DocumentException e) {
			throw new StatisticsGatheringException(e);
		}
		return this;
	}
}
