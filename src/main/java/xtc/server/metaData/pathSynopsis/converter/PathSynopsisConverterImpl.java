package xtc.server.metaData.pathSynopsis.converter;

import java.util.Arrays;
import java.util.Collection;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.BPlusIndex;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsis;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisIterator;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisNode;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.manager.BufferManager;
import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTCtransaction;

/**
 * Keeps a path synopsis in an index of its own: one record per node, keyed by the PCR. Since a
 * parent has a smaller PCR than its children, reading the records in key order rebuilds the tree.
 * <p>
 * New nodes are written as nested top actions: a rollback of the transaction that added them keeps
 * them, as they stay in the in-memory synopsis too.
 */
public class PathSynopsisConverterImpl extends PathSynopsisNodeRecordAccess implements PathSynopsisConverter {

	private final Index index;

	private final PathSynopsisNodeBuilder builder = new PathSynopsisNodeBuilder();

	public PathSynopsisConverterImpl(BufferManager bufferManager) {
		this.index = new BPlusIndex(bufferManager);
	}

	@Override
	public PathSynopsis createPathSynopsis(XTCtransaction transaction, int containerID) throws DocumentException {
		try {
			// The LSN taken before the work is passed to the dummy CLR, so undo of the transaction
			// skips the index changes in between.
			long undoNextLSN = transaction.checkPrevLSN();
			PageID pageID = index.createIndex(transaction, containerID, FieldType.INTEGER, FieldType.PATHSYNOPSIS_RECORD, true,
					true, -1);
			transaction.logDummyCLR(undoNextLSN);
			return new PathSynopsis(pageID);
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		} catch (TransactionException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public PathSynopsis loadPathSynopsis(XTCtransaction transaction, DictionaryMgr dictionaryMgr, PageID pageID)
			throws DocumentException {
		PathSynopsis ps = new PathSynopsis(pageID);
		try {
			IndexIterator it = index.open(transaction, pageID, SearchMode.FIRST, null, null, OpenMode.READ);
			try {
				// A null key marks the end. Keys come in PCR order, so each parent is decoded
				// before its children.
				while (it.getKey() != null) {
					builder.decode(transaction, dictionaryMgr, ps, it.getKey(), it.getValue());
					it.next();
				}
			} finally {
				it.close();
			}
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		}
		return ps;
	}

	@Override
	public void storePathSynopsis(XTCtransaction transaction, PathSynopsis ps) throws DocumentException {
		try {
			long undoNextLSN = transaction.checkPrevLSN();
			PathSynopsisIterator it = new PathSynopsisIterator(ps);
			while (it.hasNext()) {
				PathSynopsisNode node = it.next();
				byte[] key = encodeKey(node);
				byte[] value = encodeValue(node);
				// Reading first lets new nodes be inserted and changed nodes updated, while
				// unchanged records are not written at all.
				byte[] oldValue = index.read(transaction, ps.getPageID(), key);
				if (oldValue == null) {
					index.insert(transaction, ps.getPageID(), key, value);
				} else if (!Arrays.equals(oldValue, value)) {
					index.update(transaction, ps.getPageID(), key, oldValue, value);
				}
			}
			transaction.logDummyCLR(undoNextLSN);
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		} catch (TransactionException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void appendNode(XTCtransaction transaction, PathSynopsis ps, PathSynopsisNode newNode) throws DocumentException {
		try {
			long undoNextLSN = transaction.checkPrevLSN();
			// This inserts without reading, so it is meant for nodes whose PCR is not stored yet.
			// storePathSynopsis handles the stored ones.
			index.insert(transaction, ps.getPageID(), encodeKey(newNode), encodeValue(newNode));
			transaction.logDummyCLR(undoNextLSN);
		} catch (IndexAccessException e) {
			throw new DocumentException(e);
		} catch (TransactionException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void appendNodes(XTCtransaction transaction, PathSynopsis ps, Collection<PathSynopsisNode> newNodes)
			throws DocumentException {
		for (PathSynopsisNode node : newNodes) {
			// Each node gets its own nested top action, so a failure partway leaves the earlier
			// nodes stored.
			appendNode(transaction, ps, node);
		}
	}

	/**
	 * Writes the last newNodesSize nodes (those with the highest PCRs), e.g. all nodes of a
	 * synopsis built in memory during a bulk load when called with its maximum PCR.
	 */
	@Override
	public void appendNodes(XTCtransaction transaction, PathSynopsis ps, int newNodesSize) throws DocumentException {
		int maxPCR = ps.getMaxPCR();
		// Example: maxPCR 10 and newNodesSize 3 give PCRs 8 to 10. The Math.max keeps the start at
		// 1 when newNodesSize exceeds maxPCR. A size of 0 writes nothing.
		for (int pcr = Math.max(1, maxPCR - newNodesSize + 1); pcr <= maxPCR; pcr++) {
			PathSynopsisNode node = ps.getNodeByPcr(pcr);
			// PCRs with no node are skipped.
			if (node != null) {
				appendNode(transaction, ps, node);
			}
		}
	}
}
