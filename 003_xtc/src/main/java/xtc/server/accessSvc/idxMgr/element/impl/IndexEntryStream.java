package xtc.server.accessSvc.idxMgr.element.impl;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Delivers the nodes decoded from the entries of an index iterator, from its position to the end.
 */
class IndexEntryStream<E extends PalNode<E>> implements Stream<E> {

	private static final Logger log = Logger.getLogger(IndexEntryStream.class);

	private final XTCtransaction transaction;
	private IndexIterator iterator;
	private final IndexEncoder<E> encoder;
	private E next;
	private boolean first = true;

	IndexEntryStream(final XTCtransaction transaction, final IndexIterator iterator, final IndexEncoder<E> encoder) {
		this.transaction = transaction;
		this.iterator = iterator;
		this.encoder = encoder;
	}

	private E fetch() throws DocumentException {
		if (iterator == null)
			return null;
		try {
			if (!first)
				iterator.next();
			first = false;
			final byte[] key = iterator.getKey();
			if (key == null) {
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
		if (!hasNext())
			throw new DocumentException("No more entries left.");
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
