/*
 * Builds a Summary of element and attribute name statistics from either a SAX event stream or a
 * walk over stored nodes. Both paths feed the same startElement, addAttribute and endElement
 * logic. That logic shares a stack of open element names, which lets endElement link each closed
 * element to its parent and to every open ancestor. The subtree path gets no usable end events, so
 * signalEndElement works out where elements close from node levels. Parent, child, ancestor and
 * descendant counts are recorded only when an element is closed, so they are complete once every
 * element has been popped, for example after endSubtree.
 */
package xtc.server.metaData.statistics;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Instances of this class are used for calculating statistics. This class is
 * used by two different mechanisms. First, it is used as SAX ContentHandler.
 * Second, it is used as a SubtreeListener.
 */
public final class StatisticsContentHandler extends DefaultHandler implements
		SubtreeListener<PalNode<?>> {

	/**
	 * Qualified names of the currently open elements, outermost at index 0 and innermost on top;
	 * its size is the nesting depth that signalEndElement compares against node levels.
	 */
	private Stack<String> stack;

	/**
	 * Current summary
	 */
	private Summary summary;

	public StatisticsContentHandler() {
		super();
		this.summary = new Summary();
		this.stack = new Stack<String>();
	}

	/**
	 * Keeps counting into an existing summary, so several documents or subtrees can be added to
	 * one; null starts a fresh one.
	 */
	public StatisticsContentHandler(Summary summary) {
		super();
		if (summary == null)
			this.summary = new Summary();
		else
			this.summary = summary;

		this.stack = new Stack<String>();
	}

	/**
	 * Method to retrieve currently gathered statistics.
	 * 
	 * @return current statistics
	 */
	public Summary getSummary() {
		return summary;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {

		summary.totalElementCount++;
		// The push comes before the early return for null attributes below, so each start is
		// matched by exactly one pop in endElement.
		this.stack.push(name);

		SummaryNode newNode = null;
		// inc total count
		if (summary.totalElementOccurenceMap.containsKey(name)) {
			// A repeated name bumps the one shared node for that qualified name, wherever in the
			// tree it appears.
			newNode = summary.totalElementOccurenceMap.get(name);
			newNode.updateOccurence(1);
			summary.totalElementOccurenceMap.put(name, newNode);
			
			// add attributes
			if (atts == null)
				return;
			SummaryNode newAttNode = null;
			// Attributes are keyed by qualified name only, not by their owning element, so the
			// same attribute on different elements shares one count.
			for (int i = 0; i < atts.getLength(); i++) {
				String prefix = atts.getQName(i);
				this.addAttribute(prefix);
			}
		} else {
			// The first occurrence of a name creates its node; the subtree path passes null
			// attributes and reports them separately through attribute().
			newNode = new SummaryNode(SummaryNode.Type.ELEMENT, name, null);
			summary.totalElementOccurenceMap.put(name, newNode);

			// add attributes
			if (atts == null)
				return;
			SummaryNode newAttNode = null;
			for (int i = 0; i < atts.getLength(); i++) {
				String prefix = atts.getQName(i);
				this.addAttribute(prefix);
			}
		}
	}
	
	/**
	 * Used by the SAX path and by attribute(); it bumps an existing attribute node or creates one
	 * the first time a name is seen.
	 */
	private void addAttribute(String name) throws SAXException {
		SummaryNode newAttNode = summary.totalAttributeOccurenceMap.get(name);
		if (newAttNode != null) {
			newAttNode.updateOccurence(1);
			summary.totalAttributeOccurenceMap.put(name, newAttNode);
		}
		// new node
		else {
			newAttNode = new SummaryNode(SummaryNode.Type.ATTRIBUTE,
					name, null);
			summary.totalAttributeOccurenceMap.put(name, newAttNode);
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		// parent exists
		String pop = this.stack.pop();
		// The popped stack entry, not the name argument, identifies the closed element, which is
		// why signalEndElement can pass empty strings; the lookup finds a node because
		// startElement stored every pushed name.
		SummaryNode child = summary.totalElementOccurenceMap.get(pop);
		if (this.stack.size() > 0) {
			SummaryNode parent = summary.totalElementOccurenceMap.get(this.stack
					.peek());
			// Direct parent and child counts are recorded only when the closed element had an
			// enclosing element.
			parent.updateChild(child.getName(), 1);
			child.updateParent(parent.getName(), 1);
		}

		// update ancestors and descendants
		String c = child.getName();
		String a;
		SummaryNode anc;
		// Every open element, the parent included, counts as an ancestor; closing an a under open
		// [a, b] records descendant a on both a and b, and ancestors a and b on the closed a,
		// which is the same node as the outer a.
		for (int i = 0; i < this.stack.size(); i++) {
			a = this.stack.get(i);
			anc = summary.totalElementOccurenceMap.get(a);
			anc.updateDescendant(c, 1);
			child.updateAncestor(anc.getName(), 1);
		}

		// no action needed
		return;

	}

	@Override
	public void endDocument() throws SAXException {
		return;
	}

	@Override
	public void startDocument() throws SAXException {
		return;
	}

	/**
	 * @see xtc.server.nodeSvc.parser.SubtreeListener#beginSubtree(XTCtransaction)
	 */
	@Override
	public void beginSubtree(XTCtransaction transaction)
			throws DocumentException {
		return;
	}

	/**
	 * @see xtc.server.nodeSvc.parser.SubtreeListener#endSubtree(XTCtransaction)
	 */
	@Override
	public void endSubtree(XTCtransaction transaction)
			throws DocumentException {
			// Level 0 closes every element still open, so the last parent and ancestor links are
			// recorded.
			signalEndElement(0);
			return;
	}

	/**
	 * @see xtc.server.nodeSvc.parser.SubtreeListener#begin(XTCtransaction)
	 */
	@Override
	public void begin(XTCtransaction transaction) throws DocumentException {
		return;
	}

	/**
	 * @see xtc.server.nodeSvc.parser.SubtreeListener#attribute(XTCtransaction,
	 *      PalNode)
	 */
	@Override
	public <T extends PalNode<?>> void attribute(
			XTCtransaction transaction, T node) throws DocumentException {
		try {
			addAttribute(node.getName(transaction));
		} catch (SAXException e) {
			throw new DocumentException(new StringBuilder()
					.append(this.getClass().getName()).append(
							" processAttribute failed.").toString());
		}
	}

	/**
	 * @see xtc.server.nodeSvc.parser.SubtreeListener#end(XTCtransaction)
	 */
	@Override
	public void end(XTCtransaction transaction) throws DocumentException {
		return;
	}

	/**
	 * @see xtc.server.nodeSvc.parser.SubtreeListener#fail(XTCtransaction)
	 */
	@Override
	public void fail(XTCtransaction transaction) throws DocumentException {
		return;
	}

	/**
	 * Element ends come from the levels of later nodes and from endSubtree, not from this
	 * callback.
	 */
	@Override
	public <T extends PalNode<?>> void endElement(
			XTCtransaction transaction, T node)
			throws DocumentException {
	}

	/**
	 * @see xtc.server.nodeSvc.parser.SubtreeListener#startElement(XTCtransaction,
	 *      PalNode)
	 */
	@Override
	public <T extends PalNode<?>> void startElement(
			XTCtransaction transaction, T node)
			throws DocumentException {
		// Closes open elements that are not ancestors of this node before opening it: with stack
		// [r, x], a node at level 1 pops x and leaves r as its parent.
		signalEndElement(node.getDeweyID().getLevel());
		
		try {
			// Attributes arrive later through attribute(), so null is passed and startElement
			// takes its early return.
			startElement("", "", node.getName(transaction), null);
		} catch (SAXException e) {
			throw new DocumentException(new StringBuilder()
					.append(this.getClass().getName()).append(
							" processElement failed.").toString());
		}
	}

	/**
	 * @see xtc.server.nodeSvc.parser.SubtreeListener#text(XTCtransaction,
	 *      PalNode)
	 */
	@Override
	public <T extends PalNode<?>> void text(XTCtransaction transaction,
			T node) throws DocumentException {
		//no start and end at this time
		//hence, we assume the content do not occur as distinct node in the summary
		signalEndElement(node.getDeweyID().getLevel());
	}

	/**
	 * Pops until the stack holds currentLevel entries, treating a level as the number of open
	 * ancestors; a level at or above the current depth closes nothing.
	 */
	private void signalEndElement(int currentLevel) throws DocumentException {
		int awaitLevel, difference;

		awaitLevel = stack.size();
		difference = awaitLevel - currentLevel;

		while (difference > 0) {
			try {
				this.endElement("", "", "");
			} catch (SAXException e) {
				throw new DocumentException(new StringBuilder()
						.append(this.getClass().getName()).append(
								" endElement failed.").toString());
			}
			--difference;
		}
	}

	@Override
	public <T extends PalNode<?>> void comment(XTCtransaction transaction,
			T node) throws DocumentException {
		// has no special purpose at this time
	}

	@Override
	public <T extends PalNode<?>> void processingInstruction(
			XTCtransaction transaction, T node)
			throws DocumentException {
		// has no special purpose at this time
	}

}
