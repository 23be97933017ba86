package xtc.server.accessSvc.full;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.record.IndexEntryStream;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Reads the records of a subtree from the document index, in document order (the subtree root
 * first, if it has a record). In delete mode each record is removed once it was delivered.
 */
class FullRecordScanner extends IndexEntryStream<FullNode> {

	private final byte[] prefix;
	private final FullLocator locator;
	private final boolean delete;

	FullRecordScanner(final XTCtransaction transaction, final Index index, final XTCdeweyID subtreeRootDeweyID,
			final FullLocator locator, final boolean delete) throws DocumentException {
		super(transaction, null, null);
		this.prefix = subtreeRootDeweyID.toBytes();
		this.locator = locator;
		this.delete = delete;
		try {
			// Starts at the first key having the subtree root's DeweyID as prefix. Update mode is
			// needed so that decode can delete records.
			this.iterator = index.open(transaction, locator.getRootPageID(), SearchMode.LEAST_HAVING_PREFIX, prefix,
					null, delete ? OpenMode.UPDATE : OpenMode.READ);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	protected byte[] seek(final byte[] key) throws IndexAccessException {
		// Keys in document order keep the subtree contiguous, so the first key without the prefix
		// ends the stream.
		return (key == null || iterator.getKeyType().compareAsPrefix(prefix, key) != 0) ? null : key;
	}

	@Override
	protected FullNode decode(final byte[] key) throws IndexAccessException, DocumentException {
		final FullNode node = locator.fromBytes(transaction, new XTCdeweyID(locator.getID(), key), iterator
				.getValue());
		if (delete) {
			// the iterator stands on the next record afterwards
			iterator.delete();
			// Marks that the iterator already stands on the next record, so the next step must not
			// advance it again.
			positioned = true;
		}
		return node;
	}
}
