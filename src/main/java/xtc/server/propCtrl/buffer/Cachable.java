package xtc.server.propCtrl.buffer;

import xtc.server.taSvc.XTCtransaction;

public abstract class Cachable {
	/**
	 * Set once per handle; the no-argument constructor leaves it at -1.
	 */
	private final int ID;
    private boolean isNew, deleted;
    protected boolean modified;
    private volatile long redoLSN;
    private volatile XTCtransaction assignedTo;
    
    {
    	// The instance initializer runs before either constructor body, so redoLSN always starts
    	// at Long.MAX_VALUE. PageHandle.setLSN treats that value as "not set".
    	redoLSN = Long.MAX_VALUE;
    }
    
    public Cachable(int ID)
	{
		this.ID = ID;
	}
	
	public Cachable()
	{
		this.ID = -1;
    }
	
    /**
     * Returns the unique ID of the PageHandle. This ID is *not* the pageID.
     * 
     * @return The ID of the PageHandle.
     */
	public int getID()
	{
		return ID;
    }

    public XTCtransaction getAssignedTo()
	{
		return assignedTo;
	}
	
    public void setAssignedTo(XTCtransaction assignedTo) 
    {
    	this.assignedTo = assignedTo;
    }
	
	public boolean isAssignedTo(XTCtransaction transaction)
	{
		// Reads the volatile field once, so the null check and equals see the same transaction
		// even if another thread reassigns it.
		XTCtransaction tx = assignedTo;
		if(tx != null && tx.equals(transaction))
		{
			return true;
		}
		
		return false;
	}
    /**
     * Resets the flags to the default values: isNew = false isModified = false
     * isDeleted = false
     */
    public synchronized void resetFlags() {
        setNew(false);
        setModified(false);
        setDeleted(false);
    }

    public synchronized boolean isNew() {
        return isNew;
    }

    public synchronized void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public synchronized boolean isDeleted() {
        return deleted;
    }

    public synchronized void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    
    public synchronized boolean isModified()
	{
        return modified;
    }
	
    /**
     * Sets the modified flag and resets the redoLSN to Long.MAX_VALUE. A
     * deleted object cannot be marked as modified.
     * 
     * @param modified
     *            The new value of the modified field.
     */
    public synchronized void setModified(boolean modified) {
        // Only marking a deleted object as modified is refused; clearing the flag on a deleted
        // object is allowed.
        if (modified && deleted) {
            throw new RuntimeException("Cannot modify deleted page.");
        }
        this.modified = modified;
        // Every call, true or false, resets redoLSN, so any later LSN set through setLSN becomes
        // the new redoLSN.
        redoLSN = Long.MAX_VALUE;
    }

    /**
     * Not synchronized; visibility relies on the field being volatile.
     */
    public void setRedoLSN(long LSN) {
        redoLSN = LSN;
    }

    public long getRedoLSN() {
        return redoLSN;
    }

}
