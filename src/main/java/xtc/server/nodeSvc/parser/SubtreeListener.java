package xtc.server.nodeSvc.parser;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Receives the nodes of a subtree in document order, e.g. while a subtree is parsed and stored
 * (index builders, statistics) or while a stored subtree is read (printers, index listeners).
 * <p>
 * Order of the calls: begin, beginSubtree, then the nodes (startElement, its attributes, its
 * content, endElement), endSubtree and end. If the processing fails, fail is called instead of
 * the remaining calls.
 * 
 * @param <E> the kind of node that is delivered
 */
public interface SubtreeListener<E extends PalNode<?>> {

	public void begin(XTCtransaction transaction) throws DocumentException;

	public void end(XTCtransaction transaction) throws DocumentException;

	/**
	 * With several listeners, one that already got end can still get fail when a later listener
	 * fails.
	 */
	public void fail(XTCtransaction transaction) throws DocumentException;

	/**
	 * Follows begin directly. endSubtree directly precedes end.
	 */
	public void beginSubtree(XTCtransaction transaction) throws DocumentException;

	public void endSubtree(XTCtransaction transaction) throws DocumentException;

	/**
	 * The node's attributes follow as separate attribute calls, before its content.
	 */
	public <T extends E> void startElement(XTCtransaction transaction, T node) throws DocumentException;

	/**
	 * Receives the same node object that startElement received, once a node outside its subtree
	 * arrives or the input ends.
	 */
	public <T extends E> void endElement(XTCtransaction transaction, T node) throws DocumentException;

	public <T extends E> void attribute(XTCtransaction transaction, T node) throws DocumentException;

	public <T extends E> void text(XTCtransaction transaction, T node) throws DocumentException;

	public <T extends E> void comment(XTCtransaction transaction, T node) throws DocumentException;

	public <T extends E> void processingInstruction(XTCtransaction transaction, T node) throws DocumentException;
}
