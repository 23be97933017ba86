/*
 * Abstract JUnit base for axis-operator tests that, before each test, builds a mock transaction
 * manager and metadata manager, begins two transactions, stores a fixed XML document with an
 * element index and seeds a random generator. Subclasses feed context nodes through NodeTupleGen,
 * supply node tests by extending AbstractNodeTest, and build their reference results with
 * buildExpectedSet. They then pass an operator to checkOutput, which opens it, drains it, closes
 * it and compares the delivered Dewey IDs with the expected set.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;

import xtc.driver.DocID;
import xtc.driver.PutInfoObject;
import xtc.server.metaData.Locator;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.manager.impl.MetaDataMgrMockup;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.FilteredStream;
import xtc.server.taSvc.IsolationLevel;
import xtc.server.taSvc.XTCtaMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.impl.TaMgrMockup;
import xtc.server.util.ServerException;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.NodeTestFilter;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Abstract test case that offers generic capabilities for testing axis
 * operators.
 */
public abstract class AxisOperatorTest {

    /**
     * Tuple generator over a fixed array of nodes, each node serving as its own tuple; pos is the
     * index of the next node to hand out.
     */
    protected class NodeTupleGen implements PalTupleGenerator {

        int pos;

        PalNode<?>[] nodes;

        /**
         * The varargs array is kept as given and reading starts at the first element.
         */
        public NodeTupleGen(PalNode<?>... nodes) {
            this.nodes = nodes;
            this.pos = 0;
        }

        @Override
        public PalTuple getContextTuple() throws XQueryException {
            // Returns the node at pos, the one the next call to next() would deliver, without
            // advancing.
            return nodes[pos];
        }

        @Override
        public PalTupleGenerator clone() {
            return null;
        }

        @Override
        public void setInputOperator(QgmTupleVariable tupVar, PalOperator operator) throws XQueryException {
            throw new XQueryException("Operation not supported in test class.");
        }
        
        public void close() {
            // Moving pos to the end makes every later next() return null.
            pos = nodes.length;
        }

        public int getId() {
            return -1;
        }

        public PalTuple next() throws XQueryException {
            // With two nodes, successive calls return nodes[0], nodes[1] and then null from then
            // on.
            return pos < nodes.length ? nodes[pos++] : null;
        }

        /**
         * Nothing is reset here, so a generator that was drained or closed stays exhausted after
         * open().
         */
        public void open() throws XQueryException {
        }

        public String toDotString() throws XQueryException {
            return null;
        }
    }

    private static final Logger log = Logger.getLogger(AxisOperatorTest.class.getName());

    /**
     * Fixed test document: an Organization holding one Department with two Member elements (each
     * with attributes and four text children) and two Project elements with id and priority
     * attributes, the second also having an empty Abstract element.
     */
    private static final String DOCUMENT = new StringBuilder("<?xml version = \'1.0\' encoding = \'UTF-8\'?>")
            .append("<Organization>")
            .append("<Department>")
            .append("<Member key=\"12\" employee=\"true\">")
            .append("<Firstname>Kurt</Firstname>")
            .append("<Lastname>Mayer</Lastname>")
            .append("<DateOfBirth>1.4.1963</DateOfBirth>")
            .append("<Title>Dr.-Ing.</Title>")
            .append("</Member>").append("<Member key=\"40\"  employe=\"false\">")
            .append("<Firstname>Hans</Firstname>")
            .append("<Lastname>Mettmann</Lastname>")
            .append("<DateOfBirth>12.9.1974</DateOfBirth>")
            .append("<Title>Dipl.-Inf</Title>")
            .append("</Member>")
            .append("</Department>")
            .append("<Project id=\"4711\" priority=\"high\">")
            .append("<Title>XML-DB</Title>")
            .append("<Budget>10000</Budget>")
            .append("</Project>")
            .append("<Project id=\"666\" priority=\"evenhigher\">")
            .append("<Title>DISS</Title>")
            .append("<Budget>7000</Budget>")
            .append("<Abstract></Abstract>")
            .append("</Project>")
            .append("</Organization>")
            .toString();

    /**
     * Container name built from the class name, giving "AxisOperatorTest.cnt".
     */
    private static final String CONTAINER_NAME = new StringBuilder(AxisOperatorTest.class.getSimpleName()).append(".cnt").toString();

    private static final String ELEMENT_INDEX_DEFINITION = new StringBuilder("create element index").toString();

    /**
     * Any TA-manager instance should do, since the axis operators should not be
     * concerned by XT transactions.
     */
    protected XTCtaMgr taMgr;

    /**
     * Internally used meta data manager as foundation for an stream.
     */
    protected MetaDataMgr metaDataMgr;

    /**
     * Reader transaction to use.
     */
    protected XTCtransaction t1;

    /**
     * Writer transaction to use.
     */
    protected XTCtransaction t2;

    /**
     * Used "randomizer"
     */
    protected Random rand;

    /**
     * Locator to the used document. Note that the underlying fragment container
     * can be retrieved from the locator.
     */
    protected Locator<?> locator;

    /**
     * Node-test base whose members, apart from evaluate, return false, null or 0 or do nothing, so
     * a test only has to state which nodes qualify.
     */
    protected abstract class AbstractNodeTest implements NodeTest {

