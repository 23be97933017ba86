/*
 * Walks a run of sibling nodes. It hands out the node it was constructed with, then each following
 * sibling fetched through the transaction, until no sibling remains.
 */
package xtc.server.accessSvc.record;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

public class ChildrenStream<E extends PalNode<E>> implements Stream<E> {
	private final XTCtransaction transaction;
	private E current;
	
	public ChildrenStream(XTCtransaction transaction, E current) {
		super();
		this.transaction = transaction;
		this.current = current;
	}
	
	public boolean hasNext() throws DocumentException {
		if (current != null) return true;
		return false;
	}

	public E next() throws DocumentException {
		if (current == null) throw new DocumentException("No more nodes left");
		E deliver = current;
		// Advancing before returning means a null sibling ends the stream, since hasNext only
		// checks this field.
		current = current.getNextSibling(transaction);
		return deliver;
	}

	public void close() {
		current = null;
	}

}
