/*
 * Stores small XML documents through a StoreFixture, defines an index on each by a textual
 * definition, and checks what the controller's open methods return before and after nodes are
 * appended, deleted or given new values. Each test uses the one transaction begun in setUp for
 * storing, indexing, changing and reading. Results are compared either as DeweyID divisions or as
 * node values. In the divisions the root element is 1 and its children are 1.3, 1.5 and so on.
 */
package xtc.server.accessSvc.idxMgr;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.StoreFixture;
import xtc.server.accessSvc.record.RecordCollection;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Each kind of index built from a stored document, searched, and kept up to date when nodes
 * change: element and content indexes (full and elementless store), path and CAS indexes
 * (elementless store).
 */
public class IndexKindsTest {

	private StoreFixture fixture;
	private XTCtransaction transaction;

	@Before
	public void setUp() throws Exception {
		fixture = new StoreFixture(200, 4096);
		transaction = fixture.begin();
	}

	/** The IDs (without document) of the nodes of the stream, or their values. */
	private static List<String> ids(final Stream<?> stream) throws DocumentException {
		// Cuts the string form of each ID after its first colon and keeps only the divisions, so
		// the expected lists need not name the document.
		final List<String> ids = new ArrayList<String>();
		while (stream.hasNext()) {
			final XTCdeweyID id = ((PalNode<?>) stream.next()).getDeweyID();
			ids.add(id.toString().substring(id.toString().indexOf(':') + 1));
		}
		stream.close();
		return ids;
	}

	private List<String> values(final Stream<?> stream) throws DocumentException {
		final List<String> values = new ArrayList<String>();
		// Values are those of the nodes the index yields, read in the test's transaction; a Double
		// index gives 4.0 for the stored text 4.
		while (stream.hasNext())
			values.add(((PalNode<?>) stream.next()).getValue(transaction));
		stream.close();
		return values;
	}

	private TXNode<?> node(final RecordCollection<?> collection, final String id) throws DocumentException {
		return collection.getSingleLocator().getDocumentNode(transaction).getNode(transaction,
				new XTCdeweyID(collection.getSingleLocator().getID(), id));
	}

	private XTCdeweyID id(final RecordCollection<?> collection, final String id) throws DocumentException {
		return new XTCdeweyID(collection.getSingleLocator().getID(), id);
	}

	@Test
	public void elementIndex() throws Exception {
		// Both stores run the same checks, each on a document stored anew.
		for (final boolean elementless : new boolean[] { false, true }) {
			final RecordCollection<?> collection = fixture.store(transaction, elementless,
					"<r><a/><b><a x=\"1\"/></b><a>t</a><c/></r>");
			final IndexController<?> controller = collection.getIndexController();
			// The a elements sit at 1.3, at 1.5.3 inside b, and at 1.7. The definition excludes c
			// at 1.9, so its search yields nothing.
			final int idx = controller.createIndex(transaction, "create element index (excluding c)").getID();
			final int a = fixture.dictionary.getVocabularyID(transaction, "a");
			final int c = fixture.dictionary.getVocabularyID(transaction, "c");
			assertEquals(Arrays.asList("1.3", "1.5.3", "1.7"), ids(controller.openElementIndex(transaction, idx, a,
					null, SearchMode.FIRST)));
			// From 1.5 the search skips 1.3, which comes before it; GREATER from 1.5.3 moves on to
			// 1.7.
			assertEquals(Arrays.asList("1.5.3", "1.7"), ids(controller.openElementIndex(transaction, idx, a, id(
					collection, "1.5"), SearchMode.GREATER_OR_EQUAL)));
			assertEquals(Arrays.asList("1.7"), ids(controller.openElementIndex(transaction, idx, a, id(collection,
					"1.5.3"), SearchMode.GREATER)));
			assertEquals(Arrays.asList(), ids(controller.openElementIndex(transaction, idx, c, null,
					SearchMode.FIRST)));

			// The new a under b takes 1.5.5, after 1.5.3, and the deleted 1.3 must leave the
			// index.
			node(collection, "1.5").append(transaction, XTCnode.NODETYPE_ELEMENT, "a");
			node(collection, "1.3").delete(transaction);
			assertEquals(Arrays.asList("1.5.3", "1.5.5", "1.7"), ids(controller.openElementIndex(transaction, idx, a,
					null, SearchMode.FIRST)));
		}
	}

