package xtc.server.accessSvc;

import java.io.PrintWriter;
import java.io.StringWriter;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.elementless.ElementlessStore;
import xtc.server.accessSvc.full.FullCollection;
import xtc.server.accessSvc.full.FullStore;
import xtc.server.accessSvc.record.Persistor;
import xtc.server.accessSvc.record.RecordCollection;
import xtc.server.accessSvc.record.StorageSpecification;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.SubtreePrinter;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.locking.services.MetaLockService;
import xtc.server.taSvc.locking.services.MetaLockServiceImpl;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * The parts the metadata manager joins for storing documents (buffer, dictionary, lock service,
 * the full and the elementless store), over a buffer in memory.
 */
public class StoreFixture {

	/**
	 * All documents and the vocabulary are kept in this one container.
	 */
	public static final int CONTAINER_NO = 0;

	public final XTCtaMgr taMgr;
	public final BufferManager bufferManager;
	public final DictionaryMgr03 dictionary;
	public final FullStore fullStore;
	public final ElementlessStore elementlessStore;

	/**
	 * @param bufferSize buffer size in pages
	 * @param pageSize page size in bytes
	 */
	public StoreFixture(final int bufferSize, final int pageSize) throws ServerException {
		// The mockup transaction manager supplies the buffer manager the other parts are built on.
		taMgr = new TaMgrMockup();
		bufferManager = taMgr.getBufferManager();
		bufferManager.createBuffer(bufferSize, pageSize, CONTAINER_NO, "test.cnt", 20, 300);
		dictionary = new DictionaryMgr03(bufferManager);
		// The page allocation and the vocabulary are committed in one transaction before the
		// stores are built on them.
		final XTCtransaction transaction = begin();
		// the first page is not used for documents (a document ID 0 would read as none)
		bufferManager.getBufferForContainer(CONTAINER_NO).allocatePage(transaction);
		dictionary.createVocabulary(transaction);
		transaction.commit();
		// One lock service is passed for both lock parameters of each store.
		final MetaLockService<?> lockService = new MetaLockServiceImpl();
		fullStore = new FullStore(bufferManager, dictionary, lockService, lockService);
		elementlessStore = new ElementlessStore(bufferManager, dictionary, lockService, lockService);
	}

	public XTCtransaction begin() throws ServerException {
		return taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
	}

	/**
	 * Collections made here never write their metadata, so it lives only as long as the collection
	 * object.
	 */
	private static final Persistor NO_PERSISTOR = new Persistor() {
		public void persist(final XTCtransaction transaction, final Materializable materializable) {
			// the metadata stays in memory
		}
	};

	/**
	 * @return a collection of the given store holding the document
	 */
	public RecordCollection<?> store(final XTCtransaction transaction, final boolean elementless, final String xml)
			throws DocumentException {
		// Every call uses the same name, test.xml.
		final StorageSpecification spec = new StorageSpecification("test.xml", dictionary);
		spec.setContainerID(CONTAINER_NO);
		// elementless chooses between an ElCollection over the elementless store and a
		// FullCollection over the full store.
		final RecordCollection<?> collection = elementless ? new ElCollection(elementlessStore) : new FullCollection(
				fullStore);
		collection.setPersistor(NO_PERSISTOR);
		// The XML is parsed and stored within the caller's transaction; the caller commits it.
		collection.create(transaction, spec, new DocumentParser(xml));
		return collection;
	}

	/**
	 * @return an empty collection of documents of the given store
	 */
	public RecordCollection<?> collection(final XTCtransaction transaction, final boolean elementless)
			throws DocumentException {
		final StorageSpecification spec = new StorageSpecification("collection", dictionary);
		spec.setContainerID(CONTAINER_NO);
		final RecordCollection<?> collection = elementless ? new ElCollection(elementlessStore) : new FullCollection(
				fullStore);
		collection.setPersistor(NO_PERSISTOR);
		// Unlike store(), the collection is created without a document.
		collection.create(transaction, spec);
		return collection;
	}

	/**
	 * @return the subtree of the node as XML text
	 */
	public static String print(final XTCtransaction transaction, final PalNode<?> node) throws DocumentException {
		final StringWriter out = new StringWriter();
		SubtreePrinter.print(transaction, node, new PrintWriter(out));
		return out.toString();
	}
}
