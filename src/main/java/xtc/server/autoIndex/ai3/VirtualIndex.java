/*
 * Implements the Index interface without keeping any entries. Insert, delete and update calls only
 * report key and value byte lengths to the definition's AI statistics. Create, open and read
 * return null, while drop, dump and traverse do nothing. A listener can therefore run its normal
 * maintenance against a candidate definition and leave size statistics behind instead of data.
 */
package xtc.server.autoIndex.ai3;

import java.io.PrintStream;

import xtc.server.accessSvc.SearchMode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.accessSvc.index.FieldType;
import xtc.server.accessSvc.index.Index;
import xtc.server.accessSvc.index.IndexAccessException;
import xtc.server.accessSvc.index.IndexIterator;
import xtc.server.accessSvc.index.IndexVisitor;
import xtc.server.accessSvc.index.OpenMode;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;

/**
 * Index that stores nothing; modifications only update the statistics of
 * the index definition.
 */
public class VirtualIndex implements Index {
	
	/**
	 * This is the definition whose statistics every modification updates; each VirtualIndex is
	 * bound to exactly one definition.
	 */
	private final SingleIdxDefinition indexDef;
	
	public VirtualIndex(SingleIdxDefinition indexDef) {
		this.indexDef = indexDef;
	}
	
	@Override
	public PageID createIndex(XTCtransaction transaction, int containerNo,
		      FieldType keyType, FieldType valueType, boolean isUnique)
		  throws IndexAccessException {
		// No root page is created, so the caller gets null as the PageID; rootPageID arguments are
		// ignored by every method here.
		return null;
	}
	
	@Override
	public PageID createIndex(XTCtransaction transaction, int containerNo,
		      FieldType keyType, FieldType valueType, boolean isUnique,
		      boolean simpleDBFormat, int appID) 
		  throws IndexAccessException {
		return null;
	}
	
	@Override
	public void delete(XTCtransaction transaction, PageID rootPageID, byte[] key,
		      byte[] value) 
		  throws IndexAccessException {
		// Only the lengths are passed on, so a 12-byte key with an 8-byte value gives
		// deleteEntry(12, 8); a null key or value throws NullPointerException before the
		// statistics change.
		indexDef.getAIStats().deleteEntry(key.length, value.length);
	}
	
	/**
	* @see xtc.server.accessSvc.index.Index#deletePersistent
	*/
	@Override
	public void deletePersistent(XTCtransaction transaction, PageID rootPageID,
	  byte[] key, byte[] value)
	throws IndexAccessException {
	  // A persistent delete is counted exactly like a normal delete.
	  indexDef.getAIStats().deleteEntry(key.length, value.length);
	}
	
	/**
	* @see xtc.server.accessSvc.index.Index#dropIndex
	*/
	@Override
	public void dropIndex(XTCtransaction transaction, PageID rootPageID) throws IndexAccessException {
	}
	
	/**
	* @see xtc.server.accessSvc.index.Index#dump
	*/
	@Override
	public void dump(XTCtransaction transaction, PageID rootPageID, PrintStream out) throws IndexAccessException {
	}
	
	/**
	* @see xtc.server.accessSvc.index.Index#insert
	*/
	@Override
	public void insert(XTCtransaction transaction, PageID rootPageID, byte[] key,
	  byte[] value)
	throws IndexAccessException {
	  // Nothing is stored, so a later read or open for this key still returns null.
	  indexDef.getAIStats().insertEntry(key.length, value.length);
	}
	
	/**
	* @see xtc.server.accessSvc.index.Index#insertPersistent
	*/
	@Override
	public void insertPersistent(XTCtransaction transaction,
	  PageID rootPageID, byte[] key, byte[] value)
	throws IndexAccessException {
	  // A persistent insert is counted exactly like a normal insert.
	  indexDef.getAIStats().insertEntry(key.length, value.length);
	}
	
	/**
	* @see xtc.server.accessSvc.index.Index#open
	*/
	@Override
	public IndexIterator open(XTCtransaction transaction, PageID rootPageID,
	SearchMode searchMode, byte[] key1, byte[] key2, OpenMode openMode)
	throws IndexAccessException {
	// Callers receive null rather than an empty iterator.
	return null;
	}
	
	/**
	* @see xtc.server.accessSvc.index.Index#open
	*/
	@Override
	public IndexIterator open(XTCtransaction transaction, PageID rootPageID,
	                        SearchMode searchMode, byte[] key1, byte[] key2, OpenMode openMode,
	                        PageID hintPage, long nextRecordLSN)
	throws IndexAccessException {
	// Likewise returns null; the hintPage and nextRecordLSN arguments are ignored.
	return null;
	}
	
	/**
	* @see xtc.server.accessSvc.index.Index#read
	*/
	@Override
	public byte[] read(XTCtransaction transaction, PageID rootPageID, byte[] key)
	  throws IndexAccessException {
		// Always null, because no entry is ever kept.
		return null;
	}
	
	/**
	* @see xtc.server.accessSvc.index.Index#traverse
	*/
	@Override
	public void traverse(XTCtransaction transaction, PageID rootPageID,
	  IndexVisitor visitor)
	throws IndexAccessException {
	}
	
	/**
	* @see xtc.server.accessSvc.index.Index#update
	*/
	@Override
	public void update(XTCtransaction transaction, PageID rootPageID, byte[] key,
	  byte[] oldValue, byte[] newValue)
	throws IndexAccessException {
	  // The key is not used, so only the change in value size is reported; for example, a value
	  // growing from 4 to 10 bytes gives updateEntry(4, 10).
	  indexDef.getAIStats().updateEntry(oldValue.length, newValue.length);
	}

}
