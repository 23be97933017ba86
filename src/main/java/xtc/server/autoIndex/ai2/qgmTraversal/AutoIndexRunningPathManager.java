/*
 * Keeps running paths in insertion order and looks them up by consumer id, context id or Dewey-id
 * ancestry. Every lookup scans the list from the front and returns the first match or null, so
 * when ids repeat the earliest added entry wins. pollByConsumerID removes only that first match,
 * while removeByContextID and removeDescendentsByDeweyId remove every match.
 */
package xtc.server.autoIndex.ai2.qgmTraversal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;

public class AutoIndexRunningPathManager {
  private List<AutoIndexRunningPath> paths = new ArrayList<AutoIndexRunningPath>();

  /**
   * Returns the live list, so entries added or removed through it are seen by all lookups here.
   */
  public List<AutoIndexRunningPath> getPaths() {
    return paths;
  }
  
  public AutoIndexRunningPath getFirstDescendentByDeweyID(LightID deweyID) {
    AutoIndexRunningPath path;
    
    for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
      path = (AutoIndexRunningPath) iterator.next();
      if (path.getDeweyID().isDescendantOf(deweyID)) {
        return path;
      }
    }
    return null;
  }
  
  public AutoIndexRunningPath getByConsumerID(int consumerId) {
    AutoIndexRunningPath path;
    
    for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
      path = (AutoIndexRunningPath) iterator.next();
      if (consumerId == path.getConsumerId()) {
        return path;
      }
    }
    return null;
  }
  
  /**
   * Unlike getByConsumerID this also removes the returned entry, so a second call with the same id
   * finds the next duplicate or null.
   */
  public AutoIndexRunningPath pollByConsumerID(int consumerId) {
    AutoIndexRunningPath path;
    
    for (Iterator<AutoIndexRunningPath> iterator = paths.iterator(); iterator.hasNext();) {
      path = iterator.next();
      if (consumerId == path.getConsumerId()) {
        iterator.remove();
        return path;
      }
    }
    return null;
  }
  
  public AutoIndexRunningPath getByContextID(int contextId) {
    AutoIndexRunningPath path;
    
    for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
      path = (AutoIndexRunningPath) iterator.next();
      if (contextId == path.getContextId()) {
        return path;
      }
    }
    return null;
  }
  
  public void removeByContextID(int contextId) {
    AutoIndexRunningPath path;
    
    for (Iterator<AutoIndexRunningPath> iterator = paths.iterator(); iterator.hasNext();) {
      path = iterator.next();
      if (path.getContextId() == contextId) {
        iterator.remove();
      }
    }
  }
  
  /**
   * Removal goes through the iterator so entries can be dropped during the scan without a
   * ConcurrentModificationException.
   */
  public void removeDescendentsByDeweyId(LightID thisDeweyID) {
    AutoIndexRunningPath path;
    
    for (Iterator<AutoIndexRunningPath> iterator = paths.iterator(); iterator.hasNext();) {
      path = iterator.next();
      if (path.getDeweyID().isDescendantOf(thisDeweyID)) {
        iterator.remove();
      }
    }
  }

  /**
   * Wraps the arguments in a new running path and appends it at the end of the list.
   */
  public void add(LightID thisDeweyID, int contextId, int consumerId, AutoIndexPath pathPart) {
    add(new AutoIndexRunningPath(thisDeweyID, contextId, consumerId, pathPart));
  }
  
  public void add(AutoIndexRunningPath newPath) {
    paths.add(newPath);
  }
  
  public void clear() {
    paths.clear();
  }
}
