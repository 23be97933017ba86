package xtc.server.util.sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.util.Config;
import xtc.server.util.ServerException;

/**
 * External merge sort. Added items are kept in memory until they take the given memory (or
 * their number reaches the list length); then they are sorted and written as one run to a temp
 * file in dirTempFiles. {@link #sort()} merges all runs (and what is left in memory) into one
 * sorted stream. Items that compare equal keep the order in which they were added.
 */
public class MergeSort {

	private final Comparator<SortItem> comparator;

	/** memory for the items in bytes (see {@link SortItem#getSize()}) */
	private final long memory;

	/** max number of items in memory, no limit if &lt;= 0 */
	private final long maxItems;

	private ArrayList<SortItem> items = new ArrayList<SortItem>();

	private long memUsed = 0;

	private final List<SortTempFile> runs = new ArrayList<SortTempFile>();

	private long itemCount = 0;

	private long byteCount = 0;

	/**
	 * Takes the max number of items in memory from xtc.server.util.sort.listLength.
	 * 
	 * @param valueType type of the values; null if only the keys decide the order
	 * @param memory memory for the items in bytes
	 */
	public MergeSort(Sort.SortDirection direction, FieldType keyType, FieldType valueType,
			int memory) {
		this(direction, keyType, valueType, memory, Config
				.getInteger("xtc.server.util.sort.listLength"));
	}

	public MergeSort(final Sort.SortDirection direction, final FieldType keyType,
			final FieldType valueType, long memory, long maxItems) {
		this.memory = memory;
		this.maxItems = maxItems;
		final int sign = (direction == Sort.SortDirection.DESC) ? -1 : 1;
		this.comparator = new Comparator<SortItem>() {
			public int compare(SortItem item1, SortItem item2) {
				return sign * item1.compareDeepTo(item2, keyType, valueType);
			}
		};
	}

	public void add(SortItem item) throws ServerException {
		items.add(item);
		memUsed += item.getSize();
		itemCount++;
		byteCount += item.getSize();
		if (memUsed >= memory || (maxItems > 0 && items.size() >= maxItems))
			writeRun();
	}

	/**
	 * Sorts the items in memory and writes them to a new temp file.
	 */
	private void writeRun() throws ServerException {
		items.sort(comparator);
		new File(Config.getString("dirTempFiles")).mkdirs();
		SortTempFile run = new SortTempFile("sort_" + runs.size() + "_", runs.size());
		for (SortItem item : items) {
			run.write(SortTempFile.getSortItemBytes(item));
			run.element_count++;
		}
		run.close();
		runs.add(run);
		items = new ArrayList<SortItem>();
		memUsed = 0;
	}

	/**
	 * Ends the adding.
	 * 
	 * @return all items in order; closing the stream deletes the temp files
	 */
	public Stream<SortItem> sort() throws ServerException {
		if (runs.isEmpty()) {
			items.sort(comparator);
			final Iterator<SortItem> it = items.iterator();
			return new Stream<SortItem>() {
				public boolean hasNext() {
					return it.hasNext();
				}

				public SortItem next() {
					return it.next();
				}

				public void close() {
				}
			};
		}
		if (!items.isEmpty())
			writeRun();
		return new MergeStream();
	}

	public String printStats() {
		return "MergeSort: " + itemCount + " items, " + byteCount + " bytes, memory=" + memory
				+ " bytes, " + runs.size() + " runs";
	}

	/**
	 * Merges the runs: always hands out the smallest head of all runs (of equal heads the one
	 * from the earlier run).
	 */
	private class MergeStream implements Stream<SortItem> {

		private final PriorityQueue<Head> heads;

		MergeStream() throws ServerException {
			heads = new PriorityQueue<Head>(runs.size(), new Comparator<Head>() {
				public int compare(Head h1, Head h2) {
					int cmp = comparator.compare(h1.item, h2.item);
					return (cmp != 0) ? cmp : h1.run - h2.run;
				}
			});
			for (int i = 0; i < runs.size(); i++) {
				runs.get(i).reopen(true);
				SortItem item = runs.get(i).getNext();
				if (item != null)
					heads.add(new Head(item, i));
			}
		}

		public boolean hasNext() {
			return !heads.isEmpty();
		}

		public SortItem next() throws DocumentException {
			Head head = heads.poll();
			if (head == null)
				throw new DocumentException("No more sorted items.");
			SortItem following;
			try {
				following = runs.get(head.run).getNext();
			} catch (ServerException e) {
				throw new DocumentException(e);
			}
			if (following != null)
				heads.add(new Head(following, head.run));
			return head.item;
		}

		public void close() {
			heads.clear();
			for (SortTempFile run : runs) {
				try {
					run.close();
				} catch (ServerException e) {
					// the runs are only read here, so nothing written is lost
					e.printStackTrace();
				}
				run.remove();
			}
			runs.clear();
		}
	}

	private static class Head {
		final SortItem item;

		final int run;

		Head(SortItem item, int run) {
			this.item = item;
			this.run = run;
		}
	}
}
