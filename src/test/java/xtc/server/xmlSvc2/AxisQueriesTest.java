package xtc.server.xmlSvc2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.ServerFixture;
import xtc.server.metaData.Collection;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.nodeTests.XTCxqueryNameTest;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.docscan.PalDescendantDocScanOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalFollowingNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalFollowingSiblingNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.axis.navigational.PalPrecedingSiblingNavigationalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.ParentResolutionOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode.OutputPriority;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode.AggregateType;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.DocumentRootNodeCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;

/**
 * Path steps on the axes that System R (the shipped optimizer configuration) plans with a
 * navigational join (parent, ancestor, ancestor-or-self, the sibling axes, following, preceding,
 * self) or with a stack tree join on swapped inputs (ancestor-or-self::*) over stored documents:
 * each step returns its nodes once and in document order, as XQuery says; steps from the nodes a
 * for clause binds are taken per node.
 */
public class AxisQueriesTest {

	/** Nested groups (g1 holds g2 holds g4), few of them beside many persons. */
	private static final String GROUPS = "<site><people>"
			+ "<group id=\"g1\"><group id=\"g2\"><group id=\"g4\">"
			+ "<person id=\"p1\"><name>Ann</name><age>31</age></person></group></group>"
			+ "<person id=\"p2\"><name>Bob</name><age>25</age></person></group>"
			+ "<group id=\"g3\"><person id=\"p3\"><name>Cid</name><age>47</age></person>"
			+ "<person id=\"p4\"><name>Dan</name><age>52</age></person></group>"
			+ "<person id=\"p5\"><name>Eve</name><age>38</age></person>"
			+ "<person id=\"p6\"><name>Fay</name><age>29</age></person>"
			+ "<person id=\"p7\"><name>Gus</name><age>61</age></person>"
			+ "<person id=\"p8\"><name>Hal</name><age>44</age></person>"
			+ "</people></site>";

	/** A people element inside another one. */
	private static final String PEOPLE = "<site><people id=\"a\"><people id=\"b\">"
			+ "<person id=\"p1\"><name>Ann</name></person></people>"
			+ "<person id=\"p2\"><name>Bob</name></person><person id=\"p3\"><name>Cid</name></person>"
			+ "<person id=\"p4\"><name>Dan</name></person></people></site>";

	@ClassRule
	public static final ServerFixture server = new ServerFixture(false);

	@BeforeClass
	public static void putDocuments() throws Exception {
		XTCtransaction transaction = server.begin();
		for (String[] document : new String[][] { { "/groups.xml", GROUPS }, { "/people.xml", PEOPLE } }) {
			PutInfoObject pio = new PutInfoObject("", document[0], PutInfoObject.DOCUMENT_SOURCE.SERVER);
			pio.setStorageMode(PutInfoObject.STORAGE_MODE.ELEMENTLESS);
			server.mdm.putDocument(transaction, pio, new DocumentParser(document[1]));
		}
		transaction.commit();
	}

	/** Runs the query with the optimizer of the shipped configuration that has this id. */
	private String query(String optimizer, String xquery) throws Exception {
		String key = "xtc.server.xmlSvc.Optimizer.PlanGenerator.configFile";
		String shipped = Config.getString(key);
		String xml = new String(Files.readAllBytes(Paths.get(shipped)), StandardCharsets.UTF_8);
		File copy = File.createTempFile(optimizer, ".xml", server.folder.getRoot());
		Files.write(copy.toPath(), xml.replaceFirst("<optimizerConfigurations optimizer=\"\\w+\"",
				"<optimizerConfigurations optimizer=\"" + optimizer + "\"").getBytes(StandardCharsets.UTF_8));
		Config.set(key, copy.getPath());
		try {
			return query(xquery);
		} finally {
			Config.set(key, shipped);
		}
	}

	private String query(String xquery) throws Exception {
		XTCtransaction transaction = server.begin();
		try {
			return server.mdm.executeXQuery(transaction, xquery, XQueryResult.ResultType.STRING, false)
					.getStringResult().replace("\n", "");
		} finally {
			transaction.commit();
		}
	}

