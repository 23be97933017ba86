/*
 * Measures how a B+ index behaves when it is filled and read with keys and records parsed from one
 * XML document, across page sizes, buffer sizes, page layouts (PageContextFactory.type 0 to 2) and
 * with or without compression. run warms up on a small record set, then calls doRun for each
 * block-size/buffer-size pair. doRun builds a fresh Sys (log, buffer manager, transaction manager
 * and index) for each of eight scenarios, then fills or reads it, gathers statistics through
 * getStats, shuts it down and prints a table. Each Sys reuses the same container number and log
 * settings from Config, and each one is shut down before the next is built.
 */
package xtc.server.accessSvc.index.impl;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.page.PageContextFactory;
import xtc.server.accessSvc.index.impl.visitor.SizeCounterVisitor;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.taSvc.DummyTX;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;
import xtc.server.util.ElementlessRecordGenerator;
import xtc.server.util.RecordGenerator;
import xtc.server.util.XTCcalc;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.ConstructedSubtreeBuilder;
import xtc.util.Matrix;

public class PageBenchmark {
	private static final org.apache.log4j.Logger log = org.apache.log4j.Logger
			.getLogger(PageBenchmark.class.getName());

	/**
	 * Number of records used by the warm-up runs, whose output goes to a StringWriter that is
	 * never printed.
	 */
	protected static final int WARMUP_SIZE = 10000;
	/**
	 * Identifies on which elements we want to perform our tests.
	 * Values: -1: use everything.
	 * All other values: Only use the first [ops] entries.
	 */
	protected static final int INDEX_LOAD_SIZE = -1;
	/**
	 * Paired by index with BLOCK_SIZE so every configuration has the same total buffer memory:
	 * 1024 × 4096 = 64 × 65536 = 4,194,304 bytes (4 MB).
	 */
	protected static final int[] BUFFER_SIZE = new int[] { 1024, 512, 256, 128,
			64 };
	protected static final int[] BLOCK_SIZE = new int[] { 4096, 8192, 16384,
			32768, 65536 };

	private final String file;

	/**
	 * One complete storage stack for a single scenario: transaction log, buffer manager,
	 * transaction manager, buffer for CONTAINER_NO and the index whose root page is kept in root.
	 */
	private static class Sys {
		protected static final String CONTAINER_NAME = PageBenchmark.class
				.getSimpleName() + ".cnt";
		protected static final int CONTAINER_NO = 8;
		protected static final int EXTEND_SIZE = 300;
		protected static final int INITIAL_SIZE = 20;
		protected static final int NUMBER_OF_DUPLICATES = 10;

		protected XTCtaMgr taMgr;
		protected BPlusIndex index;
		protected PageID root;
		protected Buffer buffer;
		protected Random rand;
		protected BufferManager bufferManager;

		/**
		 * The hit and fault counters are read before the traversal, so the pages touched while
		 * measuring are not counted. The returned values follow the column order that doRun
		 * declares. Utilization is payload divided by brutto bytes. For example, 100 pages of 8192
		 * bytes give 819,200 bytes, and a payload of 600,000 gives about 0.73.
		 */
		private Double[] getStats(double time) throws IndexAccessException,
				TransactionException {
			int bufferHitCount = buffer.getBufferHitCount();
			int bufferFaultCount = buffer.getBufferFaultCount();

			// Use an SERIALIZABLE transaction because we don't want the
			// distribution of the pages vary while we traverse the index.
			final XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE,
					null, false);

			SizeCounterVisitor visitor = new SizeCounterVisitor();
			index.traverse(tx, root, visitor);

			tx.commit();

