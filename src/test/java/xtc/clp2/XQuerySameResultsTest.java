package xtc.clp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.clp2.command.CommandUtil;
import xtc.server.ServerFixture;
import xtc.server.util.Config;

/**
 * Queries through the command line client against a started server give the same results as
 * XQuery says: built-in functions and constructors, with indexes, with each optimizer and with
 * the rewrite rules.
 */
public class XQuerySameResultsTest {

	@Rule
	public ServerFixture server = new ServerFixture();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String CONFIG_FILE = "xtc.server.xmlSvc.Optimizer.PlanGenerator.configFile";

	private CommandUtil clp;

	private void connect() throws Exception {
		clp = ServerFixture.client(folder.getRoot(), server.rmiPort);
	}

	private String query(String line) throws Exception {
		return clp.execute("XQuery", line).getStringResult().replace("\n", " ").trim();
	}

	private void put(String name, String xml) throws Exception {
		if (clp == null) {
			connect();
		}
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		assertTrue(ServerFixture.run(clp, "put " + file.getAbsolutePath()).contains("successfully stored"));
	}

	private static final String PEOPLE = "<site><people><person id=\"p1\"><name>Ann</name></person>"
			+ "<person id=\"p2\"><name>Bo</name></person></people></site>";

	private static final String ORDERS = "<orders><order oid=\"o1\" by=\"p1\"><item price=\"20\"/></order>"
			+ "<order oid=\"o2\" by=\"p2\"><item price=\"100\"/></order></orders>";

	@Test
	public void functionsAndConstructors() throws Exception {
		put("people.xml", PEOPLE);
		assertEquals("3 2", query("for $p in doc(\"/people.xml\")//person return string-length($p/name)"));
		assertEquals("true false", query("(empty(doc(\"/people.xml\")//nosuch), exists(doc(\"/people.xml\")//nosuch))"));
		assertEquals("<ids>p1 p2</ids>", query("<ids>{data(doc(\"/people.xml\")//person/@id)}</ids>"));
	}

	/** An order by on a variable of a later clause is placed where that variable is in scope. */
	@Test
	public void orderByOnALaterBoundVariable() throws Exception {
		put("people.xml", PEOPLE);
		assertEquals("<name>Bo</name><name>Ann</name>", query("let $d := doc(\"/people.xml\") "
				+ "for $p in $d//person order by $p/name descending return $p/name"));
		assertEquals("2", query("let $s := doc(\"/people.xml\")//person, $c := count($s) order by $c return $c"));
	}

	/** A typeswitch whose static type several cases match takes the first of them. */
	@Test
	public void typeswitchTakesTheFirstMatchingCase() throws Exception {
		connect();
		assertEquals("a", query("typeswitch (1) case xs:integer return \"a\" case xs:integer return \"b\" default return \"c\""));
	}

	@Test
	public void stringOfAFullStoredDocument() throws Exception {
		put("people.xml", PEOPLE);
		String source = new File(folder.getRoot(), "people.xml").getAbsolutePath();
		assertTrue(ServerFixture.run(clp, "put " + source + " FULL AS /full.xml").contains("successfully stored"));
		assertEquals("AnnBo", query("for $d in doc(\"/full.xml\") return string($d)"));
	}

	@Test
	public void computedElementWithoutContent() throws Exception {
		connect();
		assertEquals("<a/>", query("element a { }"));
	}

	/** An attribute with no content is empty; a computed name is typed: a number is no name. */
	@Test
	public void computedAttributes() throws Exception {
		put("people.xml", PEOPLE);
		assertEquals("<a x=\"\"/>", query("<a>{attribute x {}}</a>"));
		assertEquals("<a p1=\"Ann\"/>", query("<a>{attribute {doc(\"/people.xml\")//person[1]/@id} {\"Ann\"}}</a>"));
		try {
			fail(query("<a>{attribute {1} {\"q\"}}</a>"));
		} catch (CLPexception e) {
			// a static error
		}
	}

