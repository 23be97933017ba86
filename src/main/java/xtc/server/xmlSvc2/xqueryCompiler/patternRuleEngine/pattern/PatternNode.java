package xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.pattern;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;

/**
 * This class represents the tree-structured pattern in the tree-based pattern language of the pattern based rule
 * engine of the XQuery compiler.
 * The pattern tree basically represents the structure it wants to search within a document. The pattern now can search
 * parent-child or ancestor-descendant relations, therefore it is assumed that all matchables of the document are given
 * a sequential number (deweyIDs). The pattern nodes are allowed to occur zero, once,
 * one or more times or any time. The pattern as well organizes programmed matcher to find some sort of visual patterns
 * which cant be found by just matching the structure. The pattern can always have only one pattern root and many
 * pattern leafs. Pattern nodes are fed with the found nodes to accept matches.
 */
public final class PatternNode {

  //CONSTANTS
  /**
   * The axis of the pattern node. Child matching means on the pattern node will match if an hit happens
   * which is the child of an hit of the parent pattern node.
   */
  public static final int PATTERN_CHILD_AXIS = 0;

  /**
   * The axis of the pattern node. Descendant matching means on the pattern node will match if an hit happens
   * which is the descendant of an hit of the parent pattern node.
   */
  public static final int PATTERN_DESCENDANT_AXIS = 1;

  //occurrence types

  /**
   * The occurrence of the pattern node. Means that this pattern node should not occur (this pattern is a filter).
   */
  public static final int PATTERN_ZERO_OCCURRENCE = 0;

  /**
   * The occurrence of the pattern node. Means that this pattern node should occur once relative to other hits
   * of the parent node.
   */
  public static final int PATTERN_ONCE_OCCURRENCE = 1;

  /**
   * The occurrence of the pattern node. Means that this pattern node should occur one or more times relative to
   * other hits of the parent node.
   */
  public static final int PATTERN_MULT_OCCURRENCE = 2;

  /**
   * The occurrence of the pattern node. Means that this pattern node is optional to occur relative to other hits
   * of the parent node.
   */
  public static final int PATTERN_STAR_OCCURRENCE = 3;


  // instance fields
  private String patternClazzName;        //the name of the type Element, Text, Attribute
  private int axis;                       //axis relative to parent pattern node
  private int occurrence;                 //occurrence relative to parent pattern node
  private int patternSize;                //the size of the given pattern
  private int effectivePatternSize;       //the size of the pattern relative to the occurrence settings
  private PatternNode parent;
  private ArrayList<PatternNode> children;
  private TreeSet<PatternNodeHit> hits;
  private ProgrammedMatcher programmedMatcher;


  /**
   * constructor
   * @param patternClazzName the clazz name of the matching type (example Element, Text, ...)
   * @param parent the parent of this pattern node, null in case of root node
   * @param axis the axis relative to parent
   * @param occurrence the occurrence relative to the parent
   * @param programmedMatcher a programmed matcher can optionally be given to check the more "visually" patterns
   */
  public PatternNode(String patternClazzName, PatternNode parent, int axis, int occurrence, ProgrammedMatcher programmedMatcher) {
    this.patternClazzName = patternClazzName;
    this.parent = parent;
    this.axis = axis;
    this.occurrence = occurrence;
    // -1 marks the sizes as not yet computed. Once computed they are cached and not reset when
    // children are added later.
    this.patternSize = -1;
    this.effectivePatternSize = -1;
    this.programmedMatcher = programmedMatcher;
    children = new ArrayList<PatternNode>();
    hits = new TreeSet<PatternNodeHit>();
    // The node registers itself with its parent, so callers must not also call addPatternNodeChild
    // for it, or it would be listed twice.
    if(parent!=null) parent.addPatternNodeChild(this);
  }


  /**
   * add a pattern node child
   * @param child a pattern node child
   */
  public void addPatternNodeChild(PatternNode child) {
    children.add(child);
  }

  /**
   * getter method just returns the pattern clazz name
   * @return the pattern clazz name
   */
  public String getPatternClazzName() {
    return patternClazzName;
  }

  /**
   * getter method which tests whether this node is the root node (true if root)
   * @return the root property of the pattern node
   */
  public boolean isPatternRoot() {
    if(parent==null) return true;
    else return false;
  }

  /**
   * getter method which test whether this node is a leaf (true if leaf)
   * @return the leaf property of the pattern node
   */
  public boolean isLeafPatternNode() {
    return children.isEmpty();
  }

  //functionality methods

