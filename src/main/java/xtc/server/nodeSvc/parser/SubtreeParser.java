package xtc.server.nodeSvc.parser;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;

/**
 * A source of a subtree (a document, a fragment or a stream of stored nodes) that hands its
 * parts to a {@link SubtreeHandler}.
 */
public interface SubtreeParser {

	/**
	 * Delivers the whole subtree to the handler under the given transaction.
	 */
	public void parse(XTCtransaction transaction, SubtreeHandler handler) throws DocumentException;
}
