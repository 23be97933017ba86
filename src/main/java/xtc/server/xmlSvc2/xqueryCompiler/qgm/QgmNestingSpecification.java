/*
 * Holds the tuple variable references, each a projection, that a query graph operator nests or
 * groups by. addNestRef and replaceChild make this spec the parent of each reference they store,
 * and containsTupVarRef looks a reference up by tuple variable id and mask. For output, the DOT
 * view adds a "group(=)" node only when there are at least two references, and the XML view lists
 * every reference. Cloning returns null.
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

public class QgmNestingSpecification implements QgmVertex {

  // a nesting spec consists of tuple variable refs (or projections to be more exact.)
  private ArrayList<QgmTupleVariableRef> nestRefs;

  // the retraverse flag
  private boolean retraverse = false;

  // the signature of this subtree
  protected StringBuilder signature;

  // the parent pointer
  private Matchable parent;

  public QgmNestingSpecification(QgmOperator parent) {
    nestRefs = new ArrayList<QgmTupleVariableRef>();
    this.parent = parent;
  }
  
  /**
   * The parent is set before the reference is stored; the same reference may be added twice.
   */
  public void addNestRef(QgmTupleVariableRef tupVarRef) {
    tupVarRef.setParent(this);
    nestRefs.add(tupVarRef);
  }
  
  /**
   * Linear scan that returns true at the first reference matching both id and mask; an empty spec
   * returns false.
   */
  public boolean containsTupVarRef(int id, int mask) {
    for(QgmTupleVariableRef ref : nestRefs)
      if(ref.equals(id, mask))
        return true;
    return false;
  }
  
  public int size() {
    return nestRefs.size();
  }

  /**
   * With one reference no group node is drawn, so the context's current root stays that
   * reference's node; with three, a "group(=)" node gets edges labelled 1, 2 and 3; with none, the
   * root id is left as it was.
   */
  public String toDotString(String indent, DotTranslationContext context) {
    // a cluster is a GraphViz construct used to draw operator boxes etc.
    String result = indent + "subgraph " + context.getNewClusterId() + "\n";
    result += indent + "{\n";
    result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
    result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
    indent += "  "; // indentation of nested box content
    result += indent + "label=\"NEST_SPEC\";\n";
    // we use color coding for some expression and operator types
    result += indent + "bgcolor=" + DotColorManager.getColor(this) + ";\n";
    
    context.getCurrentClusterId();
    
    // the potential child node ids
    ArrayList<String> childNodeIds = new ArrayList<String>(nestRefs.size());
    
    for(QgmTupleVariableRef tupVarRef: nestRefs) {
      result += tupVarRef.toDotString(indent, context);
      childNodeIds.add(context.getCurrentRootId());
    }
    
    String label = "group(=)";
    if(nestRefs.size() > 1) {  
      String outputNodeId = context.getNewNodeId(); 
      result += indent + outputNodeId + " [label=\"" + label + "\"];\n";

      context.setCurrentRootId(outputNodeId);
      
      int i = 1;
      for (String childNodeId : childNodeIds) {
        context.addEdge(context.getCurrentRootId() + " -> " + childNodeId + " [label=\"" + i + "\"]");
        i++;
      }
    }
    
    result += indent + "}";

    return result;
  }

  
  /**
   * The nestRefs element is written even when empty; each reference is indented four spaces deeper
   * than the spec.
   */
  public String toXmlString(String indent) {
    String result = indent + "<nestingSpecification>\n";

    result += indent + "  <nestRefs>\n";
    if(nestRefs.size() > 0)
      for (QgmTupleVariableRef expr : nestRefs)
        result += expr.toXmlString(indent + "    ") + "\n";
    result += indent + "  </nestRefs>\n";
    
    result += indent + "</nestingSpecification>\n";
    
    return result;
  }

  // interface implementations

    public ArrayList<Matchable> getChildren ()
        throws XQueryException {
      // Returns a new list; the capacity of 1 is only a starting size and grows as needed.
      ArrayList<Matchable> children = new ArrayList<Matchable>(1);
      children.addAll(nestRefs);
      
      return children;
    }

    public Matchable getParent () throws XQueryException {
      return parent;
    }

    /**
     * Only the first occurrence of oldChild is replaced; a null or absent oldChild leaves
     * everything unchanged, and a newChild that is not a QgmTupleVariableRef throws
     * ClassCastException at the cast.
     */
    public void replaceChild (Matchable oldChild, Matchable newChild)
    throws XQueryException {
      if (oldChild != null) {
        if (nestRefs.contains(oldChild)) {
          int index = nestRefs.indexOf(oldChild);
          newChild.setParent(this);
          nestRefs.set(index, (QgmTupleVariableRef) newChild);
        }
      }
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
     * No equals override exists here, so two specs are equal only if they are the same object.
     */
    public boolean isEqual (Matchable m) throws XQueryException {
      return this.equals(m);
    }

    /**
     * Callers get null, so any clone of a subtree holding this spec must handle a missing child.
     */
    public Matchable clone (CloningContext context, boolean sloppy) throws XQueryException {
      return null; // cloning is not supported
    }

    public void signalModification () {
      this.signature = null;      
    }

    public StringBuilder getSignature() {
      // TODO
      return new StringBuilder("TODO");
    }

    /**
     * Returns the live list; references added through it bypass addNestRef and so do not get this
     * spec as parent.
     */
    public ArrayList<QgmTupleVariableRef> getNestRefs() {
      return nestRefs;
    }
    
    public void accept (MatchableVisitor v)
    throws XQueryException {
      v.visit(this);
    }
  
}