  /**
   * this method notifies the pattern that a given hit happened. This hit is compared to the own type and is stored if
   * everything matches. The hit is passed on to all children as well.
   * @param matchable the matchable node found
   * @param deweyId its deweyID
   */
  public void notifyNodeFound(Matchable matchable, LightID deweyId) throws XQueryException {
    // first test if pattern node type matches notifies nodes type

    boolean addHit=false;

    // The simple class name is compared, so a Matchable class of the same simple name in any
    // package matches this pattern node.
    if(matchable.getClass().getSimpleName().equals(patternClazzName)) {

      //check axis first
      if(this.axis== PATTERN_CHILD_AXIS) {

        Matchable parent = matchable.getParent();
        // The child axis here only checks that the document parent has the class of the parent
        // pattern node. Actual parent-child containment by dewey id is tested later in
        // matchesStructure.
        if(parent!=null && this.parent.getPatternClazzName().equals(matchable.getParent().getClass().getSimpleName())) {
          addHit=true;
        } else if(parent==null) {
          System.out.println("warning parent in a child rel. was null");
        }
      } else addHit = true;
    }

    PatternNodeHit hit = new PatternNodeHit(matchable, deweyId);

    // The programmed matcher is consulted only after the type and axis checks pass. Hits sit in a
    // TreeSet ordered by dewey id, so a second hit with an equal id is not stored.
    if(addHit && (programmedMatcher==null || programmedMatcher!=null && programmedMatcher.match(hit))) hits.add(hit);

    //notify all nodes (they can match or not)
    for(PatternNode child : children) child.notifyNodeFound(matchable, deweyId);

  }

  /**
   * tests whether there are possible matches (hits in the tree)
   * @return true if there are
   */
  public boolean containsPossibleMatches() {
    return !hits.isEmpty();
  }


  /**
   * test whether these notifies hits match the pattern structure
   * @return true if they match
   */
  public boolean matchesStructure() {
    //check if root
    if(!isPatternRoot()) {
      System.out.println("Warning: method matches() called on non-root pattern node");
      return false;
    }

    if(!containsPossibleMatches()) {
      return false;
    }

    //matching algorithm steps:
    // 1. select eldest hit
    // 2. match it against all children
    //     if one does not match, delete this hit

    //if there are more than one matchpoint the pattern hasnt found anything
    if(hits.size()>1) {
      System.out.println("Warning: root of pattern has multiple hits");
      return false;
    }

    PatternNodeHit hit = hits.first();
    boolean match=true;
    for(PatternNode child : children) {
      if(!child.matchesStructure(hit)) {
        match=false;
        break;
      }
    }

    //if not match, delete this hit
    if(!match) {
      // Children are cleared relative to the rejected root hit before it is removed. The next call
      // then tests the next root hit in dewey order.
      clearPatternNode(hit.getHitDeweyId());
      hits.remove(hits.first());
    }
    return match;
  }

  /**
   * test whether these notifies hits match the pattern structure relative to a given parent hit
   * @param parentHit the parent hit to test composition against relation
   * @return true if they match
   */
  private boolean matchesStructure(PatternNodeHit parentHit) {
    //first sort matching hits according to their composition relation
    ArrayList<PatternNodeHit> matchingHits = new ArrayList<PatternNodeHit>();
    for(PatternNodeHit hit : hits) {
      hit.getHitDeweyId();

      // Only hits lying under the given parent hit on this node's axis (child or descendant by
      // dewey id) are considered.
      if((axis==PATTERN_CHILD_AXIS && hit.getHitDeweyId().isChildOf(parentHit.getHitDeweyId()))
          || (axis==PATTERN_DESCENDANT_AXIS && hit.getHitDeweyId().isDescendantOf(parentHit.getHitDeweyId()))
        ) matchingHits.add(hit);
    }

    //if no hits and occurrence requires at least one then false
    if(occurrence!= PATTERN_ZERO_OCCURRENCE && occurrence!= PATTERN_STAR_OCCURRENCE && matchingHits.size()==0) return false;

      //otherwise filter the hits by their sub-matches
    else if(occurrence== PATTERN_ZERO_OCCURRENCE || occurrence== PATTERN_STAR_OCCURRENCE || matchingHits.size()!=0) {
      //now check for submatches
      ArrayList<PatternNodeHit> filteredHits=null;
      if(children.size()!=0) {
        filteredHits = new ArrayList<PatternNodeHit>();
        //now test sub matches are satisfying

        // same algorithm as above, but only filter out hits that dont match
        for(PatternNodeHit hit : matchingHits) {
          boolean addHit=true;
          for(PatternNode child : children) {
            // There is no early exit, so every child is evaluated. A hit survives only if all
            // children match under it.
            if(!child.matchesStructure(hit)) addHit=false;
          }
          if(addHit) filteredHits.add(hit);
        }
      } else {
        filteredHits = matchingHits;
      }

      //now check for semantics
      if(occurrence==  PATTERN_STAR_OCCURRENCE) {
        return true;
      }
      else if(occurrence==  PATTERN_ZERO_OCCURRENCE && filteredHits.size()==0) {
        return true;
      } else if(occurrence==  PATTERN_ONCE_OCCURRENCE && filteredHits.size()==1) {
        return true;
      } else if(occurrence== PATTERN_MULT_OCCURRENCE && filteredHits.size()>0) {
        return true;
      } else return false;
    }

    return false;

  }

