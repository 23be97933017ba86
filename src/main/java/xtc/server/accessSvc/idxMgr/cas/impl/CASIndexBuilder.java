/*
 * Creates a new CAS index in the given container as soon as the builder is constructed, using the
 * encoder's key type, value type and unit ID and the definition's uniqueness, and stores the
 * index's root page number in the definition as its ID. Because the listen mode is fixed to
 * INSERT, the inherited apply adds every content node the filter passes. When building ends, end
 * gathers statistics over the whole tree and records its smallest and largest keys as strings.
 */
package xtc.server.accessSvc.idxMgr.cas.impl;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.accessSvc.index.impl.visitor.IndexStatisticsVisitor;
import xtc.server.accessSvc.listener.ListenMode;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.stream.filter.Filter;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Builds a CAS index from the content nodes it receives: the index is created (its root page
 * becomes the number of the definition) and takes the nodes the filter passes.
 */
public class CASIndexBuilder<E extends PalNode<E>> extends CASIndexListener<E> {

	/**
	 * Used only to describe the builder in toString.
	 */
	private final int containerNo;

	public CASIndexBuilder(final XTCtransaction transaction, final Index index, final int containerNo,
			final SingleIdxDefinition indexDef, final IndexEncoder<E> encoder, final Filter<? super E> filter)
			throws DocumentException {
		super(index, indexDef, encoder, filter, ListenMode.INSERT);
		this.containerNo = containerNo;
		try {
			// This must happen in the constructor, before any node arrives, because apply reads
			// the root page from the definition ID that is set right after.
			final PageID root = index.createIndex(transaction, containerNo, encoder.getKeyType(), encoder
					.getValueType(), indexDef.isUnique(), true, encoder.getUnitID());
			indexDef.setID(root.value());
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	@Override
	public void end(final XTCtransaction transaction) throws DocumentException {
		try {
			final IndexStatisticsVisitor visitor = new IndexStatisticsVisitor();
			// The traversal starts at the root stored in the definition, so it covers every entry
			// inserted so far. Its result replaces any statistics the definition already held.
			index.traverse(transaction, new PageID(indexDef.getID()), visitor);
			indexDef.setIndexStatistics(visitor.getIndexStatistics());
			// the smallest and largest key, as the content index builder records them (the
			// optimizer estimates the selectivity of numeric keys between them)
			indexDef.getIndexStatistics().setMinKey(boundKey(transaction, SearchMode.FIRST));
			// Both bounds are set after setIndexStatistics, so they are stored on the newly
			// computed statistics object and not on the one it replaced.
			indexDef.getIndexStatistics().setMaxKey(boundKey(transaction, SearchMode.LAST));
		} catch (final IndexAccessException e) {
			throw new DocumentException(e);
		}
	}

	/**
	 * Opens a read iterator at the first or last entry and turns its key into a string with the
	 * key type's own conversion. An empty index has no key, so the result is null. The finally
	 * block closes the iterator even when reading the key throws.
	 */
	private String boundKey(final XTCtransaction transaction, final SearchMode mode) throws IndexAccessException {
		final IndexIterator iterator = index.open(transaction, new PageID(indexDef.getID()), mode, null, null,
				OpenMode.READ);
		try {
			final byte[] key = iterator.getKey();
			return (key != null) ? iterator.getKeyType().valueToString(key) : null;
		} finally {
			iterator.close();
		}
	}

	@Override
	public String toString() {
		return String.format("CAS index builder for %s in container %s", indexDef, containerNo);
	}
}
