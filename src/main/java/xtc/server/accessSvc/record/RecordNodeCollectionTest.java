/*
 * Base test for record collections of a node type E. Each concrete subclass supplies the
 * collection through createCollection. Before every test, setUp builds a mock transaction manager,
 * a buffer for one container, an index, a dictionary and a shared lock service. testStoreDocuments
 * adds ten small documents in transaction t1, streams them back, prints each subtree and commits.
 * Transactions t2 and t3 and a seeded Random are also prepared.
 */
package xtc.server.accessSvc.record;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.SubtreePrinter;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.propCtrl.buffer.Buffer;
import xtc.server.propCtrl.buffer.PageHandle;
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

public abstract class RecordNodeCollectionTest<E extends TXNode<E>> {
    protected static final String CONTAINER_NAME = RecordNodeTest.class.getSimpleName() + ".cnt";
    protected static final int CONTAINER_NO = 0;
    protected static final int BUFFER_SIZE = 500;
    protected static final int EXTEND_SIZE = 300;
    protected static final int BLOCK_SIZE = 8192; // 8kB
    protected static final int INITIAL_SIZE = 20;

    protected XTCtaMgr taMgr;

    protected BPlusIndex index;

    protected XTCtransaction t1, t2, t3;
    protected Random rand;

    protected Buffer buffer;
    protected DictionaryMgr dictionary;
    protected BufferManager bufferManager;

    protected NodeLockService<?> nls;
    protected EdgeLockService els;

    @Test
    public void testStoreDocuments() throws ServerException {
        final RecordCollection<E> collection = createCollection(t1);
        final int documentCount = 10;
        for (int i = 0; i < documentCount; i++) {
            // For i = 3 this yields <a3>Collection Document 3</a3>, so every document has a
            // distinct root element name.
            final String document = String.format("<a%s>Collection Document %s</a%s>", i, i, i);
            collection.add(t1, new DocumentParser(document));
        }
        int i = 0;
        final Stream<? extends E> documents = collection.getDocumentNodes(t1);
        try {
            while (documents.hasNext()) {
                System.out.println("Doc " + i++);
                final E document = documents.next();
                SubtreePrinter.print(t1, document, System.out);
            }
        } finally {
            // Closing in finally releases the stream even when printing a subtree throws.
            documents.close();
        }
        // The commit comes after the stream is closed, so all reading finishes inside t1.
        t1.commit();
    }

    @Before
    public void setUp() throws ServerException {
        taMgr = new TaMgrMockup();
        bufferManager = taMgr.getBufferManager();
        // Creates the buffer for container 0 with 8192-byte blocks. It must exist before
        // getBufferForContainer below can return it.
        bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, CONTAINER_NO, CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);
        buffer = bufferManager.getBufferForContainer(CONTAINER_NO);
        index = new BPlusIndex(bufferManager);
        dictionary = new DictionaryMgr03(bufferManager);
        // A single UnifiedMetaLockService object serves as both the node lock service and the edge
        // lock service.
        MetaLockService<?> mls = new UnifiedMetaLockService();
        nls = mls;
        els = mls;
        t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
        // allocate an empty page and release it again
        final PageHandle allocatePage = buffer.allocatePage(t1);
        // The page latch is released before the page is unfixed.
        allocatePage.latch.unlatch();
        buffer.unfixPage(allocatePage);
        // The vocabulary is created inside t1, the same transaction the test later uses for
        // storing documents.
        dictionary.createVocabulary(t1);
        t2 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
        t3 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
        // A fixed seed keeps any random values identical across runs.
        rand = new Random(12345678L);
    }

    // -----------------------------------------------------------------
    // Factory methods
    // -----------------------------------------------------------------

    protected abstract RecordCollection<E> createCollection(final XTCtransaction ta) throws DocumentException;


}
