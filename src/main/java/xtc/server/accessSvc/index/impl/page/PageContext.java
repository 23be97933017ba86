package xtc.server.accessSvc.index.impl.page;

import xtc.server.accessSvc.index.FieldType;
import xtc.server.propCtrl.buffer.PageID;

/**
 * Read access to one page of a B+ tree index, as handed to an
 * {@link xtc.server.accessSvc.index.IndexVisitor}: a leaf page holds the entries (key and
 * value), a tree page holds separator keys and the pages below them.
 */
public interface PageContext {

	public PageID getPageID();

	/**
	 * Log sequence number of the page.
	 */
	public long getLSN();

	/**
	 * @return the page format version (see {@link PageContextFactory#type})
	 */
	public int getVersion();

	public boolean isLeaf();

	/**
	 * @return 0 for a leaf page, the distance to the leaves for a tree page
	 */
	public int getHeight();

	/**
	 * When false, keys may repeat and tree-page separators may carry a value part (see getValue).
	 */
	public boolean isUnique();

	/**
	 * @return whether keys are stored with prefix compression
	 */
	public boolean isCompressed();

	/**
	 * Type used to read the bytes returned by getKey.
	 */
	public FieldType getKeyType();

	public FieldType getValueType();

	/**
	 * @return the number of entries (leaf) or separators (tree page)
	 */
	public int getEntryCount();

	/**
	 * @return the key of the entry or separator at the position
	 */
	public byte[] getKey(int position);

	/**
	 * @return the value of the entry at the position (leaf pages; for values kept on overflow
	 *         pages the reference to them), or the value part of the separator (tree pages of
	 *         indexes with duplicate keys, else null)
	 */
	public byte[] getValue(int position);

	/**
	 * @return whether the value of the entry is kept on overflow pages
	 */
	public boolean isExternalValue(int position);

	/**
	 * @return the page holding the entries from the separator at the position on (tree pages);
	 *         position -1 gives the page with the entries before the first separator
	 */
	public PageID getChildPageID(int position);

	/**
	 * @return the previous and next leaf page, null if there is none
	 */
	public PageID getPreviousPageID();

	/**
	 * null if there is no next leaf.
	 */
	public PageID getNextPageID();

	/**
	 * @return the number of bytes of the page in use (header and entries)
	 */
	public int getUsedSpace();

	/**
	 * @return the number of bytes of the page not in use
	 */
	public int getFreeSpace();

	/**
	 * @return the length of the prefix that all keys of the page share
	 */
	public int getCommonPrefixLength();
}
