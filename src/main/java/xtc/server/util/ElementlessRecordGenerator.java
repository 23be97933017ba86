package xtc.server.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import xtc.server.accessSvc.elementless.ElementlessRecordAccess;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Generates the records that the elementless storage keeps for a parsed subtree, without a
 * store: one for each attribute, text, comment and processing instruction, and one for each
 * element without content. The PCRs come from a path synopsis of its own, numbered from 1 in the
 * order in which the paths appear (text, comments and processing instructions take the PCR of
 * their parent element, as in the store).
 */
public class ElementlessRecordGenerator extends RecordGenerator {

	/** PCR by path: parent PCR, node type and name */
	private final Map<String, Integer> pcrs = new HashMap<String, Integer>();

	/** PCR of each open element and whether it has content yet */
	private final Deque<int[]> open = new ArrayDeque<int[]>();

	private int pcr(int parentPCR, byte type, String name) {
		// The key combines the parent's PCR, the node type and the name, so equal names under
		// different parents get different PCRs.
		String path = parentPCR + "/" + type + ":" + name;
		Integer pcr = pcrs.get(path);
		if (pcr == null) {
			// New PCRs count up from 1 in order of first appearance: the first path gets 1, the
			// next new one 2.
			pcr = pcrs.size() + 1;
			pcrs.put(path, pcr);
		}
		return pcr;
	}

	private int parentPCR() {
		// 0 stands for no parent, for nodes outside any open element.
		return open.isEmpty() ? 0 : open.peek()[0];
	}

	private void content() {
		// Marks the innermost open element as having content, so endElement writes no record for
		// it.
		if (!open.isEmpty())
			open.peek()[1] = 1;
	}

	private void valueRecord(XTCtransaction transaction, PalNode<?> node, int pcr)
			throws DocumentException {
		content();
		insertRecord(node.getDeweyID(), ElementlessRecordAccess.createRecord(pcr, node.getType(),
				node.getValue(transaction)));
	}

	public void begin(XTCtransaction transaction) throws DocumentException {
		open.clear();
	}

	public void end(XTCtransaction transaction) throws DocumentException {
	}

	public void fail(XTCtransaction transaction) throws DocumentException {
	}

	public void beginSubtree(XTCtransaction transaction) throws DocumentException {
	}

	public void endSubtree(XTCtransaction transaction) throws DocumentException {
	}

	public <T extends PalNode<?>> void startElement(XTCtransaction transaction, T node)
			throws DocumentException {
		int pcr = pcr(parentPCR(), XTCnode.NODETYPE_ELEMENT, node.getName(transaction));
		// Called before the push, so it marks the parent, not this element.
		content();
		// The pair is {PCR, has content}. The flag starts at 0 and becomes 1 once a child element,
		// attribute, text, comment or processing instruction arrives.
		open.push(new int[] { pcr, 0 });
	}

	public <T extends PalNode<?>> void endElement(XTCtransaction transaction, T node)
			throws DocumentException {
		int[] element = open.pop();
		if (element[1] == 0)
			insertRecord(node.getDeweyID(), ElementlessRecordAccess.createRecord(element[0], node
					.getType(), null));
	}

	public <T extends PalNode<?>> void attribute(XTCtransaction transaction, T node)
			throws DocumentException {
		valueRecord(transaction, node, pcr(parentPCR(), XTCnode.NODETYPE_ATTRIBUTE, node
				.getName(transaction)));
	}

	public <T extends PalNode<?>> void text(XTCtransaction transaction, T node)
			throws DocumentException {
		valueRecord(transaction, node, parentPCR());
	}

	public <T extends PalNode<?>> void comment(XTCtransaction transaction, T node)
			throws DocumentException {
		valueRecord(transaction, node, parentPCR());
	}

	public <T extends PalNode<?>> void processingInstruction(XTCtransaction transaction, T node)
			throws DocumentException {
		valueRecord(transaction, node, parentPCR());
	}
}
