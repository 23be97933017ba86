/*
 * JUnit tests that store a small XML document, or a collection of ten copies of it, in an
 * elementless store running on a mock transaction manager. Each test then creates a path index and
 * checks its content. The expected DeweyIDs are resolved into nodes and sorted in the order the
 * chosen clustering implies. They are then compared one by one with a scan of the index from its
 * first entry. The update tests add matching nodes after the index exists and check again, so the
 * index must follow inserts. setUp runs before every test and provides the buffer manager,
 * dictionary, lock services and transaction t1 that all helpers use.
 */
package xtc.server.accessSvc.idxMgr.path.impl;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.elementless.ElLocator;
import xtc.server.accessSvc.elementless.ElNode;
import xtc.server.accessSvc.elementless.ElementlessStore;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.index.impl.IndexPrinter;
import xtc.server.accessSvc.index.impl.display.DisplayVisitor;
import xtc.server.accessSvc.record.Persistor;
import xtc.server.accessSvc.record.StorageSpecification;
import xtc.server.metaData.Locator;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.SubtreePrinter;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageHandle;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.locking.services.EdgeLockService;
import xtc.server.taSvc.locking.services.MetaLockService;
import xtc.server.taSvc.locking.services.MetaLockServiceImpl;
import xtc.server.taSvc.locking.services.NodeLockService;
import xtc.server.util.ServerException;

/**
 * Test code to verify the operations on the path index.
 */
public class PathIndexTest {

	/**
	 * Log4J logger
	 */
	private static final Logger log = Logger.getLogger(PathIndexTest.class.getName());

	/**
	 * Stored, the root element is 1 and its children are 1.3 through 1.13; each element's own
	 * children count on from .3. So the first a is 1.5, its b is 1.5.3 and its c is 1.5.5. The
	 * root's own c (1.3) has no a parent, so //a/c never matches it.
	 */
	private static final String DOCUMENT = "<?xml version = '1.0' encoding = 'UTF-8'?>"
			+ "<root><c>no</c>"
			+ "<a><b d='test1'>  no  </b><c> c</c></a>"
			+ "<a><b d='test2'>no</b><c>d </c></a>"
			+ "<a><b>no</b><a><c>a</c></a></a>"
			+ "<a><b><b d='test3'/></b><c>b       \t\t</c></a>"
			+ "<a><c>a</c></a></root>";

	/**
	 * Evaluates to "PathIndexTest.cnt", the name given to the container created in setUp.
	 */
	private static final String CONTAINER_NAME = PathIndexTest.class.getSimpleName() + ".cnt";
	/**
	 * Must stay equal to the literal 0 in setUp's getBufferForContainer call and to the number
	 * each test puts into its PutInfoObject.
	 */
	private static final int CONTAINER_NO = 0;
	/**
	 * These four sizes reach createBuffer in setUp as buffer size, block size, initial size and
	 * extend size.
	 */
	private static final int BUFFER_SIZE = 500;
	private static final int EXTEND_SIZE = 300;
	private static final int BLOCK_SIZE = 2048;
	private static final int INITIAL_SIZE = 20;
	/**
	 * Matches every c whose parent is an a at any depth; the tests expect its entries ordered by
	 * DeweyID first.
	 */
	private static final String SPLIDCLUSTERING_PATH_INDEX_DEFINITION = "create path index paths //a/c";
	/**
	 * Same path, but the tests expect its entries grouped by the nodes' getPCR() value first and
	 * by DeweyID within a group.
	 */
	private static final String PCRCLUSTERING_PATH_INDEX_DEFINITION = "create path index paths //a/c with pcr clustering";
	private static final String SPLIDCLUSTERING_PATH_INDEX_ON_ATTRIBUTES_DEFINITION = "create path index paths //b/@d";

	private XTCtaMgr taMgr;
	private BPlusIndex index;
	private XTCtransaction t1;
	private XTCtransaction t2;
	private Random rand;
	private BufferManager bufferManager;
	/**
	 * Shared by every store the helpers create; its vocabulary is created in setUp before any
	 * document is stored.
	 */
	protected DictionaryMgr dictionary;
	/**
	 * nls and els hold the same MetaLockServiceImpl instance.
	 */
	protected NodeLockService nls;
	protected EdgeLockService els;

	@Test
	public void testCreateSimplePathIndex() throws RecognitionException, TokenStreamException, DocumentException {
		PutInfoObject pio = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setCntNo(CONTAINER_NO);
		ElLocator locator = createDocument(t1, pio, new DocumentParser(DOCUMENT));
		locator.getIndexController().createIndex(t1, SPLIDCLUSTERING_PATH_INDEX_DEFINITION);
	}

