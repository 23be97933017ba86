package xtc.server.accessSvc.idxMgr.cas.impl;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * 
 * Stream over the entries of a CAS index within a key range, decoding
 * each entry to a node and selecting nodes by an optional filter.
 * 
 *
 */
public class CASIndexIteratorImpl<E extends PalNode<E>> implements Stream<E> {
	
	/* logger */
	private static final Logger log = Logger.getLogger( CASIndexIteratorImpl.class );
	
	/** Underlying index iterator; null once the stream is closed. */
	private IndexIterator iterator;

	private final IndexEncoder<E> encoder;
	
	private final Filter<? super E> filter;
	
	/**
	 * Node fetched ahead by hasNext or next; null when none is pending or the stream is exhausted.
	 */
	private E next;
	
	/** Whether the lower and upper search boundaries are inclusive. **/
	private final boolean includeMin, includeMax;
	
	/** Range identifying the lower and upper search boundary. **/
	private final byte[] minKey, maxKey;
	
	private final FieldType keyType;
	
	private XTCtransaction transaction;

	/**
	 * True until the first fetch: after open the iterator already stands on the first candidate,
	 * which must not be skipped.
	 */
	private boolean first = true;

	/**
	 * Create a new instance over the given index iterator and key range.
	 * 
	 * @param iterator
	 *            the underlying raw iterator for scanning the data
	 * @param pcrFilter
	 *            optional filter for selecting the decoded nodes
	 * @throws IndexAccessException
	 *             in the case of failures
	 */
	public CASIndexIteratorImpl( final XTCtransaction transaction, final IndexIterator iterator, final IndexEncoder<E> encoder, final Filter<? super E> pcrFilter, final byte[] minSearchKey, final byte[] maxSearchKey, final boolean minInclusive, final boolean maxInclusive ) throws IndexAccessException {
		this.iterator = iterator;
		this.filter = pcrFilter;

		this.minKey = minSearchKey;
		this.maxKey = maxSearchKey;
		
		this.includeMax = maxInclusive;
		this.includeMin = minInclusive;
		
		this.keyType = iterator.getKeyType();
		this.encoder = encoder;
		this.transaction = transaction;
	}
	
	@Override
	public boolean hasNext() throws DocumentException {
		// Fetch only when nothing is pending, so repeated hasNext calls do not advance the index.
		if ( ( next == null ) ) {
			next = fetchNext();
		}
		
		// check if next is available
		if ( next != null ) {
			return true;
		}
		return false;
	}

	@Override
	public E next() throws DocumentException {
		// Asking past the end closes the stream and throws instead of returning null.
		if ( ( next == null ) && ( !hasNext() ) ) {
			close();
			throw new DocumentException( "No more entries left." );
		}
		final E deliver = next;
		// Reads ahead one node, so the index moves on before the caller asks for more.
		next = fetchNext();
		return deliver;
	}

	private E fetchNext() throws DocumentException {
		try {
			
			if ( iterator == null ) {
				return null;
			}

			if ( !first ) {
				iterator.next();
			} else {
				first = false;
			}
			
			byte[] key = iterator.getKey();
			while ( key != null ) {
				
				final byte[] value = iterator.getValue();
				// Entries below the range (the scan may start before it) are skipped; the first
				// entry above the range ends the scan.
				if ( !inRange( key, value ) ) {
					if ( aboveRange( key ) ) {
						break;
					}
					iterator.next();
					key = iterator.getKey();
					continue;
				}
				
				final E node = encoder.decode( transaction, key, value );
				// A null filter accepts every node. Rejected nodes are skipped and the scan moves
				// to the next entry.
				if ( ( filter == null ) || ( filter.filter( transaction, node ) ) ) {
					return node;
				}
				
				iterator.next();
				key = iterator.getKey();
			}
			
			// Exhausted: release the index iterator. Later calls find it null and return null.
			close();
			return null;
		} catch (final DocumentException e) {
			// The iterator is released before a decode or filter failure propagates.
			close();
			throw e;
		} catch (final IndexAccessException e) {
			throw new DocumentException( e );
		}
	}

	@Override
	public void close() {
		if ( iterator != null ) {
			try {
				iterator.close();
			} catch (final IndexAccessException e) {
				log.error( e );
			} finally {
				// Cleared even when closing fails, so close can be called again and the stream
				// stays exhausted.
				iterator = null;
			}
		}
	}
	
	private boolean aboveRange( final byte[] key ) {
		final int maxKeyCompare = ( maxKey != null ) ? keyType.compare( maxKey, key ) : +1;
		return ( maxKeyCompare < 0 ) || ( ( maxKeyCompare == 0 ) && ( !includeMax ) );
	}

	private boolean inRange( final byte[] key, final byte[] value ) throws DocumentException {
		
		// compare(bound, key) is negative when the bound sorts before the key. A missing bound
		// gets a constant that always passes: -1 below, +1 above.
		final int minKeyCompare = ( minKey != null ) ? keyType.compare( minKey, key ) : -1;
		final int maxKeyCompare = ( maxKey != null ) ? keyType.compare( maxKey, key ) : +1;
		
		// Example with keys ordered like 5 and 6: minKey 5 exclusive against key 5 gives 0 and
		// fails; against key 6 the result is negative and passes.
		final boolean lowerBoundValid = ( ( ( minKeyCompare == 0 ) && ( includeMin ) ) ||
										  ( minKeyCompare < 0 ) );
		final boolean upperBoundValid = ( ( ( maxKeyCompare == 0 ) && ( includeMax ) ) ||
										  ( maxKeyCompare > 0 ) );
		
		return ( ( upperBoundValid ) && ( lowerBoundValid ) );
	}

}
