/*
 * Runs every test twice through Parameterized, once on the full store and once on the elementless
 * store, each with its own StoreFixture and a transaction begun in setUp. Documents are stored
 * through the fixture and reached through their RecordLocator. They are checked by navigating
 * TXNode methods, by looking up DeweyIDs, and by comparing StoreFixture.print output with the
 * expected markup.
 */
package xtc.server.accessSvc.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import xtc.driver.DocID;
import xtc.server.accessSvc.StoreFixture;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.DocumentParser;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;

/**
 * A document parsed and stored as records (in the full and in the elementless store), read back
 * node by node and printed, found by DeweyID, changed and rolled back.
 */
@RunWith(Parameterized.class)
public class DocumentStoreTest {

	@Parameters(name = "elementless={0}")
	public static Collection<Object[]> stores() {
		return Arrays.asList(new Object[][] { { false }, { true } });
	}

	/**
	 * Holds an XML declaration, a comment before the root, entities in text and in an attribute,
	 * CDATA, a processing instruction and trailing whitespace, so printing covers each kind of
	 * node.
	 */
	private static final String DOCUMENT = "<?xml version='1.0'?><!-- prolog --><shop><!--items-->"
			+ "<item id=\"1\" tag=\"a&quot;b\"><name>Pen &amp; ink</name><price>2.50</price><![CDATA[<raw>]]></item>"
			+ "<?check stock?><item id=\"2\"><name>Ruler</name><price>1</price></item><empty/>  </shop>";

	/**
	 * The declaration and the comment before shop are not printed. The CDATA content comes back as
	 * escaped text, and the whitespace before the end tag of shop is kept.
	 */
	private static final String PRINTED = "<shop><!--items--><item id=\"1\" tag=\"a&quot;b\"><name>Pen &amp; ink</name>"
			+ "<price>2.50</price>&lt;raw&gt;</item><?check stock?><item id=\"2\"><name>Ruler</name><price>1</price>"
			+ "</item><empty/>  </shop>";

	private final boolean elementless;
	private StoreFixture fixture;
	private XTCtransaction transaction;

	/**
	 * JUnit calls this once with each row of stores().
	 */
	public DocumentStoreTest(final boolean elementless) {
		this.elementless = elementless;
	}

	@Before
	public void setUp() throws Exception {
		fixture = new StoreFixture(200, 4096);
		transaction = fixture.begin();
	}

	private RecordLocator<?> store(final String xml) throws DocumentException {
		return fixture.store(transaction, elementless, xml).getSingleLocator();
	}

	@Test
	public void storedDocumentIsPrintedAgain() throws Exception {
		final RecordLocator<?> locator = store(DOCUMENT);
		assertEquals(PRINTED, StoreFixture.print(transaction, locator.getDocumentNode(transaction)));
	}

	@Test
	public void nodesAreNavigatedAndFoundByID() throws Exception {
		final RecordLocator<?> locator = store(DOCUMENT);
		final TXNode<?> root = locator.getRootNode(transaction);
		assertEquals("shop", root.getName(transaction));
		assertTrue(root.isRoot());
		final DocID docID = locator.getID();
		// children: comment 1.3, item 1.5, processing instruction 1.7, item 1.9, empty 1.11, text 1.13
		final TXNode<?> item = root.getNode(transaction, new XTCdeweyID(docID, "1.5"));
		assertEquals("item", item.getName(transaction));
		// Attributes are not counted as children, so the first child of item is name.
		assertEquals("name", item.getFirstChild(transaction).getName(transaction));
		final List<Byte> types = new ArrayList<Byte>();
		final Stream<?> children = root.getChildren(transaction);
		while (children.hasNext())
			types.add(((TXNode<?>) children.next()).getType());
		children.close();
		assertEquals(Arrays.asList(XTCnode.NODETYPE_COMMENT, XTCnode.NODETYPE_ELEMENT, XTCnode.NODETYPE_PROC_INSTR,
				XTCnode.NODETYPE_ELEMENT, XTCnode.NODETYPE_ELEMENT, XTCnode.NODETYPE_TEXT), types);
		assertEquals("a\"b", item.getAttributeValue(transaction, "tag"));
		assertNull(item.getAttributeValue(transaction, "missing"));
		// An element's value joins the text below it, CDATA included and attribute values left
		// out: Pen & ink, then 2.50, then <raw>.
		assertEquals("Pen & ink2.50<raw>", item.getValue(transaction));
		assertEquals("  ", root.getLastChild(transaction).getValue(transaction));
		// The node before the trailing text is the empty element, which has no child.
		assertNull(root.getLastChild(transaction).getPreviousSibling(transaction).getFirstChild(transaction));

		final TXNode<?> price = root.getNode(transaction, new XTCdeweyID(docID, "1.5.5"));
		assertEquals("price", price.getName(transaction));
		assertEquals(item, price.getParent(transaction));
		assertEquals("name", price.getPreviousSibling(transaction).getName(transaction));
		// An attribute has an ID of its own below its element, here id of the item at 1.9, and
		// that element is its parent.
		final TXNode<?> id = root.getNode(transaction, new XTCdeweyID(docID, "1.9.1.3"));
		assertEquals("2", id.getValue(transaction));
		assertEquals("item", id.getParent(transaction).getName(transaction));
		// the element of the second item follows from the ID
		assertEquals(root.getLastChild(transaction).getPreviousSibling(transaction).getPreviousSibling(transaction),
				root.getNode(transaction, new XTCdeweyID(docID, "1.9")));
		try {
			// 1.99 is not stored, so the lookup throws DocumentException instead of returning a
			// node.
			root.getNode(transaction, new XTCdeweyID(docID, "1.99"));
			assertTrue("node found that is not stored", false);
		} catch (final DocumentException expected) {
			// no such node
		}
	}

