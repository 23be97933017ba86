/*
 * Exercises the meta data manager of a server fixture that is started without client interfaces.
 * Each test opens transactions with server.begin and changes documents, directories, indexes or
 * the auto-index mode through server.mdm. It commits each transaction before it calls restart,
 * then checks the result against what the restarted server has loaded. The put and content helpers
 * wrap document storage and serialization for one transaction.
 */
package xtc.server.metaData.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.ServerFixture;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.AutoIndexManager;
import xtc.server.metaData.Collection;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.util.ServerException;

/**
 * The jobs of the meta data manager that the client tests do not reach, checked again after the
 * server was shut down and started anew: the server is started without client interfaces (with
 * the chain that XTCdbMgr.start builds), so that the meta data manager can be reached.
 */
public class MetaDataMgrImplTest {

	/**
	 * Built with false; server.mdm and server.begin come from this fixture, and JUnit runs its
	 * setup and teardown around each test.
	 */
	@Rule
	public ServerFixture server = new ServerFixture(false);

	/**
	 * Stops and starts the same fixture; every transaction opened before must already be
	 * committed, and the callers begin fresh ones afterwards.
	 */
	private void restart() throws Exception {
		server.shutdown();
		server.start();
	}

	private String content(XTCtransaction transaction, String name) throws DocumentException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Serializes the document stored under name into memory; trimming the text keeps leading
		// or trailing whitespace out of the string comparisons.
		server.mdm.getLocator(transaction, name).serialize(transaction, out);
		return out.toString().trim();
	}

	private void put(XTCtransaction transaction, String name, String document, PutInfoObject.STORAGE_MODE mode)
			throws ServerException {
		// The put info gets an empty first argument, the target path and SERVER as document
		// source; the storage mode is set before putDocument parses the XML text.
		PutInfoObject pio = new PutInfoObject("", name, PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setStorageMode(mode);
		server.mdm.putDocument(transaction, pio, new DocumentParser(document));
	}

	@Test
	public void installCreatesDefaultDocuments() throws Exception {
		XTCtransaction transaction = server.begin();
		// Nothing in this test stores these documents, so the server's install step must have
		// created /sample.xml with root bib and /index.html with root html.
		assertEquals("bib", server.mdm.getLocator(transaction, "/sample.xml").getRootNode(transaction).getName(transaction));
		assertEquals("html", server.mdm.getLocator(transaction, "/index.html").getRootNode(transaction).getName(transaction));
		transaction.commit();
	}

	/** A document moved into another directory (an entry of the master document moves). */
	@Test
	public void documentIsMovedAndDeleted() throws Exception {
		XTCtransaction transaction = server.begin();
		server.mdm.createDirectory(transaction, "/d");
		put(transaction, "/d/doc.xml", "<a x=\"1\"><b>text</b></a>", PutInfoObject.STORAGE_MODE.FULL);
		transaction.commit();
		transaction = server.begin();
		// The move from directory /d to the root runs in its own transaction and is committed
		// before the restart.
		server.mdm.rename(transaction, "/d/doc.xml", "/doc2.xml");
		transaction.commit();
		restart();

		transaction = server.begin();
		// After the restart the old path yields null rather than an exception, and the new path
		// still serializes with its attribute and text unchanged.
		assertNull(server.mdm.getCollection(transaction, "/d/doc.xml"));
		assertEquals("<a x=\"1\"><b>text</b></a>", content(transaction, "/doc2.xml"));
		server.mdm.delete(transaction, "/doc2.xml");
		transaction.commit();
		restart();

		transaction = server.begin();
		assertNull(server.mdm.getCollection(transaction, "/doc2.xml"));
		transaction.commit();
	}

	@Test
	public void indexIsCreatedListedAndDeleted() throws Exception {
		XTCtransaction transaction = server.begin();
		// Stored ELEMENTLESS; the element index is created from a definition string on the
		// document's collection in the same transaction.
		put(transaction, "/idx.xml", "<a><b>1</b><b>2</b></a>", PutInfoObject.STORAGE_MODE.ELEMENTLESS);
		server.mdm.getCollection(transaction, "/idx.xml").getIndexController().createIndex(transaction,
				"create element index");
		transaction.commit();
		restart();

		transaction = server.begin();
		Collection<?> collection = server.mdm.getCollection(transaction, "/idx.xml");
		// Exactly one definition must be reloaded into the Indexes of the collection, and that
		// same definition object is passed to dropIndex.
		assertEquals(1, collection.get(transaction, Indexes.class).getIdxDefinitions().size());
		SingleIdxDefinition index = collection.get(transaction, Indexes.class).getIdxDefinitions().get(0);
		collection.getIndexController().dropIndex(transaction, index);
		transaction.commit();
		restart();

		transaction = server.begin();
		assertTrue(server.mdm.getCollection(transaction, "/idx.xml").get(transaction, Indexes.class).getIdxDefinitions().isEmpty());
		transaction.commit();
	}

	@Test
	public void namesAreChecked() throws Exception {
		XTCtransaction transaction = server.begin();
		// Each pair is an operation and a path that must throw DocumentException: put and mkdir on
		// a taken name or under the missing /missing, rename, delete and getLocator of a missing
		// item, and getBlob on the XML document /sample.xml.
		String[][] failing = { { "put", "/sample.xml" }, { "put", "/missing/doc.xml" }, { "mkdir", "/missing/dir" },
				{ "mkdir", "/sample.xml" }, { "rename", "/missing.xml" }, { "delete", "/missing.xml" }, { "getLocator", "/missing.xml" },
				{ "getBlob", "/sample.xml" } };
		// All calls share one transaction; a call that returns normally reaches fail with
		// operation and path in the message, and the expected exception lets the loop continue.
		for (String[] call : failing) {
			try {
				if (call[0].equals("put")) {
					put(transaction, call[1], "<a/>", PutInfoObject.STORAGE_MODE.FULL);
				} else if (call[0].equals("mkdir")) {
					server.mdm.createDirectory(transaction, call[1]);
				} else if (call[0].equals("getLocator")) {
					server.mdm.getLocator(transaction, call[1]);
				} else if (call[0].equals("getBlob")) {
					server.mdm.getBlob(transaction, call[1]);
				} else if (call[0].equals("rename")) {
					server.mdm.rename(transaction, call[1], "/other.xml");
				} else {
					// Every other operation name, here only delete, ends up in this branch.
					server.mdm.delete(transaction, call[1]);
				}
				fail(call[0] + " " + call[1] + " did not fail");
			} catch (DocumentException expected) {
				// the name is taken or its directory or item is missing
			}
		}
		server.mdm.createDirectory(transaction, "/d");
		try {
			// The target /d/e lies below the source /d, so the rename must be refused.
			server.mdm.rename(transaction, "/d", "/d/e");
			fail("a directory was moved into itself");
		} catch (DocumentException expected) {
			// it would be lost
		}
		// The commit must still succeed after all the caught failures in this transaction.
		transaction.commit();
	}

	@Test
	public void autoIndexModes() throws Exception {
		// the AI procedure in a transaction that holds locks on the master document
		XTCtransaction transaction = server.begin();
		// Runs the procedure ai with argument list on /sample.xml and commits; the put in a new
		// transaction after it must then get through.
		server.mdm.executeProcedure(transaction, "ai", "/sample.xml", "list");
		transaction.commit();
		transaction = server.begin();
		put(transaction, "/after.xml", "<a/>", PutInfoObject.STORAGE_MODE.ELEMENTLESS);
		transaction.commit();

		AutoIndexManager autoIndexMgr = server.mdm.getAutoIndexMgr();
		assertNotNull(autoIndexMgr.getVirtualIndexIDManager());
		// Auto-indexing starts off; changing the mode to LAZY sets the static
		// AutoIndexManager.autoIndexMode and makes isAutoIndex true.
		assertFalse(autoIndexMgr.isAutoIndex());
		autoIndexMgr.changeAutoIndexMode("LAZY");
		assertEquals(AutoIndexManager.AUTO_INDEX_MODE.LAZY, AutoIndexManager.autoIndexMode);
		assertTrue(autoIndexMgr.isAutoIndex());
		restart();

		// After the restart the mode is still on and Config reports it as lowercase lazy.
		assertTrue(server.mdm.getAutoIndexMgr().isAutoIndex());
		assertEquals("lazy", Config.getString(AutoIndexManager.AI_MODE));
		// An unknown mode name gives NONE instead of an exception, which turns auto-indexing off.
		server.mdm.getAutoIndexMgr().changeAutoIndexMode("unknown");
		assertEquals(AutoIndexManager.AUTO_INDEX_MODE.NONE, AutoIndexManager.autoIndexMode);
		assertFalse(server.mdm.getAutoIndexMgr().isAutoIndex());
	}
}
