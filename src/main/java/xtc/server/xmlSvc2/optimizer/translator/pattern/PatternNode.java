package xtc.server.xmlSvc2.optimizer.translator.pattern;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.server.xmlSvc2.optimizer.plans.Plan;

/**
 * This class is part of the pattern tree which is used for pattern matching and transformations.
 *
 */
public final class PatternNode {
  
  private PatternNode parent;
  private Class<?> className;
  
  /**
   * These three are kept in step. A plan in potentialHits has entries in both maps, and remove
   * drops all three.
   */
  private ArrayList<Plan> potentialHits;
  private HashMap<Plan, String> hitsDewey;
  private HashMap<Plan, Integer> hitsLevel;
  
  private ArrayList<PatternNode> children;
  private boolean matched = false;

  private PatternNode() {
    super();
    children = new ArrayList<PatternNode>();
    potentialHits = new ArrayList<Plan>();
    hitsDewey = new HashMap<Plan, String>();
    hitsLevel = new HashMap<Plan, Integer>();
  }

  /**
   * Constructor used for root of pattern tree.
   * @param className
   */
  public PatternNode(Class<?> className) {
    this();
    this.className = className;
  }

  public PatternNode(Class<?> className, PatternNode parent) {
    this(className);
    this.parent = parent;
  }
  public void setMatched(boolean matched) {
    this.matched = matched;
  }
  public void setChildren(ArrayList<PatternNode> children) {
    this.children = children;
  }
  public boolean isMatch() {
    return matched;
  }
  public void matched(boolean matched) {
    this.matched = matched;
  }
  public PatternNode getParent() {
    return parent;
  }
  public Class<?> getClassName() {
    return className;
  }
  public void addChild(PatternNode node) {
    children.add(node);
  }
  public ArrayList<PatternNode> getChildren() {
    // Returns a copy, so callers that iterate cannot change the child list. addChild changes the
    // real one.
    return new ArrayList<PatternNode>(children);
  }
  public PatternNode getParentNode() {
    return parent;
  }
  
  /**
   * Adds a node to the list of potential hits.
   * @param matchable
   * @param deweyId
   * @param level
   */
  public void leafNodeFound(Plan matchable, String deweyId, int level) {
    // isInstance also accepts subclasses of the pattern class.
    if (className.isInstance(matchable)) {
      // only leaf nodes are added.
      if (matchable.getChildren().size() == 0) { 
        // A plan is listed once. A repeat notification only overwrites its dewey id and level.
        if (!potentialHits.contains(matchable)) {
          potentialHits.add(matchable);
        }
        hitsDewey.put(matchable, deweyId);
        hitsLevel.put(matchable, level);
      }
    }
  }
  
  private boolean checkString(String deweyId) {
    if (deweyId == null || deweyId.isEmpty()) {
      return false;
    }
    return true;
  }
  
  public void innerNodeFound(Plan matchable, String deweyId, int level) {
    if (className.isInstance(matchable)) {
        if (!potentialHits.contains(matchable)) {
          potentialHits.add(matchable);
        }
        hitsDewey.put(matchable, deweyId);
        hitsLevel.put(matchable, level);
    }
  }
  public void printHits() {
    for (Plan tos : potentialHits){
      System.out.println(tos.toString());
    }    
  }
  
  public void printHits(PatternNode node) {
    for (PatternNode child : node.getChildren()) {
      child.printHits();
      printHits(child);
    }
  }
  
  public void remove(Plan matchable) {
    potentialHits.remove(matchable);
    hitsDewey.remove(matchable);
    hitsLevel.remove(matchable);
  }
  
  public int numberOfHits() {
    return potentialHits.size();
  }
  
  /**
   * Checks, if the operator passed in is a parent of a potential hit.
   * @param parent
   * @return the first potential hit whose parent equals the given one, or null
   */
  public Plan checkParent(Plan parent) {
    if (parent == null) {
      return null;
    }
    for (Plan child : potentialHits) {
      if (child.getParent() == null) {
        continue;
      }
      // Compared with equals, not identity.
      if (child.getParent().equals(parent)) {
        return child;
      }
    }
    return null;
  }
  
  /**
   * Checks, is there is a child operator that starts with the
   * parent dewey ID. Should only be used for parent operators,
   * or leaf nodes!
   * @param parentDewey
   * @return the child with the parent's dewey ID prefix one level below, or null
   */
  public Plan hasChild(String parentDewey, int parentLevel) {
    if (checkString(parentDewey) || parentLevel >= 0) {
      for (Plan child : potentialHits) {
        // Hits are scanned in insertion order, and the first one that fits is returned.
        if (hitsDewey.get(child).startsWith(parentDewey)) {
          if (hitsLevel.get(child) == parentLevel + 1) {
            return child;
          }
        }
      }
    }
    return null;
  }
 
  public String getDewey(Plan hit) {
    return hitsDewey.get(hit);
  }
  
  public int getLevel(Plan hit) {
    // -1 means no level is recorded for this plan.
    if (hitsLevel.get(hit) == null) {
      return -1;
    }
    return hitsLevel.get(hit);
  }
}
