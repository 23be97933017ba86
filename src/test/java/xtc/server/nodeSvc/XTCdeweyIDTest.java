/*
 * Tests XTCdeweyID values for document 7, built from dot-separated division strings or from int
 * arrays. One test checks that the bytes from toBytes compare and prefix-match in step with
 * compareTo and isAncestorOrSelfOf. The others check levels, parents, children and attributes, and
 * check that newBetween places an ID strictly between two siblings.
 */
package xtc.server.nodeSvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import xtc.driver.DocID;

public class XTCdeweyIDTest {

	private static final DocID DOC = new DocID(7);

	private static XTCdeweyID id(final String divisions) throws DocumentException {
		return new XTCdeweyID(DOC, divisions);
	}

	/** The byte form orders like the IDs (document order), and an ancestor's bytes are a prefix. */
	@Test
	public void bytesKeepDocumentOrderAndAncestry() throws DocumentException {
		// The fixed seed gives the same 300 IDs in every run; each has 1 to 5 divisions, about one
		// in four drawn from the whole non-negative int range and the rest below 200, so both
		// short and long encodings occur.
		final Random random = new Random(4711);
		final List<XTCdeweyID> ids = new ArrayList<XTCdeweyID>();
		for (int i = 0; i < 300; i++) {
			final int[] divisions = new int[1 + random.nextInt(5)];
			for (int d = 0; d < divisions.length; d++)
				divisions[d] = (random.nextInt(4) == 0) ? random.nextInt(Integer.MAX_VALUE) : random.nextInt(200);
			ids.add(new XTCdeweyID(DOC, divisions));
		}
		for (final XTCdeweyID a : ids) {
			// Each ID must decode from its own bytes to an equal ID.
			assertEquals(a, new XTCdeweyID(DOC, a.toBytes()));
			for (final XTCdeweyID b : ids) {
				// For all 300 × 300 = 90,000 ordered pairs, the sign of the byte comparison must
				// match compareTo, and a zero prefix comparison must occur exactly when a is
				// ancestor or self of b.
				assertEquals(Integer.signum(a.compareTo(b)), Integer.signum(XTCdeweyID.compare(a.toBytes(), b.toBytes())));
				assertEquals(a.isAncestorOrSelfOf(b), XTCdeweyID.compareAsPrefix(a.toBytes(), b.toBytes()) == 0);
			}
		}
	}

	@Test
	public void levelsAndParents() throws DocumentException {
		// The root sits at level 0 without a parent, and its first new child is 1.3.
		final XTCdeweyID root = XTCdeweyID.newRootID(DOC);
		assertEquals(0, root.getLevel());
		assertNull(root.getParentDeweyID());
		assertEquals(id("1.3"), root.getNewChildID());
		// An ID built with null divisions and 0 yields the root as its new child.
		assertEquals(root, new XTCdeweyID(DOC, null, 0).getNewChildID());
		// an even division keeps the level
		assertEquals(2, id("1.4.3.5").getLevel());
		assertEquals(id("1.4.3"), id("1.4.3.5").getParentDeweyID());
		// attributes: below the attribute root, their parent is the element, also for the root
		assertEquals(id("1.3.1.3"), id("1.3").getNewAttributeID());
		assertTrue(id("1.1.3").isAttributeOf(root));
		assertEquals(root, id("1.1.3").getParentDeweyID());
		assertTrue(id("1.3.1.5").isChildOf(id("1.3")));
		// Both lie below 1.3, but one is an attribute and one a child, so they are not siblings.
		assertFalse(id("1.3.1.5").isSiblingOf(id("1.3.3")));
		assertTrue(id("1.3.1.5").isSiblingOf(id("1.3.1.3")));
		// Level 2 counted from the root at 0 gives 1.3.5.
		assertEquals(id("1.3.5"), id("1.3.5.7.3").getAncestorDeweyID(2));
	}

	/** New IDs fall between their neighbours and stay siblings of them. */
	@Test
	public void newIDsBetweenSiblings() throws DocumentException {
		final String[][] cases = { { "1.3.3", null }, { "1.3.3", "1.3.5" }, { "1.3.3", "1.3.4.3" },
				{ "1.3.4.3", "1.3.5" }, { null, "1.3.3" }, { null, "1.3.2.3" }, { "1.3.1.3", null },
				{ "1.3.7", "1.3.13" } };
		for (final String[] c : cases) {
			final XTCdeweyID left = (c[0] != null) ? id(c[0]) : null;
			final XTCdeweyID right = (c[1] != null) ? id(c[1]) : null;
			final XTCdeweyID between = XTCdeweyID.newBetween(left, right);
			// The sibling check uses whichever neighbour is given.
			final XTCdeweyID sibling = (left != null) ? left : right;
			assertTrue(between + " sibling of " + sibling, between.isSiblingOf(sibling));
			if (left != null)
				assertTrue(between + " after " + left, left.compareTo(between) < 0);
			if (right != null)
				assertTrue(between + " before " + right, between.compareTo(right) < 0);
			if (left == null)
				assertTrue(between + " after the attributes", id("1.3.1.9").compareTo(between) < 0);
		}
	}
}