	@Test
	public void changedDocumentIsPrinted() throws Exception {
		final RecordLocator<?> locator = store("<list><a x=\"1\">A</a><b/><c>C</c></list>");
		final TXNode<?> root = locator.getRootNode(transaction);
		final TXNode<?> a = root.getFirstChild(transaction);
		final TXNode<?> c = root.getLastChild(transaction);
		// y is added and x gets the value 3, and the print lists x before y.
		a.setAttribute(transaction, "y", "2");
		a.setAttribute(transaction, "x", "3");
		a.getFirstChild(transaction).setValue(transaction, "A2");
		c.insertBefore(transaction, XTCnode.NODETYPE_ELEMENT, "between");
		// The second child is now b, because between went in before c, so b is the node deleted.
		root.getFirstChild(transaction).getNextSibling(transaction).delete(transaction);
		// The parsed subtree d becomes the last child; tail then goes right after c, ahead of d.
		root.append(transaction, new DocumentParser("<d k=\"v\"><e>E</e></d>"));
		c.insertAfter(transaction, XTCnode.NODETYPE_TEXT, "tail");
		assertEquals("<list><a x=\"3\" y=\"2\">A2</a><between/><c>C</c>tail<d k=\"v\"><e>E</e></d></list>",
				StoreFixture.print(transaction, root));
		// removeAttribute returns true because x existed, and the last child, d, is then deleted.
		assertTrue(a.removeAttribute(transaction, "x"));
		root.getLastChild(transaction).delete(transaction);
		assertEquals("<list><a y=\"2\">A2</a><between/><c>C</c>tail</list>", StoreFixture.print(transaction, root));
	}

	/** An element with attributes only: its attributes are found and children go after them. */
	@Test
	public void elementWithAttributesOnly() throws Exception {
		final RecordLocator<?> locator = store("<ai id=\"0\"><d n=\"1\"/></ai>");
		final TXNode<?> root = locator.getRootNode(transaction);
		assertEquals("0", root.getAttributeValue(transaction, "id"));
		root.setAttribute(transaction, "id", "5");
		final TXNode<?> d = root.getFirstChild(transaction);
		// Children appended to d follow its attribute n, so its first child is e.
		d.append(transaction, new DocumentParser("<e/>"));
		d.append(transaction, new DocumentParser("<f/>"));
		assertEquals("<ai id=\"5\"><d n=\"1\"><e/><f/></d></ai>", StoreFixture.print(transaction, root));
		assertEquals("e", d.getFirstChild(transaction).getName(transaction));
	}

	@Test
	public void rolledBackChangesAreGone() throws Exception {
		final RecordLocator<?> locator = store("<r><a>1</a></r>");
		// The stored document is committed first, so rolling back t1 has a committed state to
		// return to.
		transaction.commit();
		final XTCtransaction t1 = fixture.begin();
		final TXNode<?> root = locator.getRootNode(t1);
		root.append(t1, XTCnode.NODETYPE_ELEMENT, "b").append(t1, XTCnode.NODETYPE_TEXT, "2");
		root.getFirstChild(t1).delete(t1);
		assertEquals("<r><b>2</b></r>", StoreFixture.print(t1, root));
		// Rollback undoes both the append and the delete, and the new transaction t2 sees the
		// committed document.
		t1.rollback();
		final XTCtransaction t2 = fixture.begin();
		assertEquals("<r><a>1</a></r>", StoreFixture.print(t2, locator.getDocumentNode(t2)));
		t2.commit();
	}

	@Test
	public void collectionHoldsDocuments() throws Exception {
		final RecordCollection<?> collection = fixture.collection(transaction, elementless);
		final List<DocID> ids = new ArrayList<DocID>();
		for (int i = 0; i < 3; i++)
			ids.add(collection.add(transaction, new DocumentParser("<doc n=\"" + i + "\"/>")).getID());
		// Removing the second document leaves the roots of the others, in the order they were
		// added.
		collection.remove(transaction, ids.get(1));
		final Stream<?> roots = collection.getRootNodes(transaction);
		final List<String> printed = new ArrayList<String>();
		while (roots.hasNext())
			printed.add(StoreFixture.print(transaction, (TXNode<?>) roots.next()));
		roots.close();
		assertEquals(Arrays.asList("<doc n=\"0\"/>", "<doc n=\"2\"/>"), printed);
		// A document's locator has an ID of its own, distinct from the collection's.
		assertFalse(collection.getLocator(ids.get(0)).getID().equals(collection.getID()));
	}
}