	@Test
	public void testSplidClustering() throws RecognitionException, TokenStreamException, IndexAccessException, DocumentException {
		PutInfoObject pio = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setCntNo(CONTAINER_NO);
		ElLocator locator = createDocument(t1, pio, new DocumentParser(DOCUMENT));
		// The returned ID is what IndexPrinter and the scan in validateIndexContent use to find
		// the index.
		int idxNo = locator.getIndexController().createIndex(t1, SPLIDCLUSTERING_PATH_INDEX_DEFINITION).getID();
		// The five c elements below an a; the last a has no b, so its c is its first child,
		// 1.13.3.
		String[] ids = { "1.5.5", "1.7.5", "1.9.5.3", "1.11.5", "1.13.3" }; 
		
		// Prints the index to standard output for inspection only; nothing is asserted here.
		IndexPrinter.print(t1, idxNo, System.out);
		validateIndexContent(t1, (ElCollection) locator.getCollection(), idxNo, ids, true);
	}

	/**
	 * Builds the expected index content. Each id is resolved in every document of the collection,
	 * so n documents and k ids give n*k nodes. These are sorted into the order a scan of the index
	 * should return.
	 */
	private List<ElNode> getResultNodes(XTCtransaction transaction, ElCollection collection, String[] ids, boolean splidClustering)
			throws DocumentException {
		List<ElNode> nodes = new ArrayList<ElNode>();
		Stream<? extends ElNode> documents = collection.getDocumentNodes(transaction);
		while (documents.hasNext()) {
			ElNode document = documents.next();
			for (String id : ids) {
				// The relative id is combined with the document's locator ID, so the same id
				// strings address the matching node in each document separately.
				nodes.add(document.getNode(transaction, new XTCdeweyID(document.getLocator().getID(),id)));
			}
		}
		documents.close();
		// Only checks that at least one node was collected, i.e. that the collection held a
		// document.
		Assert.assertTrue("more than one document in collection", nodes.size() > 0);
		Collections.sort(nodes, new Comparator<ElNode> () {

			@Override
			public int compare(ElNode o1, ElNode o2) {
				// Splid clustering orders by DeweyID with getPCR() as tie-break; otherwise nodes
				// are grouped by getPCR() first and ordered by DeweyID inside each group.
				if (splidClustering) {
					int diff = o1.getDeweyID().compareTo(o2.getDeweyID());
					if (diff != 0) return diff;
					return o1.getPCR() - o2.getPCR();
				}
				else {
					int diff = o1.getPCR() - o2.getPCR();
					if (diff != 0) return diff;
					return o1.getDeweyID().compareTo(o2.getDeweyID());
				}
			}
			
		});
		return nodes;
	}

	@Test
	public void testSplidClusteringCollection() throws RecognitionException, TokenStreamException, IndexAccessException, DocumentException {
		PutInfoObject pio = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setCntNo(CONTAINER_NO);
		List<Locator<?>> locators = new ArrayList<Locator<?>>();
		ElCollection collection = createCollection(t1, pio);
		// All ten copies are added before the index is created, so the index is built from
		// existing content.
		for (int i=0; i<10; i++) {
			locators.add(collection.add(t1, new DocumentParser(DOCUMENT)));
		}
		int idxNo = collection.getIndexController().createIndex(t1, SPLIDCLUSTERING_PATH_INDEX_DEFINITION).getID();
		// With ten documents these five ids give 50 expected entries, ordered document by document
		// since the DeweyIDs carry the document's ID.
		String[] ids = { "1.5.5", "1.7.5", "1.9.5.3", "1.11.5", "1.13.3" }; 
		validateIndexContent(t1, collection, idxNo, ids, true);
	}

	@Test
	public void testPCRClustering() throws RecognitionException, TokenStreamException, IndexAccessException, DocumentException {
		PutInfoObject pio = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setCntNo(CONTAINER_NO);
		ElLocator locator = createDocument(t1, pio, new DocumentParser(DOCUMENT));
		int idxNo = locator.getIndexController().createIndex(t1, PCRCLUSTERING_PATH_INDEX_DEFINITION).getID();
		// The order of this array does not affect the check, because getResultNodes sorts the
		// resolved nodes itself.
		String[] ids = { "1.5.5", "1.7.5", "1.11.5", "1.13.3", "1.9.5.3"}; 
		IndexPrinter.print(t1, idxNo, System.out);
		validateIndexContent(t1, (ElCollection) locator.getCollection(), idxNo, ids, false);
	}