			// The multiplication is done in long, and brutto MB divides by 1024 × 1024.
			final long bruttoSize = visitor.getIndexPageCount()
					* buffer.getPageSize();
			return new Double[] { time, (double) visitor.getIndexPageCount(),
					bruttoSize / (1024.0 * 1024.0),
					(double) visitor.getIndexSize(),
					(double) visitor.getSpareSize(),
					(double) visitor.getIndexSize() / bruttoSize,
					(double) bufferHitCount, (double) bufferFaultCount,
					(double) visitor.getMinCPL(),
					(double) visitor.getMaxCPL(), visitor.getAvgCPL(),
					(double) visitor.getCountNonZeroCPL() };
		}

		/**
		 * Inserts each entry through the ordinary index.insert path inside one serializable
		 * transaction. The measured time runs from begin to commit and excludes getStats.
		 */
		protected Double[] loadWithInsert(List<Entry> entries)
				throws IndexAccessException, IndexOperationException,
				TransactionException, BufferException {
			// Emptying the buffer and zeroing its counters makes each timed operation start cold.
			// This matters when readKeys runs on the same Sys right after loadWithLoad.
			buffer.clear();
			buffer.resetCounters();

			// Add the elements to the index
			long start = System.currentTimeMillis();

			final XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE,
					null, false);

			int i = 0;
			for (Entry entry : entries) {
				index.insert(tx, root, entry.key, entry.value);
			}

			tx.commit();

			long end = System.currentTimeMillis();

