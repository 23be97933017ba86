/*
 * JUnit tests for a path synopsis manager built on a mock transaction manager. Before each test,
 * setup creates a buffer, a dictionary and a fresh synopsis in container 0, then parses the XMark
 * auction document through MySubtreeBuilder, whose callbacks ask psMgr for a child node per
 * element and attribute, so parsing fills the synopsis. MyNode is a stub that carries only a
 * PsNode and a value. The locking test runs three serializable transactions: t1 evaluates a path
 * query, t2 and t3 each build their own branch, and both then try to extend it with a node on a
 * path the query matches, t2 while t1 is open and t3 after t1 commits.
 */
package xtc.server.metaData.pathSynopsis.manager;

import java.io.File;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;

import xtc.driver.DocID;
import xtc.server.accessSvc.record.RecordLocator;
import xtc.server.accessSvc.record.RecordNodeTest;
import xtc.server.accessSvc.record.SubtreeBuilder;
import xtc.server.metaData.external.PSNodeToXMLConverter;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr03;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.OperationNotSupportedException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.parser.SubtreeParser;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.taSvc.locking.services.EdgeLockService;
import xtc.server.taSvc.locking.services.NodeLockService;
import xtc.server.util.path.Path;

public class PathSynopsisMgrTest {
    /**
     * Stub node carrying a path synopsis node and a value; only name, value and vocabulary ID
     * lookups answer, while navigation and updates throw DocumentException or return null or
     * false.
     */
    private class MyNode extends TXNode<MyNode>
    {
        public MyNode(XTCdeweyID deweyID, byte type, String value, PsNode node)
        {
            super(deweyID, type);
            this.node = node;
            this.value = value;
        }

        @Override
        protected void deleteInternal(XTCtransaction transaction) throws DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected MyNode getAttributeInternal(XTCtransaction transaction, String name) throws DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected Stream<? extends MyNode> getAttributesInternal(XTCtransaction transaction) throws DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected MyNode getFirstChildInternal(XTCtransaction transaction) throws DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected MyNode getLastChildInternal(XTCtransaction transaction) throws DocumentException
        {
            throw new DocumentException();
        }

        @Override
        public RecordLocator<MyNode> getLocator()
        {
            return null;
        }

        @Override
        public EdgeLockService getEls()
        {
            return null;
        }
        
        @Override
        public NodeLockService<?> getNls()
        {
            return null;
        }
        
        @Override
        protected String getNameInternal(XTCtransaction transaction) throws DocumentException
        {
            // Nodes of type 2 have no name; any other type takes the name of its path synopsis
            // node.
            return type == 2 ? null : node.getName();
        }

        @Override
        protected MyNode getNextSiblingInternal(XTCtransaction transaction) throws DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected MyNode getNodeInternal(XTCtransaction transaction, XTCdeweyID deweyID) throws DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected MyNode getParentInternal(XTCtransaction transaction) throws DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected MyNode getPreviousSiblingInternal(XTCtransaction transaction) throws DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected Stream<? extends MyNode> getSubtreeInternal(XTCtransaction transaction) throws DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected String getValueInternal(XTCtransaction transaction) throws DocumentException
        {
            return value;
        }

        @Override
        protected MyNode insertRecord(XTCtransaction transaction, XTCdeweyID deweyID, byte type, String value)
                throws OperationNotSupportedException, DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected MyNode insertSubtree(XTCtransaction transaction, XTCdeweyID deweyID, SubtreeParser parser)
                throws OperationNotSupportedException, DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected boolean removeAttributeInternal(XTCtransaction transaction, String name) throws DocumentException
        {
            return false;
        }

        @Override
        protected MyNode setAttributeInternal(XTCtransaction transaction, String name, String value)
                throws OperationNotSupportedException, DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected void setNameInternal(XTCtransaction transaction, String name)
                throws OperationNotSupportedException, DocumentException
        {
            throw new DocumentException();
        }

        @Override
        protected void setValueInternal(XTCtransaction transaction, String value)
                throws OperationNotSupportedException, DocumentException
        {
            throw new DocumentException();
        }

        PsNode getPsNode()
        {
            return node;
        }
        
