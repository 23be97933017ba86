/*
 * Writes a document, an element index and a blob in one committed transaction, then leaves a
 * second transaction open after forcing its log records to disk. The fixture then starts the
 * server again over the same files without shutting it down, as a crash would leave it. Afterwards
 * the committed document, its single index definition and the blob bytes must read back unchanged,
 * while the open transaction's document must be gone.
 */
package xtc.server.taSvc.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.ServerFixture;
import xtc.server.metaData.masterDocument.Indexes;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.XTCtransaction;

/**
 * A server dropped without its shutdown (as a crash leaves it: buffers, containers and log not
 * closed) and started again on the same files.
 */
public class CrashRecoveryTest {

	/**
	 * The fixture supplies mdm, taMgr, begin and start used below.
	 */
	@Rule
	public ServerFixture server = new ServerFixture(false);

	private void put(XTCtransaction transaction, String name, String document) throws Exception {
		// The document is stored under the given name with ELEMENTLESS storage mode and parsed
		// from the string.
		PutInfoObject pio = new PutInfoObject("", name, PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setStorageMode(PutInfoObject.STORAGE_MODE.ELEMENTLESS);
		server.mdm.putDocument(transaction, pio, new DocumentParser(document));
	}

	@Test
	public void committedChangesSurviveAndOpenOnesAreGone() throws Exception {
		XTCtransaction transaction = server.begin();
		put(transaction, "/doc.xml", "<a><b>1</b><b>2</b></a>");
		server.mdm.getCollection(transaction, "/doc.xml").getIndexController().createIndex(transaction,
				"create element index");
		server.mdm.putBlob(transaction, new ByteArrayInputStream("blob bytes".getBytes("UTF-8")), "/blob.txt", -1);
		transaction.commit();
		XTCtransaction open = server.begin();
		put(open, "/open.xml", "<c/>");
		// its records reach the disk (as when a later commit or a page write forces the log)
		server.taMgr.getLog().flush(open.checkPrevLSN());

		// Restarts over the same files without any close, so recovery runs.
		server.start();

		transaction = server.begin();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		server.mdm.getLocator(transaction, "/doc.xml").serialize(transaction, out);
		// Surrounding whitespace from serialization is trimmed so only the markup is compared.
		assertEquals("<a><b>1</b><b>2</b></a>", out.toString("UTF-8").trim());
		assertEquals(1, server.mdm.getCollection(transaction, "/doc.xml").get(transaction, Indexes.class)
				.getIdxDefinitions().size());
		InputStream blob = server.mdm.getBlob(transaction, "/blob.txt").read(transaction);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads byte by byte until -1 marks the end of the stream.
		for (int b = blob.read(); b != -1; b = blob.read())
			bytes.write(b);
		assertEquals("blob bytes", bytes.toString("UTF-8"));
		// Null means the uncommitted put was undone by recovery.
		assertNull(server.mdm.getCollection(transaction, "/open.xml"));
		transaction.commit();
	}
}
