/*
 * Builds element trees in memory with append and setAttribute, then compares their printed XML,
 * string values, parent links and structural predicates. The second test attaches an element to
 * the document node of a ConstructedLocator. That locator then reports the appended copy as the
 * root and resolves Dewey IDs back to node objects.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.values.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.SubtreePrinter;
import xtc.server.nodeSvc.XTCnode;

/**
 * Element constructors build their content by appending nodes: an appended node is copied with
 * its subtree and gets positions below the new parent, so the printed XML, the string value and
 * the structural relations follow the new tree.
 */
public class PalConstructedElementNodeTest {

	/**
	 * Collects SubtreePrinter output in memory so each test can compare whole XML strings.
	 */
	private static String print(PalNode<?> node) throws DocumentException {
		StringWriter out = new StringWriter();
		SubtreePrinter.print(null, node, new PrintWriter(out));
		return out.toString();
	}

	@Test
	public void appendedContentIsCopiedBelowTheParent() throws Exception {
		PalConstructedElementNode inner = new PalConstructedElementNode("b");
		inner.setAttribute(null, "x", "1");
		inner.append(null, XTCnode.NODETYPE_TEXT, "t");

		PalConstructedElementNode outer = new PalConstructedElementNode("a");
		outer.append(null, XTCnode.NODETYPE_TEXT, "s");
		// append returns the copy placed under outer, not inner itself, so the later relation
		// checks run on that return value.
		PalAbstractConstructedNode copy = outer.append(null, inner);
		// Although this attribute is set after the children, it must still print inside the start
		// tag.
		outer.setAttribute(null, new PalConstructedAttributeNode("y", "2"));

		assertEquals("<a y=\"2\">s<b x=\"1\">t</b></a>", print(outer));
		// The string value joins descendant text in document order, 's' plus 't' giving "st". The
		// attribute values x and y are left out.
		assertEquals("st", outer.getValue(null));
		assertTrue(copy != inner && copy.isChildOf(outer) && copy.isFollowingSiblingOf(outer.getFirstChild(null)));
		assertSame(outer, copy.getParent(null));
		assertTrue(copy.getAttribute(null, "x").isAttributeOf(copy));
		assertFalse(inner.isDescendantOf(outer));

		// the original stays as it was
		inner.append(null, XTCnode.NODETYPE_ELEMENT, "c");
		// Appending c to inner after the copy leaves outer's output unchanged, so the copy took no
		// shared children.
		assertEquals("<a y=\"2\">s<b x=\"1\">t</b></a>", print(outer));
	}

	@Test
	public void documentNodeHoldsTheAppendedElements() throws Exception {
		PalAbstractConstructedNode document = new ConstructedLocator().getDocumentNode(null);
		PalConstructedElementNode root = new PalConstructedElementNode("r");
		root.append(null, XTCnode.NODETYPE_ELEMENT, "e");
		document.append(null, root);

		// The root is read from the locator because document.append stored a copy, not root.
		PalAbstractConstructedNode rootCopy = document.getLocator().getRootNode(null);
		assertEquals("r", rootCopy.getName(null));
		assertTrue(document.isDocumentOf(rootCopy) && rootCopy.isRoot());
		assertEquals("<r><e/></r>", print(document));
		// The Dewey ID lookup must return the identical child object, not merely an equal one.
		assertSame(rootCopy.getFirstChild(null), document.getNode(null, rootCopy.getFirstChild(null).getDeweyID()));
	}
}
