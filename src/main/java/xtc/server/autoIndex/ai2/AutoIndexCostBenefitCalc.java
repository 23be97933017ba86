package xtc.server.autoIndex.ai2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xtc.server.accessSvc.idxMgr.idxBuilders.IndexBuilder;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.SpeAxes;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr.Step;
import xtc.server.accessSvc.idxMgr.idxBuilders.SingleIdxDefinition;
import xtc.server.autoIndex.ai2.qgmTraversal.MatchedAxis;

/**
 * Calculates the benefits and costs for a list of index definitions. Index
 * definitions whose path is contained in the path of another one are
 * generalized into it, e.g. //a/b/c/d ---> //a/*
 */
public class AutoIndexCostBenefitCalc {
  /**
   * Strength of a match between identical axes; the weaker pairings below use 20.
   */
  public static final int SAME_2_SAME_STRENGTH = 100;
  public static final int CHILD_2_DESCENDANT = 20;
  public static final int ATTRIBUTE_2_DESCENDANT = 20;
  
  /**
   * Mutated in place by calculate(): usage counts are merged and absorbed definitions are removed
   * from this same list.
   */
  private List<SingleIdxDefinition> idxDefs;

  
  public AutoIndexCostBenefitCalc(List<SingleIdxDefinition> idxDefs) {
    this.idxDefs = idxDefs;
  }
  
  /**
   * Generalization runs first, so that benefit and cost would be computed only on the definitions
   * that survive it.
   */
  public void calculate() {
    generalizePathExpressions();
    calcBenefit();
    calcCost();
  }
  
  private void calcBenefit() {
  }
  
  private void calcCost() {
  }
  
  /**
   * Returns the live list, not a copy, so callers see the effect of calculate().
   */
  public List<SingleIdxDefinition> getIndexDefinitions() {
    return idxDefs;
  }
  
  /**
   * Remove all contained index definitions.
   * @param indexes the possibly contained index definitions. Definitions with
   *  statistics and a usage of zero are removed from the list.
   */
  private static void removeContained(List<SingleIdxDefinition> indexes) {
    // Definitions without statistics are always kept. Any definition with statistics and a usage
    // of zero is dropped, including one that had zero usage before generalization.
    Iterator<SingleIdxDefinition> valuesIt = indexes.iterator();
    
    while (valuesIt.hasNext()) {
      SingleIdxDefinition idxDef = valuesIt.next();
      if (!idxDef.hasAIStats()) {
        continue;
      }
      if (idxDef.getAIStats().getQgmUsage() == 0) {
        valuesIt.remove();
      }
    }
  }
  
  /**
   * Method which returns true if the given index type is to be checked, else false.
   * 
   * @param type The index type.
   */
  private static boolean indexTypetoCheck(IndexBuilder.TYPE type) {
    if (type == IndexBuilder.TYPE.PATH) {
      return true;
    }
    if (type == IndexBuilder.TYPE.CAS) {
      return true;
    }
    return false;
  }
  
  /**
   * Removal is deferred until both loops finish, so indices into idxDefs stay stable while pairs
   * are compared.
   */
  private void generalizePathExpressions() {
    for (int i = 0; i < idxDefs.size(); i++) {
      SingleIdxDefinition container = idxDefs.get(i);
      if (!container.hasAIStats() || !indexTypetoCheck(container.getType())) {
        continue;
      }
      for (int j = 0; j < idxDefs.size(); j++) {
        if (i == j) {
          continue;
        }
        SingleIdxDefinition contained = idxDefs.get(j);
        if (!contained.hasAIStats() || !indexTypetoCheck(contained.getType())) {
          continue;
        }
        if (container.getType() != contained.getType()) { // only compare indexes of the same type
          continue;
        }
        // Only the first path of each definition is compared. Fresh iterators are needed for each
        // pair because contains() consumes them.
        Iterator<Step> containerIt = container.getPaths().get(0).getSteps().iterator();
        Iterator<Step> containedIt = contained.getPaths().get(0).getSteps().iterator();
        
        if (contains(containerIt, containedIt)) {
          // The container absorbs the contained usage, e.g. 3 + 2 gives 5 on the container and 0
          // on the contained, which then marks the contained definition for removal.
          container.getAIStats().setQgmUsage(container.getAIStats().getQgmUsage() + contained.getAIStats().getQgmUsage());
          contained.getAIStats().setQgmUsage(0);
        }
      }
    }
    removeContained(idxDefs);
  }
  
  /**
   * Identical axes always match. Otherwise both axes must be keys of AXIS_WITH_MATCH_AXES, and the
   * container axis must be one that the contained axis is paired with.
   */
  private static boolean matches(SpeAxes container, SpeAxes contained) {
    if (container == contained) {
      return true;
    }
    if (AXIS_WITH_MATCH_AXES.containsKey(container) && AXIS_WITH_MATCH_AXES.containsKey(contained)) {
      for (MatchedAxis matchedAxis : AXIS_WITH_MATCH_AXES.get(contained)) {
        if (matchedAxis.getAxis() == container) {
          return true;
        }
      }
    }
    return false;
  }
  
  private static boolean contains(Iterator<Step> containerIt, Iterator<Step> containedIt) {
    if (!containerIt.hasNext()) {
      return true;
    }
    // The container still has steps but the contained path has ended, so the contained path is too
    // short.
    if (!containedIt.hasNext()) {
      return false;
    }
    Step containerStep = containerIt.next();
    Step containedStep = containedIt.next();
    
    if (!matches(containerStep.getAxis(), containedStep.getAxis())) {
      return false;
    }
    
    // Names are checked on child, descendant and attribute steps. A "*" in the container accepts
    // any name.
    if (   containedStep.getAxis() == SpeAxes.CHILD 
        || containedStep.getAxis() == SpeAxes.DESCENDANT
        || containedStep.getAxis() == SpeAxes.ATTRIBUTE
        || containedStep.getAxis() == SpeAxes.DESC_ATTRIBUTE) {
      
      if (   !containerStep.getElementName().equals("*") 
          && !containedStep.getElementName().equals(containerStep.getElementName())) {
        return false;
      }
    } 
    if (!contains(containerIt, containedIt)) {
      return false;
    }
    return true;
  }

  /**
   * Maps the axis of a contained step to the container axes that cover it, each with a strength:
   * e.g. a child step is covered by a child or a descendant step.
   */
  private final static Map<SpeAxes, List<MatchedAxis>> AXIS_WITH_MATCH_AXES;
  
  static {
    AXIS_WITH_MATCH_AXES = new HashMap<SpeAxes, List<MatchedAxis>>();
    AXIS_WITH_MATCH_AXES.put(SpeAxes.CHILD, Arrays.asList(new MatchedAxis(SAME_2_SAME_STRENGTH, SpeAxes.CHILD), 
                                                          new MatchedAxis(CHILD_2_DESCENDANT, SpeAxes.DESCENDANT)));
    AXIS_WITH_MATCH_AXES.put(SpeAxes.DESCENDANT, Arrays.asList(new MatchedAxis(SAME_2_SAME_STRENGTH, SpeAxes.DESCENDANT)));
    AXIS_WITH_MATCH_AXES.put(SpeAxes.ATTRIBUTE, Arrays.asList(new MatchedAxis(ATTRIBUTE_2_DESCENDANT, SpeAxes.DESCENDANT)));
  }
}
