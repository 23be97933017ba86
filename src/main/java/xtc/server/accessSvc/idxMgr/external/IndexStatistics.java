package xtc.server.accessSvc.idxMgr.external;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.metaData.materialize.Materializable;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.parser.FragmentHelper;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Size and shape of an index (a document index or a secondary index), as gathered while the
 * index is built or traversed, or as estimated for a planned index. Kept as metadata of the
 * collection or of the index definition.
 */
public class IndexStatistics implements Materializable {

	/** Tag of the materialization. */
	public static final String STATISTICS_TAG = "statistics";

	/** The kind of index. */
	private IndexBuilder.TYPE type;

	/** Bytes used by the entries. */
	private long idxSize;

	/** Number of pages of the index. */
	private long pageCount;

	/** Number of levels of the tree (1: only the root). */
	private int indexHeight;

	/** Number of leaf pages. */
	private long indexLeaveCount;

	/** Number of entries in the leaves. */
	private long indexTuples;

	/** Number of entries in the inner pages. */
	private long indexPointers;

	/** The smallest and the largest key (as text), if known. */
	private String minKey;
	private String maxKey;

	/**
	 * Used before init fills the fields from a materialized element. The type stays null until
	 * then.
	 */
	public IndexStatistics() {
	}

	public IndexStatistics(final IndexBuilder.TYPE type) {
		this.type = type;
	}

	public IndexBuilder.TYPE getType() {
		return type;
	}

	public void setType(final IndexBuilder.TYPE type) {
		this.type = type;
	}

	public long getIdxSize() {
		return idxSize;
	}

	public void setIdxSize(final long idxSize) {
		this.idxSize = idxSize;
	}

	public long getIndexPageCount() {
		return pageCount;
	}

	public void setPageCount(final long pageCount) {
		this.pageCount = pageCount;
	}

	public int getIndexHeight() {
		return indexHeight;
	}

	public void setIndexHeight(final int indexHeight) {
		this.indexHeight = indexHeight;
	}

	public long getIndexLeaveCount() {
		return indexLeaveCount;
	}

	public void setIndexLeaveCount(final long indexLeaveCount) {
		this.indexLeaveCount = indexLeaveCount;
	}

	public long getIndexTuples() {
		return indexTuples;
	}

	public void setIndexTuples(final long indexTuples) {
		this.indexTuples = indexTuples;
	}

	public long getIndexPointers() {
		return indexPointers;
	}

	public void setIndexPointers(final long indexPointers) {
		this.indexPointers = indexPointers;
	}

	public String getMinKey() {
		return minKey;
	}

	public void setMinKey(final String minKey) {
		this.minKey = minKey;
	}

	public String getMaxKey() {
		return maxKey;
	}

	public void setMaxKey(final String maxKey) {
		this.maxKey = maxKey;
	}

	@Override
	public void init(final XTCtransaction transaction, final PalNode<?> root) throws DocumentException {
		// A missing type attribute gives null. A name that is not a constant of IndexBuilder.TYPE
		// makes valueOf throw IllegalArgumentException, which is not turned into a
		// DocumentException.
		final String typeName = root.getAttributeValue(transaction, "type");
		this.type = (typeName != null) ? IndexBuilder.TYPE.valueOf(typeName) : null;
		this.idxSize = getLong(transaction, root, "size");
		this.pageCount = getLong(transaction, root, "pages");
		// materialize writes the height from an int, so any height it wrote fits this narrowing
		// cast.
		this.indexHeight = (int) getLong(transaction, root, "height");
		this.indexLeaveCount = getLong(transaction, root, "leaves");
		this.indexTuples = getLong(transaction, root, "card");
		this.indexPointers = getLong(transaction, root, "pointers");
		this.minKey = root.getAttributeValue(transaction, "minKey");
		this.maxKey = root.getAttributeValue(transaction, "maxKey");
	}

	/**
	 * A missing attribute reads as 0. A value that does not parse as a long, e.g. "12k", raises a
	 * DocumentException that names the value and the attribute.
	 */
	private static long getLong(final XTCtransaction transaction, final PalNode<?> root, final String name)
			throws DocumentException {
		final String value = root.getAttributeValue(transaction, name);
		try {
			return (value != null) ? Long.parseLong(value) : 0;
		} catch (final NumberFormatException e) {
			throw new DocumentException(e, "Invalid value %s of %s in index statistics.", value, name);
		}
	}

	@Override
	public PalNode<?> materialize(final XTCtransaction transaction) throws DocumentException {
		final FragmentHelper helper = new FragmentHelper(transaction);
		// The attribute names must match those read in init. The six counts are always written, so
		// a round trip keeps zeros. type, minKey and maxKey are left out when null and read back
		// as null.
		helper.openElement(STATISTICS_TAG);
		if (type != null)
			helper.attribute("type", type.toString());
		helper.attribute("size", Long.toString(idxSize));
		helper.attribute("pages", Long.toString(pageCount));
		helper.attribute("height", Integer.toString(indexHeight));
		helper.attribute("leaves", Long.toString(indexLeaveCount));
		helper.attribute("card", Long.toString(indexTuples));
		helper.attribute("pointers", Long.toString(indexPointers));
		if (minKey != null)
			helper.attribute("minKey", minKey);
		if (maxKey != null)
			helper.attribute("maxKey", maxKey);
		helper.closeElement();
		return helper.getRoot();
	}

	@Override
	public String toString() {
		// An unset type or key prints as "null".
		return String.format("%s index: %s tuples, %s pointers, %s bytes, %s pages, %s leaves, height %s, keys %s..%s",
				type, indexTuples, indexPointers, idxSize, pageCount, indexLeaveCount, indexHeight, minKey, maxKey);
	}
}
