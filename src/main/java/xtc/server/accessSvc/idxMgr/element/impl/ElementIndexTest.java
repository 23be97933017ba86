/*
 * JUnit tests that load a fixed XML document into an element-less store and then create and read
 * an element index over it. The store runs on mock buffer and transaction managers. Before each
 * test, setUp builds fresh mockups, a dictionary, a lock service and two serializable
 * transactions. Each test then calls createDocument with t1 to get the document's locator and
 * works through the locator's index controller. The index must be created first, because
 * openElementIndex takes the ID that createIndex returns.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;

import org.apache.log4j.Logger;
import org.junit.After;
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
import xtc.server.accessSvc.index.impl.display.DisplayVisitor;
import xtc.server.accessSvc.record.Persistor;
import xtc.server.accessSvc.record.StorageSpecification;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.propCtrl.buffer.BufferException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.impl.BufferManagerMockup;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.locking.services.EdgeLockService;
import xtc.server.taSvc.locking.services.MetaLockService;
import xtc.server.taSvc.locking.services.MetaLockServiceImpl;
import xtc.server.taSvc.locking.services.NodeLockService;
import xtc.server.util.ServerException;

public class ElementIndexTest {


	private static final Logger log = Logger.getLogger(ElementIndexTest.class
			.getName());

	/**
	 * Fixed input parsed by each test: a Department with two Member elements and two Project
	 * elements, so a lookup on "Member" has entries to return.
	 */
	private static final String DOCUMENT ="<?xml version = '1.0' encoding = 'UTF-8'?>"+
			"<Organization><Department>"+
			"<Member key=\"12\" employee=\"true\"><Firstname>Kurt</Firstname>"+
				"<Lastname>Mayer</Lastname>"+
				"<DateOfBirth>1.4.1963</DateOfBirth>"+
				"<Title>Dr.-Ing.</Title>"+
			"</Member>"+
			"<Member key=\"40\"  employe=\"false\">"+
				"<Firstname>Hans</Firstname>"+
				"<Lastname>Mettmann</Lastname>"+
				"<DateOfBirth>12.9.1974</DateOfBirth>"+
				"<Title>Dipl.-Inf</Title>"+
			"</Member>"+
		"</Department>"+
		"<Project id=\"4711\" priority=\"high\">"+
			"<Title>XML-DB</Title>"+
			"<Budget>10000</Budget>"+
		"</Project>"+
		"<Project id=\"666\" priority=\"evenhigher\">"+
			"<Title>DISS</Title>"+
			"<Budget>7000</Budget>"+
			"<Abstract>"+
			"</Abstract>"+
		"</Project>"+
	"</Organization>";

	/**
	 * Buffer container name built from the simple class name, giving "ElementIndexTest.cnt".
	 */
	private static final String CONTAINER_NAME = ElementIndexTest.class
			.getSimpleName()+".cnt";

	/**
	 * Container number set on every PutInfoObject before the document is created.
	 */
	private static final int CONTAINER_NO = 0;

	/**
	 * This size and the three below are only passed to createBuffer in setUp.
	 */
	private static final int BUFFER_SIZE = 500;

	private static final int EXTEND_SIZE = 300;

	private static final int BLOCK_SIZE = 2048;

	private static final int INITIAL_SIZE = 20;

	/**
	 * Index definition text handed unchanged to createIndex in every test.
	 */
	private static final String SIMPLE_ELEMENT_INDEX_DEFINITION = "create element index";

	private XTCtaMgr taMgr;

	/**
	 * B+ index on the shared buffer manager; only printIndex reads it, to walk pages from a root.
	 */
	private BPlusIndex index;

	private XTCtransaction t1;

	private XTCtransaction t2;

	private Random rand;

	private BufferManagerMockup bufferManager;

	/**
	 * Shared by setUp, which registers a name in it, and by createDocument, which hands it to the
	 * store and the storage specification.
	 */
	protected DictionaryMgr dictionary;

	/**
	 * nls and els are set to the same MetaLockServiceImpl instance in setUp.
	 */
	protected NodeLockService nls;

	protected EdgeLockService els;



	@Test
	public void testCreateSimpleElementIndex() throws RecognitionException, TokenStreamException, DocumentException {
		// Only the container number is filled in; both name strings are empty and the source is
		// the server.
		PutInfoObject pio = new PutInfoObject("", "",
				PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setCntNo(CONTAINER_NO);

		ElLocator locator = createDocument(t1, pio, new DocumentParser(DOCUMENT));
		// The test only checks that parsing and index creation complete without an exception.
		locator.getIndexController().createIndex(t1, SIMPLE_ELEMENT_INDEX_DEFINITION);
	}

	@Test
	public void testGetFromElementIndex() throws RecognitionException, TokenStreamException, IndexAccessException, DocumentException {
		PutInfoObject pio = new PutInfoObject("", "",
				PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setCntNo(CONTAINER_NO);

		ElLocator locator = createDocument(t1, pio, new DocumentParser(DOCUMENT));
		// The returned definition's ID is the index number that openElementIndex expects.
		int idxNo=locator.getIndexController().createIndex(t1, SIMPLE_ELEMENT_INDEX_DEFINITION).getID();
		int vocID = locator.getDictionary().getVocabularyID(t1, "Member");
		// Starts the scan at the root Dewey ID of the new document, with SearchMode.FIRST.
		Stream<? extends ElNode> iterator = locator.getIndexController().openElementIndex(t1, idxNo, vocID, XTCdeweyID.newRootID(locator.getID()), SearchMode.FIRST);
		
		while(iterator.hasNext()){
			System.out.println(iterator.next());
		}
		// Closed only after the loop has drained the stream.
		iterator.close();
	}
	
	@Test
	public void testOpenElementIndex() throws RecognitionException, TokenStreamException, ServerException {
		PutInfoObject pio = new PutInfoObject("", "",
				PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setCntNo(CONTAINER_NO);
		
		ElLocator locator = createDocument(t1, pio, new DocumentParser(DOCUMENT));
		int idxNo= locator.getIndexController().createIndex(t1, SIMPLE_ELEMENT_INDEX_DEFINITION).getID();
		
		// "Member2" does not occur in DOCUMENT; the loop below prints whatever the stream yields
		// for this ID, starting from a null Dewey ID.
		int vocID= locator.getDictionary().getVocabularyID(t1, "Member2");
		Stream<? extends ElNode> elements = locator.getIndexController().openElementIndex(t1, idxNo, vocID, null, SearchMode.FIRST);
		while(elements.hasNext()){
			System.out.println(elements.next());
		}
	}

	/**
	 * Writes a DisplayVisitor dump of the index to the named file, starting at rootPageNo; an
	 * IOException from opening the file is printed and not rethrown.
	 */
	void printIndex(XTCtransaction transaction, String filename, int rootPageNo, boolean showValues) throws IndexAccessException {
		try {
			PrintStream printer = new PrintStream(new File(filename));
			index.traverse(transaction, new PageID(rootPageNo), new DisplayVisitor(printer,showValues));
			printer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@After
	public void tearDown() throws BufferException {
	}

	@Before
	public void setUp() throws ServerException {

		// Created first because the buffer manager below takes this manager's log.
		taMgr = new TaMgrMockup();
		

		bufferManager = new BufferManagerMockup(taMgr.getLog());
			bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, 0, CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);

		// The index and the dictionary share the same buffer manager, so they use the one buffer
		// created above.
		index = new BPlusIndex(bufferManager);
	
		dictionary = new DictionaryMgr03(bufferManager);
		
		MetaLockService mls = new MetaLockServiceImpl();
		// A single MetaLockService serves as both the node and the edge lock service.
		nls=mls;
		els = mls;
		
		// Both transactions are serializable; the tests use only t1.
		t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
		t2 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);

		// Looks up "aha" in the dictionary under t1 before any test body runs.
		dictionary.getVocabularyID(t1, "aha");
		// A fixed seed gives the same random sequence on every run.
		rand = new Random(12345678);

	}
	
	private ElLocator createDocument(XTCtransaction transaction, PutInfoObject pio, DocumentParser documentParser) throws DocumentException{
    	// Each call builds a new store and collection, so no test sees another test's document.
    	ElementlessStore elementlessStore = new ElementlessStore(bufferManager, dictionary, nls, els);
		
		StorageSpecification spec = new StorageSpecification(pio.getTarget(), dictionary);
		
		ElCollection collection = new ElCollection(elementlessStore);
				
		// Parses the whole document into the collection under the given transaction.
		collection.create(transaction, spec, documentParser);
		// persisting is a no-op in this test
		collection.setPersistor(new Persistor(){
			
			@Override
			public void persist(XTCtransaction tac, Materializable materializable)
					throws DocumentException {
			}
		});
		// The collection holds the one parsed document, so its single locator is returned.
		return collection.getSingleLocator();
    	
    }
}
