package xtc.server.autoIndex.ai2.qgmTraversal;

import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;

/**
 * Due to the nature of streaming we need to keep track of our current position in the path of our XML tree.
 * This information is stored and managed by this class.
 */
public class AutoIndexRunningPath {
  private int contextId = -1;
  private int consumerId = -1;
  private LightID deweyID = null;
  private AutoIndexPath path;
  
  public AutoIndexRunningPath(LightID deweyID, int contextId, int consumerId, AutoIndexPath path) {
    this.contextId = contextId;
    this.consumerId = consumerId;
    this.deweyID = deweyID;
    this.path = path;
  }

  public int getConsumerId() {
    return consumerId;
  }

  public void setConsumerId(int consumerId) {
    this.consumerId = consumerId;
  }

  public LightID getDeweyID() {
    return deweyID;
  }

  public void setDeweyID(LightID deweyID) {
    this.deweyID = deweyID;
  }

  public int getContextId() {
    return contextId;
  }

  public void setContextId(int contextId) {
    this.contextId = contextId;
  }

  public AutoIndexPath getPath() {
    return path;
  }

  public void setPath(AutoIndexPath path) {
    this.path = path;
  }
  
  /**
   * Expects a non-null deweyID and a non-null path.
   */
  public String toString() {
    String str = "deweyID:" + this.deweyID.toString();
    str += "\n Context Id:" + String.valueOf(this.contextId);
    str += "\n consumer ID:" + String.valueOf(this.consumerId);
    str += "\n Running Path:" + this.path.toString();
    return str;
  }
}
