package xtc.server.taSvc.locking.protocol;

/**
 * TreeLockMode defines the interface for lock modes that can be implemented for use with the XTCTreeLockManager.<br>
 * Lock modes have to conform to the definition of {@link LockMode}, but as well allow for the request of escalated
 * implicit locks.
 */
public interface TreeLockMode<T> extends LockMode<T> {
    
    /**
     * Escalate fakes the request of an implicit lock.
     * 
     * @param level - lock depth the relative lock should be fetched for
     * @return the lock mode for a lock that would be implicitly held at level
     */
    T escalate(int level);

    /**
     * This method checks whether a specified mode, implicitly grants the requested mode on a descendant tree node.
     * 
     * @param ancestorMode the implicitly granted lock mode at an ancestor level
     * @param level the difference in the lock depth when this mode would be held
     * @return true, if ancestorMode implies this mode, else false
     */
    boolean implies(T ancestorMode, int level);
    
    /**
     * This method returns the implicitly granted mode on the direct child of the locked node.
     * Granting this mode implies all other child modes, except RMODE.
     */
    T implicitlyGrantedChildMode();
    
    /**
     * This method must return which mode will be needed at the ancestors. The lock manager will then request at the
     * maximum level for the given mode. 
     * 
     * @return mode of the lock request on the ancestors
     */
    T requiredParentMode();
    
    /**
     * This method returns the mode that must be held on the ancestor of the node at lock depth lockDepth. Note that
     * on all higher level implicit locks in requiredParentMode modes must be held.
     * 
     * Example: We want to hold LR at some level n and have 4 levels: Return value for n=1 would be NR and for n=2 LR.
     * All levels higher than n (n=3 here) have IR. We could get this by implementing requiredParentMode to return LR
     * and requiredAncestorMode to return NR for n=1.
     * 
     * @param lockDepth level
     * @return LockMode
     */
    T requiredAncestorMode(int lockDepth);
    
    
    /**
     * Returns the mode implicitly held at the given lock depth.
     * 
     * @param lockDepth
     */
    T implicitMode(int lockDepth);

}