	@Test
	public void testSplidClusteringUpdate() throws RecognitionException, TokenStreamException, IndexAccessException, DocumentException {
		PutInfoObject pio = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setCntNo(CONTAINER_NO);
		ElLocator locator = createDocument(t1, pio, new DocumentParser(DOCUMENT));
		int idxNo = locator.getIndexController().createIndex(t1, SPLIDCLUSTERING_PATH_INDEX_DEFINITION).getID();
		String[] idsBefore = { "1.5.5", "1.7.5", "1.9.5.3", "1.11.5", "1.13.3" }; 
		// Verifying before any change separates index-creation errors from index-maintenance
		// errors.
		validateIndexContent(t1, (ElCollection) locator.getCollection(), idxNo, idsBefore, true);
		// The root's last child is the fifth a (1.13). The c appended after its existing c becomes
		// 1.13.5, and "ba" is appended beneath that c.
		ElNode node = locator.getRootNode(t1).getLastChild(t1).append(t1, (byte) 0, "c");
		node.append(t1, (byte) 2, "ba");
		node = locator.getRootNode(t1).getLastChild(t1).insertAfter(t1, (byte) 0, "a").append(t1, (byte) 0, "a").append(t1, (byte) 0, "c");
		node.append(t1, (byte) 2, "a");
		IndexPrinter.print(t1, idxNo, System.out);
		// The original five entries plus the two c nodes added above.
		String[] idsAfter = { "1.5.5", "1.7.5", "1.9.5.3", "1.11.5", "1.13.3", "1.13.5", "1.15.3.3" }; 
		validateIndexContent(t1, (ElCollection) locator.getCollection(), idxNo, idsAfter, true);
	}

	@Test
	public void testPCRClusteringUpdate() throws RecognitionException, TokenStreamException, IndexAccessException, DocumentException {
		PutInfoObject pio = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setCntNo(CONTAINER_NO);
		ElLocator locator = createDocument(t1, pio, new DocumentParser(DOCUMENT));
		int idxNo = locator.getIndexController().createIndex(t1, PCRCLUSTERING_PATH_INDEX_DEFINITION).getID();
		String[] idsBefore = {"1.5.5", "1.7.5", "1.11.5", "1.13.3", "1.9.5.3"}; 
		validateIndexContent(t1, (ElCollection) locator.getCollection(), idxNo, idsBefore, false);
		ElNode node = locator.getRootNode(t1).getLastChild(t1).append(t1, (byte) 0, "c");
		node.append(t1, (byte) 2, "ba");
		node = locator.getRootNode(t1).getLastChild(t1).insertAfter(t1, (byte) 0, "a").append(t1, (byte) 0, "a").append(t1, (byte) 0, "c");
		node.append(t1, (byte) 2, "a");
		// The root's first child is the c at 1.3, so its next sibling is the first a (1.5); the c
		// appended there becomes 1.5.7.
		node = locator.getRootNode(t1).getFirstChild(t1).getNextSibling(t1).append(t1, (byte) 0, "c");
		node.append(t1, (byte) 2, "a");
		SubtreePrinter.print(t1, locator.getRootNode(t1), System.out);
		IndexPrinter.print(t1, idxNo, System.out);
		String[] idsAfter = { "1.5.5", "1.5.7", "1.7.5", "1.11.5.", "1.13.3", "1.13.5", "1.9.5.3", "1.15.3.3" }; 
		validateIndexContent(t1, (ElCollection) locator.getCollection(), idxNo, idsAfter, false);
	}