	@Test
	public void ancestorAndParentStepsReturnEachNodeOnceInDocumentOrder() throws Exception {
		assertEquals("g1g2g4g3", query("data(doc(\"/groups.xml\")//name/ancestor::group/@id)"));
		assertEquals("4", query("count(doc(\"/groups.xml\")//name/ancestor::group)"));
		assertEquals("g1g2g4g3", query("data(doc(\"/groups.xml\")//name/ancestor-or-self::group/@id)"));
		// 8 names, 8 persons, 4 groups, people and site
		assertEquals("22", query("count(doc(\"/groups.xml\")//name/ancestor-or-self::*)"));
		assertEquals("ab", query("data(doc(\"/people.xml\")//name/ancestor::people/@id)"));
		assertEquals("ab", query("data(doc(\"/people.xml\")//person/parent::people/@id)"));
		assertEquals("1111", query("for $n in doc(\"/people.xml\")//name return count($n/parent::*)"));
	}

	@Test
	public void siblingFollowingAndPrecedingStepsAreInDocumentOrder() throws Exception {
		assertEquals("<name>Ann</name><name>Bob</name><name>Cid</name><name>Dan</name>"
				+ "<name>Eve</name><name>Fay</name><name>Gus</name><name>Hal</name>",
				query("doc(\"/groups.xml\")//age/preceding-sibling::name"));
		assertEquals("p2g3p4p5p6p7p8", query("data(doc(\"/groups.xml\")//*/following-sibling::*/@id)"));
		assertEquals("g1g2g3p3p5p6p7", query("data(doc(\"/groups.xml\")//*/preceding-sibling::*/@id)"));
		assertEquals("<name>Bob</name><name>Cid</name><name>Dan</name><name>Eve</name><name>Fay</name>"
				+ "<name>Gus</name><name>Hal</name>", query("doc(\"/groups.xml\")//group/following::name"));
		assertEquals("<name>Ann</name><name>Bob</name>", query("doc(\"/groups.xml\")//group/preceding::name"));
	}

