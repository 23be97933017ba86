package xtc.server.nodeSvc.parser;

import java.util.ArrayDeque;
import java.util.Deque;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedElementNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Builds a small XML fragment in memory (as constructed nodes), e.g. the materialization of
 * metadata: elements are opened and closed, attributes and content are added to the element
 * opened last.
 */
public class FragmentHelper {

	/**
	 * The transaction used for every append, setAttribute and print on the constructed nodes.
	 */
	private final XTCtransaction transaction;

	/** The elements opened and not closed yet. */
	private final Deque<PalConstructedElementNode> open = new ArrayDeque<PalConstructedElementNode>();

	/** The first element opened. */
	private PalConstructedElementNode root;

	public FragmentHelper(final XTCtransaction transaction) {
		this.transaction = transaction;
	}

	/**
	 * The element opened last is the top of the stack. This throws once every element is closed,
	 * and also after the root itself was closed.
	 */
	private PalConstructedElementNode current() throws DocumentException {
		if (open.isEmpty())
			throw new DocumentException("No element is open.");
		return open.peek();
	}

	/**
	 * Opens a new element (as child of the element opened last). The methods return this helper,
	 * so that calls can be chained.
	 */
	public FragmentHelper openElement(final String name) throws DocumentException {
		// An empty stack with a root already set means the root was closed, so a second top-level
		// element is refused.
		if (open.isEmpty()) {
			if (root != null)
				throw new DocumentException("The fragment has a root element already.");
			root = new PalConstructedElementNode(name);
			open.push(root);
		} else {
			// The appended child is pushed, so later attributes and content go into it until
			// closeElement.
			open.push((PalConstructedElementNode) current().append(transaction, XTCnode.NODETYPE_ELEMENT, name));
		}
		return this;
	}

	/**
	 * Adds an attribute to the element opened last.
	 */
	public FragmentHelper attribute(final String name, final String value) throws DocumentException {
		current().setAttribute(transaction, name, value);
		return this;
	}

	/**
	 * Adds text to the element opened last.
	 */
	public FragmentHelper content(final String text) throws DocumentException {
		current().append(transaction, XTCnode.NODETYPE_TEXT, text);
		return this;
	}

	/**
	 * Adds a copy of the given subtree to the element opened last.
	 */
	public FragmentHelper insert(final PalNode<?> node) throws DocumentException {
		current().append(transaction, node);
		return this;
	}

	/**
	 * Closes the element opened last.
	 */
	public FragmentHelper closeElement() throws DocumentException {
		// This call is only for its check, so an unbalanced close throws a DocumentException and
		// not the NoSuchElementException of pop.
		current();
		open.pop();
		return this;
	}

	/**
	 * @return the root element of the fragment
	 */
	public PalNode<?> getRoot() {
		// Null before the first openElement. It is also returned while elements are still open.
		return root;
	}

	/**
	 * @return the fragment as XML text
	 */
	@Override
	public String toString() {
		if (root == null)
			return "";
		final java.io.StringWriter out = new java.io.StringWriter();
		try {
			xtc.server.nodeSvc.SubtreePrinter.print(transaction, root, new java.io.PrintWriter(out));
		} catch (final DocumentException e) {
			// toString cannot throw a checked exception, so a print failure yields the message
			// text.
			return e.getMessage();
		}
		return out.toString();
	}
}
