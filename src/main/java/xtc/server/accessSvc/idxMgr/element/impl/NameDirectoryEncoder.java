/*
 * Converts element vocabulary IDs to keys and page IDs to values, and back again, while reporting
 * the key type, the value type and whether sorting is needed.
 */
package xtc.server.accessSvc.idxMgr.element.impl;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Interface for encoding/decoding with a NameDirectory
 */
public interface NameDirectoryEncoder {
	public byte[] encodeKey(int vocID);

	public byte[] encodeValue(PageID pageID);

	public int decodeVocID(byte[] value);

	public PageID decodePageID(byte[] value);

	public FieldType getKeyType();

	public FieldType getValueType();

	public boolean sortRequired();
}
