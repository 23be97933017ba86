/*
 * Holds a locator and one index definition with no setters; the constructor is package-private, so
 * entries are created within this package, as IndexBundle.add does.
 */
package xtc.server.autoIndex.ai2;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;

public class IndexBundleEntry {
  private Locator<?> locator;
  private SingleIdxDefinition sid;
  
  IndexBundleEntry(Locator<?> locator, SingleIdxDefinition sid) {
    this.locator = locator;
    this.sid = sid;
  }

  public Locator<?> getLocator() {
    return locator;
  }

  public SingleIdxDefinition getSid() {
    return sid;
  }
}
