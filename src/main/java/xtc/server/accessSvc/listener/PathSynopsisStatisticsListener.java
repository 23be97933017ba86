/*
 * Keeps path synopsis statistics in step while a subtree is walked. For each element, attribute
 * and text node, it changes the counter for that node's PCR by one: up in INSERT mode, down in
 * DELETE mode. DELETE also raises an update counter by one. Attribute and text nodes pass their
 * value length as well. Every other callback does nothing.
 */
package xtc.server.accessSvc.listener;

import xtc.server.accessSvc.elementless.ElNode;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;

public class PathSynopsisStatisticsListener implements SubtreeListener<ElNode> {

	private final PathSynopsisMgr pathSynopsis;
	/**
	 * Fixed at construction, so one listener counts either inserts or deletes, never both.
	 */
	private final ListenMode mode;

	public PathSynopsisStatisticsListener(final PathSynopsisMgr pathSynopsis, final ListenMode mode) {
		this.pathSynopsis = pathSynopsis;
		this.mode = mode;
	}

	@Override
	public void begin(final XTCtransaction ta) throws DocumentException {
		// not used
	}

	@Override
	public void beginSubtree(final XTCtransaction ta) throws DocumentException {
		// not used
	}

	@Override
	public void end(final XTCtransaction ta) throws DocumentException {
		// not used
	}

	@Override
	public void endSubtree(final XTCtransaction ta) throws DocumentException {
		// not used
	}

	@Override
	public void fail(final XTCtransaction ta) throws DocumentException {
		// not used
	}

	@Override
	public void startElement(final XTCtransaction ta, final ElNode node) throws DocumentException {
		final int pcr = node.getPCR();

		// With a null mode neither branch runs and the counters are left untouched.
		if (mode == ListenMode.INSERT) {
			// Elements pass 0 where attributes and text pass their value length.
			pathSynopsis.increaseCounter(ta, pcr, 1, 0);
		} else if (mode == ListenMode.DELETE) {
			pathSynopsis.increaseCounter(ta, pcr, -1, 0);
			// Only deletions raise the update counter; inserts leave it unchanged.
			pathSynopsis.increaseUpdateCounter(ta, pcr, 1);
		}
	}

	@Override
	public void attribute(final XTCtransaction ta, final ElNode node) throws DocumentException {
		final int pcr = node.getPCR();
		// The value is read within the transaction. For a 5-character value in INSERT mode, the
		// call is increaseCounter(ta, pcr, 1, 5).
		final String value = node.getValue(ta);

		if (mode == ListenMode.INSERT) {
			pathSynopsis.increaseCounter(ta, pcr, 1, value.length());
		} else if (mode == ListenMode.DELETE) {
			// The count goes down while the length is still passed as positive; deleting a
			// 5-character attribute calls increaseCounter(ta, pcr, -1, 5).
			pathSynopsis.increaseCounter(ta, pcr, -1, value.length());
			pathSynopsis.increaseUpdateCounter(ta, pcr, 1);
		}
	}

	@Override
	public void text(final XTCtransaction ta, final ElNode node) throws DocumentException {
		final int pcr = node.getPCR();
		final String text = node.getValue(ta);

		if (mode == ListenMode.INSERT) {
			pathSynopsis.increaseCounter(ta, pcr, 1, text.length());
		} else if (mode == ListenMode.DELETE) {
			// Same pattern as attributes: deleting 12 characters of text calls increaseCounter(ta,
			// pcr, -1, 12), then adds 1 to the update counter.
			pathSynopsis.increaseCounter(ta, pcr, -1, text.length());
			pathSynopsis.increaseUpdateCounter(ta, pcr, 1);
		}
	}

	@Override
	public void endElement(final XTCtransaction ta, final ElNode eElement) throws DocumentException {
		// not used
	}

	@Override
	public void comment(final XTCtransaction ta, final ElNode node) throws DocumentException {
		// not used
	}

	@Override
	public void processingInstruction(final XTCtransaction ta, final ElNode node) throws DocumentException {
		// not used
	}
}