	/** An operand that is one node, as a unary minus leaves it, is atomized. */
	@Test
	public void arithmeticOnANode() throws Exception {
		put("orders.xml", ORDERS);
		assertEquals("-20", query("-doc(\"/orders.xml\")//order[1]/item/@price"));
	}

	/** A chain of intersect and except is taken from left to right. */
	@Test
	public void intersectAndExceptChains() throws Exception {
		put("people.xml", PEOPLE);
		String people = "doc(\"/people.xml\")//person";
		String p2 = "<person id=\"p2\"><name>Bo</name></person>";
		assertEquals(p2, query(people + " intersect " + people + "[@id = \"p2\"] except " + people + "[@id = \"p1\"]"));
		assertEquals(p2, query(people + " except " + people + "[@id = \"p1\"] intersect " + people));
	}

	/** A path with an or in its predicate, bound by a let per node, is filtered per node. */
	@Test
	public void orPredicateInALetClause() throws Exception {
		put("people.xml", PEOPLE);
		assertEquals("2", query("for $s in doc(\"/people.xml\")//people "
				+ "let $p := $s/person[name = \"Ann\" or @id = \"p2\"] return count($p)"));
	}

	@Test
	public void minOfTheEmptySequenceIsEmpty() throws Exception {
		connect();
		assertEquals("0", query("count(min(()))"));
	}

	@Test
	public void likeWithAdjacentWildcards() throws Exception {
		connect();
		assertEquals("true true", query("(jcr:like(\"hello\", \"h%%o\"), jcr:like(\"hello\", \"h__lo\"))"));
	}

	@Test
	public void substringWithALengthBeyondTheIntRange() throws Exception {
		connect();
		assertEquals("ello", query("substring(\"hello\", 2, 1e19)"));
	}

	/** A sequence of two paths is typed as the nodes of both, so sum atomizes them. */
	@Test
	public void sumOverTwoPaths() throws Exception {
		put("orders.xml", ORDERS);
		assertEquals("240.0", query("sum((doc(\"/orders.xml\")//item/@price, doc(\"/orders.xml\")//item/@price))"));
	}

	@Test
	public void indexesGiveTheResultsOfTheDocument() throws Exception {
		put("people.xml", PEOPLE);
		put("orders.xml", ORDERS);
		for (String document : new String[] { "people.xml", "orders.xml" }) {
			assertEquals("Indexes successfully created.", ServerFixture.run(clp, "on " + document + " CREATE ELEMENT INDEX"));
		}
		server.shutdown();
		server.start();
		connect();
		assertEquals("<name>Ann</name><name>Bo</name>", query("for $o in doc(\"/orders.xml\")//order, "
				+ "$p in doc(\"/people.xml\")//person where $o/@by = $p/@id return $p/name"));
		assertEquals("2", query("for $p in doc(\"/people.xml\")//people return count($p//person)"));
		assertEquals("0", query("count(doc(\"/people.xml\")//nosuch)"));
		assertEquals("Indexes successfully created.", ServerFixture.run(clp, "on orders.xml CREATE CONTENT INDEX"));
		assertEquals("o2", query("data(doc(\"/orders.xml\")//order[item/@price > 50]/@oid)"));
	}

	/** Selects the optimizer of the shipped configuration that has this id, with just these rewrite rules. */
	private void optimizer(String id, String... rules) throws Exception {
		String shipped = Config.getString(CONFIG_FILE);
		String xml = new String(Files.readAllBytes(new File(shipped).toPath()), "UTF-8");
		StringBuilder refs = new StringBuilder();
		for (String rule : rules) {
			refs.append("<rule ref=\"").append(rule).append("\"/>");
		}
		File copy = File.createTempFile(id, ".xml", folder.getRoot());
		Files.write(copy.toPath(), xml.replaceFirst("optimizer=\"\\w+\"", "optimizer=\"" + id + "\"")
				.replaceAll("(?s)<rewriterules>\\s*<rule ref.*?</rewriterules>", "")
				.replaceFirst("(<optimizer id=\"" + id + "\"[^>]*>)", "$1<rewriterules>" + refs + "</rewriterules>")
				.getBytes("UTF-8"));
		Config.set(CONFIG_FILE, copy.getPath());
	}