	@Test
	public void contentIndex() throws Exception {
		for (final boolean elementless : new boolean[] { false, true }) {
			final RecordCollection<?> collection = fixture.store(transaction, elementless,
					"<r><p>5</p><p>12</p><q n=\"9\">7</q><p>3</p></r>");
			final IndexController<?> controller = collection.getIndexController();
			// The integers come from text (5, 12, 7, 3) and from attribute n (9), and they are
			// returned in value order.
			final int idx = controller.createIndex(transaction, "create content index of type Integer").getID();
			assertEquals(Arrays.asList("5", "7", "9"), values(controller.openContentIndex(transaction, idx, 5, 9,
					true, true, SearchMode.GREATER_OR_EQUAL)));
			// With both bounds excluded only 7 remains; bounds of -1 in the next call return all
			// five values.
			assertEquals(Arrays.asList("7"), values(controller.openContentIndex(transaction, idx, 5, 9, false,
					false, SearchMode.FIRST)));
			assertEquals(Arrays.asList("3", "5", "7", "9", "12"), values(controller.openContentIndex(transaction,
					idx, -1, -1, true, true, SearchMode.FIRST)));

			// Text 12 becomes 6, the p holding 3 is deleted and n becomes 8, so the index must
			// hold 5, 6, 7, 8.
			node(collection, "1.5").getFirstChild(transaction).setValue(transaction, "6");
			node(collection, "1.9").delete(transaction);
			node(collection, "1.7").setAttribute(transaction, "n", "8");
			assertEquals(Arrays.asList("5", "6", "7", "8"), values(controller.openContentIndex(transaction, idx, -1,
					-1, true, true, SearchMode.FIRST)));
		}
	}

	@Test
	public void pathIndex() throws Exception {
		for (final String clustering : new String[] { "", " with pcr clustering" }) {
			final RecordCollection<?> collection = fixture.store(transaction, true,
					"<index><path><name>1</name></path><name>2</name><path><x><name>3</name></x><name>4</name></path></index>");
			final IndexController<?> controller = collection.getIndexController();
			final int idx = controller.createIndex(transaction, "create path index paths //index/path/name"
					+ clustering).getID();
			assertEquals(Arrays.asList("1.3.3", "1.7.5"), ids(controller.openPathIndex(transaction, idx, null, null,
					SearchMode.FIRST)));
			// The appended name takes 1.3.5 and matches the path, while 1.7.5 must drop out.
			node(collection, "1.3").append(transaction, XTCnode.NODETYPE_ELEMENT, "name");
			node(collection, "1.7.5").delete(transaction);
			assertEquals(Arrays.asList("1.3.3", "1.3.5"), ids(controller.openPathIndex(transaction, idx, null, null,
					SearchMode.FIRST)));
		}
	}

	@Test
	public void casIndex() throws Exception {
		final RecordCollection<?> collection = fixture.store(transaction, true,
				"<shop><item><price>2.5</price></item><item><price>10</price></item><old><price>1</price></old>"
						+ "<item><price>4</price></item></shop>");
		final IndexController<?> controller = collection.getIndexController();
		// Only prices under item are indexed: 2.5, 10 and 4 at 1.3.3, 1.5.3 and 1.9.3, but not the
		// 1 under old.
		final int idx = controller.createIndex(transaction, "create cas index paths //item/price of type Double")
				.getID();
		// Low 2.5 included and high 10 excluded give 2.5 and 4.0. The next call excludes 2.5 and
		// sets no high bound, giving 4.0 and 10.0.
		assertEquals(Arrays.asList("2.5", "4.0"), values(controller.openCASIndex(transaction, idx, null,
				new PalDouble(2.5), new PalDouble(10), true, false, SearchMode.FIRST)));
		assertEquals(Arrays.asList("4.0", "10.0"), values(controller.openCASIndex(transaction, idx, null,
				new PalDouble(2.5), null, false, true, SearchMode.GREATER_OR_EQUAL)));

		// 2.5 becomes 20, the item holding 4 is deleted and a price of 3 is appended under the
		// second item, so an unbounded search returns 3.0, 10.0, 20.0.
		node(collection, "1.3.3").getFirstChild(transaction).setValue(transaction, "20");
		node(collection, "1.9").delete(transaction);
		node(collection, "1.5").append(transaction, XTCnode.NODETYPE_ELEMENT, "price").append(transaction, XTCnode.NODETYPE_TEXT, "3");
		assertEquals(Arrays.asList("3.0", "10.0", "20.0"), values(controller.openCASIndex(transaction, idx, null,
				null, null, true, true, SearchMode.FIRST)));
	}
}
