/*
 * Builds an ElNode for each parsed node of a subtree, for SubtreeBuilder to hand on to its
 * listeners, and gives each node the path synopsis node of its path. Elements and attributes turn
 * their name into a vocabulary ID through the dictionary and ask the path synopsis for the child
 * of the parent's PCR with that ID and kind. Text, comments and processing instructions reuse the
 * parent's path synopsis node and so share the parent's PCR. The locator, taken from the parent of
 * the subtree root, is given to every node built.
 */
package xtc.server.accessSvc.elementless;

import xtc.server.accessSvc.record.SubtreeBuilder;
import xtc.server.metaData.pathSynopsis.PsNode;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;

/**
 * Builds the nodes of a parsed subtree for the elementless storage: elements and attributes get
 * their path synopsis nodes (added to the synopsis if new), text, comments and processing
 * instructions that of their parent.
 */
class ElSubtreeHandler extends SubtreeBuilder<ElNode> {

	private final ElLocator locator;

	ElSubtreeHandler(final ElNode subtreeRootParent, final XTCdeweyID subtreeRootDeweyID,
			final SubtreeListener<? super ElNode>[] listeners) throws DocumentException {
		super(subtreeRootParent, subtreeRootDeweyID, listeners);
		// Taken from the parent, so every node of the new subtree is tied to the same locator as
		// the node it is inserted under.
		this.locator = subtreeRootParent.getLocator();
	}

	private PsNode child(final XTCtransaction transaction, final ElNode parent, final String name, final byte nodeType)
			throws DocumentException {
		// The same name gets different path synopsis nodes under different parents, because the
		// lookup is keyed by the parent's PCR as well as the vocabulary ID and node kind.
		final int vocID = locator.getDictionary().getVocabularyID(transaction, name);
		return locator.getPathSynopsis().getChild(transaction, parent.getPCR(), vocID, nodeType);
	}

	private PsNode parentPath(final ElNode parent, final byte type) throws DocumentException {
		// A parent without a path synopsis node is treated as the document node, and text,
		// comments and processing instructions are rejected there, with the node type in the
		// message.
		if (parent.getPsNode() == null)
			throw new DocumentException("Nodes of type %s cannot be children of a document.", type);
		return parent.getPsNode();
	}

	@Override
	protected ElNode buildElement(final XTCtransaction transaction, final ElNode parent, final XTCdeweyID deweyID,
			final String name) throws DocumentException {
		// Elements carry no value; their content lives in the records of their descendants.
		return new ElNode(locator, deweyID, XTCnode.NODETYPE_ELEMENT, null, child(transaction, parent, name,
				PathSynopsisMgr.NODETYPE_ELEMENT));
	}

	@Override
	protected ElNode buildAttribute(final XTCtransaction transaction, final ElNode parent, final XTCdeweyID deweyID,
			final String name, final String value) throws DocumentException {
		// An attribute carries its value and gets a path of its own below its element, separate
		// from an element child of the same name.
		return new ElNode(locator, deweyID, XTCnode.NODETYPE_ATTRIBUTE, value, child(transaction, parent, name,
				PathSynopsisMgr.NODETYPE_ATTRIBUTE));
	}

	@Override
	protected ElNode buildText(final XTCtransaction transaction, final ElNode parent, final XTCdeweyID deweyID,
			final String text) throws DocumentException {
		// No name lookup is needed: the text node is stored with its parent element's path.
		return new ElNode(locator, deweyID, XTCnode.NODETYPE_TEXT, text, parentPath(parent, XTCnode.NODETYPE_TEXT));
	}

	@Override
	protected ElNode buildComment(final XTCtransaction transaction, final ElNode parent, final XTCdeweyID deweyID,
			final String text) throws DocumentException {
		return new ElNode(locator, deweyID, XTCnode.NODETYPE_COMMENT, text, parentPath(parent,
				XTCnode.NODETYPE_COMMENT));
	}

	@Override
	protected ElNode buildProcessingInstruction(final XTCtransaction transaction, final ElNode parent,
			final XTCdeweyID deweyID, final String text) throws DocumentException {
		return new ElNode(locator, deweyID, XTCnode.NODETYPE_PROC_INSTR, text, parentPath(parent,
				XTCnode.NODETYPE_PROC_INSTR));
	}
}