			return getStats(end - start);
		}

		/**
		 * Opens an iterator at the first position in LOAD mode and, for each entry, inserts it and
		 * advances. doRun passes only the list in document order to this method and to
		 * loadWithBulk. Its result is reported as "Load (no log)".
		 */
		protected Double[] loadWithLoad(List<Entry> entries)
				throws IndexAccessException, IndexOperationException,
				BufferException, TransactionException {
			buffer.clear();
			buffer.resetCounters();

			// Add the elements to the index
			long start = System.currentTimeMillis();

			final XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE,
					null, false);

			IndexIterator it = index.open(tx, root, SearchMode.FIRST, null,
					null, OpenMode.LOAD);
			for (Entry entry : entries) {
				it.insert(entry.key, entry.value);
				it.next();
			}
			it.close();

			tx.commit();

			long end = System.currentTimeMillis();

			return getStats(end - start);
		}

		/**
		 * Same append loop as loadWithLoad but with the iterator opened in BULK mode. doRun
		 * reports it as "Load (log)".
		 */
		protected Double[] loadWithBulk(List<Entry> entries)
				throws IndexAccessException, IndexOperationException,
				BufferException, TransactionException {
			buffer.clear();
			buffer.resetCounters();

			// Add the elements to the index
			long start = System.currentTimeMillis();

			final XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE,
					null, false);

			IndexIterator it = index.open(tx, root, SearchMode.FIRST, null,
					null, OpenMode.BULK);
			for (Entry entry : entries) {
				it.insert(entry.key, entry.value);
				it.next();
			}
			it.close();

			tx.commit();

			long end = System.currentTimeMillis();

			return getStats(end - start);
		}

		/**
		 * Looks up every key and throws a RuntimeException when a key is missing or its value
		 * differs, so a timed read also checks what the earlier load stored.
		 */
		public Double[] readKeys(List<Entry> entries)
				throws IndexAccessException, IndexOperationException,
				TransactionException, BufferException {
			buffer.clear();
			buffer.resetCounters();

			long start = System.currentTimeMillis();
			final XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE,
					null, false);

			int i = 1;
			for (Entry entry : entries) {
				final byte[] readValue = index.read(tx, root, entry.key);

				if (readValue == null
						|| !Arrays.equals(readValue, entry.value))
					throw new RuntimeException(
							String
									.format(
											"Read returned invalid value %s instead of %s for key %s.",
											readValue != null ? Arrays
													.toString(readValue) : null,
											Arrays.toString(entry.value),
											Arrays.toString(entry.key)));
			}

			tx.commit();
			long end = System.currentTimeMillis();

			return getStats(end - start);
		}

		/**
		 * Opens a transaction log using the directory, basename and segment size from Config (the
		 * configured size times 1024). It builds the buffer manager and transaction manager on
		 * that log, creates the buffer for CONTAINER_NO, then creates the index with DEWEYID keys
		 * and record values in its own committed transaction.
		 */
		Sys(int blockSize, int bufferSize, boolean compression)
				throws BufferException, IndexAccessException,
				TransactionException {
			final String directory = Config
					.getString("xtc.server.taSvc.taMgr.logDirectory");
			final String basename = Config
					.getString("xtc.server.taSvc.taMgr.logBasename");
			final long segmentSize = Config
					.getLong("xtc.server.taSvc.taMgr.logSegmentSize") * 1024;
			final Log transactionLog = new DefaultLog(directory, basename,
					segmentSize);

			transactionLog.open();
			bufferManager = new BufferManagerImpl(transactionLog);
			taMgr = new TaMgrImpl(transactionLog, bufferManager,
					new JobScheduler());

			bufferManager.createBuffer(bufferSize, blockSize, CONTAINER_NO,
					CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);
			buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
			index = new BPlusIndex(bufferManager);

			final XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE,
					null, false);
			root = index.createIndex(tx, CONTAINER_NO, FieldType.DEWEYID,
					FieldType.ELELMENTLESS_RECORD, true, compression, 1);
			tx.commit();

		}

		/**
		 * Stops the transaction manager and then the buffer manager, and only then closes and
		 * clears the log, so the next Sys opens the same log location again.
		 */
		void shutdown() throws TransactionException, BufferException {
			taMgr.shutdown();
			bufferManager.shutdown();
			taMgr.getLog().close();
			taMgr.getLog().clear();
		}
	}

	/**
	 * Holds one key/value pair. equals compares both fields through their field types, while
	 * hashCode uses only the key's string form, so entries with the same key and different values
	 * land in the same hash bucket.
	 */
	protected final class Entry {
		private final byte[] key, value;

		Entry(byte[] key, byte[] value) {
			this.key = key;
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Entry
					&& FieldType.DEWEYID.compare(((Entry) obj).key, key) == 0
					&& FieldType.ELELMENTLESS_RECORD.compare(((Entry) obj).value, value) == 0)
				return true;
			return false;
		}

		@Override
		public int hashCode() {
			return FieldType.DEWEYID.valueToString(key).hashCode();
		}
	}

	public PageBenchmark(String file) {
		this.file = file;
	}

	/**
	 * The first argument must name a non-empty document path. Otherwise a message is printed and
	 * nothing runs.
	 */
	public static void main(String[] args) {
		if (args.length == 0 || args[0] == null || args[0].isEmpty()) {
			System.out.println("Please provide a document file!");
			return;
		}

		new PageBenchmark(args[0]).run();
	}

	/**
	 * Warm-up runs each of types 0, 1 and 2 with and without compression on WARMUP_SIZE records,
	 * using the first block and buffer size and discarding the output. The real runs then reload
	 * the document with INDEX_LOAD_SIZE, where -1 means every record.
	 */
	private void run() {
		new PrintWriter(new StringWriter());
		System.out.println("Warming up....");
		List<Entry> entries = null;
		try {
			// Warm up
			entries = Collections.unmodifiableList(generateEntries(
					WARMUP_SIZE, 0));
			doRun(new PrintWriter(new StringWriter()), entries, 1, 0,
					BLOCK_SIZE[0], BUFFER_SIZE[0], false);
			doRun(new PrintWriter(new StringWriter()), entries, 1, 0,
					BLOCK_SIZE[0], BUFFER_SIZE[0], true);
			doRun(new PrintWriter(new StringWriter()), entries, 1, 1,
					BLOCK_SIZE[0], BUFFER_SIZE[0], false);
			doRun(new PrintWriter(new StringWriter()), entries, 1, 1,
					BLOCK_SIZE[0], BUFFER_SIZE[0], true);
			doRun(new PrintWriter(new StringWriter()), entries, 1, 2,
					BLOCK_SIZE[0], BUFFER_SIZE[0], false);
			doRun(new PrintWriter(new StringWriter()), entries, 1, 2,
					BLOCK_SIZE[0], BUFFER_SIZE[0], true);

			// The measured values follow
			entries = Collections.unmodifiableList(generateEntries(
					INDEX_LOAD_SIZE, 0));
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out
				.println(String
						.format(
								"Using file %s of size %s bytes (%.3f MB) -> %s records",
								file, new File(file).length(), new File(file)
										.length() / (1024.0 * 1024.0), entries
										.size()));

		final int numberOfIterations = 1;

		// The loop index selects a matching block-size/buffer-size pair from the two arrays.
		for (int capacity = 0; capacity < BLOCK_SIZE.length; capacity++) {
			System.out
					.println("################ BLOCK SIZE "
							+ BLOCK_SIZE[capacity]
							+ " ###########################\n");
			final int blockSize = BLOCK_SIZE[capacity];
			final int bufferSize = BUFFER_SIZE[capacity];

			doRun(new PrintWriter(System.out), entries, numberOfIterations, 0,
					blockSize, bufferSize, false);
			doRun(new PrintWriter(System.out), entries, numberOfIterations, 0,
					blockSize, bufferSize, true);
			System.out
					.println("----------------------------------------------------------------------------------------------------------\n");
			doRun(new PrintWriter(System.out), entries, numberOfIterations, 1,
					blockSize, bufferSize, false);
			doRun(new PrintWriter(System.out), entries, numberOfIterations, 1,
					blockSize, bufferSize, true);
			System.out
					.println("----------------------------------------------------------------------------------------------------------\n");
			doRun(new PrintWriter(System.out), entries, numberOfIterations, 2,
					blockSize, bufferSize, false);
			doRun(new PrintWriter(System.out), entries, numberOfIterations, 2,
					blockSize, bufferSize, true);
		}
	}

	/**
	 * The type argument becomes the page layout version and is also printed in the header line.
	 * numberOfIterations is accepted but the scenarios below run once each.
	 */
	private void doRun(PrintWriter out, List<Entry> entries,
			int numberOfIterations, int type, int pageSize, int bufferSize,
			boolean compressed) {
		try {
			Matrix<String, String, Double> matrix = new Matrix<String, String, Double>();
			matrix.addColumn("Time (ms)", new Double[] {});
			matrix.addColumn("Pages", new Double[] {});
			matrix.addColumn("Brutto (MB)", new Double[] {});
			matrix.addColumn("Payload (B)", new Double[] {});
			matrix.addColumn("Spare (B)", new Double[] {});
			matrix.addColumn("Utilization (%)", new Double[] {});
			matrix.addColumn("Buf. hits", new Double[] {});
			matrix.addColumn("Buf. faults", new Double[] {});
			matrix.addColumn("Min LCPL", new Double[] {});
			matrix.addColumn("Max LCPL", new Double[] {});			
			matrix.addColumn("Avg LCPL", new Double[] {});
			matrix.addColumn("#P LCPL>0", new Double[] {});

			final int runs = entries.size();
			// A static setting, so it applies to every index page created after this point,
			// including those of later doRun calls until it is set again.
			PageContextFactory.type = type;
			// The MB figure uses integer division, for example 4096 × 1024 / 1024 / 1024 = 4.
			out
					.println(String
							.format(
									"Version %s %s and page size %s and buffer size %s (= %s bytes = %s MB)",
									type,
									compressed ? "with compression"
											: "without compression", pageSize,
									bufferSize, pageSize * bufferSize,
									pageSize * bufferSize / 1024 / 1024));
			// The fixed seed makes every doRun shuffle identically, so random-order rows can be
			// compared across page sizes and versions.
			List<Entry> descendingEntries = new ArrayList<Entry>(entries);
			List<Entry> randomEntries = new ArrayList<Entry>(entries);
			Collections.shuffle(randomEntries, new Random(123456789));
			Collections.reverse(descendingEntries);

			// A new Sys for each scenario means each one starts from an empty index and a fresh
			// log. freeMemory after shutdown lowers the chance that garbage collection lands
			// inside the next timing.
			Sys sys = new Sys(pageSize, bufferSize, compressed);
			matrix.addRow("Load (no log)", sys.loadWithLoad(entries));
			sys.shutdown();
			sys = null;
			freeMemory();

			sys = new Sys(pageSize, bufferSize, compressed);
			matrix.addRow("Load (log)", sys.loadWithBulk(entries));
			sys.shutdown();
			sys = null;
			freeMemory();

			sys = new Sys(pageSize, bufferSize, compressed);
			matrix.addRow("Insert (ASC)", sys.loadWithInsert(entries));
			sys.shutdown();
			sys = null;
			freeMemory();

			sys = new Sys(pageSize, bufferSize, compressed);
			matrix.addRow("Insert (DESC)", sys
					.loadWithInsert(descendingEntries));
			sys.shutdown();
			sys = null;
			freeMemory();

			sys = new Sys(pageSize, bufferSize, compressed);
			matrix.addRow("Insert (RND)", sys.loadWithInsert(randomEntries));
			sys.shutdown();
			sys = null;
			freeMemory();

			// Read scenarios first fill the index with loadWithLoad and discard that result. The
			// reported row then covers only the lookups.
			sys = new Sys(pageSize, bufferSize, compressed);
			sys.loadWithLoad(entries);
			matrix.addRow("Read (ASC)", sys.readKeys(entries));
			sys.shutdown();
			sys = null;
			freeMemory();

			sys = new Sys(pageSize, bufferSize, compressed);
			sys.loadWithLoad(entries);
			matrix.addRow("Read (DESC)", sys.readKeys(descendingEntries));
			sys.shutdown();
			sys = null;
			freeMemory();

			sys = new Sys(pageSize, bufferSize, compressed);
			sys.loadWithLoad(entries);
			matrix.addRow("Read (RND)", sys.readKeys(randomEntries));
			sys.shutdown();
			sys = null;
			freeMemory();

			// Output the result
			out.println(matrix.dump(NumberFormat.getInstance(), "\t"));
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses the whole document with a DummyTX into records, then turns each record's DeweyID
	 * bytes and record bytes into an Entry in document order. loadSize limits the count: with
	 * 10000 the loop stops after the 10000th record. Both -1 and 0 keep all records, because ++i
	 * never equals 0.
	 */
	protected ArrayList<Entry> generateEntries(int loadSize, int valueAddon)
			throws Exception {
		final ArrayList<Entry> entries = new ArrayList<Entry>();
		final RecordGenerator generator = new ElementlessRecordGenerator();
		new DocumentParser(new File(file)).parse(new DummyTX(),
				new ConstructedSubtreeBuilder(generator));

		final List<RecordGenerator.Record> records = generator.getRecords();

		int i = 0;
		for (RecordGenerator.Record r : records) {
			entries.add(new Entry(r.deweyID.toBytes(), r.record));

			if (loadSize != -1 && ++i == loadSize)
				break;
		}

		return entries;
	}

	/**
	 * Builds entries that share the given key, with values holding consecutive ints after the
	 * entry's own int value. For example, a value encoding 5 with 10 duplicates yields values 6
	 * through 15.
	 */
	protected ArrayList<Entry> generateDuplicates(Entry entry,
			int numberOfDuplicates) {
		ArrayList<Entry> entries = new ArrayList<Entry>();
		int content = XTCcalc.getInt(entry.value);
		for (int i = 1; i <= numberOfDuplicates; i++) {
			byte[] value = XTCcalc.getBytes(++content);
			entries.add(new Entry(entry.key, value));
		}

		return entries;
	}

	/**
	 * Asks the JVM for a collection and waits one second. An interruption just ends the wait
	 * early.
	 */
	protected void freeMemory() {
		System.gc();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	}
}