  /**
   * this method calculates the nested matches relative to the pattern structure
   * @return an arraylist of match nodes (normally this list should contain one match node only)
   */
  public ArrayList<MatchNode> calculateNestedMatches() {
    // Non-root nodes and roots without hits yield an empty list rather than null.
    if(!containsPossibleMatches() || !isPatternRoot()) {
      return new ArrayList<MatchNode>(0);
    } else {
      ArrayList<MatchNode> matches = new ArrayList<MatchNode>();

      //check whether root node is also leaf node
      if(this.isLeafPatternNode()) {
        for(PatternNodeHit hit : hits) {
          matches.add(new MatchNode(hit));
        }
      } else {
        for(PatternNodeHit hit : hits) {
          MatchNode matchNode = null;
          for(PatternNode child : children) {
            ArrayList<MatchNode> childMatchNodes = child.calculateNestedMatches(hit);
            // Null means the child pattern failed under this hit. An empty list (zero or star
            // node) still creates the match node, with no children added.
            if(childMatchNodes!=null) {
              if(matchNode==null) matchNode = new MatchNode(hit);
              matchNode.addChildMatchNodes(childMatchNodes);
            }
          }

          // A root hit is kept only if at least one child returned non-null. A root without
          // children keeps every hit.
          if(matchNode!=null) {
            //add the match node only if some child matched
            matches.add(matchNode);
          }
        }
      }

      //clear the hits of this match from the pattern
      clearPatternNode();

      return matches;
    }
  }

  /**
   * constructs nested matches relative to a given parent hit
   * @param parentHit the hit to calculate nested matches for
   * @return null if no deeper matches possible, empty list if some sort of optional was chosen and no deeper matches
   * possible or a list of elements
   */
  public ArrayList<MatchNode> calculateNestedMatches(PatternNodeHit parentHit) {
    //first sort matching hits according to their composition relation
    ArrayList<PatternNodeHit> intermediateHits = new ArrayList<PatternNodeHit>();
    for(PatternNodeHit hit : hits) {
      if((axis==PATTERN_CHILD_AXIS && hit.getHitDeweyId().isChildOf(parentHit.getHitDeweyId()))
          || (axis==PATTERN_DESCENDANT_AXIS && hit.getHitDeweyId().isDescendantOf(parentHit.getHitDeweyId()))
        ) intermediateHits.add(hit);
    }

    //if no matches for a once or mult-match, just return
    if(intermediateHits.size()==0 && occurrence != PATTERN_ZERO_OCCURRENCE && occurrence != PATTERN_STAR_OCCURRENCE) {
      // Null signals failure to the caller, as distinct from the empty list returned by satisfied
      // zero or star nodes.
      return null;
    }

    ArrayList<MatchNode> result = new ArrayList<MatchNode>();
    //now check whether we have to search further
    if(isLeafPatternNode()) {
      //now generate for each of the hit matches one match node
      for(PatternNodeHit intermediateHit : intermediateHits) {
        result.add(new MatchNode(intermediateHit));
      }
    } else {
      for(PatternNodeHit intermediateHit : intermediateHits) {

        ArrayList<MatchNode> childMatchNodes = null;

        //lay out pattern for this branch
        MatchNode matchNode = null;
        for(PatternNode child : children) {
          //this can return null
          childMatchNodes = child.calculateNestedMatches(intermediateHit);
          //if not null pattern was matched and we lay it out as well
          if(childMatchNodes!=null) {
            if(matchNode==null) matchNode = new MatchNode(intermediateHit);
            matchNode.addChildMatchNodes(childMatchNodes);
            childMatchNodes = null;
          }
        }

        if(matchNode!=null) {
          //now just add resulting matchNode as one branch to parent
          result.add(matchNode);
        }
      }
    }

    //evaluate occurrence type
    if(occurrence== PATTERN_STAR_OCCURRENCE) {
      return result;
    }
    // A satisfied zero node returns an empty, non-null list, so the parent still builds its match
    // node.
    if(occurrence== PATTERN_ZERO_OCCURRENCE && result.size()==0) {
      return result;
    } else if(occurrence== PATTERN_ONCE_OCCURRENCE && result.size()==1) {
      return result;
    } else if(occurrence== PATTERN_MULT_OCCURRENCE && result.size()>0) {
      return result;
    } else return null;

  }

