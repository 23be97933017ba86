/*
 * Collects locator and index-definition pairs in insertion order; getEntries returns the live
 * list, so changes made through it alter the bundle and its size.
 */
package xtc.server.autoIndex.ai2;

import java.util.LinkedList;

import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.metaData.Locator;

public class IndexBundle {
  private LinkedList<IndexBundleEntry> entries = new LinkedList<IndexBundleEntry>();
  
  public void add(Locator<?> loc, SingleIdxDefinition sid) {
    entries.add(new IndexBundleEntry(loc, sid));
  }
  
  public int size() {
    return entries.size();
  }
  
  public LinkedList<IndexBundleEntry> getEntries() {
    return entries;
  }
}
