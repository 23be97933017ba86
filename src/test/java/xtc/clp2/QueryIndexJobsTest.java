package xtc.clp2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.clp2.command.CommandUtil;
import xtc.driver.InfoObject;
import xtc.driver.XTCconnection;
import xtc.driver.XTCexception;
import xtc.driver.XTCxqueryResult;
import xtc.server.ServerFixture;
import xtc.server.util.Config;
import xtc.server.xmlSvc.external.QueryPlans;

/**
 * The query and index jobs of the command line client against a started server: a line that is
 * no command goes to the server whole as a query (as Clp sends it), a command line is split at
 * white space into the command and its parameters.
 */
public class QueryIndexJobsTest {

	@ClassRule
	public static final ServerFixture server = new ServerFixture();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String CONFIG_FILE = "xtc.server.xmlSvc.Optimizer.PlanGenerator.configFile";

	private static final String PEOPLE = "<site><people>"
			+ "<person id=\"p1\" sex=\"f\"><name>Ann</name><age>25</age><city>Rome</city></person>"
			+ "<person id=\"p2\" sex=\"m\"><name>Bob</name><age>42</age><city>Oslo</city></person>"
			+ "<person id=\"p3\" sex=\"f\"><name>Eve</name><age>35</age><city>Rome</city></person>"
			+ "</people></site>";

	private CommandUtil clp;

	@Before
	public void connect() throws Exception {
		clp = ServerFixture.client(folder.getRoot(), server.rmiPort);
	}

	private String run(String line) throws Exception {
		return ServerFixture.run(clp, line);
	}

	/** Runs a query line as Clp sends it (whole, as the parameter of XQuery). */
	private String query(String line) throws Exception {
		return clp.execute("XQuery", line).getStringResult();
	}

	/** Stores the people document under the given name (a fresh one per test), in the given mode. */
	private void put(String name, String mode) throws Exception {
		File file = new File(folder.getRoot(), "people.xml");
		Files.write(file.toPath(), PEOPLE.getBytes("UTF-8"));
		assertTrue(run("put " + file.getAbsolutePath() + mode + " as " + name).contains("successfully stored"));
	}

	private void put(String name) throws Exception {
		put(name, "");
	}

	private String plans(String query) throws Exception {
		XTCconnection connection = server.connect();
		try {
			StringBuilder plans = new StringBuilder();
			for (InfoObject info : connection.executeXQuery(query, XTCxqueryResult.ResultType.STRING, true)
					.getInfoObjects()) {
				if (info instanceof QueryPlans) {
					plans.append(((QueryPlans) info).getPlans());
				}
			}
			return plans.toString();
		} finally {
			connection.close();
		}
	}

