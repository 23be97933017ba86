package xtc.server.propCtrl.buffer.impl.simulation;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.PageID;
import xtc.server.propCtrl.buffer.impl.Frame;
import xtc.server.util.Config;

/**
 * Bookkeeping frame for the simulated pool. It holds a page ID, a fix count and status flags, but
 * no page content.
 */
public class SimulatedFrame {

  private static final boolean ignoreFix;

  static {
    // The setting is read once, at class load. When it is set, isFixed always returns false, so
    // any frame can be chosen as a victim.
    if (Config.check(BufferProperties.FIX_IGNORE) != null) {
      ignoreFix = Config.getBoolean(BufferProperties.FIX_IGNORE);
    }
    else
      ignoreFix = false;
  }

  private static final Logger logger = Logger.getLogger(Frame.class);

  /**
   * Fix Counter
   */
  private volatile int fixCnt = 0;

  /**
   * PageID<br>
   * ID of the page this frame currently stores
   */
  private PageID pageID;

  /**
   * New Page Flag<br>
   * indicates whether this page has never been written to disk
   */
  private boolean isNew;

  /**
   * Deleted Frame Flag<br>
   * 
   * set to true when the frame has been freed
   */
  private boolean deleted;

  /**
   * Dirty Frame Flag<br>
   * indicates whether this page has been modified since it was loaded
   * 
   */
  private boolean modified;

  public void fix() {
    fixCnt++;
  }

  public void unfix() {
    // Unfixing a frame that is not fixed only logs a warning, so the count never goes below zero.
    if (fixCnt == 0) {
      logger.warn("frame already unfixed");
      return;
    }
    fixCnt--;
  }

  public boolean isFixed() {
    if (ignoreFix)
      return false;

    if (this.fixCnt > 0) {
      return true;
    }
    else {
      return false;
    }
  }

  public PageID getPageID() {
    return pageID;
  }

  /**
   * (re-)initialize frame for new PageID
   * 
   * @param pageID
   *          PageID of the newly swapped in page
   */
  public void init(PageID pageID) {
    this.pageID = pageID;
  }

  /**
   * clear frame
   */
  public void clear() {
    // A cleared frame has a null page ID, which the buffer treats as holding no page.
    this.pageID = null;
  }

  /**
   * reset all of the frame's flags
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

  public synchronized boolean isModified() {
    return modified;
  }

  public synchronized void setModified(boolean modified) {
    // A deleted frame cannot be marked modified. Clearing the flag is always allowed.
    if (modified && deleted)
      throw new RuntimeException("Cannot modify deleted page.");
    this.modified = modified;
  }
}
