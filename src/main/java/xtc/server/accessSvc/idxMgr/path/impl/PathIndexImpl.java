/*
 * Manages path indexes as B+ trees held by one Index with its own lock service. createBuilder
 * creates a tree and stores its root page number as the definition's ID. The drop, open and
 * statistics calls all find the tree from that number. open first looks at the tree to learn its
 * key type. It then either moves to a key built from a DeweyID or reopens at the end, and wraps
 * the iterator so that entries are decoded and filtered.
 */
package xtc.server.accessSvc.idxMgr.path.impl;

import xtc.driver.DocID;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.cas.impl.CASIndexIteratorImpl;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.idxMgr.path.PathIndex;
import xtc.server.accessSvc.index.FieldType;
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
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.services.KVLLockService;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Path indexes in B+ trees; the keys (which the encoder makes) hold the DeweyID and the PCR of
 * the node, ordered by DeweyID (SPLID clustering) or by PCR (PCR clustering).
 */
public class PathIndexImpl<E extends PalNode<E>> implements PathIndex<E> {

	private final Index index;

	public PathIndexImpl(final BufferManager bufferManager) {
		// The lock service is named after the interface, giving "PathIndex".
		this.index = new BPlusIndex(bufferManager, new KVLLockService(PathIndex.class.getSimpleName()));
	}

	@Override
	public SubtreeListener<? super E> createBuilder(final XTCtransaction transaction, final IndexEncoder<E> encoder,
			final Filter<? super E> filter, final int containerNo, final SingleIdxDefinition idxDef)
			throws DocumentException {
		try {
			final PageID root = index.createIndex(transaction, containerNo, encoder.getKeyType(), encoder
					.getValueType(), true, true, encoder.getUnitID());
			// The root page number becomes the index number. From here on, open, drop and
			// calculateStatistics find the tree only through new PageID(idxNo).
			idxDef.setID(root.value());
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
		// The builder is a listener in INSERT mode on the tree just created.
		return new PathIndexListener<E>(index, idxDef, ListenMode.INSERT, encoder, filter);
	}

	@Override
	public SubtreeListener<? super E> createListener(final XTCtransaction transaction, final IndexEncoder<E> encoder,
			final Filter<? super E> filter, final ListenMode mode, final SingleIdxDefinition idxDef)
			throws DocumentException {
		return new PathIndexListener<E>(index, idxDef, mode, encoder, filter);
	}

	@Override
	public Stream<? extends E> open(final XTCtransaction transaction, final IndexEncoderHelper<E> helper,
			final int idxNo, final SearchMode searchMode, final Filter<? super E> filter) throws DocumentException {
		return open(transaction, helper, idxNo, searchMode, filter, null);
	}

	@Override
	public Stream<? extends E> open(final XTCtransaction transaction, final IndexEncoderHelper<E> helper,
			final int idxNo, final SearchMode searchMode, final Filter<? super E> filter, final XTCdeweyID deweyID)
			throws DocumentException {
		try {
			final PageID root = new PageID(idxNo);
			// This first iterator is opened at FIRST to read the stored key type. It is kept as it
			// is when no repositioning applies.
			IndexIterator iterator = index.open(transaction, root, SearchMode.FIRST, null, null, OpenMode.READ);
			final FieldType keyType = iterator.getKeyType();
			// Only SPLID-clustered keys begin with the DeweyID (after the DocID in a collection
			// index), so only they can be searched by a DeweyID. With a PCR-clustered index, a
			// null DeweyID, or a DeweyID without a DocID, this branch is skipped.
			if (deweyID != null && deweyID.getDocID() != null && searchMode != SearchMode.FIRST
					&& (keyType == FieldType.PATH_SPLIDCLUSTERING || keyType == FieldType.PATH_COLLECTION_SPLIDCLUSTERING)) {
				// keys: [DocID] DeweyID PCR; the PCR takes no part in the order
				final byte[] id = deweyID.toBytes();
				final int offset = (keyType == FieldType.PATH_COLLECTION_SPLIDCLUSTERING) ? DocID.getSize() : 0;
				// Four extra bytes for the PCR are left zero. For example, a non-collection index
				// with a 3-byte DeweyID gets a 7-byte key: the 3 ID bytes, then 4 zero bytes.
				final byte[] key = new byte[offset + id.length + 4];
				if (offset > 0)
					deweyID.getDocID().toBytes(key, 0);
				System.arraycopy(id, 0, key, offset, id.length);
				// The first iterator is closed before the tree is reopened, so only one iterator
				// stays open.
				iterator.close();
				iterator = index.open(transaction, root, searchMode, key, null, OpenMode.READ);
			} else if (searchMode == SearchMode.LAST) {
				iterator.close();
				iterator = index.open(transaction, root, SearchMode.LAST, null, null, OpenMode.READ);
			}
			// The encoder is chosen from the key and value types stored in the tree, not from a
			// definition.
			final IndexEncoder<E> encoder = helper.getPathIndexEncoder(keyType, iterator.getValueType());
			return new CASIndexIteratorImpl<E>(transaction, iterator, encoder, filter, null, null, true, true);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void drop(final XTCtransaction transaction, final int idxNo) throws DocumentException {
		try {
			index.dropIndex(transaction, new PageID(idxNo));
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void calculateStatistics(final XTCtransaction transaction, final SingleIdxDefinition idxDef)
			throws DocumentException {
		try {
			final IndexStatisticsVisitor visitor = new IndexStatisticsVisitor();
			// The visitor walks the tree from its root and gathers the statistics, which are then
			// stored in the definition.
			index.traverse(transaction, new PageID(idxDef.getID()), visitor);
			idxDef.setIndexStatistics(visitor.getIndexStatistics());
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}
}
