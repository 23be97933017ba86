/*
 * Flattens XQuery result values into an ExternalSequence. addToExternalSequence checks the value's
 * runtime type and uses the first matching branch: atomic values are added as their string form
 * with a matching item type, tuple sequences recurse item by item, and stored nodes are handled by
 * their type code. Element nodes are streamed through a StreamSubtreeProcessor whose listener,
 * ExternalSequenceSubtreeHandler, appends start elements, attributes, text, comments and
 * processing instructions to the same sequence. A value of none of the listed types adds nothing
 * and raises no error.
 */
package xtc.server.xmlSvc2;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.StreamSubtreeProcessor;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc.external.ExternalItemType;
import xtc.server.xmlSvc.external.ExternalSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDecimal;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedTextNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class ExternalSequenceHelper {

	
	/** adds the given tuple to the external sequence, converted according to its type */
	static void  addToExternalSequence(XTCxqueryContext context, ExternalSequence seq, PalTuple currentTuple) throws XQueryException {
		XTCtransaction transaction = context.getTransaction();
		if(currentTuple instanceof PalConstructedTextNode) {
			PalConstructedTextNode node = (PalConstructedTextNode) currentTuple;
			// The text is read directly from the node's value field and is added as a plain string
			// item.
			seq.add(node.value, ExternalItemType.STRING);
		}
		else if(currentTuple instanceof PalBoolean) {
			seq.add(currentTuple.toString(), ExternalItemType.BOOLEAN);
		}
		else if(currentTuple instanceof PalDecimal) {
			seq.add(currentTuple.toString(), ExternalItemType.DECIMAL);
		}
		else if(currentTuple instanceof PalDouble) {
			seq.add(currentTuple.toString(), ExternalItemType.DOUBLE);
		}
		else if(currentTuple instanceof PalInteger) {
			seq.add(currentTuple.toString(), ExternalItemType.INTEGER);
		}
		else if(currentTuple instanceof PalString) {
			seq.add(currentTuple.toString(), ExternalItemType.STRING);
		}
		else if(currentTuple instanceof PalTupleSequence) {
			PalTupleSequence sequence = (PalTupleSequence) currentTuple;
			// Each member is recursed into in array order, so nested sequences are flattened into
			// the one external sequence.
			for(PalTuple pt : sequence.getAsArray()) {
				addToExternalSequence(context, seq, pt);
			}
		}
		else if(currentTuple instanceof PalNode) {
			try {
				// The cast requires the PalNode to also be an XTCnode; otherwise a
				// ClassCastException is thrown.
				XTCnode<?> node = (XTCnode<?>) currentTuple;
				// node types: 3 document, 0 element, 1 attribute, 2 value node
				if(node.getType() == 3) {
					// A document node adds only an empty-string DOCUMENT marker; its content is
					// not emitted.
					seq.add("", ExternalItemType.DOCUMENT);
				}
				else if(node.getType() == 0) {
					// The handler writes into seq itself, so the subtree's items are appended
					// after any items already added. Type codes other than 0 to 3 add nothing.
					SubtreeListener<?>[] listeners = {new ExternalSequenceSubtreeHandler(seq)};
					StreamSubtreeProcessor<? extends PalNode<?>> processor = new StreamSubtreeProcessor(node.getSubtree(transaction), listeners);
					processor.process(transaction);					
				}
				else if(node.getType() == 1) {
					seq.add(node.getName(transaction), node.getValue(transaction), ExternalItemType.ATTRIBUTE);
				}
				else if(node.getType() == 2) {
					seq.add(node.getValue(transaction), ExternalItemType.STRING);
				}
			} catch (DocumentException e) {
				// Node access failures reach the caller as XQueryException, the only checked
				// exception this method declares.
				throw new XQueryException(e);
			}
		}
		
	}
	
	/**
	 * Turns subtree events into sequence items; the begin, end, subtree, endElement and fail
	 * events add nothing, so no item marks where an element closes.
	 */
	private static final class ExternalSequenceSubtreeHandler implements SubtreeListener<PalNode<?>> {
		
		private final ExternalSequence seq;
		
		private ExternalSequenceSubtreeHandler() {
			seq = new ExternalSequence();
		}
		
		/**
		 * Items go straight into the caller's sequence.
		 */
		private ExternalSequenceSubtreeHandler(ExternalSequence seq) {
			this.seq = seq;
		}

		@Override
		public void begin(XTCtransaction t) throws DocumentException {
		}

		@Override
		public <T extends PalNode<?>> void attribute(XTCtransaction t, T attribute) throws DocumentException {
			// An attribute becomes one ATTRIBUTE item that holds both its name and its value.
			seq.add(attribute.getName(t),attribute.getValue(t), ExternalItemType.ATTRIBUTE);
		}

		@Override
		public void beginSubtree(XTCtransaction t) throws DocumentException {
		}

		@Override
		public <T extends PalNode<?>> void comment(XTCtransaction t, T element) throws DocumentException {
			seq.add(element.getValue(t), ExternalItemType.STRING);
		}

		@Override
		public void end(XTCtransaction t) throws DocumentException {
		}

		@Override
		public void endSubtree(XTCtransaction t) throws DocumentException {
		}

		@Override
		public <T extends PalNode<?>> void endElement(XTCtransaction t, T element) throws DocumentException {
		}

		@Override
		public void fail(XTCtransaction t) throws DocumentException {
		}

		@Override
		public <T extends PalNode<?>> void processingInstruction(XTCtransaction t, T node) throws DocumentException {
			seq.add(node.getValue(t), ExternalItemType.STRING);
		}

		@Override
		public <T extends PalNode<?>> void startElement(XTCtransaction t, T element) throws DocumentException {
			// Only the element name is added; the element's attributes and text follow as separate
			// items.
			seq.add(element.getName(t), ExternalItemType.ELEMENT);
		}

		@Override
		public <T extends PalNode<?>> void text(XTCtransaction t, T node) throws DocumentException {
			seq.add(node.getValue(t), ExternalItemType.STRING);
		}

		private ExternalSequence getSequence() {
			return seq;
		}
		
	}
}