  /**
   * method calculates the size of the pattern
   * @param effective true to leave out zero occurrence nodes and their subtrees, false for the real pattern size
   * @return the size
   */
  public int getPatternSize(boolean effective) {
    int size =0;

    if(effective && effectivePatternSize!=-1) return effectivePatternSize;
    if(!effective && patternSize!=-1) return patternSize;

    // if a zero occurrence match, return 0
    if(effective && occurrence==PATTERN_ZERO_OCCURRENCE) {
      effectivePatternSize = size;
      return size;
    }

    for(PatternNode child : children) {
      size+=child.getPatternSize(effective);
    }

    // Each node adds 1 for itself. Example: a root with two leaf children, one of them zero
    // occurrence, has real size 3 and effective size 2.
    if(effective) {
      effectivePatternSize=++size;
    } else {
      patternSize=++size;
    }

    return size;
  }

  /**
   * method retrieves an array with the clazz names of all nodes in the pattern
   * @return an array with all clazz names
   */
  public String[] listenesTo() {
    // Names are written in pre-order. Example: root A with leaf B and child C holding D gives [A,
    // B, C, D].
    String[] result = new String[getPatternSize(false)];
    return listenesTo(result, 0);
  }

  //recursive function for method above
  private String[] listenesTo(String[] result, int position) {
    result[position] = patternClazzName;
    position++;
    for(PatternNode child : children) {
      result = child.listenesTo(result, position);
      // The position advances by the child's whole subtree size, so the next sibling starts after
      // it (B of size 1 moves C to index 2).
      position+=child.getPatternSize(false);
    }
    return result;
  }


  /**
   * method allows to expose all pattern nodes which are attached to this pattern node (linear array)
   * @return this pattern node and all attached pattern nodes
   */
  public PatternNode[] exposePatternNodes() {
    PatternNode[] result = new PatternNode[getPatternSize(false)];
    return exposePatternNodes(result, 0);
  }

  //private recursive function which fulfills above function
  private PatternNode[] exposePatternNodes(PatternNode[] result, int position) {
    result[position] = this;
    position++;
    for(PatternNode child : children) {
      result = child.exposePatternNodes(result, position);
      position+=child.getPatternSize(false);
    }
    return result;
  }

  /**
   * remove all entries that are the deweyID itself or a descendant of it from this nodes matches
   * @param deweyID the id to compare the node against
   */
  public void removeDescendantOrSelfOf(LightID deweyID) {

    // A new set is built instead of removing entries from the one being iterated.
    TreeSet<PatternNodeHit> newHits = new TreeSet<PatternNodeHit>();
    for(PatternNodeHit hit : hits) {
      if(!(hit.getHitDeweyId().isDescendantOf(deweyID)) && !hit.getHitDeweyId().equals(deweyID)) {
        newHits.add(hit);
      }
    }
    hits = newHits;
  }


  /**
   * clears all hits and all submatches of this match
   */
  public void clearPatternNode() {

    //first check if we have a valid pattern and if it has matches
    if(!isPatternRoot() || !containsPossibleMatches()) return;

    //select first match and descend through all children to clear their matches as well
    LightID deweyId = hits.first().getHitDeweyId();
    hits = new TreeSet<PatternNodeHit>();

    for(PatternNode child : children) {
      child.clearPatternNode(deweyId);
    }
  }

  private void clearPatternNode(LightID deweyId) {

    TreeSet<PatternNodeHit> newHits = new TreeSet<PatternNodeHit>();
    //on the child axis delete all hits that are children of deweyID
    for(PatternNodeHit hit: hits) {
      // On the child axis, hits that are children of the id are removed and their own subtrees
      // cleared recursively. Descendant-axis nodes keep all hits and their children are not
      // visited.
      if(axis==PATTERN_CHILD_AXIS) {
        if(hit.getHitDeweyId().isChildOf(deweyId)) {
          for(PatternNode child : children) {
            child.clearPatternNode(hit.getHitDeweyId());
          }
        } else newHits.add(hit);
      } else {
        newHits.add(hit);
      }
    }
    hits = newHits;
  }


