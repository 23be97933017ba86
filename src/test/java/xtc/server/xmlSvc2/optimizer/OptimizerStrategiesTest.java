package xtc.server.xmlSvc2.optimizer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import xtc.server.xmlSvc2.XQueryResult;

/**
 * Every optimizer that the shipped configuration names, selected in turn, plans the queries that
 * the server hands to QueryOptimizer01 over a stored document, and the plans give the right
 * results.
 */
public class OptimizerStrategiesTest {

	private static final String CONFIG_FILE = "xtc.server.xmlSvc.Optimizer.PlanGenerator.configFile";

	private static final String[] CONFIG_KEYS = { "dirTempFiles", "dirLogFiles", StoreProperties.STORE_ROOT,
			"xtc.server.taSvc.taMgr.logDirectory", AutoIndexManager.AI_MODE, CONFIG_FILE };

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
		String dir = temp.newFolder("db").getPath();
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
		XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		mdm.start(transaction, false);
		PutInfoObject pio = new PutInfoObject("", "/people.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setStorageMode(PutInfoObject.STORAGE_MODE.ELEMENTLESS);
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

	private String query(String xquery) throws Exception {
		XTCtransaction transaction = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		try {
			return mdm.executeXQuery(transaction, xquery, XQueryResult.ResultType.STRING, false)
					.getStringResult().replace("\n", "");
		} finally {
			transaction.commit();
		}
	}

	@Test
	public void everyConfiguredOptimizerPlansTheQueries() throws Exception {
		String shipped = savedConfig.get(CONFIG_FILE);
		String xml = new String(Files.readAllBytes(new File(shipped).toPath()), StandardCharsets.UTF_8);
		Matcher optimizers = Pattern.compile("<optimizer id=\"(\\w+)\"").matcher(xml);
		int count = 0;
		while (optimizers.find()) {
			String id = optimizers.group(1);
			File copy = temp.newFile(id + ".xml");
			Files.write(copy.toPath(), xml.replaceFirst("<optimizerConfigurations optimizer=\"\\w+\"",
					"<optimizerConfigurations optimizer=\"" + id + "\"").getBytes(StandardCharsets.UTF_8));
			Config.set(CONFIG_FILE, copy.getPath());
			assertEquals(id, "<name>Ann</name><name>Bob</name><name>Cid</name>",
					query("doc(\"/people.xml\")/site/people/person/name"));
			assertEquals(id, "<name>Ann</name><name>Cid</name>",
					query("for $p in doc(\"/people.xml\")//person where $p/age > 30 return $p/name"));
			count++;
		}
		assertEquals(6, count);
	}

	/**
	 * With the join commutativity rule, System R plans joins with swapped inputs for these
	 * predicate queries; the swapped joins return the side and the tuples the query asks for.
	 */
	@Test
	public void swappedJoinsGiveTheRightResults() throws Exception {
		String xml = new String(Files.readAllBytes(new File(savedConfig.get(CONFIG_FILE)).toPath()),
				StandardCharsets.UTF_8);
		File copy = temp.newFile("commutativity.xml");
		Files.write(copy.toPath(), xml.replaceFirst("<optimizerConfigurations optimizer=\"\\w+\"",
				"<optimizerConfigurations optimizer=\"SystemR\"").replaceFirst("(<optimizer id=\"SystemR\"[^>]*>)",
				"$1<rewriterules><rule ref=\"SJOIN_COMMUTATIVITY\"/></rewriterules>").getBytes(StandardCharsets.UTF_8));
		Config.set(CONFIG_FILE, copy.getPath());
		assertEquals("<person id=\"p2\"><name>Bob</name><age>25</age></person>",
				query("doc(\"/people.xml\")//person[name = \"Bob\"]"));
		assertEquals("<name>Ann</name><name>Cid</name>", query("doc(\"/people.xml\")//person[age > 30]/name"));
		assertEquals("<name>Ann</name><name>Cid</name>",
				query("for $p in doc(\"/people.xml\")//person where $p/age > 30 return $p/name"));
	}

	/**
	 * A descendant step navigated from each context node (System R chooses the navigational join
	 * here) finds the descendants of that node only.
	 */
	@Test
	public void descendantStepsStartAtTheirContextNode() throws Exception {
		assertEquals("111", query("for $p in doc(\"/people.xml\")//people//person return count($p//age)"));
	}
}