        @Override
        public int getVocID()
        {
            return node.getVocID();
        }

        private PsNode node;
        private String value;
    }    
    
    /**
     * For each element and attribute the parser reports, looks up the vocabulary ID of its name
     * and asks psMgr for the matching child under the parent's PsNode, which adds it to the
     * synopsis when absent. Text, comment and processing-instruction nodes reuse the parent's
     * PsNode and add nothing.
     */
    private class MySubtreeBuilder extends SubtreeBuilder<MyNode>
    {
        public MySubtreeBuilder(MyNode subtreeRootParent, XTCdeweyID subtreeRootDeweyID)
                throws DocumentException
        {
            super(subtreeRootParent, subtreeRootDeweyID, null);
        }

        @Override
        protected MyNode buildAttribute(XTCtransaction transaction, MyNode parent, XTCdeweyID deweyID, String name,
                String value) throws DocumentException
        {
            int vocID = dictionary.getVocabularyID(transaction, name);
            PsNode parentPsNode = parent.getPsNode();
            // -1 stands for no parent PCR when the parent carries no PsNode, as with the
            // artificial parent made in buildPathSynopsis, so the document's root element is asked
            // for with -1.
            int parentPCR = (parentPsNode != null) ? parentPsNode.getPCR() : -1;
            PsNode psNode = psMgr.getChild(transaction, parentPCR, vocID, PathSynopsisMgr.NODETYPE_ATTRIBUTE);
            return new MyNode(deweyID, (byte) 0, value, psNode);
        }

        @Override
        protected MyNode buildElement(XTCtransaction transaction, MyNode parent, XTCdeweyID deweyID, String name)
                throws DocumentException
        {
            int vocID = dictionary.getVocabularyID(transaction, name);
            PsNode parentPsNode = parent.getPsNode();
            int parentPCR = (parentPsNode != null) ? parentPsNode.getPCR() : -1;
            PsNode psNode = psMgr.getChild(transaction, parentPCR, vocID, PathSynopsisMgr.NODETYPE_ELEMENT);
            // Built with type 0, so getNameInternal reads the name from the PsNode just found.
            return new MyNode(deweyID, (byte) 0, null, psNode);
        }

        @Override
        protected MyNode buildText(XTCtransaction transaction, MyNode parent, XTCdeweyID deweyID, String text)
                throws DocumentException
        {
            // Text shares its parent's PsNode, so it adds no synopsis node.
            return new MyNode(deweyID, (byte) 0, text, parent.getPsNode());
        }

        @Override
        protected MyNode buildComment(XTCtransaction transaction, MyNode parent, XTCdeweyID deweyID, String text)
                throws DocumentException
        {
            return new MyNode(deweyID, (byte) 4, text, parent.getPsNode());
        }

        @Override
        protected MyNode buildProcessingInstruction(XTCtransaction transaction, MyNode parent, XTCdeweyID deweyID,
                String text) throws DocumentException
        {
            return new MyNode(deweyID, (byte) 5, text, parent.getPsNode());
        }
    }
    
	private static final Logger log = Logger.getLogger(PathSynopsisMgrTest.class);
	/**
	 * Resolves to RecordNodeTest.cnt, the name under which setup creates the container buffer.
	 */
	protected static final String CONTAINER_NAME = RecordNodeTest.class.getSimpleName() + ".cnt";
	protected static final int CONTAINER_NO = 0;
	protected static final int BUFFER_SIZE  = 500;
	protected static final int EXTEND_SIZE  = 300;
	protected static final int BLOCK_SIZE   = 8192;
	protected static final int INITIAL_SIZE = 20;
	
	private 	XTCtaMgr	taMgr;
	private	DictionaryMgr	dictionary;
	private    PathSynopsisMgr psMgr;
	/**
	 * Transaction used in setup to build the synopsis; it is never committed in this class.
	 */
	private	XTCtransaction	transaction; 

