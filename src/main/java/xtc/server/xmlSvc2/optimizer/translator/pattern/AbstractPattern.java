package xtc.server.xmlSvc2.optimizer.translator.pattern;

import java.util.ArrayList;

import xtc.server.util.Config;
import xtc.server.xmlSvc2.optimizer.plans.Plan;
import xtc.server.xmlSvc2.optimizer.translator.TranslationContext;

/**
 * Base for tree patterns. Each pattern node collects candidate plans from the notify calls. When a
 * subtree finishes, its root is checked against the whole pattern and translated on a full match.
 */
public abstract class AbstractPattern implements TranslationPattern {

  private PatternNode rootOfPattern;

  /**
   * The flag is true, as long all pattern nodes have found a potential hit. If
   * all this nodes are found, a translation will be evoked, otherwise no action
   * will be done.
   */
  private boolean isMatch = false;
  private final static boolean DEBUG = false;
  private static final String PARALLEL_MERGE = "xtc.server.xmlSvc.Optimizer.ExecutionEngine.parallel.merge";
  private static final String PARALLEL_SCAN = "xtc.server.xmlSvc.Optimizer.ExecutionEngine.parallel.scan";
  private static final String PARALLEL_SPLIT = "xtc.server.xmlSvc.Optimizer.ExecutionEngine.parallel.split";
  /**
   * Raised only through increaseMatchesCount and set back to 0 by resetMatchesCount.
   */
  private int matchesCount = 0;

  /**
   * results array List which contains all matches during traversing the pattern
   * tree
   */
  private ArrayList<Plan> results;
  private int varCount = 0;
  protected boolean PIPELINED_MERGING = false;
  protected boolean PIPELINED_SCAN = false;
  protected boolean PIPELINED_SPLIT = false;

  public AbstractPattern() {
    super();
    results = new ArrayList<Plan>();
    // The flags are read from Config once per instance, so later config changes do not reach an
    // existing pattern.
    this.PIPELINED_MERGING = Config.getBoolean(PARALLEL_MERGE);
    this.PIPELINED_SCAN = Config.getBoolean(PARALLEL_SCAN);
    this.PIPELINED_SPLIT = Config.getBoolean(PARALLEL_SPLIT);
  }
  
  /**
   * Notifies the pattern that a new leaf node has been built. Inserts the node
   * to the corresponding pattern node(s) and starts further processing.
   * 
   * @param operator
   *          created leaf node
   */
  @Override
  public void notifyLeafNodeFound(Plan operator, TranslationContext context, String dewey, int level) {
    // if there are no nodes for the pattern, return immediately.
    if (this.rootOfPattern == null) {
      return;
    }
    // The root records the leaf first, then every descendant pattern node of a fitting class
    // records it with its dewey id and level.
    this.rootOfPattern.leafNodeFound(operator, dewey, level);
    notifyAllNodeFound(this.rootOfPattern, operator, dewey, level, false);
  }
  
  @Override
  public void notifyInnerNodeFound(Plan operator, TranslationContext context, String dewey, int level) {
    if (this.rootOfPattern == null) {
      return;
    } 
    this.rootOfPattern.innerNodeFound(operator, dewey, level);
    // Inner nodes are recorded even when they have children, which leafNodeFound would skip.
    notifyAllNodeFound(this.rootOfPattern, operator, dewey, level, true);
  }

  @Override
  public void notifySubtreeFinished(Plan op, TranslationContext context, String deweyId, int level) {
    // if there are no nodes for the pattern, return immediately.
    if (this.rootOfPattern == null) {
      return;
    }
    // Only a finished subtree whose root has the pattern root's class can start a match.
    if (this.rootOfPattern.getClassName().isInstance(op)) {

      // if the pattern root has no children, the pattern consists of this
      // node only, so it matches right away.
      if (this.rootOfPattern.getChildren().size() == 0) {

        // if the result list does not contain the inner node, add it.
        if (!results.contains(op)) {
          results.add(op);
        }
        try {
          translate(op, context, results);
        } catch (TranslationException e) {
          e.printStackTrace();
        }
        // Cleared even when translate throws, because the exception is caught above.
        results.clear();

        // Remove the inner node which is checked.
        this.rootOfPattern.remove(op);

      } else {
        // now, the subtree of the inner node is complete built. So is
        // checked, if this node has a match in pattern.

        // Check, if this node is a really inner node, means children has this node
        // some itself and is not an single inner node.
        if (op.getChildren().size() == 0) {
          // A childless plan cannot cover the pattern's children, so it is dropped here.
          this.results.clear();

          // Remove the inner node.
          this.rootOfPattern.remove(op);
          return;
        }
        // if the function (checkPatternForMatch) have found a complete
        // match, the results will be the complete match. This one will
        // translated.
        if (checkPatternForMatch(this.rootOfPattern, op, deweyId, level)) {
          try {
            translate(op, context, results);
          } catch (TranslationException e) {
            e.printStackTrace();
          }
        }
        // traversePatternTree appends to results, so the list must be empty before the next
        // check, also after a check that failed.
        results.clear();
    
      }

    }
  }
  
