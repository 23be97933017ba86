package xtc.server.accessSvc.idxMgr.content.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.accessSvc.record.IndexEntryStream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Stream over the nodes of a content index whose keys lie in a range: entries below the lower
 * bound are skipped, the first entry above the upper bound ends the stream. A null bound leaves
 * that side open.
 */
public class ContentIndexIteratorImpl<E extends PalNode<E>> extends IndexEntryStream<E> {

	private final FieldType keyType;
	private final byte[] minKey, maxKey;
	private final boolean includeMin, includeMax;

	public ContentIndexIteratorImpl(final XTCtransaction transaction, final IndexIterator iterator,
			final IndexEncoder<E> encoder, final byte[] minSearchKey, final byte[] maxSearchKey,
			final boolean includeMin, final boolean includeMax) throws IndexAccessException {
		super(transaction, iterator, encoder);
		this.keyType = iterator.getKeyType();
		this.minKey = minSearchKey;
		this.maxKey = maxSearchKey;
		this.includeMin = includeMin;
		this.includeMax = includeMax;
	}

	private boolean belowRange(final byte[] key) {
		if (minKey == null)
			return false;
		// This is compare(key, bound), the reverse order of CASIndexIteratorImpl: a negative
		// result means the key sorts before the bound.
		final int c = keyType.compare(key, minKey);
		return c < 0 || (c == 0 && !includeMin);
	}

	private boolean aboveRange(final byte[] key) {
		if (maxKey == null)
			return false;
		final int c = keyType.compare(key, maxKey);
		return c > 0 || (c == 0 && !includeMax);
	}

	@Override
	protected byte[] seek(byte[] key) throws IndexAccessException {
		while (key != null && belowRange(key)) {
			iterator.next();
			key = iterator.getKey();
		}
		return (key == null || aboveRange(key)) ? null : key;
	}
}
