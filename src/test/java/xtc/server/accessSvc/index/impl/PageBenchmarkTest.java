/*
 * Writes a 300-person document to a temporary file and parses it into elementless records. It then
 * builds a BPlusIndex keyed by DeweyID for twelve settings: three page formats, compression on or
 * off, and LOAD or UPDATE. For each setting it commits, reads every record back in a second
 * transaction and checks the sizes SizeCounterVisitor counts. PageContextFactory.type is static,
 * so resetPageFormat returns it to 0 afterwards.
 */
package xtc.server.accessSvc.index.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.elementless.ElementlessRecordAccess;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.page.PageContextFactory;
import xtc.server.accessSvc.index.impl.visitor.SizeCounterVisitor;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.DummyTX;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.util.ElementlessRecordGenerator;
import xtc.server.util.RecordGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.ConstructedSubtreeBuilder;

/**
 * What the PageBenchmark does for each setting, on a small document: the elementless records of
 * the parsed document are loaded into a B+ tree (in each page format, with and without key
 * compression, by LOAD and by single inserts in random order), read back by key, and the tree is
 * measured.
 */
public class PageBenchmarkTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@After
	public void resetPageFormat() {
		PageContextFactory.type = 0;
	}

	private List<RecordGenerator.Record> records() throws Exception {
		final File file = temp.newFile("doc.xml");
		final FileWriter out = new FileWriter(file);
		out.write("<site>");
		for (int i = 0; i < 300; i++)
			out.write("<person id=\"p" + i + "\"><name>Person " + i + "</name><city>City" + (i % 7) + "</city><watch/></person>");
		out.write("</site>");
		out.close();
		final RecordGenerator generator = new ElementlessRecordGenerator();
		// Parsing in a DummyTX passes the nodes through ConstructedSubtreeBuilder to the
		// generator, which collects the records returned below.
		new DocumentParser(file).parse(new DummyTX(), new ConstructedSubtreeBuilder(generator));
		return generator.getRecords();
	}

	@Test
	public void recordsAreLoadedReadAndMeasured() throws Exception {
		final List<RecordGenerator.Record> records = records();
		// per person: id, name text, city text, empty watch element
		assertEquals(1200, records.size());
		assertEquals("type=1 pcr=3 value=p0", ElementlessRecordAccess.toString(records.get(0).record));

		for (int format = 0; format <= 2; format++) {
			for (final boolean compression : new boolean[] { false, true }) {
				for (final OpenMode mode : new OpenMode[] { OpenMode.LOAD, OpenMode.UPDATE }) {
					PageContextFactory.type = format;
					final XTCtaMgr taMgr = new TaMgrMockup();
					final BufferManager bufferManager = taMgr.getBufferManager();
					bufferManager.createBuffer(64, 4096, 8, "PageBenchmarkTest.cnt", 20, 300);
					final BPlusIndex index = new BPlusIndex(bufferManager);
					XTCtransaction tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
					final PageID root = index.createIndex(tx, 8, FieldType.DEWEYID, FieldType.ELELMENTLESS_RECORD,
							true, compression, 1);
					// LOAD inserts through one iterator, in the order the generator gave the
					// records.
					if (mode == OpenMode.LOAD) {
						final IndexIterator it = index.open(tx, root, SearchMode.FIRST, null, null, mode);
						for (final RecordGenerator.Record record : records) {
							it.insert(record.deweyID.toBytes(), record.record);
							it.next();
						}
						it.close();
					} else {
						for (int i = 0; i < records.size(); i++) {
							// 7 and 1200 share no factor, so (i * 7) % 1200 visits each record
							// exactly once in a scattered order: 0, 7, 14, ..., and i = 172 gives
							// 4.
							final RecordGenerator.Record record = records.get((i * 7) % records.size());
							index.insert(tx, root, record.deweyID.toBytes(), record.record);
						}
					}
					tx.commit();

					// Reads run in a second transaction after the commit, so each record is
					// fetched from what the first transaction committed.
					tx = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
					for (final RecordGenerator.Record record : records)
						assertArrayEquals(record.record, index.read(tx, root, record.deweyID.toBytes()));
					final SizeCounterVisitor visitor = new SizeCounterVisitor();
					index.traverse(tx, root, visitor);
					tx.commit();
					// The setting string names the failing combination in each assertion message.
					final String setting = String.format("format %s, compression %s, %s", format, compression, mode);
					assertEquals(setting, records.size(), visitor.getIndexTuples());
					assertTrue(setting, visitor.getIndexPageCount() > visitor.getIndexLeaveCount());
					// Every byte of every 4096-byte page must be counted either as index data or
					// as spare space.
					assertEquals(setting, visitor.getIndexPageCount() * 4096, visitor.getIndexSize()
							+ visitor.getSpareSize());
					assertTrue(setting, visitor.getMaxCPL() >= visitor.getMinCPL() && visitor.getMinCPL() > 0);
				}
			}
		}
	}
}