	@Test
	public void testGetPCRsForPathLocking() throws Exception{
		// All three run against the same psMgr while setup's transaction is still open.
		XTCtransaction	t1	=	taMgr.begin(IsolationLevel.SERIALIZABLE,null,false);
		XTCtransaction	t2	=	taMgr.begin(IsolationLevel.SERIALIZABLE,null,false);
		XTCtransaction  t3  =   taMgr.begin(IsolationLevel.SERIALIZABLE,null,false);
		// Only t2 has its lock timeout set, to 200.
		t2.getLockCB().setTimeout(200);
		Path<Integer> p = new Path<Integer>();
		int vocID1 = dictionary.getVocabularyID(t2, "text");
		int vocID2 = dictionary.getVocabularyID(t2, "bold");
		// A text descendant followed by a bold descendant, in vocabulary IDs; its string form is
		// what getPCRsForPath receives.
		p = p.descendant(vocID1).descendant(vocID2);
		// t1 evaluates the path and stays open until its commit below.
		psMgr.getPCRsForPath(t1, p.toString() );
		// t2 and t3 each add an element with a name of its own under PCR 1 and then a text element
		// beneath it, so each builds a branch the other does not touch.
		PsNode t2n1=psMgr.getChild(t2, 1, dictionary.getVocabularyID(t2, "THIS_IS_A_TEST_A"), PathSynopsisMgr.NODETYPE_ELEMENT);
		PsNode t2n2=psMgr.getChild(t2, t2n1.getPCR(), vocID1, PathSynopsisMgr.NODETYPE_ELEMENT);
		PsNode t3n1=psMgr.getChild(t3, 1, dictionary.getVocabularyID(t3, "THIS_IS_A_TEST_B"), PathSynopsisMgr.NODETYPE_ELEMENT);
		PsNode t3n2=psMgr.getChild(t3, t3n1.getPCR(), vocID1, PathSynopsisMgr.NODETYPE_ELEMENT);

		try
		{
    		// Adding bold below t2's text element makes a path of the shape t1 queried; a
    		// DocumentException here is caught and ignored, so the test does not depend on whether
    		// t2 is refused.
    		psMgr.getChild(t2, t2n2.getPCR(), vocID2, PathSynopsisMgr.NODETYPE_ELEMENT);
		}
		catch(DocumentException e)
		{}
		
		t1.commit();
		// Same kind of extension for t3, made only after t1 has committed; an exception here fails
		// the test.
		psMgr.getChild(t3, t3n2.getPCR(), vocID2, PathSynopsisMgr.NODETYPE_ELEMENT);
	}
	
	private void buildPathSynopsis(XTCtransaction transaction) throws Exception
	{
        // Artificial parent with no PsNode in document 4711; the parsed root element becomes its
        // first child and is looked up with parent PCR -1.
        MyNode parent = new MyNode(XTCdeweyID.newRootID(new DocID(4711)), (byte) 3, null, null);
        // Parsing drives MySubtreeBuilder, so the synopsis is filled from the auction document.
        new DocumentParser(new File("testdata/xmark/auction.xml")).parse(transaction, new MySubtreeBuilder(parent, parent.getDeweyID().getNewChildID()));
	
		// The snapshot and its XML dump are made only when debug logging is on.
		if (log.isDebugEnabled())
		{
			PSNodeToXMLConverter converter = new PSNodeToXMLConverter();
			psMgr.snapshot(transaction, converter);
    		log.debug(converter.toXML());
		}
	}
	
	@Before
	public void setup() throws Exception
    {
		// The mockup supplies both the transactions and the buffer manager used below.
		taMgr = new TaMgrMockup();
		BufferManager bufferManager = taMgr.getBufferManager();
		
    	bufferManager.createBuffer(BUFFER_SIZE, BLOCK_SIZE, CONTAINER_NO, CONTAINER_NAME, INITIAL_SIZE, EXTEND_SIZE);
        
        dictionary = new DictionaryMgr03(bufferManager);

        transaction = taMgr.begin(IsolationLevel.SERIALIZABLE,null,false);
        // Fresh synopsis in container 0, the same number as CONTAINER_NO, reached by the tests
        // through psMgr.
        psMgr = new PathSynopsisMgrFactory(bufferManager).create(transaction, dictionary, 0);
        
        // Runs before each test, so every test starts from a synopsis newly built from the auction
        // document.
        buildPathSynopsis(transaction);
    }
}
