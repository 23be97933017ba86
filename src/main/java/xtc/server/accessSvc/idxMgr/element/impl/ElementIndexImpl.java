/*
 * Keeps element indexes as two levels of trees in one index access that uses key-value locking.
 * For each index, a directory maps the vocabulary ID of a name to the root page of a tree for that
 * name, and the helper's per-name encoder turns that tree's entries into nodes. createBuilder
 * creates the directory and hands it to an ElementIndexListener. open looks up the name in the
 * directory and streams that name's tree. drop frees every per-name tree before it frees the
 * directory. The index number every method takes is the directory's root page number.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.driver.DocID;
import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.element.ElementIndex;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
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
import xtc.server.accessSvc.record.IndexEntryStream;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.TXNode;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.parser.SubtreeListener;
import xtc.server.nodeSvc.stream.EmptyStream;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.services.KVLLockService;

/**
 * Element indexes in B+ trees: a name directory per index and one tree per element name.
 */
public class ElementIndexImpl<E extends TXNode<E>> implements ElementIndex<E> {

	/**
	 * Shared by the directories and all the per-name trees. Its lock service is named after the
	 * ElementIndex interface.
	 */
	private final Index index;

	public ElementIndexImpl(final BufferManager bufferManager) {
		this.index = new BPlusIndex(bufferManager, new KVLLockService(ElementIndex.class.getSimpleName()));
	}

	@Override
	public SubtreeListener<? super E> createBuilder(final XTCtransaction transaction,
			final IndexEncoderHelper<E> helper, final int containerNo, final SingleIdxDefinition idxDef)
			throws DocumentException {
		try {
			// The directory is created unique, so each vocabulary ID maps to at most one tree
			// root. It is tagged with the collection ID as its unit.
			final PageID directory = index.createIndex(transaction, containerNo, ElementIndexListener.DIRECTORY
					.getKeyType(), ElementIndexListener.DIRECTORY.getValueType(), true, false, idxDef
					.getCollectionID());
			idxDef.setID(directory.value());
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
		return new ElementIndexListener<E>(index, helper, idxDef, ListenMode.INSERT);
	}

	@Override
	public SubtreeListener<? super E> createListener(final XTCtransaction transaction,
			final IndexEncoderHelper<E> helper, final ListenMode mode, final SingleIdxDefinition idxDef)
			throws DocumentException {
		return new ElementIndexListener<E>(index, helper, idxDef, mode);
	}

	@Override
	public Stream<? extends E> open(final XTCtransaction transaction, final IndexEncoderHelper<E> helper,
			final int idxNo, final int vocID, final XTCdeweyID deweyID, final SearchMode searchMode)
			throws DocumentException {
		try {
			final byte[] root = index.read(transaction, new PageID(idxNo), ElementIndexListener.DIRECTORY
					.encodeKey(vocID));
			// A name with no directory entry has no elements in this index, so the result is an
			// empty stream and not an error.
			if (root == null)
				return new EmptyStream<E>();
			final PageID rootPageID = ElementIndexListener.DIRECTORY.decodePageID(root);
			final IndexEncoder<E> encoder = helper.getElementIndexEncoder(transaction, vocID);
			byte[] key = null;
			SearchMode mode = searchMode;
			// Without an ID, or with an ID that has no document ID, no key is passed and the
			// search starts from one end: LAST is kept and any other mode becomes FIRST.
			if (deweyID == null || deweyID.getDocID() == null) {
				if (mode != SearchMode.LAST)
					mode = SearchMode.FIRST;
			} else {
				key = deweyID.toBytes();
				// For full-DeweyID keys the document ID goes in front, so the search key has the
				// layout of the stored keys. For example, if DocID.getSize() were 4 and the
				// DeweyID had 3 bytes, the key would be 7 bytes: the document ID in bytes 0 to 3
				// and the DeweyID in bytes 4 to 6.
				if (encoder.getKeyType() == FieldType.FULLDEWEYID) {
					final byte[] full = new byte[DocID.getSize() + key.length];
					deweyID.getDocID().toBytes(full, 0);
					System.arraycopy(key, 0, full, DocID.getSize(), key.length);
					key = full;
				}
			}
			final IndexIterator iterator = index.open(transaction, rootPageID, mode, key, null, OpenMode.READ);
			return new IndexEntryStream<E>(transaction, iterator, encoder);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void drop(final XTCtransaction transaction, final int idxNo) throws DocumentException {
		try {
			final PageID directory = new PageID(idxNo);
			final IndexIterator iterator = index.open(transaction, directory, SearchMode.FIRST, null, null,
					OpenMode.READ);
			// All roots are collected and the directory iterator is closed before any tree is
			// dropped, so nothing is dropped while the directory is still being read.
			final java.util.List<PageID> roots = new java.util.ArrayList<PageID>();
			try {
				while (iterator.getKey() != null) {
					roots.add(ElementIndexListener.DIRECTORY.decodePageID(iterator.getValue()));
					iterator.next();
				}
			} finally {
				iterator.close();
			}
			// The per-name trees are dropped first and the directory last, because once the
			// directory is gone their roots can no longer be found.
			for (final PageID root : roots)
				index.dropIndex(transaction, root);
			index.dropIndex(transaction, directory);
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void calculateStatistics(final XTCtransaction transaction, final SingleIdxDefinition idxDef)
			throws DocumentException {
		try {
			final IndexStatisticsVisitor visitor = new IndexStatisticsVisitor();
			// The traversal starts at the root stored in the definition, which is the name
			// directory and not one of the per-name trees.
			index.traverse(transaction, new PageID(idxDef.getID()), visitor);
			idxDef.setIndexStatistics(visitor.getIndexStatistics());
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}
}