	private static String indexID(String listing, String type) {
		Matcher matcher = Pattern.compile("<index type=\"" + type + "\"[^>]* id=\"(\\d+)\"").matcher(listing);
		assertTrue(listing, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void pathsAndPredicates() throws Exception {
		put("paths.xml");
		assertEquals("<name>Ann</name><name>Bob</name><name>Eve</name>",
				query("doc(\"/paths.xml\")/site/people/person/name"));
		assertEquals("<name>Bob</name><name>Eve</name>", query("doc(\"/paths.xml\")//person[age > 30]/name"));
		assertEquals("<name>Ann</name><name>Eve</name>", query("doc(\"/paths.xml\")//person[@sex = \"f\"]/name"));
		assertEquals("3\n", query("count(doc(\"/paths.xml\")//@id)"));
	}

	@Test
	public void flworWithWhereAndOrderBy() throws Exception {
		put("flwor.xml");
		assertEquals("<name>Eve</name><name>Bob</name>", query("for $p in doc(\"/flwor.xml\")//person "
				+ "where $p/age > 30 order by $p/name descending return $p/name"));
	}

	/** Let clauses, and predicates that compare with a variable of an enclosing clause. */
	@Test
	public void flworBindingsAndOuterVariables() throws Exception {
		put("bind.xml");
		assertEquals("<name>Ann</name><name>Bob</name><name>Eve</name>",
				query("for $p in doc(\"/bind.xml\")//person let $n := $p/name return $n"));
		assertEquals("<name>Bob</name><name>Eve</name>",
				query("for $p in doc(\"/bind.xml\")//person let $a := $p/age where $a > 30 return $p/name"));
		assertEquals("2\n1\n", query("for $c in (\"Rome\", \"Oslo\") return count(doc(\"/bind.xml\")//person[city = $c])"));
		assertEquals("2\n3\n", query("for $i in (1, 2, 3), $j in (2, 3, 4) where $i = $j return $i"));
	}

	/** Every optimizer of the shipped configuration, selected in turn, answers attribute steps. */
	@Test
	public void attributeStepsWithEveryOptimizer() throws Exception {
		put("optimizers.xml");
		String shipped = Config.getString(CONFIG_FILE);
		String xml = new String(Files.readAllBytes(new File(shipped).toPath()), "UTF-8");
		Matcher optimizers = Pattern.compile("<optimizer id=\"(\\w+)\"").matcher(xml);
		try {
			while (optimizers.find()) {
				File copy = folder.newFile(optimizers.group(1) + ".xml");
				Files.write(copy.toPath(), xml.replaceFirst("optimizer=\"\\w+\"", "optimizer=\"" + optimizers.group(1) + "\"")
						.getBytes("UTF-8"));
				Config.set(CONFIG_FILE, copy.getPath());
				assertEquals(optimizers.group(1), "<name>Ann</name><name>Eve</name>",
						query("doc(\"/optimizers.xml\")//person[@sex = \"f\"]/name"));
			}
		} finally {
			Config.set(CONFIG_FILE, shipped);
		}
	}

	/** A query asked for a node result gives the node it selects. */
	@Test
	public void nodeResultOfAQuery() throws Exception {
		put("node.xml");
		XTCconnection connection = server.connect();
		try {
			assertEquals("person", connection.executeXQuery("doc(\"/node.xml\")//person[name = \"Bob\"]",
					XTCxqueryResult.ResultType.NODE, false).getNodeResult().getName());
		} finally {
			connection.close();
		}
	}

	@Test
	public void elementConstruction() throws Exception {
		put("construct.xml");
		assertEquals("<list><item id=\"p1\">Ann</item><item id=\"p2\">Bob</item><item id=\"p3\">Eve</item></list>",
				query("<list>{for $p in doc(\"/construct.xml\")//person "
						+ "return <item id=\"{data($p/@id)}\">{$p/name/text()}</item>}</list>"));
	}

	@Test
	public void aggregateFunctions() throws Exception {
		put("aggregate.xml");
		assertEquals("3\n", query("count(doc(\"/aggregate.xml\")//person)"));
		assertEquals("102.0\n", query("sum(doc(\"/aggregate.xml\")//age)"));
		assertEquals("42\n", query("max(doc(\"/aggregate.xml\")//age)"));
		assertEquals("25\n", query("min(doc(\"/aggregate.xml\")//age)"));
	}

	@Test
	public void queryWithSyntaxErrorIsRejected() throws Exception {
		try {
			query("doc(\"/nothing.xml\")//person[");
			fail("the query was accepted");
		} catch (CLPexception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("An error occured while executing the XQuery statement"));
		}
		// the server names the cause (the client shows only the line above)
		XTCconnection connection = server.connect();
		try {
			connection.executeXQuery("for $p in doc(\"/nothing.xml\")//person return", XTCxqueryResult.ResultType.STRING,
					false);
			fail("the query was accepted");
		} catch (XTCexception e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("XQueryException: XQuery syntax error"));
		} finally {
			connection.close();
		}
	}

	/** Each kind of index is created, listed, serves a query with the right result and is deleted. */
	@Test
	public void createListAndDeleteIndexes() throws Exception {
		put("indexed.xml");
		assertEquals("Indexes successfully created.", run("on indexed.xml CREATE ELEMENT INDEX"));
		assertEquals("Indexes successfully created.", run("on indexed.xml CREATE PATH INDEX PATHS //person/name"));
		assertEquals("Indexes successfully created.", run("on indexed.xml CREATE CONTENT INDEX"));
		assertEquals("Indexes successfully created.", run("on indexed.xml CREATE CAS INDEX PATHS //age OF TYPE integer"));
		String listing = run("listindex indexed.xml");
		assertTrue(listing, listing.contains("<path>//age</path>") && listing.contains("minKey=\"25\" maxKey=\"42\""));

		assertEquals("3\n", query("count(doc(\"/indexed.xml\")//person)"));
		assertTrue(plans("count(doc(\"/indexed.xml\")//person)").contains("Element Index Scan"));
		assertEquals("<name>Bob</name>", query("doc(\"/indexed.xml\")//person[@id = \"p2\"]/name"));
		assertTrue(plans("doc(\"/indexed.xml\")//person[@id = \"p2\"]/name").contains("Content Idx Scan"));
		assertEquals("<name>Eve</name>", query("doc(\"/indexed.xml\")//person[age = 35]/name"));
		assertTrue(plans("doc(\"/indexed.xml\")//person[age = 35]/name").contains("CAS Idx Scan"));
		// 30.5 is no key of the integer index, != bounds no key range: the comparisons still filter
		assertEquals("<name>Bob</name><name>Eve</name>", query("doc(\"/indexed.xml\")//person[age > 30.5]/name"));
		assertEquals("<name>Ann</name><name>Eve</name>", query("doc(\"/indexed.xml\")//person[age != 42]/name"));

		for (String type : new String[] { "ELEMENT", "PATH", "CONTENT", "CAS" }) {
			assertEquals("Index successfully deleted", run("deleteindex indexed.xml " + indexID(listing, type)));
		}
		assertEquals("", run("listindex indexed.xml"));
		assertEquals("<name>Bob</name>", query("doc(\"/indexed.xml\")//person[@id = \"p2\"]/name"));
	}

