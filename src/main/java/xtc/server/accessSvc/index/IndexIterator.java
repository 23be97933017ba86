package xtc.server.accessSvc.index;

import xtc.server.accessSvc.idxMgr.external.IndexStatistics;
import xtc.server.propCtrl.buffer.PageID;

/**
 * An interface to iterate over index values.
 * 
 */
public interface IndexIterator {

	/**
	 * @return key type
	 */
	public abstract FieldType getKeyType() throws IndexAccessException;

	/**
	 * @return value type
	 */
	public abstract FieldType getValueType() throws IndexAccessException;

	/**
	 * Get maximum key size
	 * 
	 * @return maximum key size
	 */
	public abstract int getMaxKeySize() throws IndexAccessException;

	/**
	 * Get maximum inline value size
	 * 
	 * @return 0 if a value is stored in external pages
	 */
	public abstract int getMaxInlineValueSize(int valueLen)
			throws IndexAccessException;

	/**
	 * Get current entry key
	 * 
	 * @return key depending on keyType
	 */
	public abstract byte[] getKey() throws IndexAccessException;

	/**
	 * Get current entry value
	 * 
	 * @return value of the current entry
	 */
	public abstract byte[] getValue() throws IndexAccessException;

	/**
	 * Add a new index entry, which must not exist
	 * 
	 * @param key
	 * @param value
	 */
	public abstract void insert(byte[] key, byte[] value)
			throws IndexAccessException;

	/**
	 * Add a new index entry, which must not exist and let the tx being
	 * persistent.
	 * 
	 * @param key
	 * @param value
	 */
	public abstract void insertPersistent(byte[] key, byte[] value)
			throws IndexAccessException;

	/**
	 * Update current index entry value.
	 * 
	 * @param value
	 */
	public abstract void update(byte[] value) throws IndexAccessException;

	/**
	 * Update current index entry value and let tx be persistent.
	 * 
	 * @param value
	 */
	public abstract void updatePersistent(byte[] value)
			throws IndexAccessException;

	/**
	 * Delete current index entry.
	 * 
	 */
	public abstract void delete() throws IndexAccessException;

	/**
	 * Delete current index entry and let the tx be persistent.
	 * 
	 */
	public abstract void deletePersistent() throws IndexAccessException;

	/**
	 * Proceed with the next index entry
	 * 
	 * @return false if no more entry
	 */
	public abstract boolean next() throws IndexAccessException;

	/**
	 * Proceed with the previous index entry
	 * 
	 * @return false if no less entry
	 */
	public abstract boolean previous() throws IndexAccessException;

	/**
	 * Return the page where the iterator currently rests
	 * 
	 * @return Returns the current page
	 */
	public abstract PageID getCurrentPageID() throws IndexAccessException;

	/**
	 * Return the lsn where the iterator currently rests
	 * 
	 * @return Returns the current lsn
	 */
	public abstract long getCurrentLSN() throws IndexAccessException;

	/**
	 * close the iterator
	 * 
	 */
	public abstract void close() throws IndexAccessException;

	/**
	 * returns a snapshot of index statistics
	 * 
	 */
	public IndexStatistics getStatistics();
	
	/**
	 * triggers the preparation of updated statistics
	 * 
	 */
	public void triggerStatistics();

}
