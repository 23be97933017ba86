/*
 * Turns each SubtreeListener callback into one trace-level log line that names the event, the node
 * for node callbacks, and the ID of the transaction. Every callback funnels into one of the two
 * private trace helpers, and the class holds no state besides its static logger. It therefore has
 * no effect on the subtree it follows, and it can run in a processor next to other listeners
 * without changing what they see.
 */
package xtc.server.accessSvc.record;

import org.apache.log4j.Logger;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Logs every node it receives (at trace level), so that the storing and removing of subtrees can
 * be followed.
 */
public class DebugListener implements SubtreeListener<PalNode<?>> {

	/**
	 * Output is switched on by enabling trace level for this class's logger.
	 */
	private static final Logger log = Logger.getLogger(DebugListener.class);

	/**
	 * The level check comes first, so the String.format call and the node's toString are skipped
	 * whenever tracing is off. A null transaction is logged as null instead of failing on getID.
	 */
	private void trace(final String event, final XTCtransaction transaction, final PalNode<?> node) {
		if (log.isTraceEnabled())
			log.trace(String.format("%s %s (transaction %s)", event, node, (transaction != null) ? transaction.getID()
					: null));
	}

	/**
	 * Variant without a node, used by the phase callbacks (begin, end, fail and the subtree
	 * bounds).
	 */
	private void trace(final String event, final XTCtransaction transaction) {
		if (log.isTraceEnabled())
			log.trace(String.format("%s (transaction %s)", event, (transaction != null) ? transaction.getID() : null));
	}

	@Override
	public void begin(final XTCtransaction transaction) throws DocumentException {
		trace("begin", transaction);
	}

	@Override
	public void end(final XTCtransaction transaction) throws DocumentException {
		trace("end", transaction);
	}

	@Override
	public void fail(final XTCtransaction transaction) throws DocumentException {
		trace("fail", transaction);
	}

	@Override
	public void beginSubtree(final XTCtransaction transaction) throws DocumentException {
		trace("begin subtree", transaction);
	}

	@Override
	public void endSubtree(final XTCtransaction transaction) throws DocumentException {
		trace("end subtree", transaction);
	}

	@Override
	public <T extends PalNode<?>> void startElement(final XTCtransaction transaction, final T node)
			throws DocumentException {
		trace("start element", transaction, node);
	}

	@Override
	public <T extends PalNode<?>> void endElement(final XTCtransaction transaction, final T node)
			throws DocumentException {
		trace("end element", transaction, node);
	}

	@Override
	public <T extends PalNode<?>> void attribute(final XTCtransaction transaction, final T node)
			throws DocumentException {
		trace("attribute", transaction, node);
	}

	@Override
	public <T extends PalNode<?>> void text(final XTCtransaction transaction, final T node) throws DocumentException {
		trace("text", transaction, node);
	}

	@Override
	public <T extends PalNode<?>> void comment(final XTCtransaction transaction, final T node)
			throws DocumentException {
		trace("comment", transaction, node);
	}

	@Override
	public <T extends PalNode<?>> void processingInstruction(final XTCtransaction transaction, final T node)
			throws DocumentException {
		trace("processing instruction", transaction, node);
	}
}
