package xtc.server.accessSvc.idxMgr.path;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.accessSvc.record.IndexEncoderHelper;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Path index: the elements and attributes reached by the paths of the index definition (the
 * filter decides which nodes are on the paths). The index number is the root page of the index.
 */
public interface PathIndex<E extends PalNode<E>> {

	/**
	 * Creates a new index in the container and returns a listener that fills it with the nodes
	 * handed to it; the implementation stores the new root page as the definition's ID.
	 */
	public SubtreeListener<? super E> createBuilder(XTCtransaction transaction, IndexEncoder<E> encoder,
			Filter<? super E> filter, int containerNo, SingleIdxDefinition idxDef) throws DocumentException;

	/**
	 * Returns a listener that applies changes in the given mode to the index of the definition,
	 * which must already exist.
	 */
	public SubtreeListener<? super E> createListener(XTCtransaction transaction, IndexEncoder<E> encoder,
			Filter<? super E> filter, ListenMode mode, SingleIdxDefinition idxDef) throws DocumentException;

	/**
	 * Opens a stream over the nodes of the index that pass the filter (null: all).
	 */
	public Stream<? extends E> open(XTCtransaction transaction, IndexEncoderHelper<E> helper, int idxNo,
			SearchMode searchMode, Filter<? super E> filter) throws DocumentException;

	/**
	 * Opens a stream over the nodes of the index that pass the filter, placed by the search mode
	 * relative to the given ID (from the first one if it is null).
	 */
	public Stream<? extends E> open(XTCtransaction transaction, IndexEncoderHelper<E> helper, int idxNo,
			SearchMode searchMode, Filter<? super E> filter, XTCdeweyID deweyID) throws DocumentException;

	/**
	 * Removes the index whose root page number is idxNo.
	 */
	public void drop(XTCtransaction transaction, int idxNo) throws DocumentException;

	/**
	 * Walks the whole index of the definition and stores the collected statistics in that
	 * definition.
	 */
	public void calculateStatistics(XTCtransaction transaction, SingleIdxDefinition idxDef) throws DocumentException;
}
