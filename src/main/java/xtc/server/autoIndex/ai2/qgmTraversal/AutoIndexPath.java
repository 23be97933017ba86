package xtc.server.autoIndex.ai2.qgmTraversal;

import java.util.ListIterator;
import java.util.Set;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder.TYPE;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.SpeAxes;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.Step;
import xtc.server.autoIndex.AIStats;
import xtc.server.metaData.Collection;
import xtc.server.xmlSvc2.XQueryException;

/**
 * A container class which contains a simple path, along with the needed required statistical data.
 */
public class AutoIndexPath implements Cloneable {
  /** The simple path expression. */
  private SimplePathExpr pathExpr;
  /** If the index candidate has something to do with certain PCRs. */
  private Set<Integer> pcr;
  /** The path statistics for this specific path. */
  private AIStats pathStat;
  /** The index type. */
  private IndexBuilder.TYPE type;
  /** To which collection does this specific path belong to. */
  private Collection<?> collection = null;
  
  /**
   * Starts with an empty path and its own AIStats instance.
   */
  public AutoIndexPath(TYPE type, Collection<?> collection) {
    this.type = type;
    pathStat = new AIStats(1, 0);
    pathExpr = new SimplePathExpr();
    this.collection = collection;
  }

  /**
   * Creates a path consisting of a single step, if the given axis is a simple one.
   */
  public AutoIndexPath(TYPE type, Collection<?> collection, int axis, String val, int vocID) throws XQueryException {
    // If the axis is not a simple one, the path stays empty and no exception is raised.
    this(type, collection);
    if (SimplePathExpr.isPathSimple(axis)) {
      pathExpr.addStep(SimplePathExpr.axisStep2SpeAxes(axis), val, false, vocID);
    }
  }
  
  public SimplePathExpr getPathExpr() {
    return pathExpr;
  }

  public AIStats getPathStat() {
    return pathStat;
  }

  public void setPathStat(AIStats pathStat) {
    this.pathStat = pathStat;
  }

  public TYPE getType() {
    return type;
  }

  public Collection<?> getCollection() {
    return collection;
  }

  public Set<Integer> getPcr() {
    return pcr;
  }

  public void setPcr(Set<Integer> pcr) {
    this.pcr = pcr;
  }

  /**
   * Prepends the steps of the given path and adds its statistics to this path.
   */
  public void addFirstChild(AutoIndexPath childPath) {
    // The child's steps go in front of the existing ones. The same Step objects are then
    // referenced by both paths.
    pathExpr.getSteps().addAll(0, childPath.getPathExpr().getSteps());
    pathStat.setBenefit(pathStat.getBenefit() + childPath.pathStat.getBenefit());
    // The sequence flag can only be switched on here, never cleared.
    if (childPath.pathStat.isSequence()) {
      pathStat.setSequence(childPath.pathStat.isSequence());
    }
    pathStat.setCost(pathStat.getCost() + childPath.pathStat.getCost());
  }
  
  /**
   * The collection is compared by identity and the path by its string form. Statistics and PCRs
   * are ignored.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof AutoIndexPath))
      return false;
    AutoIndexPath autoPath = (AutoIndexPath) obj;
    if (this.collection != autoPath.getCollection()) {
      return false;
    }
    if (this.type != autoPath.getType()) {
      return false;
    }
    if (!this.pathExpr.toString().equals(autoPath.pathExpr.toString())) {
      return false;
    }
    return true;
  }
  
  public Object clone() throws CloneNotSupportedException {
    // The path and statistics are deep-copied so that edits to the clone do not reach the
    // original. The PCR set and the collection stay shared.
    AutoIndexPath autoPath = (AutoIndexPath) super.clone();
    autoPath.pathExpr = (SimplePathExpr) pathExpr.clone();
    autoPath.pathStat = (AIStats) pathStat.clone();
    return autoPath;
  }
  
  public AutoIndexPath cloneStripCloneException() throws XQueryException {
    try {
      return (AutoIndexPath) clone();
    } catch (CloneNotSupportedException e) {
      throw new XQueryException("[AutoIndexPath]::CloneStripCloneException" + e.getMessage()); 
    }
  }
  
  /**
   * Removes text(), node() and attribute() steps, passing their axis on to the
   * following step, and makes the first step a descendant step.
   */
  public void normalizeAutoIndex() {
    // Example: a/node()//b with a as child becomes //a//b. node() hands its descendant axis to b,
    // then the leading child step becomes descendant. A pending axis with no following step is
    // dropped. Names are matched by suffix.
    ListIterator<Step> it = pathExpr.getSteps().listIterator();
    SpeAxes axes = null;
    
    while (it.hasNext()) {
      Step step = it.next();
      // text() is removed without changing any pending axis.
      if (step.getElementName().endsWith("text()")) {
        it.remove();
      } else if (step.getElementName().endsWith("node()")) {
        axes = step.getAxis();
        it.remove();
      } else if (step.getElementName().endsWith("attribute()")) {
        axes = (step.getAxis() == SpeAxes.CHILD) ? SpeAxes.ATTRIBUTE : SpeAxes.DESC_ATTRIBUTE;
        it.remove();
      } else if (axes != null) {
        if (step.getAxis() == SpeAxes.ATTRIBUTE && axes == SpeAxes.DESCENDANT) {
          axes = SpeAxes.DESC_ATTRIBUTE;
        }
        step.setAxis(axes);
        axes = null;
      }
    }
    
    if (!pathExpr.getSteps().isEmpty()) {
      Step step = pathExpr.getFirstStep();
      if (step.getAxis() == SimplePathExpr.SpeAxes.DOCUMENT) {
        // A leading document step is removed. The step after it keeps its axis.
        pathExpr.getSteps().remove(0);
      } else {
        if (step.getAxis() == SpeAxes.CHILD) {
          step.setAxis(SpeAxes.DESCENDANT);
        }
        if (step.getAxis() == SpeAxes.ATTRIBUTE) {
          step.setAxis(SpeAxes.DESC_ATTRIBUTE);
        }
      }
    }
  }
  
  public String toString() {
    // Expects a non-null collection.
    String str = "Type:" + String.valueOf(type) + " (" + collection.getName() + ") --> " + pathExpr.toString();
    str += "\n Statistics:" + pathStat.toString();
    return str;
  }

  public void setType(TYPE type) {
    this.type = type;
  }
}
