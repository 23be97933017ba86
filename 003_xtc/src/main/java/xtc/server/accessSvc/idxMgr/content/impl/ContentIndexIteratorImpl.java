package xtc.server.accessSvc.idxMgr.content.impl;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Stream over the nodes of a content index whose keys lie in a range: entries below the lower
 * bound are skipped, the first entry above the upper bound ends the stream. A null bound leaves
 * that side open.
 */
public class ContentIndexIteratorImpl<E extends PalNode<E>> implements Stream<E> {

	private static final Logger log = Logger.getLogger(ContentIndexIteratorImpl.class);

	private final XTCtransaction transaction;
	private IndexIterator iterator;
	private final IndexEncoder<E> encoder;
	private final FieldType keyType;
	private final byte[] minKey, maxKey;
	private final boolean includeMin, includeMax;
	private E next;
	private boolean first = true;

	public ContentIndexIteratorImpl(final XTCtransaction transaction, final IndexIterator iterator,
			final IndexEncoder<E> encoder, final byte[] minSearchKey, final byte[] maxSearchKey,
			final boolean includeMin, final boolean includeMax) throws IndexAccessException {
		this.transaction = transaction;
		this.iterator = iterator;
		this.encoder = encoder;
		this.keyType = iterator.getKeyType();
		this.minKey = minSearchKey;
		this.maxKey = maxSearchKey;
		this.includeMin = includeMin;
		this.includeMax = includeMax;
	}

	private boolean belowRange(final byte[] key) {
		if (minKey == null)
			return false;
		final int c = keyType.compare(key, minKey);
		return c < 0 || (c == 0 && !includeMin);
	}

	private boolean aboveRange(final byte[] key) {
		if (maxKey == null)
			return false;
		final int c = keyType.compare(key, maxKey);
		return c > 0 || (c == 0 && !includeMax);
	}

	private E fetch() throws DocumentException {
		if (iterator == null)
			return null;
		try {
			if (!first)
				iterator.next();
			first = false;
			byte[] key = iterator.getKey();
			while (key != null && belowRange(key)) {
				iterator.next();
				key = iterator.getKey();
			}
			if (key == null || aboveRange(key)) {
				close();
				return null;
			}
			return encoder.decode(transaction, key, iterator.getValue());
		} catch (final IndexAccessException e) {
			close();
			throw new DocumentException(e);
		}
	}

	@Override
	public boolean hasNext() throws DocumentException {
		if (next == null)
			next = fetch();
		return next != null;
	}

	@Override
	public E next() throws DocumentException {
		if (!hasNext()) {
			close();
			throw new DocumentException("No more entries left.");
		}
		final E deliver = next;
		next = null;
		return deliver;
	}

	@Override
	public void close() {
		if (iterator != null) {
			try {
				iterator.close();
			} catch (final IndexAccessException e) {
				log.error(e);
			}
			iterator = null;
		}
	}
}
