/*
 * Evaluates an internal text function that collects the text-node children of each input node into
 * one tuple sequence. evaluate accepts either a single node or a tuple sequence of singleton
 * tuples holding nodes, and calls getTextNodes for each of them. getTextNodes appends the matching
 * children from the node's child stream in order. Non-node items fail their cast and document
 * errors are wrapped, both becoming an XQueryException; getStaticType throws on every call.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class TextFunction extends AbstractBuiltInFunction implements Function {

	/** The return type */
	XTCxqueryType returnType;
	
	public TextFunction() {
		super();
		functionName = "fn:text";
		numberOfParameters = 1;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context)
			throws XQueryException {
        throw new XQueryException("TextFunction [getStaticType] not allowed for internal functions.");
	}
	
	/**
	 * Appends to result, in stream order, each text node from getChildren. Nodes further down the
	 * tree are not visited.
	 */
	private void getTextNodes(final XTCxqueryContext context, final PalNode<?> node, final PalTupleSequence result) throws DocumentException {
		// The current transaction is needed to open the child stream.
		final XTCtransaction transaction = context.getTransaction();
		Stream<? extends PalNode<?>> textNodes = node.getChildren(transaction);
		try {
			while (textNodes.hasNext()) {
				PalNode<?> child = textNodes.next();
				if (child.getType() == XTCnode.NODETYPE_TEXT) {
					result.appendToSequence(child);
				}
			}			
		} catch (PalException e) {
			// Wrapping the stream's PalException as a DocumentException lets evaluate handle both
			// through one catch.
			throw new DocumentException(e);
		}
		
	}

	@Override
	public PalItem evaluate(final XTCxqueryContext context)	throws XQueryException {
		final PalItem item = palArguments[0];

		try {		
			// One result sequence is shared across all input nodes, so the text children of the
			// first node come before those of the second. A node with children text "a", an
			// element and text "b" contributes ("a", "b").
			final PalTupleSequence result = new PalTupleSequence();
			if (item instanceof PalTupleSequence) {
				Iterator<PalTuple> it = ((PalTupleSequence)item).iterator();
				while(it.hasNext()) {
					PalTuple next = it.next();
					// A tuple holding more than one item aborts the whole call.
					if (next.tupleSize() != 1)
						throw new XQueryException("Cannot get text node for tuple " + next);
					PalItem nextItem = next.getSingletonItemFromTuple();
					getTextNodes(context, (PalNode<?>)nextItem, result);
				}
				return result;
			} else {
				getTextNodes(context, (PalNode<?>)item, result);
				return result;
			}
		} catch (ClassCastException ex) {
			throw new XQueryException("Could get text node of item: " + item);		
		} catch (DocumentException e) {
			throw new XQueryException(e);			
		}
	}
	
	/**
	 * This can be converted to a sequence to an item
	 * 
	 * @return true
	 */
	@Override
	public boolean isSeqToItemConvertible(){	
		return true;	
	}
	
	@Override
	public Function seqToItemConversion(){
		// Returning this makes the same instance its own sequence-to-item conversion, and evaluate
		// already accepts a single node as well as a sequence.
		return this;
	}

}
