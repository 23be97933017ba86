package xtc.server.metaData.manager.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.driver.PutInfoObject;
import xtc.driver.XTCconnection;
import xtc.driver.transfer.load.DocumentAnalyzer;
import xtc.server.SysProperties;
import xtc.server.XTCdbMgr;
import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.metaData.Collection;
import xtc.server.metaData.external.PSNode;
import xtc.server.metaData.external.PSNodeBuilder;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.DocumentException;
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
import xtc.server.xmlSvc2.XQueryResult;

/**
 * The jobs of the meta data manager, each checked again after the server was shut down and
 * started anew. The database is installed by {@link XTCdbMgr}; the server is then started with the
 * chain that XTCdbMgr.start builds, so that the meta data manager can be reached.
 */
public class MetaDataMgrImplTest {

	private static final String[] CONFIG_KEYS = { "dirTempFiles", "dirLogFiles", StoreProperties.STORE_ROOT,
			"xtc.server.taSvc.taMgr.logDirectory", AutoIndexManager.AI_MODE };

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
		start();
	}

	@After
	public void shutdown() throws Exception {
		if (mdm != null) {
			stop();
		}
		for (String key : CONFIG_KEYS) {
			if (savedConfig.get(key) != null) {
				Config.set(key, savedConfig.get(key));
			}
		}
	}

	/** Starts the server as XTCdbMgr.start(STARTMODE_START) does, without client interfaces. */
	private void start() throws ServerException {
		log = new DefaultLog(Config.getString("xtc.server.taSvc.taMgr.logDirectory"), Config
				.getString("xtc.server.taSvc.taMgr.logBasename"), Config.getLong("xtc.server.taSvc.taMgr.logSegmentSize") * 1024L);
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
		transaction.commit();
	}

	/** Shuts the server down as XTCdbMgr.shutdown does. */
	private void stop() throws ServerException {
		mdm.shutdown();
		taMgr.shutdown();
		bufferManager.shutdown();
		log.close();
		mdm = null;
	}

	private void restart() throws ServerException {
		stop();
		start();
	}

	private XTCtransaction begin() throws ServerException {
		return taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
	}

	private String content(XTCtransaction transaction, String name) throws DocumentException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mdm.getLocator(transaction, name).serialize(transaction, out);
		return out.toString().trim();
	}

	private String ls(XTCtransaction transaction, String directory) throws ServerException {
		return mdm.executeXQuery(transaction, String.format(XTCconnection.XQuery_LS_COMMAND, directory),
				XQueryResult.ResultType.STRING, false).getStringResult();
	}

	private void put(XTCtransaction transaction, String name, String document, PutInfoObject.STORAGE_MODE mode)
			throws ServerException {
		PutInfoObject pio = new PutInfoObject("", name, PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setStorageMode(mode);
		mdm.putDocument(transaction, pio, new DocumentParser(document));
	}

	@Test
	public void installCreatesDefaultDocuments() throws Exception {
		XTCtransaction transaction = begin();
		assertEquals("bib", mdm.getLocator(transaction, "/sample.xml").getRootNode(transaction).getName(transaction));
		assertEquals("html", mdm.getLocator(transaction, "/index.html").getRootNode(transaction).getName(transaction));
		transaction.commit();
	}

	@Test
	public void directoryIsMadeListedRenamedAndRemoved() throws Exception {
		XTCtransaction transaction = begin();
		mdm.createDirectory(transaction, "/d");
		mdm.createDirectory(transaction, "/d/sub");
		transaction.commit();
		restart();

		transaction = begin();
		assertTrue(mdm.isDirectory(transaction, "/d/sub"));
		assertTrue(ls(transaction, "/").contains("/d"));
		mdm.rename(transaction, "/d", "/e");
		transaction.commit();
		restart();

		transaction = begin();
		assertFalse(mdm.isDirectory(transaction, "/d"));
		assertTrue(mdm.isDirectory(transaction, "/e/sub"));
		try {
			mdm.delete(transaction, "/e");
			fail("a directory that is not empty was removed");
		} catch (DocumentException expected) {
			// it holds /e/sub
		}
		mdm.delete(transaction, "/e/sub");
		mdm.delete(transaction, "/e");
		transaction.commit();
		restart();

		transaction = begin();
		assertFalse(mdm.isDirectory(transaction, "/e"));
		transaction.commit();
	}

	@Test
	public void documentIsPutListedReadRenamedAndDeleted() throws Exception {
		XTCtransaction transaction = begin();
		mdm.createDirectory(transaction, "/d");
		put(transaction, "/d/doc.xml", "<a x=\"1\"><b>text</b></a>", PutInfoObject.STORAGE_MODE.FULL);
		transaction.commit();
		restart();

		transaction = begin();
		assertTrue(ls(transaction, "/d").contains("/d/doc.xml"));
		assertEquals("<a x=\"1\"><b>text</b></a>", content(transaction, "/d/doc.xml"));
		mdm.rename(transaction, "/d/doc.xml", "/doc2.xml");
		transaction.commit();
		restart();

		transaction = begin();
		assertNull(mdm.getCollection(transaction, "/d/doc.xml"));
		assertEquals("<a x=\"1\"><b>text</b></a>", content(transaction, "/doc2.xml"));
		mdm.delete(transaction, "/doc2.xml");
		transaction.commit();
		restart();

		transaction = begin();
		assertNull(mdm.getCollection(transaction, "/doc2.xml"));
		transaction.commit();
	}

	@Test
	public void blobIsPutAndReadBack() throws Exception {
		byte[] bytes = new byte[3000];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (i * 7);
		}
		XTCtransaction transaction = begin();
		mdm.putBlob(transaction, new ByteArrayInputStream(bytes), "/data.bin", -1);
		transaction.commit();
		restart();

		transaction = begin();
		assertArrayEquals(bytes, readAll(mdm.getBlob(transaction, "/data.bin").read(transaction)));
		transaction.commit();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			out.write(b);
		}
		return out.toByteArray();
	}

	@Test
	public void indexIsCreatedListedAndDeleted() throws Exception {
		XTCtransaction transaction = begin();
		put(transaction, "/idx.xml", "<a><b>1</b><b>2</b></a>", PutInfoObject.STORAGE_MODE.ELEMENTLESS);
		mdm.getCollection(transaction, "/idx.xml").getIndexController().createIndex(transaction,
				"create element index");
		transaction.commit();
		restart();

		transaction = begin();
		Collection<?> collection = mdm.getCollection(transaction, "/idx.xml");
		assertEquals(1, collection.get(transaction, Indexes.class).getIdxDefinitions().size());
		SingleIdxDefinition index = collection.get(transaction, Indexes.class).getIdxDefinitions().get(0);
		collection.getIndexController().dropIndex(transaction, index);
		transaction.commit();
		restart();

		transaction = begin();
		assertTrue(mdm.getCollection(transaction, "/idx.xml").get(transaction, Indexes.class).getIdxDefinitions().isEmpty());
		transaction.commit();
	}

	@Test
	public void pathSynopsisAndVocabularyOfStoredDocument() throws Exception {
		XTCtransaction transaction = begin();
		put(transaction, "/ps.xml", "<root><item id=\"1\"><name>x</name></item><item/></root>",
				PutInfoObject.STORAGE_MODE.ELEMENTLESS);
		transaction.commit();
		restart();

		transaction = begin();
		PSNodeBuilder builder = new PSNodeBuilder();
		((ElCollection) mdm.getCollection(transaction, "/ps.xml")).getPathSynopsis().snapshot(transaction, builder);
		PSNode root = builder.getRoot();
		assertEquals("root", root.getName());
		assertEquals(1, root.getChildren().size());
		PSNode item = root.getChildren().get(0);
		assertEquals("item", item.getName());
		assertEquals(2, item.getChildren().size());
		String vocabulary = mdm.getLocator(transaction, "/ps.xml").getDictionary().listVocabulary(transaction);
		assertTrue(vocabulary.contains(": item\n"));
		assertTrue(vocabulary.contains(": name\n"));
		transaction.commit();
	}

	@Test
	public void preparedDocumentIsLoaded() throws Exception {
		String document = "<a x=\"1\"><b y=\"2\">some text</b><b/>mixed<c><d>deep</d></c><b>z</b></a>";
		File file = temp.newFile("load.xml");
		FileWriter writer = new FileWriter(file);
		writer.write(document);
		writer.close();
		XTCtransaction transaction = begin();
		mdm.loadDocument(transaction, new DocumentAnalyzer(file.getPath()).getStream(), "/loaded.xml", -1);
		transaction.commit();
		restart();

		transaction = begin();
		assertEquals(document, content(transaction, "/loaded.xml"));
		transaction.commit();
	}

	@Test
	public void namesAreChecked() throws Exception {
		XTCtransaction transaction = begin();
		String[][] failing = { { "put", "/sample.xml" }, { "put", "/missing/doc.xml" }, { "mkdir", "/missing/dir" },
				{ "mkdir", "/sample.xml" }, { "rename", "/missing.xml" }, { "delete", "/missing.xml" }, { "getLocator", "/missing.xml" },
				{ "getBlob", "/sample.xml" } };
		for (String[] call : failing) {
			try {
				if (call[0].equals("put")) {
					put(transaction, call[1], "<a/>", PutInfoObject.STORAGE_MODE.FULL);
				} else if (call[0].equals("mkdir")) {
					mdm.createDirectory(transaction, call[1]);
				} else if (call[0].equals("getLocator")) {
					mdm.getLocator(transaction, call[1]);
				} else if (call[0].equals("getBlob")) {
					mdm.getBlob(transaction, call[1]);
				} else if (call[0].equals("rename")) {
					mdm.rename(transaction, call[1], "/other.xml");
				} else {
					mdm.delete(transaction, call[1]);
				}
				fail(call[0] + " " + call[1] + " did not fail");
			} catch (DocumentException expected) {
				// the name is taken or its directory or item is missing
			}
		}
		mdm.createDirectory(transaction, "/d");
		try {
			mdm.rename(transaction, "/d", "/d/e");
			fail("a directory was moved into itself");
		} catch (DocumentException expected) {
			// it would be lost
		}
		transaction.commit();
	}

	@Test
	public void autoIndexModes() throws Exception {
		// the AI procedure in a transaction that holds locks on the master document
		XTCtransaction transaction = begin();
		mdm.executeProcedure(transaction, "ai", "/sample.xml", "list");
		transaction.commit();
		transaction = begin();
		put(transaction, "/after.xml", "<a/>", PutInfoObject.STORAGE_MODE.ELEMENTLESS);
		transaction.commit();

		AutoIndexManager autoIndexMgr = mdm.getAutoIndexMgr();
		assertNotNull(autoIndexMgr.getVirtualIndexIDManager());
		assertFalse(autoIndexMgr.isAutoIndex());
		autoIndexMgr.changeAutoIndexMode("LAZY");
		assertEquals(AutoIndexManager.AUTO_INDEX_MODE.LAZY, AutoIndexManager.autoIndexMode);
		assertTrue(autoIndexMgr.isAutoIndex());
		restart();

		assertTrue(mdm.getAutoIndexMgr().isAutoIndex());
		assertEquals("lazy", Config.getString(AutoIndexManager.AI_MODE));
		mdm.getAutoIndexMgr().changeAutoIndexMode("unknown");
		assertEquals(AutoIndexManager.AUTO_INDEX_MODE.NONE, AutoIndexManager.autoIndexMode);
		assertFalse(mdm.getAutoIndexMgr().isAutoIndex());
	}
}