	/** A following-sibling step is no attribute step: a path index on attributes of its name does not serve it. */
	@Test
	public void siblingStepBesideAttributeIndexOfTheSameName() throws Exception {
		File file = new File(folder.getRoot(), "sib.xml");
		Files.write(file.toPath(), "<r><a name=\"n\"/><name>y</name></r>".getBytes("UTF-8"));
		assertTrue(run("put " + file.getAbsolutePath() + " as sib.xml").contains("successfully stored"));
		assertEquals("Indexes successfully created.", run("on sib.xml CREATE PATH INDEX PATHS //a//@name"));
		assertEquals("<name>y</name>", query("doc(\"/sib.xml\")//a/following-sibling::name"));
	}

	/** The content index of a document in full storage serves attribute predicates too. */
	@Test
	public void contentIndexOnFullStorage() throws Exception {
		put("full.xml", " FULL");
		assertEquals("Indexes successfully created.", run("on full.xml CREATE CONTENT INDEX"));
		assertTrue(plans("doc(\"/full.xml\")//person[@id = \"p2\"]/name").contains("Content Idx Scan"));
		assertEquals("<name>Bob</name>", query("doc(\"/full.xml\")//person[@id = \"p2\"]/name"));
	}

	/**
	 * Over an element index, a preceding-sibling step passes the same-named descendants of earlier
	 * siblings, and a following step those of its context node.
	 */
	@Test
	public void siblingAndFollowingStepsOverElementIndex() throws Exception {
		File file = folder.newFile("sibling.xml");
		Files.write(file.toPath(), "<r><p><b>1</b><c><b>x</b></c><b>2</b><a/></p></r>".getBytes("UTF-8"));
		assertTrue(run("put " + file.getAbsolutePath() + " as sibling.xml").contains("successfully stored"));
		assertEquals("Indexes successfully created.", run("on sibling.xml CREATE ELEMENT INDEX"));
		assertEquals("<b>1</b><b>2</b>", query("doc(\"/sibling.xml\")//a/preceding-sibling::b"));
		assertEquals("<b>2</b>", query("doc(\"/sibling.xml\")//c/following::b"));
	}

	@Test
	public void indexDefinitionFileOverSeveralLines() throws Exception {
		put("fromfile.xml");
		File definition = new File(folder.getRoot(), "idx.def");
		Files.write(definition.toPath(), "CREATE PATH INDEX\nPATHS //person/name\n".getBytes("UTF-8"));
		assertEquals("Indexes successfully created.", run("on fromfile.xml CREATE INDEXES FROM " + definition));
		assertTrue(run("listindex fromfile.xml").contains("<path>//person/name</path>"));
	}

	@Test
	public void indexCommandsWithMissingOrWrongArguments() throws Exception {
		put("wrong.xml");
		assertTrue(run("on wrong.xml").startsWith("ON <doc/dir/coll>"));
		assertEquals("DELETEINDEX <document> <indexID>", run("deleteindex wrong.xml"));
		assertTrue(run("on wrong.xml CREATE FOO INDEX").contains("Invalid index definition"));
		try {
			run("deleteindex wrong.xml 99999");
			fail("an unknown index was deleted");
		} catch (CLPexception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Index 99999 for document '/wrong.xml' not found."));
		}
	}

	@Test
	public void autoIndexModes() throws Exception {
		put("auto.xml");
		try {
			for (String mode : new String[] { "manual", "eager", "lazy", "scheduled", "none" }) {
				assertEquals("Autonomous indexing mode changed to " + mode.toUpperCase(), run("autoindexmode " + mode));
				assertEquals("<name>Bob</name><name>Eve</name>", query("doc(\"/auto.xml\")//person[age > 30]/name"));
			}
			assertTrue(run("autoindexmode").endsWith("Current mode:NONE"));
		} finally {
			run("autoindexmode none");
		}
	}
}
