package xtc.server.xmlSvc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.driver.PutInfoObject;
import xtc.server.SysProperties;
import xtc.server.XTCdbMgr;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.impl.MetaDataMgrImpl;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.propCtrl.manager.impl.BufferManagerImpl;
import xtc.server.store.StoreProperties;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrImpl;
import xtc.server.taSvc.log.Log;
import xtc.server.taSvc.log.impl.DefaultLog;
import xtc.server.taSvc.thread.JobScheduler;
import xtc.server.util.Config;
import xtc.server.util.ServerException;

/**
 * Queries over a stored document, run as the server runs them: the meta data manager hands each
 * query to QueryOptimizer01, which parses, normalizes, types, translates it to QGM, rewrites and
 * optimizes it, executes the plan and materializes the result as XML text.
 */
public class QueryOptimizer01Test {

	private static final String[] CONFIG_KEYS = { "dirTempFiles", "dirLogFiles", StoreProperties.STORE_ROOT,
			"xtc.server.taSvc.taMgr.logDirectory", AutoIndexManager.AI_MODE };

	private static final String DOCUMENT = "<site><people>"
			+ "<person id=\"p1\"><name>Ann</name><age>31</age></person>"
			+ "<person id=\"p2\"><name>Bob</name><age>25</age></person>"
			+ "<person id=\"p3\"><name>Cid</name><age>47</age></person>"
			+ "</people></site>";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Map<String, String> savedConfig = new HashMap<String, String>();

	private Log log;
	private BufferManager bufferManager;
	private XTCtaMgr taMgr;
	private MetaDataMgr mdm;

	@Before
	public void install() throws Exception {
		for (String key : CONFIG_KEYS) {
			savedConfig.put(key, Config.check(key));
		}
		String dir = temp.getRoot().getPath();
		Config.set("dirTempFiles", dir);
		Config.set("dirLogFiles", dir + File.separator + "log");
		Config.set(StoreProperties.STORE_ROOT, dir);
		Config.set("xtc.server.taSvc.taMgr.logDirectory", dir + File.separator + "log");
		Config.set(AutoIndexManager.AI_MODE, "none");

		XTCdbMgr dbMgr = new XTCdbMgr();
		dbMgr.start(XTCdbMgr.STARTMODE_INSTALL);
		dbMgr.shutdown();

		// start as XTCdbMgr.start(STARTMODE_START) does, without client interfaces
		log = new DefaultLog(Config.getString("xtc.server.taSvc.taMgr.logDirectory"), Config
				.getString("xtc.server.taSvc.taMgr.logBasename"), Config
				.getLong("xtc.server.taSvc.taMgr.logSegmentSize") * 1024L);
		JobScheduler scheduler = new JobScheduler();
		bufferManager = new BufferManagerImpl(log, scheduler);
		taMgr = new TaMgrImpl(log, bufferManager, scheduler);
		mdm = new MetaDataMgrImpl(taMgr);
		String root = Config.getString(StoreProperties.STORE_ROOT) + File.separator;
		bufferManager.startBuffer(Config.getInteger(SysProperties.SYS_CNT_BUF_SIZE), 0, root
				+ Config.getString(SysProperties.SYS_CNT_FILE_NAME));
		for (int i = 0; i < 250; i++) {
			if (Config.check("cnt" + i + "Filename") != null) {
				bufferManager.startBuffer(Config.getInteger("cnt" + i + "BufferSize"), i + 1, root
						+ Config.getString("cnt" + i + "Filename"));
			}
		}
		log.open();
		taMgr.recover();
		XTCtransaction transaction = begin();
		mdm.start(transaction, false);
		PutInfoObject pio = new PutInfoObject("", "/people.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		mdm.putDocument(transaction, pio, new DocumentParser(DOCUMENT));
		transaction.commit();
	}

	@After
	public void shutdown() throws Exception {
		if (mdm != null) {
			mdm.shutdown();
			taMgr.shutdown();
			bufferManager.shutdown();
			log.close();
		}
		for (String key : CONFIG_KEYS) {
			if (savedConfig.get(key) != null) {
				Config.set(key, savedConfig.get(key));
			}
		}
	}

	private XTCtransaction begin() throws ServerException {
		return taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
	}

	/**
	 * Runs the query and returns the materialized result: nodes as XML, atomic values and text
	 * one a line.
	 */
	private String query(String xquery) throws ServerException {
		XTCtransaction transaction = begin();
		try {
			return mdm.executeXQuery(transaction, xquery, XQueryResult.ResultType.STRING, false)
					.getStringResult();
		} finally {
			transaction.commit();
		}
	}

	@Test
	public void path() throws Exception {
		assertEquals("<name>Ann</name><name>Bob</name><name>Cid</name>",
				query("doc(\"/people.xml\")/site/people/person/name"));
	}

	@Test
	public void predicate() throws Exception {
		assertEquals("<name>Ann</name><name>Cid</name>",
				query("doc(\"/people.xml\")//person[age > 30]/name"));
	}

	@Test
	public void flworWithWhereAndOrderBy() throws Exception {
		assertEquals("Cid\nBob\n", query("for $p in doc(\"/people.xml\")//person where $p/@id != \"p1\" "
				+ "order by $p/name descending return $p/name/text()"));
	}

	@Test
	public void elementConstruction() throws Exception {
		assertEquals("<p id=\"p1\">Ann</p><p id=\"p2\">Bob</p><p id=\"p3\">Cid</p>",
				query("for $p in doc(\"/people.xml\")//person return <p id=\"{$p/@id}\">{$p/name/text()}</p>"));
	}

	@Test
	public void aggregateFunctions() throws Exception {
		assertEquals("<stats count=\"3\" max=\"47\">103.0</stats>",
				query("<stats count=\"{count(doc(\"/people.xml\")//person)}\" "
						+ "max=\"{max(doc(\"/people.xml\")//age)}\">{sum(doc(\"/people.xml\")//age)}</stats>"));
	}

	@Test
	public void syntaxErrorIsReported() throws Exception {
		try {
			query("for $p in doc(\"/people.xml\")//person return");
			fail("the query was accepted");
		} catch (XQueryException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("XQuery syntax error"));
		}
	}
}
