/*
 * Feeds SortDynamicMemory, which reads sortKey() and sortValue() and passes the matching type to
 * MergeSort only when the flag is true, otherwise null, so SortItem.compareDeepTo skips that part.
 */
package xtc.server.util.sort;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.record.IndexEncoder;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Encoder for sort tests, whose items are bytes already: it only names the key and value types
 * and whether each takes part in the order; it encodes no nodes.
 */
public class SortTestByteEncoder<E extends PalNode<?>> implements IndexEncoder<E> {

	private final FieldType keyType;

	private final FieldType valueType;

	/**
	 * When false, keys are not compared, so items that differ only in key compare equal and keep
	 * the order they were added in.
	 */
	private final boolean sortKey;

	/**
	 * With both flags false, every item compares equal and the sort returns the items in their
	 * added order.
	 */
	private final boolean sortValue;

	public SortTestByteEncoder(FieldType keyType, FieldType valueType, boolean sortKey,
			boolean sortValue) {
		this.keyType = keyType;
		this.valueType = valueType;
		this.sortKey = sortKey;
		this.sortValue = sortValue;
	}

	public int getUnitID() {
		return -1;
	}

	public FieldType getKeyType() {
		return keyType;
	}

	public FieldType getValueType() {
		return valueType;
	}

	public boolean sortKey() {
		return sortKey;
	}

	public boolean sortValue() {
		return sortValue;
	}

	public byte[] encodeKey(XTCtransaction transaction, E node) throws DocumentException {
		throw new DocumentException("%s encodes no nodes.", getClass().getSimpleName());
	}

	public byte[] encodeValue(XTCtransaction transaction, E node) throws DocumentException {
		throw new DocumentException("%s encodes no nodes.", getClass().getSimpleName());
	}

	public E decode(XTCtransaction transaction, byte[] key, byte[] value) throws DocumentException {
		throw new DocumentException("%s decodes no nodes.", getClass().getSimpleName());
	}
}
