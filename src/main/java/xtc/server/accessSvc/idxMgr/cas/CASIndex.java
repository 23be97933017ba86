/*
 * Declares the operations of a content and structure index over node type E. Builders and
 * listeners are both returned as SubtreeListeners that take the transaction, encoder, filter and
 * index definition they act on. open yields a Stream of nodes whose keys lie between two atomic
 * bounds. drop and calculateStatistics act on a whole index, named by number or by definition.
 */
package xtc.server.accessSvc.idxMgr.cas;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.accessSvc.record.IndexEncoderHelper;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * 
 * Content and structure index. The CAS index maps typed node content values to the
 * corresponding nodes.
 * 
 * No concurrency control. Relies on locking provided by the underlying index.
 *
 */
public interface CASIndex<E extends PalNode<E>> {

	public SubtreeListener<? super E> createBuilder( final XTCtransaction ta, final IndexEncoder<E> encoder, final Filter<? super E> filter, final int containerNo, final SingleIdxDefinition indexDefinition ) throws DocumentException;

	/**
	 * A null bound leaves that side of the range open, and each inclusive flag decides whether
	 * keys equal to its bound are returned.
	 */
	public Stream<? extends E> open( XTCtransaction ta, IndexEncoderHelper<E> encoder, int idxNo, SearchMode searchMode, PalAtomic minSearchKey, PalAtomic maxSearchKey, boolean minInclusive, boolean maxInclusive, Filter<? super E> filter ) throws DocumentException;
	
	public SubtreeListener<? super E> createListener( XTCtransaction ta, IndexEncoder<E> encoder, Filter<? super E> filter, final ListenMode mode, SingleIdxDefinition definition ) throws DocumentException;

	/**
	 * idxNo is the same number that open takes to find the index.
	 */
	public void drop( XTCtransaction ta, int idxNo ) throws DocumentException;
	
	public void calculateStatistics( XTCtransaction ta, SingleIdxDefinition idxDef ) throws DocumentException;

}