        @Override
        public abstract boolean evaluate(XTCtransaction tx, PalNode<?> node) throws DocumentException;

        @Override
        public boolean equals(NodeTest other) {
            return false;
        }

        @Override
        public StringBuilder getSignature() {
            return null;
        }

        @Override
        public byte getPrincipalNodeKind() {
            return 0;
        }

        @Override
        public boolean overlaps(NodeTest nodeTest) {
            return false;
        }

        @Override
        public void setPrincipalNodeKind(byte pnk) {
        }

        @Override
        public String toDotString(String prefix, DotTranslationContext context) {
            return null;
        }

        @Override
        public String toXmlString(String prefix) {
            return null;
        }

        @Override
        public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
            return null;
        }

        @Override
        public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
            return null;
        }

        @Override
        public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOp) throws XQueryException {
            return null;
        }

        @Override
        public boolean getRetraverse() {
            return false;
        }        

        @Override
        public Matchable clone(CloningContext context, boolean keepVars) throws XQueryException {
            return null;
        }

        @Override
        public ArrayList<Matchable> getChildren() throws XQueryException {
            return null;
        }

        @Override
        public Matchable getParent() throws XQueryException {
            return null;
        }

        @Override
        public boolean isEqual(Matchable o) throws XQueryException {
            return false;
        }

        @Override
        public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
        }

        @Override
        public void setParent(Matchable parent) {
        }

        @Override
        public void setRetraverse(boolean treatedByPRE) {
        }
    }

    /**
     * Drains the given stream, optionally filtered by the node test, into a TreeSet, so the result
     * is ordered by XTCdeweyID comparison and holds each ID only once. The stream is closed at the
     * end, so the caller's original stream is consumed.
     */
    protected Set<XTCdeweyID> buildExpectedSet(Stream<? extends PalNode<?>> original, NodeTest nodeTest) throws DocumentException {
        TreeSet<XTCdeweyID> expected = new TreeSet<XTCdeweyID>();
        Stream<? extends PalNode<?>> stream = original;
        // A null node test keeps every node the stream yields; otherwise filtering runs under the
        // reader transaction t1.
        if (nodeTest != null)
            stream = new FilteredStream<PalNode<?>>(t1, original, new NodeTestFilter(nodeTest));
        for (PalNode<?> next; stream.hasNext();) {
            next = stream.next();
            expected.add(next.getDeweyID());
        }
        stream.close();
        return expected;
    }

    /**
     * Convenience overload that turns Dewey ID strings into IDs of the given document before
     * comparing.
     */
    protected void checkOutput(PalOperator op, DocID docID, String... expectedDeweyIDs) throws ServerException {
        TreeSet<XTCdeweyID> expected = new TreeSet<XTCdeweyID>();
        for (String deweyID : expectedDeweyIDs)
            expected.add(new XTCdeweyID(docID, deweyID));
        checkOutput(op, expected);
    }

    /**
     * Runs the operator through its full open, next and close cycle. It fails when a node is
     * delivered twice or when the delivered set differs from the expected one.
     */
    protected void checkOutput(PalOperator op, Set<XTCdeweyID> expected) throws XQueryException {
        TreeSet<XTCdeweyID> delivered = new TreeSet<XTCdeweyID>();

        op.open();        
        for (PalTuple tuple = op.next(); tuple != null; tuple = op.next()) {
            // Set.add returns false for an ID already present, so an operator that yields the same
            // node twice fails here.
            Assert.assertTrue("Node not delivered yet.", delivered.add((((PalNode<?>)tuple).getDeweyID())));
            System.out.println(tuple);
        }
        op.close();

        // JUnit assertion failures are Errors, so catching Error prints both sets for diagnosis
        // and rethrows it, and the test still fails.
        try {
            // Equal sizes plus containment of delivered in expected means the two sets are
            // identical.
            Assert.assertEquals("Expected number of nodes delivered", expected.size(), delivered.size());
            Assert.assertTrue("Expected nodes delivered", expected.containsAll(delivered));
        } catch (Error e) {
            System.out.println(new StringBuilder("Expected:\t").append(expected).toString());
            System.out.println(new StringBuilder("Delivered:\t").append(delivered).toString());
            throw e;
        }
    }

    @After
    public void tearDown() {
    }

    /**
     * Runs before each test, so every test gets fresh managers, transactions and a freshly stored
     * document.
     */
    @Before
    public void setUp() throws ServerException, IOException {
        taMgr = new TaMgrMockup();
        metaDataMgr = new MetaDataMgrMockup(taMgr, CONTAINER_NAME);

        // Both transactions come from the same mock manager at SERIALIZABLE level; t1 is the one
        // used below to store the document and build the index.
        t1 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);
        t2 = taMgr.begin(IsolationLevel.SERIALIZABLE, null, false);

        // The returned locator is the handle tests use to reach the stored document and its
        // container.
        locator = metaDataMgr.putDocument(t1, new PutInfoObject("doc.xml", "", null), new DocumentParser(DOCUMENT));

        // The index is created on the locator's container under t1, after the document is stored.
        locator.getIndexController().createIndex(t1, ELEMENT_INDEX_DEFINITION);

        // A fixed seed makes the random sequence, and so any test built on it, repeat identically
        // on every run.
        rand = new Random(12345678);
    }

}
