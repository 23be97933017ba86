package xtc.server.util.sort;

import xtc.driver.reporting.ReportEvent;
import xtc.driver.reporting.Reportable;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.util.Config;
import xtc.server.util.ServerException;
import xtc.server.util.reporting.STReporterImpl;

/**
 * Sort whose memory follows the expected amount of data: it keeps at most the expected memory
 * size and number of items in memory, but never more than the configured
 * xtc.server.util.sort.memory and xtc.server.util.sort.listLength; a value &lt;= 0 means "not
 * known" and the configured limit is used. What does not fit is sorted in runs on temp files
 * and merged (see {@link MergeSort}). The order is that of the encoder's key type, and within
 * equal keys that of its value type if the encoder sorts values. finalizeSort() reports the
 * figures of the sort to the {@link STReporterImpl reporter} (component MEMORY).
 */
public class SortDynamicMemory implements Sort {

	private final long transactionID;

	private final MergeSort sorter;

	private Stream<SortItem> sorted;

	/**
	 * @param transactionID transaction the sort runs for
	 * @param encoder gives the key and value types
	 * @param expectedMemSize expected size of all items in bytes, &lt;= 0 if not known
	 * @param direction direction of the sort
	 * @param expectedItems expected number of items, &lt;= 0 if not known
	 */
	public SortDynamicMemory(long transactionID, IndexEncoder<?> encoder, long expectedMemSize,
			Sort.SortDirection direction, long expectedItems) {
		this.transactionID = transactionID;
		long memory = Config.getInteger("xtc.server.util.sort.memory");
		// The smaller of the two limits wins. With 1000000 bytes configured and 4000 expected,
		// memory is 4000. With 0 expected, it stays 1000000.
		if (expectedMemSize > 0 && expectedMemSize < memory)
			memory = expectedMemSize;
		long maxItems = Config.getInteger("xtc.server.util.sort.listLength");
		// A configured list length of 0 or less means no item limit, so any positive expected
		// count replaces it.
		if (expectedItems > 0 && (maxItems <= 0 || expectedItems < maxItems))
			maxItems = expectedItems;
		// A null type turns off that part of the comparison. If both are null, all items compare
		// equal and come back in added order.
		this.sorter = new MergeSort(direction, encoder.sortKey() ? encoder.getKeyType() : null,
				encoder.sortValue() ? encoder.getValueType() : null, memory, maxItems);
	}

	@Override
	public void addItem(SortItem item) throws ServerException {
		sorter.add(item);
	}

	@Override
	public void finalizeSort() throws ServerException {
		long start = System.currentTimeMillis();
		sorted = sorter.sort();
		STReporterImpl.getInstance().addEvent(new ReportEvent<>(Reportable.ReportComponent.MEMORY,
				"SortDynamicMemory.finalizeSort", sorter.printStats() + " | "
						+ (System.currentTimeMillis() - start) + "ms"));
	}

	@Override
	public SortItem getNextItem() throws ServerException {
		try {
			// Before finalizeSort, sorted is null, so this returns null instead of throwing.
			if (sorted != null && sorted.hasNext())
				return sorted.next();
			return null;
		} catch (DocumentException e) {
			throw new ServerException(e);
		}
	}

	@Override
	public void close() {
		if (sorted != null) {
			sorted.close();
			// Clearing sorted makes later getNextItem calls return null and a repeated close do
			// nothing.
			sorted = null;
		}
	}

	@Override
	public String toInfo() {
		return "transaction " + transactionID + ": " + sorter.printStats();
	}
}
