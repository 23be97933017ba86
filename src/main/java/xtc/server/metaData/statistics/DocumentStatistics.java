package xtc.server.metaData.statistics;

import xtc.server.metaData.materialize.Materializable;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.FragmentHelper;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Instances of this class represent document oriented statistics. Document
 * oriented statistics are held as {@link Summary} object and typically
 * collected during parsing.
 */

public class DocumentStatistics implements Materializable {

	public static final String DOCUMENTSTATISTICS_TAG = "documentStatistics";

	public static final String SUMMARYPAGE_ATTRIBUTE_NAME = "summaryPage";
	
	/**
	 * The builder is static and shared by every instance, while the methods below only lock their
	 * own instance.
	 */
	private static final SummaryBuilder summaryBuilder = new SummaryBuilder();
	
	/**
	 * Pages which small summaries or parts of aggregated summaries are stored.
	 */
	private PageID summaryPageID;

	/**
	 * Current in-memory representation of aggregated statistics.
	 */
	private Summary summary;
	
	/**
	 * Indicates in which container the summary is stored
	 */
	private int containerID = -1;
	
	public int getContainerID() {
		return containerID;
	}

	public void setContainerID(int containerID) {
		this.containerID = containerID;
	}

	/**
	 * @see xtc.server.metaData.materialize.Materializable#init(XTCtransaction, PalNode)
	 */
	@Override
	public synchronized void init(XTCtransaction transaction,
			PalNode<?> root) throws DocumentException {
		// Dropping the cached summary makes getSummary reload it lazily from the page read below.
		// If the attribute is absent, summaryPageID keeps its previous value.
		summary = null;
		PalNode<?> attribute = root.getAttribute(transaction,
				SUMMARYPAGE_ATTRIBUTE_NAME);
		if (attribute != null) {
			String tmpPageID = attribute.getValue(transaction);
			summaryPageID = PageID.fromString(tmpPageID);
		}
	}

	/**
	 * @see xtc.server.metaData.materialize.Materializable#materialize(XTCtransaction)
	 */
	@Override
	public synchronized PalNode<?> materialize(XTCtransaction transaction)
			throws DocumentException {
		FragmentHelper fragmentHelper = new FragmentHelper(transaction);

		fragmentHelper.openElement(DOCUMENTSTATISTICS_TAG);
		// A summary is written only once a container is set and no page exists yet. After
		// setSummary clears the page, the next call persists the new summary. Without a container
		// the summary stays in memory and no attribute is emitted.
		if(this.containerID != -1 && summaryPageID == null)
			summaryPageID = persistSummary(transaction, summary);
		if (summaryPageID != null)
			fragmentHelper.attribute(SUMMARYPAGE_ATTRIBUTE_NAME, summaryPageID
					.toString());
		fragmentHelper.closeElement();
		
		return fragmentHelper.getRoot();
	}
	
	/**
	 * Load summary from disk and returns it.
	 * @return current summary
	 */
	public synchronized Summary getSummary(XTCtransaction transaction) throws DocumentException {
		// Loaded once. Later calls return the cached object until init or setSummary replaces it.
		// This is null when there is neither a summary nor a page.
		if (summary == null && summaryPageID != null) {
			try {
				summary = summaryBuilder.load(transaction, summaryPageID);
			} catch (StatisticsGatheringException e) {
				throw new DocumentException(e);
			}
		}
		return summary;
	}
	
	/**
	 * Sets a new summary. The old summary gets removed from disk.
	 * @param summary
	 */
	public synchronized void setSummary(XTCtransaction transaction, Summary summary) throws DocumentException {
		try {
			if (summaryPageID != null) {
				// The old page is deleted before the ID is cleared. If delete fails, both the ID
				// and the old summary stay unchanged.
				summaryBuilder.delete(transaction, summaryPageID);
			}
			summaryPageID = null;
			this.summary = summary;
		} catch (StatisticsGatheringException e) {
			throw new DocumentException(e);
		}
	}
	
	/**
	 * Method to persist a summary. The decision for larger summaries is not
	 * taken here since the summaryBuilder knows how to manage that.
	 * @param transaction
	 * @param summary to be persisted
	 * @return page of the persisted summary, or null if no container is set
	 * @throws StatisticsGatheringException
	 */
	private PageID persistSummary(XTCtransaction transaction, Summary summary) throws StatisticsGatheringException {
		PageID newDescriptorPageID = null;

		if(this.containerID != -1)
			newDescriptorPageID = summaryBuilder.persist(transaction, summary, this.containerID);
		
		return newDescriptorPageID;
	}
	
	/**
	 * Delete summary from disk for the document
	 * @param transaction
	 * @throws DocumentException
	 */
	public synchronized void deleteSummary(XTCtransaction transaction) throws DocumentException {
		if (summaryPageID != null) {
			try {
				summaryBuilder.delete(transaction, summaryPageID);
			} catch (StatisticsGatheringException e) {
				throw new DocumentException();
			} finally {
				// The ID is cleared even when deletion fails, so this instance no longer refers to
				// that page.
				summaryPageID = null;
			}
		}
	}
}
