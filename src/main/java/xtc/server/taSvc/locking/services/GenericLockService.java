package xtc.server.taSvc.locking.services;

import xtc.server.taSvc.TransactionException;
import xtc.server.taSvc.XTClock;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.taSvc.locking.LockClass;
import xtc.server.taSvc.locking.LockName;
import xtc.server.taSvc.locking.protocol.LockMode;
import xtc.server.taSvc.locking.table.TreeLockNameFactory;

/**
 * Service class for a lock server without predefined locking conventions
 *
 */
public interface GenericLockService<T extends LockMode<T>> extends LockService  {
    
    /**
     * Request/lock the given lockName in the given mode with the given locking class
     *    
     * @param transaction - transaction requesting the lock
     * @param lockName - name to be locked by this request
     * @param lockClass - class of this request 
     * @param mode - mode to be requested in
     * @param wait - whether to wait for the lock
     * @return the resulting lock mode
     * @throws TransactionException 
     */
    public T request(XTCtransaction transaction, LockName lockName, LockClass lockClass, T mode, boolean wait) throws TransactionException;
    
    /**
     * Request/lock the name produced by the given factory in the given mode with the given locking class
     *    
     * @param transaction - transaction requesting the lock
     * @param lockNameFactory - name factory for the name to be locked by this request
     * @param lockClass - class of this request 
     * @param mode - mode to be requested in
     * @param wait - whether to wait for the lock
     * @return the resulting lock mode
     * @throws TransactionException 
     */
    public T request(XTCtransaction transaction, TreeLockNameFactory lockNameFactory, LockClass lockClass, T mode, boolean wait) throws TransactionException;
    
    /**
     * Release the lock on the given lockName<br>
     *    
     * @param transaction  - transaction requesting the release
     * @param lockName - name to be released
     * @throws TransactionException 
     */
    public void release(XTCtransaction transaction, LockName lockName) throws TransactionException;
    
    /**
     * Release the lock on the name produced by the given factory<br>
     *    
     * @param transaction  - transaction requesting the release
     * @param lockNameFactory - name factory for the name to be released
     * @throws TransactionException 
     */
    public void release(XTCtransaction transaction, TreeLockNameFactory lockNameFactory) throws TransactionException;
    
    /**
     * Returns the lock of the given transaction on the given lockName<br>
     *    
     * @param transaction  - transaction the lock belongs to
     * @param lockName - locked name
     * @return the lock object
     * @throws TransactionException 
     */
    public XTClock getLock(XTCtransaction transaction, LockName lockName) throws TransactionException;
    
}