  /**
   * method to generate the access variable code for the structure-based pattern. the method assumes that the code
   * is insert in an overwritten matchSuccess(Match match) method. The method will generate variables to access the
   * parent matchable and also all other matchables given in the pattern. The name of all variables are combined like
   * "element0" etc. and they always represent the full nodes, not just the subelements (the variables will be of the
   * same type as the matchable they represent). A second variable will be defined with the string "MatchNode" appended
   * to the variable name. This variable represents the match node in structure-based pattern tree which is needed if
   * nodes are deleted from a complex pattern (control structure) etc.
   * @return the generated java code, an empty string if this is not the pattern root
   */
  public String generateMatchAccessJavaCode() {
    String result = "";

    //only the pattern root generates code
    if(!isPatternRoot()) return result;

    // The root variable always carries number 0.
    String variableName = generateVariableForClassName(patternClazzName, 0);

    //first pattern root match node will always be named the same (per structure-based pattern matching)
    result+="MatchNode "+variableName+"MatchNode = match.getMatchNode();\n";
    result+=patternClazzName+" "+variableName+" = ("+patternClazzName+")"+variableName+"MatchNode.getHit().getHitMatchable();\n\n";

    // One map is shared across the whole recursion, so numbers count per class name over the
    // entire tree in pre-order, not per parent; the root holds number 0 of its class. The number
    // names the variable, while getMatchNode gets the index among the parent's children of that
    // class.
    HashMap<String, Integer> alreadyGivenVariableNames = new HashMap<String, Integer>();
    alreadyGivenVariableNames.put(patternClazzName, 0);
    HashMap<String, Integer> childIndexes = new HashMap<String, Integer>();

    for(PatternNode child : children) {
      String childMatchName = child.getPatternClazzName();
      Integer i = alreadyGivenVariableNames.get(childMatchName);
      // The first occurrence of a class name gets 0.
      if(i==null) i=-1;
      alreadyGivenVariableNames.put(childMatchName, ++i);
      Integer j = childIndexes.get(childMatchName);
      childIndexes.put(childMatchName, j = (j==null ? 0 : j+1));
      result+= child.generateMatchAccessJavaCode(alreadyGivenVariableNames, variableName, i, j);
    }

    return result;
  }


  /**
   * private method which does the recursive call on the generation of the java code
   * @param alreadyGivenVariableNames a map containing the clazz name as key and the last occurrence of this node in the
   *                                  pattern tree as value
   * @param parentVariableName the variable name of the parent node to get access to sub match nodes
   * @param number its count number relative to should be grepped from the alreadyGivenVariableNames
   * @param index its index among the children of its parent that have its clazz name
   */
  private String generateMatchAccessJavaCode(HashMap<String, Integer> alreadyGivenVariableNames, String parentVariableName, int number, int index) {
    String result = "";
    String variableName = generateVariableForClassName(patternClazzName, number);

    //first line in generation... the match node accessed via getMatchNode(index, clazzName)
    result+="MatchNode "+variableName+"MatchNode = "+parentVariableName+"MatchNode.getMatchNode("+index+", \""+patternClazzName+"\");\n";

    //second line access of node from the "node match"
    result+=patternClazzName+" "+variableName+" = ("+patternClazzName+")"+variableName+"MatchNode.getHit().getHitMatchable();\n\n";

    HashMap<String, Integer> childIndexes = new HashMap<String, Integer>();
    for(PatternNode child : children) {
      String childMatchName = child.getPatternClazzName();
      Integer i = alreadyGivenVariableNames.get(childMatchName);
      if(i==null) i=-1;
      alreadyGivenVariableNames.put(childMatchName, ++i);
      Integer j = childIndexes.get(childMatchName);
      childIndexes.put(childMatchName, j = (j==null ? 0 : j+1));
      result+= child.generateMatchAccessJavaCode(alreadyGivenVariableNames, variableName, i, j);
    }

    return result;
  }

  //generates a variable name for some java class name and a count number
  private String generateVariableForClassName(String className, int number) {
    String variableName = className;
    // Only the first character is lowercased and the number appended, so "Element" with 2 gives
    // "element2".
    variableName = variableName.substring(0,1).toLowerCase()+variableName.substring(1);
    variableName+=number;
    return variableName;
  }

}
