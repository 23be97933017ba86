package xtc.server.propCtrl.buffer;

/**
 * PageFlag, uses for the up call mechanism from the buffer manager to the page
 * store. Every PageStore implementation has to react on these flags.
 */
public final class PageFlag {

    /**
     * Flag sent to the PageStore for setting up this PageHandle as a new page.
     */
    public static final int NEW = 1;

    /**
     * Flag sent to the PageStore for storing this PageHandle.
     */
    public static final int MODIFIED = 2;

    /**
     * Flag sent to the PageStore for removing this PageHandle.
     */
    public static final int DELETED = 3;

    /**
     * Flag sent for identifying a temporary page. This flag marks a PageHandle
     * public as a mechanism to identify an unmodifiable PageHandle.
     */
    public static final int TRANSIENT = 4;
}
