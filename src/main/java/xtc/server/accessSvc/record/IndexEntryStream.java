package xtc.server.accessSvc.record;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Delivers the nodes decoded from the entries of an index iterator, from its position to the end
 * (or to the entry where {@link #seek} ends the stream).
 */
public class IndexEntryStream<E extends PalNode<?>> implements Stream<E> {

	private static final Logger log = Logger.getLogger(IndexEntryStream.class);

	protected final XTCtransaction transaction;
	protected IndexIterator iterator;
	private final IndexEncoder<E> encoder;
	private E next;
	/** Whether the iterator stands on an entry not delivered yet. */
	protected boolean positioned = true;

	public IndexEntryStream(final XTCtransaction transaction, final IndexIterator iterator,
			final IndexEncoder<E> encoder) {
		this.transaction = transaction;
		this.iterator = iterator;
		this.encoder = encoder;
	}

	/**
	 * @param key the key of the entry the iterator stands on, null at the end
	 * @return the key of the entry to deliver (the iterator may move on to it), null: the stream
	 *         ends
	 */
	protected byte[] seek(final byte[] key) throws IndexAccessException {
		return key;
	}

	/**
	 * @return the node of the entry the iterator stands on
	 */
	protected E decode(final byte[] key) throws IndexAccessException, DocumentException {
		return encoder.decode(transaction, key, iterator.getValue());
	}

	private E fetch() throws DocumentException {
		if (iterator == null)
			return null;
		try {
			if (!positioned)
				iterator.next();
			// Cleared before seek, so the next fetch advances past whatever entry seek ended on.
			positioned = false;
			final byte[] key = seek(iterator.getKey());
			if (key == null) {
				close();
				return null;
			}
			return decode(key);
		} catch (final IndexAccessException e) {
			// The iterator is closed on a read error, so a failed stream holds no open iterator.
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
		// Clearing the cached node makes the next hasNext fetch a new entry.
		next = null;
		return deliver;
	}

	@Override
	public void close() {
		// Can be called repeatedly. Afterwards fetch returns null, so the stream reports no more
		// entries.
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
