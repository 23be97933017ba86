package xtc.server.propCtrl.buffer;

/**
 * Abstract PageHandle implementation extended by concrete implementations.
 * Additional methods for the public interface of a PageHandle are defined here.
 */
public abstract class Page extends PageHandle {

    /**
     * Getter for the page number.
     * 
     * @return The current number.
     */
    public synchronized int getPageNo() {
        // Fails with a NullPointerException before init or after clear, when pageID is null.
        return pageID.getBlockNo();
    }

    /**
     * Method to replace a page. This method sets the new byte array for the
     * page and sets the page modified.
     * 
     * @param page
     *            The new byte array for the page.
     */
    public synchronized void replacePage(byte[] page) {
        // setModified also resets redoLSN to Long.MAX_VALUE.
        setPage(page);
        super.setModified(true);
    }

    /**
     * Method to set the page with synchronized access.
     * 
     * @param page
     *            The new byte array for the page.
     */
    public synchronized void setPage(byte[] page) {
        // Stores the caller's array reference without copying it, so later changes to that array
        // show up in the page.
        this.page = page;
    }

    /**
     * Method to get the current byte array of the page with synchronized
     * access.
     * 
     * @return The current byte array.
     */
    public synchronized byte[] getPage() {
        return page;
    }

    /**
     * Method to check if the page is dirty.
     * 
     * @return <code>true</code>, if the page is dirty, <code>false</code>, if
     *         not.
     */
    public boolean isDirty() {
        // Dirty is the same state as the Cachable modified flag.
        return super.isModified();
    }
}
