package xtc.server.util.sort;

import xtc.server.accessSvc.index.FieldType;

/**
 * A key/value pair to be sorted. The links next and last let the sort lists chain items without
 * extra nodes.
 */
public class SortItem {

	byte[] key;

	byte[] value;

	/** next item in a sort list */
	SortItem next;

	/** previous item in a sort list */
	SortItem last;

	public SortItem(byte[] key, byte[] value) {
		this.key = key;
		this.value = value;
	}

	public byte[] getKey() {
		return key;
	}

	public byte[] getValue() {
		return value;
	}

	/**
	 * @return the bytes this item takes in a temp file: 4 bytes of lengths, the key and the value
	 */
	public int getSize() {
		// key must be non-null, while a null value counts as 0 bytes. A 3-byte key and a 5-byte
		// value give 4 + 3 + 5 = 12.
		return 4 + key.length + (value != null ? value.length : 0);
	}

	/**
	 * Compares the keys by keyType and, if they are equal, the values by valueType.
	 * 
	 * @param keyType type of the keys; null if keys are not compared
	 * @param valueType type of the values; null if values are not compared
	 * @return &lt;0, 0 or &gt;0 as this item sorts before, with or after the other
	 */
	public int compareDeepTo(SortItem other, FieldType keyType, FieldType valueType) {
		// Without a key type, keys are skipped and only values decide the order.
		if (keyType != null) {
			int cmp = keyType.compare(key, other.key);
			if (cmp != 0)
				return cmp;
		}
		if (valueType != null)
			return valueType.compare(value, other.value);
		// With both types null, every pair counts as equal.
		return 0;
	}
}
