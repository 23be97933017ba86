/*
 * Stores a fixed XML document through the storage that a subclass's createDocument supplies, then
 * checks it by printing it back, navigating it and changing it. setUp runs before each test and
 * builds a mock transaction manager, a buffer, a dictionary and lock services, then begins
 * transaction t1. Every test stores the document again in t1 and works only through t1.
 */
package xtc.server.accessSvc.record;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.SubtreePrinter;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.locking.services.EdgeLockService;
import xtc.server.taSvc.locking.services.MetaLockService;
import xtc.server.taSvc.locking.services.NodeLockService;
import xtc.server.taSvc.locking.services.UnifiedMetaLockService;
import xtc.server.util.ServerException;

/**
 * Stores a document as records and works on its nodes: reads it back, navigates, finds nodes by
 * DeweyID, inserts and deletes. Subclasses supply the storage (createDocument).
 */
public abstract class RecordNodeTest<E extends TXNode<E>> {
	protected static final int CONTAINER_NO = 0;
	protected static final int BUFFER_SIZE = 500;
	protected static final int EXTEND_SIZE = 300;
	protected static final int BLOCK_SIZE = 8192;
	protected static final int INITIAL_SIZE = 20;

	/**
	 * Has no whitespace between tags, so the printed text must match it character for character,
	 * including attribute order and the self-closing empty element.
	 */
	protected static final String DOCUMENT = "<library><book year=\"1999\" lang=\"en\"><title>XML</title>"
			+ "<author>A</author><author>B</author></book><!--note--><book year=\"2005\"><title>DB</title></book>"
			+ "<empty/></library>";

	protected XTCtaMgr taMgr;
	protected BufferManager bufferManager;
	protected DictionaryMgr dictionary;
	protected NodeLockService<?> nls;
	protected EdgeLockService els;
	protected XTCtransaction t1;

	@Before
	public void setUp() throws ServerException {
		taMgr = new TaMgrMockup();
		bufferManager = taMgr.getBufferManager();
		// The container name comes from RecordNodeTest itself, not from the subclass, so every
		// subclass uses the same name.
		bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, CONTAINER_NO, RecordNodeTest.class.getSimpleName()
				+ ".cnt", INITIAL_SIZE, EXTEND_SIZE);
		dictionary = new DictionaryMgr03(bufferManager);
		// One unified service serves as both the node lock service and the edge lock service.
		final MetaLockService<?> mls = new UnifiedMetaLockService();
		nls = mls;
		els = mls;
		// The transaction must exist before createVocabulary, which runs inside it.
		t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		dictionary.createVocabulary(t1);
	}

	/**
	 * Stores the document of the parser.
	 */
	protected abstract RecordLocator<E> createDocument(XTCtransaction transaction, DocumentParser parser)
			throws DocumentException;

	/**
	 * Prints the subtree under node as text through SubtreePrinter, reading it in t1.
	 */
	protected String print(final E node) throws DocumentException {
		final StringWriter out = new StringWriter();
		SubtreePrinter.print(t1, node, new PrintWriter(out));
		return out.toString();
	}

	@Test
	public void testStoreAndRead() throws ServerException {
		final RecordLocator<E> locator = createDocument(t1, new DocumentParser(DOCUMENT));
		Assert.assertEquals(DOCUMENT, print(locator.getDocumentNode(t1)));
	}

	@Test
	public void testNavigation() throws ServerException {
		final RecordLocator<E> locator = createDocument(t1, new DocumentParser(DOCUMENT));
		final E root = locator.getRootNode(t1);
		Assert.assertEquals("library", root.getName(t1));
		final E book = root.getFirstChild(t1);
		Assert.assertEquals("1999", book.getAttributeValue(t1, "year"));
		// The test expects the text of title and both authors joined together, without the
		// attribute values.
		Assert.assertEquals("XMLAB", book.getValue(t1));
		Assert.assertEquals("empty", root.getLastChild(t1).getName(t1));
		// The test expects this DeweyID to address the title of the first book, so its parent must
		// equal book.
		final E title = locator.getDocumentNode(t1).getNode(t1, new XTCdeweyID(locator.getID(), "1.3.3"));
		Assert.assertEquals("title", title.getName(t1));
		Assert.assertEquals(book, title.getParent(t1));
		Assert.assertEquals("author", title.getNextSibling(t1).getName(t1));
	}

	@Test
	public void testInsertAndDelete() throws ServerException {
		final RecordLocator<E> locator = createDocument(t1, new DocumentParser(DOCUMENT));
		final E root = locator.getRootNode(t1);
		final E book = root.getFirstChild(t1);
		// The expected output shows these two nodes as <price>10</price>, the last child of the
		// first book.
		book.append(t1, (byte) 0, "price").append(t1, (byte) 2, "10");
		book.setAttribute(t1, "lang", "de");
		// Removes the <empty/> element, so the expected output ends right after the second book.
		root.getLastChild(t1).delete(t1);
		Assert.assertEquals("<library><book year=\"1999\" lang=\"de\"><title>XML</title><author>A</author>"
				+ "<author>B</author><price>10</price></book><!--note--><book year=\"2005\"><title>DB</title></book>"
				+ "</library>", print(locator.getDocumentNode(t1)));
	}
}
