package xtc.server.accessSvc.record;

import java.util.ArrayDeque;
import java.util.Deque;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.SubtreeHandler;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;

/**
 * Builds the nodes of a parsed subtree with their DeweyIDs and hands them to listeners (which
 * e.g. store them and update the indexes). The root of the subtree gets the given ID, the
 * children and attributes of an element get the IDs after the last child or attribute built.
 * The subclass decides how a node is built.
 * 
 * @param <E> the kind of node built
 */
public abstract class SubtreeBuilder<E extends TXNode<E>> implements SubtreeHandler {

	/** The node the subtree is inserted under. */
	protected final E subtreeRootParent;

	/** The ID of the root of the subtree. */
	protected final XTCdeweyID subtreeRootDeweyID;

	/**
	 * Never null after construction. A null argument becomes an empty array, so the loops need no
	 * check.
	 */
	protected final SubtreeListener<? super E>[] listeners;

	/**
	 * An element whose end was not read yet, with the IDs of the last child and attribute built.
	 */
	private final class Frame {
		final E node;
		XTCdeweyID lastChild;
		XTCdeweyID lastAttribute;

		Frame(final E node) {
			this.node = node;
		}
	}

	/**
	 * Elements started but not ended. The top frame is the parent of the next node.
	 */
	private final Deque<Frame> open = new ArrayDeque<Frame>();

	/** The last node built on the top level of the subtree. */
	private XTCdeweyID lastTopLevel;

	/** The first node built on the top level (the root of the subtree). */
	private E subtreeRoot;

	/**
	 * @param subtreeRootParent the node the subtree is inserted under
	 * @param subtreeRootDeweyID the ID of the root of the subtree
	 * @param listeners receive the nodes built (may be null: none)
	 */
	@SuppressWarnings("unchecked")
	public SubtreeBuilder(final E subtreeRootParent, final XTCdeweyID subtreeRootDeweyID,
			final SubtreeListener<? super E>[] listeners) throws DocumentException {
		this.subtreeRootParent = subtreeRootParent;
		this.subtreeRootDeweyID = subtreeRootDeweyID;
		this.listeners = (listeners != null) ? listeners : new SubtreeListener[0];
	}

	protected abstract E buildElement(XTCtransaction transaction, E parent, XTCdeweyID deweyID, String name)
			throws DocumentException;

	protected abstract E buildAttribute(XTCtransaction transaction, E parent, XTCdeweyID deweyID, String name,
			String value) throws DocumentException;

	protected abstract E buildText(XTCtransaction transaction, E parent, XTCdeweyID deweyID, String text)
			throws DocumentException;

	protected abstract E buildComment(XTCtransaction transaction, E parent, XTCdeweyID deweyID, String text)
			throws DocumentException;

	protected abstract E buildProcessingInstruction(XTCtransaction transaction, E parent, XTCdeweyID deweyID,
			String text) throws DocumentException;

	/**
	 * @return the root of the subtree built, null if nothing was built yet
	 */
	public E getSubtreeRoot() {
		return subtreeRoot;
	}

	/**
	 * @return the parent of the next node and gives the next node its ID
	 */
	private XTCdeweyID nextChildID() {
		if (open.isEmpty()) {
			// The first top-level node takes subtreeRootDeweyID. Each further one gets an ID after
			// the previous one, with no upper bound.
			lastTopLevel = (lastTopLevel == null) ? subtreeRootDeweyID : XTCdeweyID.newBetween(lastTopLevel, null);
			return lastTopLevel;
		}
		final Frame frame = open.peek();
		// Children and attributes count in separate sequences. The first child gets a new child ID
		// of the element, and later ones follow the last child.
		frame.lastChild = (frame.lastChild == null) ? frame.node.getDeweyID().getNewChildID() : XTCdeweyID.newBetween(
				frame.lastChild, null);
		return frame.lastChild;
	}

	private E parent() {
		return open.isEmpty() ? subtreeRootParent : open.peek().node;
	}

	private void built(final E node) {
		// Only the first node built while no element is open becomes the root. Later top-level
		// siblings and nodes inside elements do not replace it.
		if (open.isEmpty() && subtreeRoot == null)
			subtreeRoot = node;
	}

	@Override
	public void begin(final XTCtransaction transaction) throws DocumentException {
		open.clear();
		// A new parse starts the top-level IDs again at subtreeRootDeweyID.
		lastTopLevel = null;
		for (final SubtreeListener<? super E> listener : listeners) {
			// Each listener gets begin, then beginSubtree. end calls the matching pair in reverse
			// order, so the calls nest.
			listener.begin(transaction);
			listener.beginSubtree(transaction);
		}
	}

	@Override
	public void end(final XTCtransaction transaction) throws DocumentException {
		for (final SubtreeListener<? super E> listener : listeners) {
			listener.endSubtree(transaction);
			listener.end(transaction);
		}
	}

	@Override
	public void fail(final XTCtransaction transaction) throws DocumentException {
		// On failure listeners get only fail, without endSubtree or end.
		for (final SubtreeListener<? super E> listener : listeners)
			listener.fail(transaction);
	}

	@Override
	public void startElement(final XTCtransaction transaction, final String name) throws DocumentException {
		// parent() and nextChildID() read the top frame before the new element is pushed, so its
		// ID comes from its parent and it is not its own parent.
		final E parent = parent();
		final E element = buildElement(transaction, parent, nextChildID(), name);
		built(element);
		// Pushed last, so the following children, attributes and text land under this element.
		open.push(new Frame(element));
		for (final SubtreeListener<? super E> listener : listeners)
			listener.startElement(transaction, element);
	}

	@Override
	public void endElement(final XTCtransaction transaction, final String name) throws DocumentException {
		// The name is used only in the message. The top frame is popped whatever its name.
		if (open.isEmpty())
			throw new DocumentException("End of element %s without start.", name);
		final E element = open.pop().node;
		for (final SubtreeListener<? super E> listener : listeners)
			listener.endElement(transaction, element);
	}

	@Override
	public void attribute(final XTCtransaction transaction, final String name, final String value)
			throws DocumentException {
		// An attribute needs an open element. It takes no child ID and never becomes the subtree
		// root.
		if (open.isEmpty())
			throw new DocumentException("Attribute %s outside of an element.", name);
		final Frame frame = open.peek();
		frame.lastAttribute = (frame.lastAttribute == null) ? frame.node.getDeweyID().getNewAttributeID()
				: XTCdeweyID.newBetween(frame.lastAttribute, null);
		final E attribute = buildAttribute(transaction, frame.node, frame.lastAttribute, name, value);
		for (final SubtreeListener<? super E> listener : listeners)
			listener.attribute(transaction, attribute);
	}

	@Override
	public void text(final XTCtransaction transaction, final String text) throws DocumentException {
		final E parent = parent();
		final E node = buildText(transaction, parent, nextChildID(), text);
		built(node);
		for (final SubtreeListener<? super E> listener : listeners)
			listener.text(transaction, node);
	}

	@Override
	public void comment(final XTCtransaction transaction, final String text) throws DocumentException {
		final E parent = parent();
		final E node = buildComment(transaction, parent, nextChildID(), text);
		built(node);
		for (final SubtreeListener<? super E> listener : listeners)
			listener.comment(transaction, node);
	}

	@Override
	public void processingInstruction(final XTCtransaction transaction, final String text) throws DocumentException {
		final E parent = parent();
		final E node = buildProcessingInstruction(transaction, parent, nextChildID(), text);
		built(node);
		for (final SubtreeListener<? super E> listener : listeners)
			listener.processingInstruction(transaction, node);
	}
}
