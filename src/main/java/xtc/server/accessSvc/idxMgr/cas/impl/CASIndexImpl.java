/*
 * Implements the CAS index on one B+ tree index that each instance creates, with a key-value lock
 * service of its own. Builders, listeners and scans made by the instance all share that tree. An
 * index number or definition ID is turned into a PageID naming the root page. IndexAccessException
 * is rethrown as DocumentException, so callers see a single exception type.
 */
package xtc.server.accessSvc.idxMgr.cas.impl;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.cas.CASIndex;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.accessSvc.index.impl.visitor.IndexStatisticsVisitor;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.accessSvc.record.IndexEncoderHelper;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.services.KVLLockService;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Content and structure index backed by a B+ tree.
 *
 */

public class CASIndexImpl<E extends PalNode<E>> implements CASIndex<E> {

	/**
	 * Shared by every builder, listener and stream this instance hands out, so all of them read
	 * and write the same tree.
	 */
	private final Index index;

	public CASIndexImpl( final BufferManager mgr ) {
		// The lock service is named after the interface's simple name, "CASIndex".
		this.index = new BPlusIndex( mgr, new KVLLockService( CASIndex.class.getSimpleName() ) );
	}

	@Override
	public void calculateStatistics(final XTCtransaction ta, final SingleIdxDefinition idxDef) throws DocumentException {
		try {
			final IndexStatisticsVisitor visitor = new IndexStatisticsVisitor();
			// The visitor collects statistics while the tree is walked from the root page given by
			// the definition's ID. If the walk throws, setIndexStatistics is never reached and the
			// definition keeps its old statistics.
			this.index.traverse( ta, new PageID( idxDef.getID() ), visitor );
			idxDef.setIndexStatistics( visitor.getIndexStatistics() );
		} catch (final IndexAccessException e) {
			throw new DocumentException( e );
		}
	}
	
	@Override
	public SubtreeListener<? super E> createBuilder( final XTCtransaction ta, final IndexEncoder<E> encoder, final Filter<? super E> filter, final int containerNo, final SingleIdxDefinition idxDef ) throws DocumentException {
		return new CASIndexBuilder<E>( ta, index, containerNo, idxDef, encoder, filter );
	}

	/**
	 * Only the lower bound is pushed down to the tree, which positions the scan at the lower
	 * bound, or at the start when it is null. The upper bound and both inclusive flags are
	 * enforced later by CASIndexIteratorImpl. For example, with min 5 exclusive and max 9
	 * inclusive, the scan may start at key 5. The stream skips keys equal to 5, returns keys 6
	 * through 9, and stops at the first key above 9.
	 */
	private Stream<E> open( XTCtransaction ta, IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode, byte[] minSearchKey, byte[] maxSearchKey, boolean minInclusive, boolean maxInclusive, Filter<? super E> filter ) throws DocumentException {

		try {
			final PageID rootPageID = new PageID( idxNo );
			final byte[] lowerBound = ( minSearchKey != null ) ? minSearchKey : null;
			// A null upper bound lets the raw iterator run to the end of the tree. The stream
			// stops it at the first key past maxSearchKey.
			final IndexIterator iterator = this.index.open( ta, rootPageID, searchMode, lowerBound, null, OpenMode.READ );
			
			// The encoder is chosen from the key and value field types reported by the opened
			// iterator.
			final IndexEncoder<E> encoder = helper.getCasIndexEncoder( iterator.getKeyType(), iterator.getValueType() );

			return new CASIndexIteratorImpl<E>( ta, iterator, encoder, filter, minSearchKey, maxSearchKey, minInclusive, maxInclusive );
		} catch (final IndexAccessException e) {
			throw new DocumentException( e );
		}

	}

	/**
	 * Converts the atomic bounds to bytes, with null mapping to null so that side of the range
	 * stays unbounded.
	 */
	@Override
	public Stream<E> open( XTCtransaction ta, IndexEncoderHelper<E> helper, int idxNo, SearchMode searchMode, PalAtomic minSearchKey, PalAtomic maxSearchKey, boolean minInclusive, boolean maxInclusive, Filter<? super E> filter ) throws DocumentException {
		// null -> -inf, +inf
		return open( ta, helper, idxNo, searchMode,
					 ( minSearchKey != null ) ? minSearchKey.byteValue() : null,
					 ( maxSearchKey != null ) ? maxSearchKey.byteValue() : null,
					   minInclusive, maxInclusive, filter );
	}

	@Override
	public SubtreeListener<? super E> createListener( final XTCtransaction ta, final IndexEncoder<E> encoder, final Filter<? super E> filter, final ListenMode mode, final SingleIdxDefinition definition ) throws DocumentException {
		return new CASIndexListener<E>( index, definition, encoder, filter, mode );
	}

	@Override
	public void drop( final XTCtransaction ta, final int idxNo ) throws DocumentException {
		try {
			// The index number is taken as the root page of the tree to drop.
			index.dropIndex( ta, new PageID( idxNo ) );
		} catch (final IndexAccessException e) {
			throw new DocumentException();
		}
	}

}
