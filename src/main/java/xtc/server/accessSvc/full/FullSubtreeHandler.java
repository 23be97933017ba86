/*
 * Turns each parsed node of a subtree into a FullNode tied to the locator of the subtree root's
 * parent, and the SubtreeBuilder superclass passes these nodes on to its listeners. Elements and
 * attributes look up the vocabulary ID of their name in that locator's dictionary, within the
 * transaction. Text, comment and processing-instruction nodes have no name, so they get -1, the
 * same value the record layout uses for "no name".
 */
package xtc.server.accessSvc.full;

import xtc.server.accessSvc.record.SubtreeBuilder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;

/**
 * Builds the nodes of a parsed subtree for the full storage (names get their vocabulary IDs);
 * the listeners store them.
 */
class FullSubtreeHandler extends SubtreeBuilder<FullNode> {

	/**
	 * Read once from the parent in the constructor, so every node this handler builds belongs to
	 * the same document as the subtree root's parent.
	 */
	private final FullLocator locator;

	FullSubtreeHandler(final XTCtransaction transaction, final FullNode subtreeRootParent,
			final XTCdeweyID subtreeRootDeweyID, final SubtreeListener<? super FullNode>[] listeners)
			throws DocumentException {
		super(subtreeRootParent, subtreeRootDeweyID, listeners);
		// The parent must not be null, because its locator is read here after the superclass
		// constructor has run.
		this.locator = subtreeRootParent.getLocator();
	}

	@Override
	protected FullNode buildElement(final XTCtransaction transaction, final FullNode parent,
			final XTCdeweyID deweyID, final String name) throws DocumentException {
		// Each element name is looked up separately within the transaction. The node keeps both
		// the name and its ID, and an element gets a null value.
		final int vocID = locator.getDictionary().getVocabularyID(transaction, name);
		return new FullNode(locator, deweyID, XTCnode.NODETYPE_ELEMENT, name, null, vocID);
	}

	@Override
	protected FullNode buildAttribute(final XTCtransaction transaction, final FullNode parent,
			final XTCdeweyID deweyID, final String name, final String value) throws DocumentException {
		// Attributes follow the same lookup as elements, but they also carry their value.
		final int vocID = locator.getDictionary().getVocabularyID(transaction, name);
		return new FullNode(locator, deweyID, XTCnode.NODETYPE_ATTRIBUTE, name, value, vocID);
	}

	@Override
	protected FullNode buildText(final XTCtransaction transaction, final FullNode parent, final XTCdeweyID deweyID,
			final String text) throws DocumentException {
		// -1 stands for the missing name, the same vocabulary ID a record stores for a node that
		// has none.
		return new FullNode(locator, deweyID, XTCnode.NODETYPE_TEXT, null, text, -1);
	}

	@Override
	protected FullNode buildComment(final XTCtransaction transaction, final FullNode parent,
			final XTCdeweyID deweyID, final String text) throws DocumentException {
		return new FullNode(locator, deweyID, XTCnode.NODETYPE_COMMENT, null, text, -1);
	}

	@Override
	protected FullNode buildProcessingInstruction(final XTCtransaction transaction, final FullNode parent,
			final XTCdeweyID deweyID, final String text) throws DocumentException {
		return new FullNode(locator, deweyID, XTCnode.NODETYPE_PROC_INSTR, null, text, -1);
	}
}