  /**
   * Checks if a pattern matches to an operator tree. This function is chosen, if a new
   * inner node was created and its all children subtrees are matches to the
   * pattern itself.
   * 
   * All pattern leaf nodes knows all there potential hits in the operator tree.
   * The pattern will be checked top down of possible hits. If all childs of one
   * parent node will be a possible hit, don't remove them and continue
   * traversing. All nodes have found possible hits in the operator tree, the
   * pattern matches.
   * 
   * @param rootOfTree
   *          inner node which was added and need to be checked
   * @param rootDewey
   *          dewey id of the inner node
   * @param rootLevel
   *          level of the dewey id
   * @return true, if every pattern node found a match
   */
  private final boolean checkPatternForMatch(PatternNode rootOfPattern,
      Plan rootOfTree, String rootDewey, int rootLevel) {
    // The flag starts true, and checkPattern can only AND it down to false.
    isMatch = true;
    // Fills results with the hits used and marks the pattern nodes that found one. Each used hit
    // is removed from its node.
    traversePatternTree(rootOfTree, rootDewey, rootLevel, rootOfPattern);
    // Check for at lest one match.
    checkPattern(rootOfPattern);

    boolean match = isMatch;
    if (match) {
      // The matched root is removed so it cannot serve as a root again.
      rootOfPattern.remove(rootOfTree);
    }

    // Every matched flag is reset so the next check starts clean.
    isMatch = false;
    rootOfPattern.setMatched(false);
    resetPatternMatched(rootOfPattern);
    return match;
  }

  /**
   * This function check, if in the pattern every pattern tree node has a
   * match with the operator tree.
   * 
   * @param rootOfPattern
   */
  private final void checkPattern(PatternNode rootOfPattern) {
    // Every non-root pattern node must be marked matched. The root is skipped because the caller
    // already checked its class.
    for (PatternNode child : rootOfPattern.getChildren()) {
      patternMatched(child.isMatch());
      checkPattern(child);
    }
  }

  private final void resetPatternMatched(PatternNode rootOfPattern) {
    for (PatternNode child : rootOfPattern.getChildren()) {
      child.setMatched(false);
      resetPatternMatched(child);
    }
  }
  
  /**
   * Sets the isMatch is it was true before and match is true, otherwise
   * set isMatch to false. 
   * 
   */
  private final void patternMatched(boolean match) {
    // Plain AND, so one false stays until isMatch is reset.
    this.isMatch = this.isMatch && match;
  }

  /**
   * This function traverses the pattern tree top down and check if the pattern
   * nodes could be matched with a node in the operator tree.
   * 
   * @param rootOfTree
   * @param rootDewey
   * @param rootLevel
   * @param rootOfPattern
   */
  private final void traversePatternTree(Plan rootOfTree, String rootDewey, int rootLevel, PatternNode rootOfPattern) {
      // A plan without children has nothing to offer the pattern's children.
      if (rootOfTree.getChildren().size() > 0) {
        for (PatternNode patternChild : rootOfPattern.getChildren()) {
          // Both this pattern node and the child need outstanding hits.
          if (rootOfPattern.numberOfHits() > 0 && patternChild.numberOfHits() > 0) {
              
            Plan child = null;
            // Takes the first hit one level deeper whose dewey id starts with rootDewey. For
            // example, with "1.3" at level 2, a hit "1.3.1" at level 3 qualifies.
            child = patternChild.hasChild(rootDewey, rootLevel);
            if (child != null) {
              // Read before remove, which discards the dewey id and level.
              String childDewey = patternChild.getDewey(child);
              int childLevel = patternChild.getLevel(child);

              patternChild.matched(true);
              
              if (!this.results.contains(child)) {
                this.results.add(child);
              }

              // Descends one pattern level, with the hit as the new tree root.
              traversePatternTree(child, childDewey, childLevel,  patternChild);
              // The hit is used up and cannot count toward another match. It is removed only
              // after the descent, which needs it as an outstanding hit of patternChild.
              patternChild.remove(child);
            }
          }
        }

      }
  }

  /**
   * This function notify the child nodes for hits. It iterates through all
   * children of a pattern node and notify the children for a potential hit,
   * depending on which flag is set. The flag defines, if the hit was an leaf or
   * inner node, because these nodes are handled different to each other. This
   * function will be used recursive to walk to the bottom of the pattern tree.
   * 
   * @param rootOfPattern
   *          pattern tree node to walk to a possible hit, the other root pattern
   *          tree node is constant after first call
   * @param matchable
   *          operator operator which is a potential hit
   * @param deweyId
   *          dewey id of the potential hit
   * @param level
   *          level of the dewey id
   * @param innerNode
   *          true if the new potential hit itself is a inner node
   */
  private final void notifyAllNodeFound(PatternNode rootOfPattern,
      Plan matchable, String deweyId, int level, boolean innerNode) {
    ArrayList<PatternNode> children = rootOfPattern.getChildren();
    for (PatternNode child : children) {
      
        // leafNodeFound also requires the plan to have no children, while innerNodeFound does not.
        if (innerNode) {
          child.innerNodeFound(matchable, deweyId, level);
        } else {
            child.leafNodeFound(matchable, deweyId, level);
        }

        if (child.getChildren().size() > 0) {
          notifyAllNodeFound(child, matchable, deweyId, level, innerNode);
        }
    }
  }

  /**
   * The function is used by the transformation rules. Attemps to translate the
   * new match to another plan according to their transformation rule.
   * 
   * @param results
   *          The subtree which was the result of the pattern matching.
   * @throws TranslationException
   */
  protected abstract void translate(Plan matched, TranslationContext context, ArrayList<Plan> results) throws TranslationException;

  protected void setParentNode(PatternNode rootOfPattern) {
    // Must be set by the subclass constructor. While it is null, every notify method returns at
    // once.
    this.rootOfPattern = rootOfPattern;    
  }

  /**
   * @return the matchesCount
   */
  public int getMatchesCount() {
    return matchesCount;
  }
  
  /**
   *  reset count to 0 for next transformation process
   */
  public void resetMatchesCount() {
    this.matchesCount = 0;
  }
  
  protected void increaseMatchesCount() {
    this.matchesCount++;
  }
}
