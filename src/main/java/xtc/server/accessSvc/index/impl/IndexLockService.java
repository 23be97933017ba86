package xtc.server.accessSvc.index.impl;

import xtc.server.propCtrl.buffer.PageID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.services.LockService;

/**
 * This interface defines all the various operations that index code can perform
 * on locks.
 */
public interface IndexLockService extends LockService {

    /**
     * Acquires a read lock for a given range, which can later be
     * downgraded using {@link #downgradeLock(XTCtransaction, int, PageID, byte[], byte[])}.
     *
     * @param ta A transaction
     * @param iid The index ID
     * @param rootPageID The root page's ID
     * @param key1 Range
     * @param key2 Range
     * @param isSearch Whether acquiring the lock for a FETCH or an INDEX SCAN
     * @return Whether acquisition was successful 
     * @throws IndexOperationException If anything goes wrong 
     */
    public boolean lockRead(XTCtransaction ta, int iid, PageID rootPageID,
                            byte[] key1, byte[] key2, boolean isSearch)
        throws IndexOperationException;

    /**
     * Acquires an insert lock on a key and value.
     *
     * @param ta A transaction
     * @param iid The index ID
     * @param rootPageID The root page's ID
     * @param key The key and ...
     * @param value ... the value lock
     * @param nextKey The next key and ...
     * @param nextValue ... its value
     * @param isSearch Search flag
     * @return Whether the lock could be acquired
     * @throws IndexOperationException If anything goes wrong 
     */
    public boolean lockInsert(XTCtransaction ta, int iid, PageID rootPageID,
                              byte[] key, byte[] value, byte[] nextKey,
                              byte[] nextValue, boolean isSearch)
        throws IndexOperationException;
    
    
    /**
     * Acquires a delete lock
     *
     * @param ta A transaction
     * @param iid The index ID
     * @param rootPageID The root page's ID
     * @param key The key and the ...
     * @param value ... value lock
     * @param nextKey The next key and ...
     * @param nextValue ... its value
     * @param isSearch Search flag
     * @return Whether the lock could be acquired
     * @throws IndexOperationException If anything goes wrong 
     */
    public boolean lockDelete(XTCtransaction ta, int iid, PageID rootPageID,
                              byte[] key, byte[] value, byte[] nextKey,
                              byte[] nextValue, boolean isSearch)
        throws IndexOperationException;

    
    /**
     * Acquires an update lock
     *
     * @param ta A transaction
     * @param iid The index ID
     * @param rootPageID The root page's ID
     * @param key The key and ...
     * @param value ... the value lock
     * @param isSearch Search flag
     * @return Whether or not the update lock could be acquired 
     * @throws IndexOperationException If anything goes wrong 
     */
    public boolean lockUpdate(XTCtransaction ta, int iid, PageID rootPageID,
                              byte[] key, byte[] value, boolean isSearch)
        throws IndexOperationException;


    /**
     * Downgrades a read lock to new boundaries
     *
     * @param ta A transaction
     * @param iid The index ID
     * @param rootPageID The root page's ID
     * @param key1 New boundary
     * @param key2 New boundary
     * @throws IndexOperationException If anything goes wrong
     */
    public void downgradeLock(XTCtransaction ta, int iid, PageID rootPageID,
                              byte[] key1, byte[] key2)
        throws IndexOperationException;
    
}