	@Test
	public void testSplidClusteringOnAttributes() throws RecognitionException, TokenStreamException, IndexAccessException, DocumentException {
		PutInfoObject pio = new PutInfoObject("", "", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setCntNo(CONTAINER_NO);
		ElLocator locator = createDocument(t1, pio, new DocumentParser(DOCUMENT));
		int idxNo = locator.getIndexController().createIndex(t1, SPLIDCLUSTERING_PATH_INDEX_ON_ATTRIBUTES_DEFINITION).getID();
		String[] ids = { "1.5.3.1.3", "1.7.3.1.3", "1.11.3.3.1.3" }; 
		IndexPrinter.print(t1, idxNo, System.out);
		validateIndexContent(t1, (ElCollection) locator.getCollection(), idxNo, ids, true);
	}

	/**
	 * Opens a fresh PathIndexImpl on the shared buffer manager at the first entry
	 * (SearchMode.FIRST, null key). Every returned node must equal the expected node at the same
	 * position, and the counts must match.
	 */
	private void validateIndexContent(XTCtransaction transaction, ElCollection collection, int idxNo, String[] ids, boolean splidClustering) throws DocumentException {
		PathIndexImpl<ElNode> pathIndex = new PathIndexImpl<ElNode>(bufferManager);
		List<ElNode> expectedNodes = getResultNodes(transaction, collection, ids, splidClustering);
		Stream<? extends ElNode> stream = pathIndex.open(transaction, collection.getIndexController(), idxNo, SearchMode.FIRST, null);
		int pos = -1;
		int expectedSize = expectedNodes.size();
		while(stream.hasNext()) {
			// pos is incremented before the check, so with 5 expected nodes a sixth index entry
			// makes pos 5 and fails here.
			Assert.assertTrue("No more index entries found than expected", ++pos<expectedSize);
			ElNode next = stream.next();
			ElNode expected = expectedNodes.get(pos);
			Assert.assertEquals("Expected index entry found", expected, next);
			System.out.println(new StringBuilder("Matched ").append(expected).toString());
		}
		// pos ends as the position of the last match, so this also catches a scan that stopped
		// early; an empty scan leaves pos at -1.
		Assert.assertTrue("Number of index entries is correct", pos == expectedSize-1);
		stream.close();
	}

	/**
	 * Writes a traversal of the B+ tree from rootPageNo into the named file through a
	 * DisplayVisitor. A file that cannot be opened is only reported by a stack trace, not thrown.
	 */
	void printIndex (XTCtransaction transaction, String filename, PageID rootPageNo, boolean showValues) throws IndexAccessException {
		PrintStream p;
		try {
			p = new PrintStream (new File (filename));
			index.traverse (transaction, rootPageNo, new DisplayVisitor (p, showValues));
			p.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Releases nothing; every setUp builds a new mock transaction manager and buffer.
	 */
	@After
	public void tearDown() throws BufferException
	{
	}

	/**
	 * Ctor() -> create all buffers and the B+tree for the tests.
	 */
	@Before
	public void setUp() throws ServerException
	{
		// The mock transaction manager supplies the buffer manager that every store, index and
		// dictionary here uses.
		taMgr = new TaMgrMockup();
		bufferManager = taMgr.getBufferManager();
		bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, CONTAINER_NO, CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);
		Buffer buffer = bufferManager.getBufferForContainer(0);
		index = new BPlusIndex (bufferManager);
		dictionary = new DictionaryMgr03(bufferManager);
		// One MetaLockServiceImpl serves as both the node and the edge lock service.
		MetaLockService mls = new MetaLockServiceImpl();
		nls = mls;
		els = mls;
		// Both transactions are serializable; the tests run all their work in t1.
		t1 = taMgr.begin (IsolationLevel.SERIALIZABLE, null, false);
		t2 = taMgr.begin (IsolationLevel.SERIALIZABLE, null, false);
		// A first page is allocated under t1 and handed back right away; its latch is dropped
		// before the page is unfixed.
		PageHandle ph = buffer.allocatePage (t1);
		ph.latch.unlatch();
		buffer.unfixPage (ph);
		dictionary.createVocabulary(t1);
		// The fixed seed makes the sequence the same on every run.
		rand = new Random (12345678);
	}

	/**
	 * Creates an empty collection on its own ElementlessStore; callers add documents afterwards.
	 * The Persistor does nothing, so materialized objects are not written anywhere.
	 */
	private ElCollection createCollection(XTCtransaction transaction, PutInfoObject pio) throws DocumentException {
		ElementlessStore elementlessStore = new ElementlessStore(bufferManager, dictionary, nls, els);
		final StorageSpecification spec = new StorageSpecification(pio.getTarget(), dictionary);
		ElCollection collection = new ElCollection(elementlessStore);
		collection.create(transaction, spec);
		collection.setPersistor(new Persistor() {

			@Override
			public void persist(XTCtransaction transaction,
					Materializable materializable) throws DocumentException {
				// nothing to implement
			}
			
		});
		return collection;
	}

	/**
	 * Like createCollection, but the parsed document is stored when the collection is created, and
	 * the locator of that single document is returned.
	 */
	private ElLocator createDocument(XTCtransaction transaction, PutInfoObject pio, DocumentParser documentParser) throws DocumentException {
		ElementlessStore elementlessStore = new ElementlessStore(bufferManager, dictionary, nls, els);
		final StorageSpecification spec = new StorageSpecification(pio.getTarget(), dictionary);
		ElCollection collection = new ElCollection(elementlessStore);
		collection.create(transaction, spec, documentParser);
		collection.setPersistor(new Persistor() {

			@Override
			public void persist(XTCtransaction transaction,
					Materializable materializable) throws DocumentException {
				// nothing to implement
			}
			
		});
		return collection.getSingleLocator();
	}

}
