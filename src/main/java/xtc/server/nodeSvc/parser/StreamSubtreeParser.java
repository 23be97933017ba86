package xtc.server.nodeSvc.parser;

import java.util.ArrayDeque;
import java.util.Deque;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Parses a stream of nodes in document order (e.g. the subtree of a stored node) so that the
 * nodes can be stored again (copied). The end of an element is found from the DeweyIDs: an
 * element ends before the first node that is not in its subtree. Document nodes are skipped.
 */
public class StreamSubtreeParser implements SubtreeParser {
	private final Stream<? extends PalNode<?>> stream;

	public StreamSubtreeParser(final Stream<? extends PalNode<?>> stream) {
		this.stream = stream;
	}

	@Override
	public void parse(final XTCtransaction transaction, final SubtreeHandler handler) throws DocumentException {
		// The open elements, innermost on top. Each one is an ancestor of the next node read.
		final Deque<PalNode<?>> open = new ArrayDeque<PalNode<?>>();
		try {
			handler.begin(transaction);
			while (stream.hasNext()) {
				final PalNode<?> node = stream.next();
				final byte type = node.getType();
				// Document nodes cause no events and never enter the stack.
				if (type == XTCnode.NODETYPE_DOCUMENT)
					continue;
				// Every open element that is not an ancestor of this node has ended. With open
				// elements A and its child B, a following sibling of A ends B first, then A.
				while (!open.isEmpty() && !open.peek().getDeweyID().isAncestorOf(node.getDeweyID())) {
					handler.endElement(transaction, open.pop().getName(transaction));
				}
				switch (type) {
				case XTCnode.NODETYPE_ELEMENT:
					handler.startElement(transaction, node.getName(transaction));
					open.push(node);
					break;
				case XTCnode.NODETYPE_ATTRIBUTE:
					handler.attribute(transaction, node.getName(transaction), node.getValue(transaction));
					break;
				case XTCnode.NODETYPE_TEXT:
					handler.text(transaction, node.getValue(transaction));
					break;
				case XTCnode.NODETYPE_COMMENT:
					handler.comment(transaction, node.getValue(transaction));
					break;
				case XTCnode.NODETYPE_PROC_INSTR:
					handler.processingInstruction(transaction, node.getValue(transaction));
					break;
				default:
					throw new DocumentException("Unknown node type %s.", type);
				}
			}
			// Elements still open when the stream ends are closed innermost first.
			while (!open.isEmpty()) {
				handler.endElement(transaction, open.pop().getName(transaction));
			}
			handler.end(transaction);
		} catch (final DocumentException e) {
			// Only a DocumentException leads to fail, and end is then never called. The exception
			// is passed on unchanged.
			handler.fail(transaction);
			throw e;
		} finally {
			// Closes the stream on success and on any exception.
			stream.close();
		}
	}
}
