/*
 * Builds a sequence from two driver nodes that have no connection, an attribute and a text node.
 * It then checks how each item prints and which type it reports: the attribute prints as
 * name="value", the text node as its bare value, typed as a string.
 */
package xtc.driver.xquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import xtc.driver.XTCnode;
import xtc.driver.dom.Node;

/**
 * A sequence built from a node collection, as the driver's XQuery API hands it out.
 */
public class XQuerySequenceTest {

	@Test
	public void itemsOfANodeCollectionHaveATypeAndAString() throws Exception {
		Sequence seq = new SequenceImpl(SequenceType.ITEMTYPE_TYPED_ITEM,
				Arrays.asList(new XTCnode(null, Node.NODETYPE_ATTRIBUTE, "7", "id"),
						new XTCnode(null, Node.NODETYPE_TEXT, "Dune", null)));
		assertEquals("id=\"7\"", seq.getItem(0).getAsString());
		assertTrue(seq.getItem(0).instanceOf(ItemType.NODETYPE_ATTRIBUTE));
		assertEquals("Dune", seq.getItem(1).getAsString());
		assertTrue(seq.getItem(1).instanceOf(ItemType.ANY_ATOMIC_TYPE_STRING));
	}
}
