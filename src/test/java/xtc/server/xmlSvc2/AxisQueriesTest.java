package xtc.server.xmlSvc2;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import xtc.driver.PutInfoObject;
import xtc.server.ServerFixture;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.taSvc.XTCtransaction;

/**
 * Path steps on the axes that System R (the shipped optimizer configuration) plans with a
 * navigational join (parent, ancestor, ancestor-or-self, the sibling axes, following, preceding,
 * self) or with a stack tree join on swapped inputs (ancestor-or-self::*) over stored documents:
 * each step returns its nodes once and in document order, as XQuery says.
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

	@Test
	public void selfStepsTestTheContextNode() throws Exception {
		assertEquals("", query("doc(\"/groups.xml\")//person/self::group"));
		assertEquals("4", query("count(doc(\"/groups.xml\")//group/self::group)"));
		assertEquals("4", query("count(doc(\"/groups.xml\")//group[self::group])"));
	}
}