	@Test
	public void topDownOptimizers() throws Exception {
		put("people.xml", PEOPLE);
		String shipped = Config.getString(CONFIG_FILE);
		try {
			for (String id : new String[] { "IterativeImprovement", "SimulatedAnnealing", "TwoPhaseOptimization" }) {
				optimizer(id);
				assertEquals(id, "<name>Bo</name>", query("doc(\"/people.xml\")//person[2]/name"));
				assertEquals(id, "17.5", query("(7 + 3) * 2 - 10 div 4"));
			}
		} finally {
			Config.set(CONFIG_FILE, shipped);
		}
	}

	private static final String TREE = "<tree><node k=\"a\">a<node k=\"b\">b<node k=\"c\"/></node>"
			+ "<node k=\"b\"><node k=\"a\"/><node k=\"c\"/></node></node></tree>";

	private static final String AGES = "<people><person><name>Ann</name><age>42</age></person>"
			+ "<person><name>Bo</name><age>35</age></person></people>";

	/**
	 * Full enumeration with the join commutativity rule (and the index access rules it brings)
	 * ends; join associativity and join fusion give each node once; a CAS index access that a
	 * join cascade became gives its nodes in document order.
	 */
	@Test(timeout = 60000)
	public void rewriteRules() throws Exception {
		put("orders.xml", ORDERS);
		put("tree.xml", TREE);
		put("ages.xml", AGES);
		assertEquals("Indexes successfully created.", ServerFixture.run(clp, "on ages.xml CREATE CAS INDEX PATHS //age OF TYPE integer"));
		String shipped = Config.getString(CONFIG_FILE);
		try {
			optimizer("FullEnumerative", "SJOIN_COMMUTATIVITY");
			assertEquals("o2", query("data(doc(\"/orders.xml\")/orders/order[item/@price > 50]/@oid)"));
			Config.set(CONFIG_FILE, shipped);
			optimizer("SystemR", "SJOIN_ASSOCIATIVITY");
			assertEquals("b c b a c", query("data(doc(\"/tree.xml\")//node//node/@k)"));
			assertEquals("6", query("count(doc(\"/tree.xml\")//node/self::node)"));
			Config.set(CONFIG_FILE, shipped);
			optimizer("SystemR", "SJOIN_FUSION");
			assertEquals("5", query("count(doc(\"/tree.xml\")//node//node)"));
			assertEquals("2", query("count(doc(\"/tree.xml\")//node//text())"));
			Config.set(CONFIG_FILE, shipped);
			optimizer("SystemR", "SJOIN_CASCADE_TO_INDEX_ACCESS");
			assertEquals("<name>Ann</name><name>Bo</name>", query("doc(\"/ages.xml\")//person[age > 30]/name"));
		} finally {
			Config.set(CONFIG_FILE, shipped);
		}
	}

	/** A value merge join (an ordering comparison) compares in the written order, also as an existence check. */
	@Test
	public void valueMergeJoinOnAnOrderingComparison() throws Exception {
		put("ages.xml", "<people><age>42</age><age>35</age><min>40</min></people>");
		String shipped = Config.getString(CONFIG_FILE);
		try {
			for (String id : new String[] { "SystemR", "FullEnumerative" }) {
				optimizer(id);
				assertEquals(id, "<age>42</age>", query("for $p in doc(\"/ages.xml\")//age, "
						+ "$m in doc(\"/ages.xml\")//min where $p > $m return $p"));
				assertEquals(id, "<age>35</age><min>40</min>", query("for $p in doc(\"/ages.xml\")//age, "
						+ "$m in doc(\"/ages.xml\")//min where $m > $p return ($p, $m)"));
			}
		} finally {
			Config.set(CONFIG_FILE, shipped);
		}
	}
}
