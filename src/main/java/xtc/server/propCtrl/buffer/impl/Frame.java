/*
 * Adds a pin count to a page so an eviction policy can skip pages in use. A configuration switch,
 * read once at class load, can make every page report itself as unpinned while the count is still
 * kept.
 */
package xtc.server.propCtrl.buffer.impl;

import org.apache.log4j.Logger;

import xtc.server.propCtrl.BufferProperties;
import xtc.server.propCtrl.buffer.Page;
import xtc.server.util.Config;

/**
 * Represents a page which can be used in a page eviction policy.
 * 
 */
public class Frame extends Page {
  private static boolean ignoreFix = false;
  static {
    if (Config.check(BufferProperties.FIX_IGNORE) != null) {
      ignoreFix = Config.getBoolean(BufferProperties.FIX_IGNORE);
    }
  }

  private static final Logger logger = Logger.getLogger(Frame.class);

  public volatile int fixCnt = 0;

  public void fix() {
    fixCnt++;
  }

  public boolean isFixed() {
    if (ignoreFix)
      return false;

    // Nested fixes stack: two fix calls and one unfix leave fixCnt at 1, so the frame is still
    // fixed.
    if (fixCnt > 0)
      return true;
    else
      return false;
  }

  public void unfix() {
    if (fixCnt == 0)
      throw new RuntimeException("frame already unfixed");
    fixCnt--;
  }

}
