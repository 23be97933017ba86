package xtc.server.nodeSvc.parser;

import java.util.ArrayDeque;
import java.util.Deque;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Hands the nodes of a stream in document order (e.g. the subtree of a stored node) to
 * listeners, e.g. to print them or to remove them from the indexes. The end of an element is
 * found from the DeweyIDs: an element ends before the first node that is not in its subtree.
 * Document nodes are skipped.
 * 
 * @param <E> the kind of node
 */
public class StreamSubtreeProcessor<E extends PalNode<?>> {
	private final Stream<? extends E> stream;
	private final SubtreeListener<? super E>[] listeners;

	/**
	 * The listeners array is kept as passed. With no listeners, the stream is still read to the
	 * end and closed.
	 */
	@SafeVarargs
	public StreamSubtreeProcessor(final Stream<? extends E> stream, final SubtreeListener<? super E>... listeners) {
		this.stream = stream;
		this.listeners = listeners;
	}

	/**
	 * Reads the whole stream and closes it.
	 */
	public void process(final XTCtransaction transaction) throws DocumentException {
		final Deque<E> open = new ArrayDeque<E>();
		try {
			// Each listener gets begin and beginSubtree before the next listener gets either.
			for (final SubtreeListener<? super E> listener : listeners) {
				listener.begin(transaction);
				listener.beginSubtree(transaction);
			}
			while (stream.hasNext()) {
				final E node = stream.next();
				final byte type = node.getType();
				if (type == XTCnode.NODETYPE_DOCUMENT)
					continue;
				// An ended element reaches all listeners before the next open element is checked.
				while (!open.isEmpty() && !open.peek().getDeweyID().isAncestorOf(node.getDeweyID())) {
					final E element = open.pop();
					for (final SubtreeListener<? super E> listener : listeners)
						listener.endElement(transaction, element);
				}
				// Every listener sees this node before the next node is read.
				for (final SubtreeListener<? super E> listener : listeners) {
					switch (type) {
					case XTCnode.NODETYPE_ELEMENT:
						listener.startElement(transaction, node);
						break;
					case XTCnode.NODETYPE_ATTRIBUTE:
						listener.attribute(transaction, node);
						break;
					case XTCnode.NODETYPE_TEXT:
						listener.text(transaction, node);
						break;
					case XTCnode.NODETYPE_COMMENT:
						listener.comment(transaction, node);
						break;
					case XTCnode.NODETYPE_PROC_INSTR:
						listener.processingInstruction(transaction, node);
						break;
					// This is thrown from inside the listener loop, so with no listeners an
					// unknown type goes unnoticed.
					default:
						throw new DocumentException("Unknown node type %s.", type);
					}
				}
				// The element is pushed after the start calls, so its endElement comes once a node
				// outside its subtree arrives or the stream ends.
				if (type == XTCnode.NODETYPE_ELEMENT)
					open.push(node);
			}
			while (!open.isEmpty()) {
				final E element = open.pop();
				for (final SubtreeListener<? super E> listener : listeners)
					listener.endElement(transaction, element);
			}
			for (final SubtreeListener<? super E> listener : listeners) {
				listener.endSubtree(transaction);
				listener.end(transaction);
			}
		} catch (final DocumentException e) {
			// fail reaches every listener, including those that already received end when a later
			// listener failed.
			for (final SubtreeListener<? super E> listener : listeners)
				listener.fail(transaction);
			throw e;
		} finally {
			stream.close();
		}
	}
}