	/** Preceding-sibling steps from nodes whose parents nest: r's a, then u's a, then v's a. */
	@Test
	public void precedingSiblingStepsFromNestedParents() throws Exception {
		XTCtransaction transaction = server.begin();
		PutInfoObject pio = new PutInfoObject("", "/nested.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setStorageMode(PutInfoObject.STORAGE_MODE.ELEMENTLESS);
		server.mdm.putDocument(transaction, pio,
				new DocumentParser("<r><b>1</b><a/><u><b>2</b><a/></u><v><b>3</b><a/></v></r>"));
		transaction.commit();
		assertEquals("<b>1</b><b>2</b><b>3</b>", query("doc(\"/nested.xml\")//a/preceding-sibling::b"));
	}

	@Test
	public void selfStepsTestTheContextNode() throws Exception {
		assertEquals("", query("doc(\"/groups.xml\")//person/self::group"));
		assertEquals("4", query("count(doc(\"/groups.xml\")//group/self::group)"));
		assertEquals("4", query("count(doc(\"/groups.xml\")//group[self::group])"));
	}

	@Test
	public void topDownStrategiesRunSelfStepsNavigationally() throws Exception {
		assertEquals("", query("SimulatedAnnealing", "doc(\"/groups.xml\")//person/self::group"));
	}

	/** The navigational descendant step (the top-down strategies choose it) from a document node. */
	@Test
	public void descendantScanFromTheDocumentNodeReturnsTheRootElement() throws Exception {
		XTCtransaction transaction = server.begin();
		try {
			PalNode<?> document = server.mdm.getCollection(transaction, "/groups.xml").getDocumentNode(transaction);
			PalDescendantDocScanOperator scan = new PalDescendantDocScanOperator(new XTCxqueryContext(server.mdm,
					transaction), null, false, document);
			scan.open();
			int count = 0;
			while (scan.getNext() != null) {
				count++;
			}
			// descendant::node(): site, people, 4 groups, 8 persons, 8 names, 8 ages and their 16 texts
			assertEquals(46, count);
		} finally {
			transaction.commit();
		}
	}

	/**
	 * Operators that the shipped plans do not build, run from nodes of /groups.xml: the navigational
	 * following-sibling step from g1 (followed by g3 and p5 to p8), the navigational preceding-sibling
	 * step from p8 (preceded by g1, g3, p5 to p7) and the navigational following step from g2 (followed
	 * by p2 to p8) apply their name tests; the
	 * full-join parent resolution pairs p5 and p6 each with their parent; a counting twig over the
	 * root element counts it.
	 */
	@Test
	public void operatorsOutsideTheShippedPlansKeepEveryMatch() throws Exception {
		XTCtransaction transaction = server.begin();
		try {
			XTCxqueryContext context = new XTCxqueryContext(server.mdm, transaction);
			Collection<?> collection = server.mdm.getCollection(transaction, "/groups.xml");
			PalNode<?> g1 = ((PalNode<?>) collection.getRootNode(transaction)).getFirstChild(transaction)
					.getFirstChild(transaction);
			QgmAccessOp housing = new QgmAccessOp();
			housing.addTupleGenerator(
					(PalTupleGenerator) Proxy.newProxyInstance(getClass().getClassLoader(),
							new Class<?>[] { PalTupleGenerator.class }, (proxy, method, args) -> g1));
			PalFollowingSiblingNavigationalOperator siblings = new PalFollowingSiblingNavigationalOperator(context,
					new QgmAccessOp(new ArrayList<QgmTupleVariable>(), null, null, null,
							new QgmTupleVariable(1, "g", housing, new QgmAccessOp(), QgmTupleVariable.Quantifier.FOR),
							XTCxqueryAxisStep.FOLLOWING_SIBLING_STEP, new XTCxqueryNameTest("person")));
			siblings.open();
			assertEquals(4, count(siblings::getNext));

			PalNode<?> p5 = g1.getNextSibling(transaction).getNextSibling(transaction);
			PalNode<?> p8 = p5.getNextSibling(transaction).getNextSibling(transaction).getNextSibling(transaction);
			PalPrecedingSiblingNavigationalOperator before = new PalPrecedingSiblingNavigationalOperator(context,
					step(p8, XTCxqueryAxisStep.PRECEDING_SIBLING_STEP, "group"));
			before.open();
			assertEquals(2, count(before::getNext));
			PalFollowingNavigationalOperator after = new PalFollowingNavigationalOperator(context,
					step(g1.getFirstChild(transaction), XTCxqueryAxisStep.FOLLOWING_STEP, "person"));
			after.open();
			assertEquals(7, count(after::getNext));
			Iterator<PalNode<?>> persons = Arrays.<PalNode<?>>asList(p5, p5.getNextSibling(transaction)).iterator();
			ParentResolutionOperator pairs = new ParentResolutionOperator(
					(PalOperator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PalOperator.class },
							(proxy, method, args) -> method.getName().equals("next") && persons.hasNext() ? persons.next() : null),
					context, true);
			pairs.open();
			assertEquals(2, count(pairs::next));

			TwigOptOperator twig = new TwigOptOperator(context, TwigOptNode.createPathNodeWithAggregateFunction(context, 1,
					XTCxqueryAxisStep.CHILD_STEP, false, 1, "site", OutputPriority.EXTERNAL, AggregateType.COUNT, null,
					new DocumentRootNodeCursor(context, collection, new XTCxqueryNameTest("site"))));
			twig.open();
			assertEquals("1", twig.next().toString());
			assertNull(twig.next());
		} finally {
			transaction.commit();
		}
	}

	/** An access operator for the step on the given axis and name test from the given node. */
	private static QgmAccessOp step(PalNode<?> from, int axis, String name) throws Exception {
		QgmAccessOp housing = new QgmAccessOp();
		housing.addTupleGenerator((PalTupleGenerator) Proxy.newProxyInstance(AxisQueriesTest.class.getClassLoader(),
				new Class<?>[] { PalTupleGenerator.class }, (proxy, method, args) -> from));
		return new QgmAccessOp(new ArrayList<QgmTupleVariable>(), null, null, null,
				new QgmTupleVariable(1, "c", housing, new QgmAccessOp(), QgmTupleVariable.Quantifier.FOR), axis,
				new XTCxqueryNameTest(name));
	}

	private interface Next {
		PalTuple next() throws Exception;
	}

	private static int count(Next operator) throws Exception {
		int count = 0;
		while (operator.next() != null) {
			count++;
		}
		return count;
	}

	/** The step join returns context and match; the grouping that follows needs them by context. */
	@Test
	public void correlatedStepsAreTakenPerBoundNode() throws Exception {
		assertEquals("64443333", query("for $a in doc(\"/groups.xml\")//age return count($a/ancestor::*)"));
		assertEquals("2112", query("for $g in doc(\"/groups.xml\")//group return count($g//person)"));
		assertEquals("41", query("for $p in doc(\"/people.xml\")//people return count($p//name)"));
	}
}
