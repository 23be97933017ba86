package xtc.server.accessSvc.full;

import org.apache.log4j.Logger;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;

/**
 * Reads the records of a subtree from the document index, in document order (the subtree root
 * first, if it has a record). In delete mode each record is removed once it was delivered.
 */
class FullRecordScanner implements Stream<FullNode> {

	private static final Logger log = Logger.getLogger(FullRecordScanner.class);

	private final XTCtransaction transaction;
	private final Index index;
	private final byte[] prefix;
	private final FullLocator locator;
	private final boolean delete;
	private IndexIterator iterator;
	private FullNode next;
	/** Whether the iterator stands on an entry not delivered yet. */
	private boolean positioned = true;

	FullRecordScanner(final XTCtransaction transaction, final Index index, final XTCdeweyID subtreeRootDeweyID,
			final FullLocator locator, final boolean delete) throws DocumentException {
		this.transaction = transaction;
		this.index = index;
		this.prefix = subtreeRootDeweyID.toBytes();
		this.locator = locator;
		this.delete = delete;
		try {
			this.iterator = index.open(transaction, locator.getRootPageID(), SearchMode.LEAST_HAVING_PREFIX, prefix,
					null, delete ? OpenMode.UPDATE : OpenMode.READ);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	private FullNode fetch() throws DocumentException {
		if (iterator == null)
			return null;
		try {
			if (!positioned)
				iterator.next();
			positioned = false;
			final byte[] key = iterator.getKey();
			if (key == null || iterator.getKeyType().compareAsPrefix(prefix, key) != 0) {
				close();
				return null;
			}
			final FullNode node = locator.fromBytes(transaction, new XTCdeweyID(locator.getID(), key), iterator
					.getValue());
			if (delete) {
				// the iterator stands on the next record afterwards
				iterator.delete();
				positioned = true;
			}
			return node;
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
	public FullNode next() throws DocumentException {
		if (!hasNext())
			throw new DocumentException("No more records left.");
		final FullNode deliver = next;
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
