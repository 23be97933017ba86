package xtc.server.xmlSvc2.optimizer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xtc.driver.PutInfoObject;
import xtc.server.ServerFixture;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.util.Config;
import xtc.server.xmlSvc2.XQueryResult;

/**
 * Every optimizer that the shipped configuration names, selected in turn, plans the queries that
 * the server hands to QueryOptimizer01 over a stored document, and the plans give the right
 * results.
 */
public class OptimizerStrategiesTest {

	private static final String CONFIG_FILE = "xtc.server.xmlSvc.Optimizer.PlanGenerator.configFile";

	private static final String DOCUMENT = "<site><people>"
			+ "<person id=\"p1\"><name>Ann</name><age>31</age></person>"
			+ "<person id=\"p2\"><name>Bob</name><age>25</age></person>"
			+ "<person id=\"p3\"><name>Cid</name><age>47</age></person>"
			+ "</people></site>";

	/**
	 * A rule rather than a class rule: each test gets a fresh server, so the document is put
	 * before every test.
	 */
	@Rule
	public ServerFixture server = new ServerFixture(false);

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private String shippedConfig;

	@Before
	public void putDocument() throws Exception {
		// Saved before any test points CONFIG_FILE at a copy; restored in restoreConfig.
		shippedConfig = Config.getString(CONFIG_FILE);
		XTCtransaction transaction = server.begin();
		PutInfoObject pio = new PutInfoObject("", "/people.xml", PutInfoObject.DOCUMENT_SOURCE.SERVER);
		pio.setStorageMode(PutInfoObject.STORAGE_MODE.ELEMENTLESS);
		server.mdm.putDocument(transaction, pio, new DocumentParser(DOCUMENT));
		transaction.commit();
	}

	@After
	public void restoreConfig() {
		Config.set(CONFIG_FILE, shippedConfig);
	}

	private String shipped() throws IOException {
		return new String(Files.readAllBytes(new File(shippedConfig).toPath()), StandardCharsets.UTF_8);
	}

	/** Selects the optimizer in a copy of the (edited) configuration xml. */
	private void select(String optimizer, String xml) throws IOException {
		File copy = temp.newFile(optimizer + ".xml");
		// Only the selected-optimizer attribute changes; edits already in xml are kept.
		Files.write(copy.toPath(), xml.replaceFirst("<optimizerConfigurations optimizer=\"\\w+\"",
				"<optimizerConfigurations optimizer=\"" + optimizer + "\"").getBytes(StandardCharsets.UTF_8));
		Config.set(CONFIG_FILE, copy.getPath());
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
	public void everyConfiguredOptimizerPlansTheQueries() throws Exception {
		String xml = shipped();
		// Finds every optimizer id in file order, and each one is selected in turn.
		Matcher optimizers = Pattern.compile("<optimizer id=\"(\\w+)\"").matcher(xml);
		int count = 0;
		while (optimizers.find()) {
			String id = optimizers.group(1);
			select(id, xml);
			assertEquals(id, "<name>Ann</name><name>Bob</name><name>Cid</name>",
					query("doc(\"/people.xml\")/site/people/person/name"));
			assertEquals(id, "<name>Ann</name><name>Cid</name>",
					query("for $p in doc(\"/people.xml\")//person where $p/age > 30 return $p/name"));
			count++;
		}
		// Fails if the file gains or loses an optimizer, or if the pattern stops matching one.
		assertEquals(6, count);
	}

	/** Simulated annealing with a fractional equilibrium factor ends its local steps. */
	@Test(timeout = 30000)
	public void simulatedAnnealingWithAFractionalFactorEnds() throws Exception {
		// replace changes nothing unless the shipped text is exactly value="2". The query would
		// then run with the shipped factor.
		select("SimulatedAnnealing", shipped().replace("\"saEquilibriumFactor\" value=\"2\"",
				"\"saEquilibriumFactor\" value=\"1.5\""));
		assertEquals("<name>Ann</name><name>Bob</name><name>Cid</name>",
				query("doc(\"/people.xml\")/site/people/person/name"));
	}

	/**
	 * With the join commutativity rule, System R plans joins with swapped inputs for these
	 * predicate queries; the swapped joins return the side and the tuples the query asks for.
	 */
	@Test
	public void swappedJoinsGiveTheRightResults() throws Exception {
		// $1 keeps System R's opening tag, whatever its other attributes, and puts the rule right
		// after it.
		select("SystemR", shipped().replaceFirst("(<optimizer id=\"SystemR\"[^>]*>)",
				"$1<rewriterules><rule ref=\"SJOIN_COMMUTATIVITY\"/></rewriterules>"));
		assertEquals("<person id=\"p2\"><name>Bob</name><age>25</age></person>",
				query("doc(\"/people.xml\")//person[name = \"Bob\"]"));
		assertEquals("<name>Ann</name><name>Cid</name>", query("doc(\"/people.xml\")//person[age > 30]/name"));
		assertEquals("<name>Ann</name><name>Cid</name>",
				query("for $p in doc(\"/people.xml\")//person where $p/age > 30 return $p/name"));
	}

	/**
	 * A descendant step navigated from each context node (System R chooses the navigational join
	 * here) finds the descendants of that node only.
	 */
	@Test
	public void descendantStepsStartAtTheirContextNode() throws Exception {
		// Each person holds one age, so every count is 1. A step started from the document would
		// count 3 each time.
		assertEquals("111", query("for $p in doc(\"/people.xml\")//people//person return count($p//age)"));
	}
}
