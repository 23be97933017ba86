/*
 * Holds the merge groups of a query graph operator, each group being a list of tuple variable
 * references whose members the DOT view joins under one "=" node. Adding a group makes the spec
 * the parent of its references, and removeFromAllGroups undoes that link and the reference's
 * registration with its tuple variable. getMergeGroups and getChildren expose the groups as
 * projection masks or as one flat child list. Cloning copies the parent operator, every reference
 * and the cached signature.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class QgmMergeSpecification implements QgmVertex {

  // a merge spec consists of merge groups, each group consisting
  // of projection references of tuple variables
  // For example:
  // MergeSpec
  //   MergeGroup: | T1.P1 | T1.P2 | T1.P3 |
  //   MergeGroup: | T2.P1 | T3.P2 |
  private ArrayList<ArrayList<QgmTupleVariableRef>> mergeGroups;

  // the retraverse flag
  private boolean retraverse = false;

  // the signature of this subtree
  protected StringBuilder signature;

  // the parent pointer
  private Matchable parent;

  /**
   * The parent is taken as an operator but stored as a plain Matchable, so setParent can later
   * replace it with any Matchable; the spec starts with no groups.
   */
  public QgmMergeSpecification(QgmOperator parent) {
    mergeGroups = new ArrayList<ArrayList<QgmTupleVariableRef>>();
    this.parent = parent;
  }
  
  /**
   * The caller's list is stored as given, not copied, so later changes to it show up here; each
   * reference gets this spec as parent so upward traversal reaches it.
   */
  public void addMergeGroup(ArrayList<QgmTupleVariableRef> mergeGroup) {
    mergeGroups.add(mergeGroup);
    for(QgmTupleVariableRef tupVarRef : mergeGroup)
      tupVarRef.setParent(this);
  }
  
  /**
   * Only projection masks survive, so tuple variable ids are lost; e.g. groups [T1.P1, T1.P2] and
   * [T2.P1] yield two arrays of lengths 2 and 1 holding those three masks in order.
   */
  public ArrayList<int[]> getMergeGroups() {
    ArrayList<int[]> result = new ArrayList<int[]>(mergeGroups.size());
    for(ArrayList<QgmTupleVariableRef> group : mergeGroups) {
      int[] resultGroup = new int[group.size()];
      for(int i = 0; i < group.size(); i++)
        resultGroup[i] = group.get(i).getProjectionMask();
      result.add(resultGroup);
    }
    return result;
  }
  
  public void removeFromAllGroups(int tupVarId, int mask) {
    for(ArrayList<QgmTupleVariableRef> group : mergeGroups)
      for(int i = group.size() - 1; i >= 0; i--) {
        QgmTupleVariableRef tupVarRef = group.get(i);
        if(tupVarRef.getTupleVariable().getId() == tupVarId && tupVarRef.getProjectionMask() == mask) {
          tupVarRef.setParent(null);
          tupVarRef.getTupleVariable().removeCorrelatedOperator(tupVarRef);
          group.remove(i);
        }        
      }
  }

  /**
   * Renders a GraphViz cluster; for each group it renders every reference, then adds an "=" node
   * with edges to each reference, so after the call the context's current root is the last group's
   * "=" node, or unchanged when there are no groups.
   */
  public String toDotString(String indent, DotTranslationContext context) {
    // a cluster is a GraphViz construct used to draw operator boxes etc.
    String result = indent + "subgraph " + context.getNewClusterId() + "\n";
    result += indent + "{\n";
    result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
    result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
    indent += "  "; // indentation of nested box content
    result += indent + "label=\"MERGE_SPEC\";\n";
    // we use color coding for some expression and operator types
    result += indent + "bgcolor=" + DotColorManager.getColor(this) + ";\n";
    
    context.getCurrentClusterId();
    
    for (ArrayList<QgmTupleVariableRef> mergeGroup : mergeGroups) {
      // the potential child node ids
      ArrayList<String> childNodeIds = new ArrayList<String>(mergeGroup.size());
      
      for(QgmTupleVariableRef tupVarRef: mergeGroup) {
        result += tupVarRef.toDotString(indent, context);
        // Whatever root id the context holds after a reference is rendered is recorded as that
        // reference's node.
        childNodeIds.add(context.getCurrentRootId());
      }
      
      String label = "=";
      String outputNodeId = context.getNewNodeId(); 
      result += indent + outputNodeId + " [label=\"" + label + "\"];\n";

      context.setCurrentRootId(outputNodeId);
      
      // Edge numbering restarts at 1 for each group, so a group of three gets edges labelled 1, 2
      // and 3; the edges go to the context, not into the returned string.
      int i = 1;
      for (String childNodeId : childNodeIds) {
        context.addEdge(context.getCurrentRootId() + " -> " + childNodeId + " [label=\"" + i + "\"]");
        i++;
      }
    }
    
    result += indent + "}";

    return result;
  }

  
  public String toXmlString(String indent) {
    return "FIXME";
  }

  // interface implementations

    public ArrayList<Matchable> getChildren () {
      ArrayList<Matchable> children = new ArrayList<Matchable>();
      for(ArrayList<QgmTupleVariableRef> mergeGroup : mergeGroups)
        children.addAll(mergeGroup);      
      return children;
    }

    public Matchable getParent () {
      return parent;
    }

    /**
     * Always throws, so a rewrite that tries to swap a reference inside a merge spec fails with
     * XQueryException.
     */
    public void replaceChild (Matchable oldChild, Matchable newChild)
        throws XQueryException {
      throw new XQueryException("QgmMergeSpecification [replaceChild] not implemented yet");
    }

    public void setParent (Matchable parent) {
      this.parent = parent;
    }

    public void setRetraverse (boolean b) {
      retraverse = b;
    }

    public boolean getRetraverse () {
      return retraverse;
    }

    /**
     * The class does not override equals, so this is reference identity.
     */
    public boolean isEqual (Matchable m) throws XQueryException {
      return this.equals(m);
    }

    /**
     * The parent is cloned through the same context and cast to QgmOperator, which throws
     * ClassCastException if setParent installed some other Matchable; the cloned lists are
     * assigned directly rather than through addMergeGroup.
     */
    public Matchable clone (CloningContext context, boolean sloppy) throws XQueryException {

      QgmMergeSpecification clone = new QgmMergeSpecification((QgmOperator) this.parent.clone(context, sloppy));
      
      // clone the tuple variables
      ArrayList<ArrayList<QgmTupleVariableRef>> cloneRefs = new ArrayList<ArrayList<QgmTupleVariableRef>>();
      for(ArrayList<QgmTupleVariableRef> refList : this.mergeGroups) {
        ArrayList<QgmTupleVariableRef> list = new ArrayList<QgmTupleVariableRef>();
        for(QgmTupleVariableRef ref : refList)
          list.add((QgmTupleVariableRef) ref.clone(context, sloppy));
        cloneRefs.add(list); 
      }
      clone.mergeGroups = cloneRefs;
      
      // copy other fields
      clone.retraverse = this.retraverse;
      // A fresh builder keeps later edits to either signature from affecting the other.
      clone.signature = this.signature == null ? null : new StringBuilder(this.signature.toString());
      
      return clone;
    }

    /**
     * Drops the cached signature so it can be rebuilt after the subtree changes.
     */
    public void signalModification () {
      this.signature = null;      
    }

    public StringBuilder getSignature() {
      // TODO
      return new StringBuilder("TODO");
    }

    public void accept (MatchableVisitor v) throws XQueryException {
      v.visit(this);
    }
  
}
