package xtc.server.accessSvc.idxMgr.element;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoderHelper;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;

/**
 * Element index: the elements of a collection by name. The index number is the root page of a
 * name directory that leads from the vocabulary ID of a name to the index of the elements with
 * that name; the encoder of that index comes from the {@link IndexEncoderHelper}.
 */
public interface ElementIndex<E extends TXNode<E>> {

	/**
	 * Returns a listener that builds the index from the elements of a subtree; the index number
	 * is written into the definition.
	 */
	public SubtreeListener<? super E> createBuilder(XTCtransaction transaction, IndexEncoderHelper<E> helper,
			int containerNo, SingleIdxDefinition idxDef) throws DocumentException;

	/**
	 * Returns a listener that applies changes of nodes to the index.
	 */
	public SubtreeListener<? super E> createListener(XTCtransaction transaction, IndexEncoderHelper<E> helper,
			ListenMode mode, SingleIdxDefinition idxDef) throws DocumentException;

	/**
	 * Opens a stream over the elements with the given name, placed by the search mode relative to
	 * the given ID (from the first one if it is null).
	 */
	public Stream<? extends E> open(XTCtransaction transaction, IndexEncoderHelper<E> helper, int idxNo, int vocID,
			XTCdeweyID deweyID, SearchMode searchMode) throws DocumentException;

	/**
	 * Removes the index with the given number, which is the root page of its name directory.
	 */
	public void drop(XTCtransaction transaction, int idxNo) throws DocumentException;

	/**
	 * Calculates the statistics of the index that the definition names.
	 */
	public void calculateStatistics(XTCtransaction transaction, SingleIdxDefinition idxDef) throws DocumentException;
}
