package xtc.server.accessSvc.index;

import java.io.PrintStream;

import xtc.server.accessSvc.SearchMode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * An interface to the B*Tree-based index implementation architecture. There may
 * be several architectures/efficiencies of the implementation.
 * 
 */
public interface Index {

	/**
	 * Key under which the page version setting is stored
	 * 
	 */
	public static final String PAGE_VERSION = "xtc.server.accessSvc.index.pageVersion";

	/**
	 * reads the value for a key
	 * 
	 * @param taContext
	 * @param indexPID
	 * @param key
	 * @return The belonging value
	 */
	public abstract byte[] read(XTCtransaction taContext, PageID indexPID,
			byte[] key) throws IndexAccessException;

	/**
	 * inserts an entry into the index. If a missing page update is detected it
	 * will be aborted
	 * 
	 * @param taContext
	 * @param indexPID
	 * @param key
	 * @param value
	 */
	public abstract void insert(XTCtransaction taContext, PageID indexPID,
			byte[] key, byte[] value) throws IndexAccessException;

	/**
	 * inserts an entry into the index. If a missing page update is detected it
	 * will be fixed and the transaction will be persistent
	 * 
	 * @param taContext
	 * @param indexPID
	 * @param key
	 * @param value
	 */
	public abstract void insertPersistent(XTCtransaction taContext,
			PageID indexPID, byte[] key, byte[] value)
			throws IndexAccessException;

	/**
	 * updates the value of an existing entry in the index. If a missing page
	 * update is detected it will be aborted
	 * 
	 * @param taContext
	 * @param indexPID
	 * @param key
	 * @param oldValue
	 * @param newValue
	 */
	public abstract void update(XTCtransaction taContext, PageID indexPID,
			byte[] key, byte[] oldValue, byte[] newValue)
			throws IndexAccessException;

	/**
	 * deletes an entry from the index. If a missing page update is detected it
	 * will be aborted
	 * 
	 * @param taContext
	 * @param indexPID
	 * @param key
	 * @param value
	 *            This argument may be null!
	 */
	public abstract void delete(XTCtransaction taContext, PageID indexPID,
			byte[] key, byte[] value) throws IndexAccessException;

	/**
	 * deletes an entry from the index. If a missing page update is detected it
	 * will be fixed and the transaction will be persistent
	 * 
	 * @param taContext
	 * @param indexPID
	 * @param key
	 * @param value
	 *            This argument may be null!
	 */
	public abstract void deletePersistent(XTCtransaction taContext,
			PageID indexPID, byte[] key, byte[] value)
			throws IndexAccessException;

	/**
	 * get an index iterator
	 * 
	 * @param taContext
	 * @param indexPID
	 * @param searchMode
	 * @param lowKey
	 * @param highKey
	 * @param mode
	 * @return IndexIterator
	 */
	public abstract IndexIterator open(XTCtransaction taContext, PageID indexPID, SearchMode searchMode, byte[] lowKey, byte[] highKey, OpenMode mode) throws IndexAccessException;

	/**
	 * get an index iterator, which is placed after a previous iterator
	 * 
	 * @param taContext
	 * @param indexPID
	 * @param searchMode
	 * @param lowKey
	 * @param highKey
	 * @param mode
	 * @param startPageID
	 * @param startLSN
	 * @return IndexIterator
	 */
	public abstract IndexIterator open(XTCtransaction taContext, PageID indexPID, SearchMode searchMode, byte[] lowKey, byte[] highKey, OpenMode mode, PageID startPageID, long startLSN) throws IndexAccessException;

	/**
	 * Create a new index and return its PageID
	 * 
	 * @param taContext
	 * @param maxKeySize
	 * @param keyType
	 * @param valueType
	 * @param unique
	 *            - whether the keys are unique
	 * @return PageID
	 */
	public abstract PageID createIndex(XTCtransaction taContext, int maxKeySize,
			FieldType keyType, FieldType valueType, boolean unique)
			throws IndexAccessException;

	/**
	 * Delete the index
	 * 
	 * @param taContext
	 * @param indexPID
	 */
	public abstract void dropIndex(XTCtransaction taContext, PageID indexPID)
			throws IndexAccessException;

	/**
	 * Create a new index with the given and fixed maxValueSize and return its
	 * PageID
	 * 
	 * @param taContext
	 * @param maxKeySize
	 * @param keyType
	 * @param valueType
	 * @param unique
	 *            - whether the keys are unique
	 * @param inlineValue
	 *            - whether to inline the value in the leaf pages (and not
	 *            allocate a separate page for the value)
	 * @param maxInlineValueSize
	 * @return PageID
	 */
	public abstract PageID createIndex(XTCtransaction taContext,
			int maxKeySize, FieldType keyType, FieldType valueType,
			boolean unique, boolean inlineValue, int maxInlineValueSize)
			throws IndexAccessException;

	/**
	 * Traverse the index tree by pre-order (top-down). In contrast to open,
	 * this does not set any page locks. It can be used to calculate index
	 * statistics
	 * 
	 * @param taContext
	 * @param indexPID
	 * @param visitor
	 * @throws IndexAccessException
	 */
	public abstract void traverse(XTCtransaction taContext, PageID indexPID,
			IndexVisitor visitor) throws IndexAccessException;

	/**
	 * Traverse the index tree by pre-order (top-down) and dump the content to a
	 * stream
	 * 
	 * @param taContext
	 * @param indexPID
	 * @param file
	 * @throws IndexAccessException
	 */
	public abstract void dump(XTCtransaction taContext, PageID indexPID,
			PrintStream file) throws IndexAccessException;

}
