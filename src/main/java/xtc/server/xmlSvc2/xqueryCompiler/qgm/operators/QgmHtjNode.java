package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;
import java.util.HashSet;

import xtc.server.util.TwinArrayList;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.literals.IntegerLiteral;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode.OutputPriority;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.AbstractTwigOptNode.PositionalPredType;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.TwigOptNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.LightID;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmVertex;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * A node of an HTJ pattern tree. PATH nodes carry a tuple variable and an axis to their parent.
 * AND, OR and OUTER nodes group children and have no tuple variable. calculateTupleAccessPositions
 * reads output priorities, filters and get-last sources, so analyzeOutputInfo,
 * embedPositionalPredicates and setGetLast must run before it, and generatePalNode needs its
 * results.
 */
public class QgmHtjNode extends QgmTupleVariable implements QgmVertex {
  
  /**
   * Node type
   *
   */
  public enum HtjNodeType { AND, OR, OUTER, PATH };
  
  /**
   * Bound tuple variable
   */
  private QgmTupleVariable tupVar;
  
  /**
   * Node type
   */
  private HtjNodeType type = HtjNodeType.PATH;
  
  /**
   * Node is AND junction
   */
  private boolean andNode = false;
  
  /**
   * Node is optional
   */
  private boolean optional = false;

  /**
   * Edge to node is nested
   */
  private boolean nested = false;

  /**
   * cs() used
   */
  private boolean contextSize = false;

  /**
   * cp() used
   */
  private boolean contextPosition = false;
  
  /**
   * Group root node
   */
  private QgmHtjNode groupRoot = null;
  
  /**
   * Relationship to parent node
   */
  private int axis;
  
  /**
   * Filters included in HTJ node
   */
  private ArrayList<QgmExpression> outputFilters;
  
  
  /**
   * Expression included in the HTJ node
   */
  private QgmExpression outputExpression;
  
  
  /**
   * List with the output positions
   */
  private TwinArrayList<QgmHtjNode,Integer> tupleAccessPositions; 

  /**
   * Expected tuple size from the node
   */
  private int tupleSize = 0;
  
  /**
   * Reason why this node will be an output node 
   */
  private OutputPriority outputPriority = OutputPriority.NONE;  
  
  /**
   * Type of positional predicate 
   */
  protected PositionalPredType posPredicateType;
  
  /**
   * Value of positional predicate
   */
  protected int posPredicateValue; 
  
  /**
   * tuple variable from which we need to get the last result
   */
  protected ArrayList<QgmTupleVariableRef> getLastFrom;
  
  /**
   * Child nodes on the path of the tree
   */
  private ArrayList<QgmHtjNode> pathChildren;
  
 
  /**
   * Node's child nodes
   */
  private ArrayList<QgmHtjNode> children;
  
  /**
   * Node's parent node
   */
  private QgmHtjNode parent;
  
  /**
   * Compact tree node identifier
   */
  private LightID lightID;
  
  /**
   * Used for graphical representation of the query pattern tree in DOT format.
   */
  private boolean dotPrinted = false;
  
  /**
   * Used for graphical representation of the query pattern tree in DOT format.
   */
  private String rootCompound = null; 

  /**
   * Create a new root node.
   * @param tupVar The tuple variable bound to node
   * @throws XQueryException 
   */
  public QgmHtjNode(QgmTupleVariable tupVar) throws XQueryException {
    // Axis -1 is what isRootNode tests for, so only this constructor makes a root.
    super(tupVar);
	this.tupVar = tupVar;
	children = new ArrayList<QgmHtjNode>(3);

	// set special root properties
	axis = -1;
	outputFilters = null;
	
	lightID = new LightID();
  }

  /**
   * Create a new path node.
   * @param axis The Axis to the parent node
   * @param tupVar The tuple variable to filter from
   * @throws XQueryException 
   */
  public QgmHtjNode(int axis, QgmTupleVariable tupVar) throws XQueryException {
	super(tupVar);
    this.tupVar = tupVar;
	children = new ArrayList<QgmHtjNode>(3);
    this.axis = axis;
    
	outputFilters = null;
	
	lightID = new LightID();
  }
  
  /**
   * Create a new OR, AND or Outer node
   * @param context The query context
   * @param nodeType Type of the new node
   * @throws XQueryException 
   */
  public QgmHtjNode(QgmTranslationContext context, HtjNodeType nodeType) throws XQueryException {
    super(context.getTupVarId());

    tupVar = null;
    // Built with the child axis, these nodes count as child-axis targets in analyzeOutputInfo and get a
    // "C" edge in the DOT output. tupVar stays null, so isDocCollAccessOp and generatePalNode only work on
    // path nodes.
    this.axis = XTCxqueryAxisStep.CHILD_STEP;
    type = nodeType;
    children = new ArrayList<QgmHtjNode>(3);
    outputFilters = null;
    lightID = new LightID();
  }
  
  
  /**
   * Get this node and all its children nodes
   * @return A list of children nodes including this one
   */
  public ArrayList<QgmHtjNode> getSubtreeNodes() {
    // Pre-order, and AND, OR and OUTER nodes are included.
    ArrayList<QgmHtjNode> result = new ArrayList<QgmHtjNode>();
    
    result.add(this);
    for (QgmHtjNode node:children) {
      result.addAll(node.getSubtreeNodes());
    }
    
    return result;
  }
  
  /**
   * Get this node's path children nodes in post order
   * @return A list of children nodes including this one (post order)
   */
  public ArrayList<QgmHtjNode> getSubtreePathNodesInPostOrder() {
    ArrayList<QgmHtjNode> result = new ArrayList<QgmHtjNode>();

    // first add all children nodes
    for (QgmHtjNode node:children) {
      result.addAll(node.getSubtreePathNodesInPostOrder());
    }
    
    // now add the current node
    if (this.isPathNode()) {
      result.add(this);
    }
    
    return result;
  }
  
  /**
   * Checks if the represented tuple variable is bound to a document or collection
   * @return True if directly bound to a document
   */
  public boolean isDocCollAccessOp() {
    // Needs a bound tupVar, so only nodes from the first two constructors can be asked.
    if (!(tupVar.getInput() instanceof QgmAccessOp))
      return false;
    
    if (!(((QgmAccessOp)tupVar.getInput()).isDocumentAccess()) &&
        !(((QgmAccessOp)tupVar.getInput()).isCollectionAccess()))
        return false;

    return true;
  }
  
  /**
   * Analyze which nodes are needed in the output;
   * @throws XQueryException 
   */
  public void analyzeOutputInfo() throws XQueryException {
    // if the node is the target of a child or attribute axis,
    // it is an internal child, no matter where it occurs in the tree.
    if ((axis == XTCxqueryAxisStep.CHILD_STEP) ||
        (axis == XTCxqueryAxisStep.ATTRIBUTE_STEP)) {
      // AND, OR and OUTER nodes are built with the child axis, so they are marked INTERNAL_CHILD as
      // well.
      setOutputPriority(AbstractTwigOptNode.OutputPriority.INTERNAL_CHILD);
    }
    
    // check if there is an output expression belonging to this node
    if (hasOutputExpression()) {

      // Every referenced tuple variable must be a QgmHtjNode. Those nodes receive the priority,
      // not this one.
      ArrayList<QgmTupleVariableRef> tupVarRefs = outputExpression.getTupleVariableRefs();
      for (QgmTupleVariableRef tupVarRef:tupVarRefs) {
        ((QgmHtjNode) tupVarRef.getTupleVariable()).setOutputPriority(AbstractTwigOptNode.OutputPriority.INTERNAL_EXPRESSION);
      }
      
    }
    
    // check if there is an output filter belonging to this node
    if (hasOutputFilter()) {
      
      for (QgmExpression outputFilter:outputFilters) {
        ArrayList<QgmTupleVariableRef> tupVarRefs = outputFilter.getTupleVariableRefs();
        for (QgmTupleVariableRef tupVarRef:tupVarRefs) {
          ((QgmHtjNode) tupVarRef.getTupleVariable()).setOutputPriority(AbstractTwigOptNode.OutputPriority.INTERNAL_FILTER);
        }
      }

    }
    
    // make this recursive
    for (QgmHtjNode child:children) {
      child.analyzeOutputInfo();
    }
  }
  
  /**
   * Calculate the tuple access positions of this node and all its
   * successors in the node tree.
   * @throws XQueryException 
   */
  public void calculateTupleAccessPositions() throws XQueryException {
     
    // go for the leaf nodes ...
    for (QgmHtjNode child:children) 
      child.calculateTupleAccessPositions();
    
    // if we are a leaf, we have to output one field anyway ...
    if (children.size() == 0) {
      
      // ... except we are not on the output path anyway
      if (outputPriority != OutputPriority.NONE &&
          outputPriority != OutputPriority.INTERNAL_CHILD)
        tupleSize = 1;
      
      // Leaves keep tupleAccessPositions null, so lookups through them yield -1. A leaf marked
      // NONE or INTERNAL_CHILD leaves tupleSize untouched (0 unless set before) and so takes no
      // field in its parent's tuple.
      return;
    }
    
    // if we have at least one child, we have to allocate the access
    // positions
    if (isPathNode()) {
      tupleAccessPositions = new TwinArrayList<QgmHtjNode,Integer>();  
      // tmpSize is the running field offset in this node's tuple. An EXTERNAL node takes field 0
      // itself. An output child gets one entry sized by its own tupleSize. A child that is not
      // output is flattened: its subtree entries are re-based to the current offset. Example: self
      // EXTERNAL at 0, output child A with tupleSize 1 at 1, and a non-output child B listing X
      // (size 1) and Y (size 2) puts X at 2 and Y at 3, so tmpSize ends at 5. The final tupleSize
      // then subtracts getFilterFields(); with filters on two distinct tuple variables that gives
      // 3.
      int tmpSize = 0;
      
      // if we have something to output ourself, we have to be included
      // into the tuple access positions
      if (getOutputPriority() == OutputPriority.EXTERNAL)
        tmpSize++;
      
      // The children were processed first, above, because this loop reads each child's finished
      // tupleSize and tupleAccessPositions. AND, OR and OUTER children are looked through via
      // getHtjPathChildren, so those nodes never own positions themselves.
      for (QgmHtjNode child:getHtjPathChildren()) {
        // children that are not output themselves contribute the
        // access positions of their own subtree
        if (child.getOutputPriority() == OutputPriority.NONE ||
            child.getOutputPriority() == OutputPriority.INTERNAL_CHILD) {
          if (child.getHtjChildren().size() > 0) {
            TwinArrayList<QgmHtjNode,Integer> childTupleAccessPositions;
            childTupleAccessPositions = child.getTupleAccessPositions();
            int length = 0;
            for (int j = 0; j < childTupleAccessPositions.size(); j++ ) {
              QgmHtjNode node = childTupleAccessPositions.getL1(j);
              Integer position = childTupleAccessPositions.getL2(j);
              // The child's stored position is not reused. Offsets are rebuilt from the sizes
              // accumulated in list order, so list order must match field order.
              tupleAccessPositions.add(node, tmpSize + length);
              length += node.getTupleSize();
            }
            tmpSize += length;
          }
        } else {
          // we have to ensure, we may not get the same key twice (e.g.
          // the parent(!) of a path node may be on the path as well, but
          // will not be part of the filter list.
          tupleAccessPositions.add(child,tmpSize);
          tmpSize += child.getTupleSize();
        }
      }
      // we need to correct the size, as external filter expressions 
      // require an increased tuple size but will not be included in
      // the tupleAccessPositions
      tupleSize = tmpSize-getFilterFields();
      
      // if we have an output expression, we only have to return one
      // field
      if (outputExpression != null) {
        // An output expression collapses the tuple to one field and overrides the computed size;
        // tupleAccessPositions is still kept for lookups.
        tupleSize = 1;
      }
      
    }
  }

  /**
   * Check if we can safely correct identified
   * optional edges.
   * @throws XQueryException
   */
  public void recheckOptionalEdges() throws XQueryException {
    // Starting from each leaf among the path descendants, child and parent climb in step, non-path
    // nodes included. A child loses its optional flag when its parent is optional too and
    // getChildren() reports exactly one entry.
    ArrayList<QgmHtjNode> descendants = getHtjPathDescendants();
    for (QgmHtjNode node:descendants) {
      if (node.getHtjChildren().size() == 0) {
        QgmHtjNode parent;
        QgmHtjNode child = node; 
        parent = node.getParent();
        // let's go up and follow the possible change
        while (parent != null) {
          if (child.isOptional() &&
              parent.isOptional() &&
              parent.getChildren().size() == 1) {
            child.setOptional(false);
          }
          parent = parent.getParent();
          child = child.getParent();
        }
      }
    }
  }
  
  /**
   * Get the number of additional fields needed for filtering
   * The number of output fields is not counted
   * @return Number of additional fields for filtering
   */
  private int getFilterFields() {
    // Counts the distinct tuple variable ids referenced by filters and get-last sources. Filters
    // on ids 7 and 9 plus a get-last from 9 give 2, not 3.
    if ((outputFilters == null || outputFilters.size() == 0) &&
        (getLastFrom == null || getLastFrom.size() == 0)) {
      return 0;
    }
    
    // we don't know if there is an overlap (i.e. one filter
    // with multiple references to different tuple variables)
    // so we can't directly sum up. A hash set with the seen
    // tuple variables is used
    HashSet<Integer> tupVars = new HashSet<Integer>();
    
    if (outputFilters != null) {
      for (QgmExpression expr:outputFilters) {
        for (QgmTupleVariableRef tupVarRef:expr.getTupleVariableRefs()) {
          tupVars.add(tupVarRef.getTupleVariable().getId());
        }
      }
    }

    if (getLastFrom != null) {
      for (QgmTupleVariableRef tupVarRef:getLastFrom) {
        tupVars.add(tupVarRef.getTupleVariable().getId());
      }
    }
    
    return tupVars.size();  
  }
  
  /**
   * We need to identify predicates like"position() <=> <literal>" and
   * position() = last() and encode them into the nodes us PP and GetLast.
   * @throws XQueryException 
   */
  public void embedPositionalPredicates() throws XQueryException {
    QgmTupleVariableRef ref = null;
    IntegerLiteral lit = null;
    boolean switchCmpMethod;
    XTCxqueryComparisonExpr cmpExpr = null;
    
    // Can we do anything on this filter list?
     if (hasOutputFilter()) {
      // run through all filters and check for filters we can embed
      for (int i = outputFilters.size()-1; i >= 0; i--) {
        // Walking from the end lets outputFilters.remove(i) drop the current entry without
        // shifting the indexes still to be visited.
        QgmExpression outputFilter = outputFilters.get(i);
        
        // A single reference is treated as a position() comparison and is embedded only if the
        // referenced node has cp() set. The predicate is stored on the referenced node, which need
        // not be this one.
        if (outputFilter.getTupleVariableRefs().size() == 1) {
          QgmTupleVariableRef tupVarRef = outputFilter.getTupleVariableRefs().get(0);
          if (!((QgmHtjNode) tupVarRef.getTupleVariable()).hasContextPosition())
            continue;
          
          // check if we have any of our expressions
          int key = -1;
          switchCmpMethod = false;
          // A ClassCastException from any cast below, such as a non-comparison expression or a
          // non-integer literal, skips the filter, which then stays in outputFilters.
          try {
            cmpExpr = (XTCxqueryComparisonExpr) outputFilter.getExpression();
            ArrayList<QgmOperator> operands = cmpExpr.getOperands();
            if (operands.get(0) instanceof QgmTupleVariableRef) {
              ref = (QgmTupleVariableRef) operands.get(0);
              lit = (IntegerLiteral) operands.get(1);
            } else if (operands.get(1) instanceof QgmTupleVariableRef) {
              ref = (QgmTupleVariableRef) operands.get(1);
              lit = (IntegerLiteral) operands.get(0);
              // The literal is on the left here, so the comparison method is switched before it is
              // mapped to a positional type, which always reads reference first, then literal.
              switchCmpMethod = true;
            } else {
              continue; 
            }
          
            // ok, I will really consider this as a cp expression
            QgmHtjNode node = (QgmHtjNode) ref.getTupleVariable();

            // set ppred data
            node.setPosPredicateValue(lit.getIntegerLiteral());
            if (!switchCmpMethod)
              node.setPosPredicateType(AbstractTwigOptNode.getPositionalPredTypeForCmpMode(cmpExpr.getComparisonMethod()));
            else
              node.setPosPredicateType(AbstractTwigOptNode.getPositionalPredTypeForCmpMode(XTCxqueryComparisonExpr.switchComparisonExpr(cmpExpr.getComparisonMethod())));
          } catch (ClassCastException ex) { continue; }
          
          // everything went ok, we have to remove the predicate
          outputFilters.remove(i);
        } else
          // this might be a last filter ...
          if (outputFilter.getTupleVariableRefs().size() == 2) {
            // Two references may be position() = last(). The filter qualifies only if the first
            // referenced node uses cp() or cs(), the comparison is a general or value equality, and
            // both operands are tuple variable references.
            QgmTupleVariableRef tupVarRef = outputFilter.getTupleVariableRefs().get(0);
            if (!((QgmHtjNode) tupVarRef.getTupleVariable()).hasContextPosition() &&
                !((QgmHtjNode) tupVarRef.getTupleVariable()).hasContextSize())
              continue;

            // check if we have any of our expressions
            int key = -1;
            try {
              cmpExpr = (XTCxqueryComparisonExpr) outputFilter.getExpression();
              // only the general and value equality comparisons are supported
              if (cmpExpr.getComparisonMethod() != XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON &&
                  cmpExpr.getComparisonMethod() != XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON)
                continue;
              
              ArrayList<QgmOperator> operands = cmpExpr.getOperands();
              if (!(operands.get(0) instanceof QgmTupleVariableRef) || 
                  !(operands.get(1) instanceof QgmTupleVariableRef)) {
                continue;
              }

              QgmTupleVariable tupVar = ((QgmTupleVariableRef) operands.get(0)).getTupleVariable();
              // The first operand's tuple variable becomes a get-last source of this node or its
              // group root. This also marks that variable INTERNAL_EXPRESSION.
              setGetLast(new QgmTupleVariableRef (tupVar));
            } catch (ClassCastException ex) { continue; }
            // everything went ok, we have to remove the predicate
            outputFilters.remove(i);
          }
      }
    }
    
    // recursion ...
    for (QgmHtjNode child:children) {
      child.embedPositionalPredicates();
    }
  }
  
  /**
   * Return the tuple size of this node based on the predecessor's tuple access positions
   * @return The tuple size of this node
   */
  public int getTupleSize() {
    return tupleSize;  
  }
  
  /**
   * Add a filter expression to this node
   */
  public void setOutputFilter(QgmExpression expression) {
    if (outputFilters == null) {
      outputFilters = new ArrayList<QgmExpression>();
    }
    
    outputFilters.add(expression);
  }
  
  /**
   * Add a filter expression to this node or to one of his
   * parents if this node does not support filtering.
   */
  public void addOutputFilter(QgmExpression expression) throws XQueryException {
    // position predicates may be attached to groupable nodes,
    // we do not keep those concrete predicates
    if (!isPathNode()) {
      // Non-path nodes pass the filter up until a path node takes it, so they need a parent.
      getParent().addOutputFilter(expression);
      return;
    }

    // if the filter is isolated, i.e. the only reference
    // is to the node directly, we should try to hand them
    // to the parent
    if (expression.getExpression() instanceof QgmTupleVariableRef) {
      // A filter that is only a reference to a tuple variable goes straight to the parent via
      // setOutputFilter and is not forwarded further. The parent must exist.
      getParent().setOutputFilter(expression);
    } else {
      if (outputFilters == null) {
        outputFilters = new ArrayList<QgmExpression>();
      }
      
      outputFilters.add(expression);
    }
  }
  
  /**
   * Append an HTJ node to the end of the children list. This method is normally called
   * within the init phase of a query process.
   * @param node The HTJ node to append to the children list
   * @throws XQueryException 
   */
  public void appendHtjNode(QgmHtjNode node) throws XQueryException {
    // generate the light id of the child
    LightID childID = null;
    // A first child derives its id from this node, later ones from the last sibling, so LightID
    // order follows append order. Descendants of the appended node are not renumbered, so a
    // subtree must be appended before it gets children of its own.
    if (children.size() == 0) {
      childID = lightID.createChild();
    } else {
      childID = children.get(children.size() - 1).getLightID().createNextSibling();
    }
    node.setLightID(childID);

    node.setParent(this);
    children.add(node);
  }
  
  /**
   * Returns the tuple variable for this node.
   * @return this node's tuple variable
   */
  public QgmTupleVariable getTupleVariable() {
    return tupVar;
  }
  
  /**
   * Check if this node is a root node in the HTJ node tree.
   * @return True if this node is a root node of the HTJ tree
   */
  private boolean isRootNode() {
    // we only check if the axis is -1, this should identify root nodes
    // correctly
    if (axis == -1) return true;
    return false;
  }
  
  /**
   * Get the tuple access position for a specific node. The node has to be a descendant
   * of the context node, otherwise an exception is thrown.
   * @return The tuple access position
   */
  public int getTupleAccessPosition(QgmHtjNode contextNode) throws XQueryException {
    //-- main node is the node we would like to access
    //-- context node is the node we come from
    
    // check if we are the context node, this may occur if there was an
    // output filter on this very node.
    if (this.getLightID().equals(contextNode.getLightID()))
      return 0;
    
    // first make sure that we have really received a predecessor
    if (!this.getLightID().isDescendantOf(contextNode.getLightID()))
      throw new XQueryException("Node " + id + " is no descendant of node " + contextNode.getId());  
    
    // perform the real work now within the context node
    int pos = contextNode.getTupleAccessPositionForDescendant(this);
    
    // Returns 0 when contextNode is this node and throws when this node is not its descendant. It
    // returns -1 for a descendant that contextNode's tuple access positions do not list.
    return pos;
  }
  
  /**
   * Get the tuple access position for a specific node. The node has to be a descendant
   * of this node, returns -1 otherwise. This method is called from the 
   * getTupleAccessPosition() method from a parent to one of its children.
   * @return The tuple access position
   */
  private int getTupleAccessPositionForDescendant(QgmHtjNode descendant) throws XQueryException {
    if (tupleAccessPositions == null)
      return -1;
    
    Integer position = null;
    
    // to save some processing, we first have to check if the node in the list
    int idx = tupleAccessPositions.indexOfL1(descendant);
    // A direct hit gives the position in this node's tuple. Otherwise the first path child that
    // lists the node answers, with a position from that child's own list.
    if (idx == -1) {
      // search in the sub hierarchy
      for (QgmHtjNode child:getHtjPathChildren()) {
        int pos = child.getTupleAccessPositionForDescendant(descendant);
        if (pos != -1) {
          return pos;
        }
      }
    } else {
      // the child is part of the list and we receive the directly
      // accessed position here
      return tupleAccessPositions.getL2(idx).intValue();
    }
    
    if (position == null) {
      return -1;
    } else {
      return position;
    }
  }
  
  
  /**
   * Convert the HTJ node to a DOT string for visualization.
   * @param indent indentation rule
   * @param context The translation context to get id of new node
   * @return DOT string representation of QgmNode object
   */
  public String toDotString(String indent, DotTranslationContext context) {
    // A node reached a second time emits nothing but makes its earlier id current, so the caller
    // links to the existing DOT node. initPrinting clears this state before a new print.
    if (dotPrinted) {
      context.setCurrentRootId(rootCompound);
      return "";
    }
    
    dotPrinted = true;
    String result = "";

    String compoundId = context.getNewNodeId();
    
    String edgeStyle = optional ? "dashed" : "solid";
    // Both branches give an ellipse; nesting shows only in the double outline.
    String nodeShape = nested   ? "ellipse" : "ellipse"; 
    String nodePeripheries = nested ? "2" : "1";

    String label = null;
    if (!contextPosition && !contextSize) {
      label = String.valueOf(id);
    } else {
      label = String.valueOf(id) + ":" +
              (contextPosition ? "cp;" : "") +
              (contextSize ? "cs;" : "");
    }

    // select node color
    String color = "black";
    if (outputPriority == OutputPriority.EXTERNAL) {
      color = DotColorManager.getColor(this, 1);
    } else if (outputPriority == OutputPriority.NONE) {
      color = DotColorManager.getColor(this, 2);
    } else if (outputPriority == OutputPriority.INTERNAL_CHILD) {
      color = DotColorManager.getColor(this, 3);
    } else if (outputPriority == OutputPriority.INTERNAL_EXPRESSION) {
      color = DotColorManager.getColor(this, 4);
    } else if (outputPriority == OutputPriority.INTERNAL_FILTER) {
      color = DotColorManager.getColor(this, 5);
    }
    
    if (type == HtjNodeType.OR) {
      label += ":or";
    }
    
    if (type == HtjNodeType.AND) {
      label += ":and";
    }
    
    if (type == HtjNodeType.OUTER) {
      label += ":oj";
    }
    
    // Distinguish treatment depending on root node status
    if (isRootNode()) {
      // define starting node
      context.setCurrentRootId(compoundId);
      result += indent + compoundId + " [shape=\"" + nodeShape + "\"," +
                "peripheries=\"" + nodePeripheries + "\", " +
                "label=\"" + label + "\", " +
                "color=\"" + color + "\"];\n";
      
      // we need also to link to the tuple variable
      context.addEdge(compoundId + " -> " + "tupvar" + getId() + " [dir=\"none\",style=\"dotted\",label=\"\"]");
    } else {
      // store parent id
      String parentId = context.getCurrentRootId();
      
      // define current node
      context.setCurrentRootId(compoundId);
      result += indent + compoundId + " [shape=\"" + nodeShape + "\"," +
                 "peripheries=\"" + nodePeripheries + "\", " +
                 "label=\"" + label + "\", " +
                 "color=\"" + color + "\"];\n";

      // we need also to link to the tuple variable
      // if we are bound directly to a tuple variable
      if (tupVar != null) {
        context.addEdge(compoundId + " -> " + "tupvar" + getId() + " [dir=\"none\",style=\"dotted\",label=\"\"]");
      }
      
      // add edge to parent depending on axis
      if (axis == XTCxqueryAxisStep.CHILD_STEP) {
        // Only the child, descendant and attribute axes draw a parent edge; with any other axis the
        // node has no edge to its parent.
        context.addEdge(parentId + " -> " + compoundId + "[dir=\"none\",style=\"" + edgeStyle + "\" label=\"C\"]");
      } else if (axis == XTCxqueryAxisStep.DESCENDANT_STEP) {
        context.addEdge(parentId + "-> " + compoundId + "[dir=\"none\",style=\"" + edgeStyle + "\" label=\"D\"]");
      } else if (axis == XTCxqueryAxisStep.ATTRIBUTE_STEP) {
        context.addEdge(parentId + " -> " + compoundId + "[dir=\"none\",style=\"" + edgeStyle + "\" label=\"@\"]");
      }  
      
    }
    
    for (QgmHtjNode node:children) {
      result += node.toDotString(indent+"  ", context);
      // Each child overwrites the current root id, so it is restored before the next child is
      // printed.
      context.setCurrentRootId(compoundId);
    }
    
    // remember root compound id
    rootCompound = compoundId;

    // if we have a filter, add it (after the children)
    if (hasOutputFilter()) {
      for (QgmExpression outputFilter:outputFilters) {
        String outExpr = outputFilter.getExpression().toString().trim();
        // replace new lines as they are not correctly escaped
        outExpr = outExpr.replace("\n", " ");
        String nodeID = context.getNewNodeId();
            
        result += nodeID + " [shape=\"box\",label=\"test " + outExpr + "\"];\n";
        context.addEdge(nodeID + " -> " + compoundId);
      }
    }
      
    // if we have an output expression, we mustn't forget it ...
    if (outputExpression != null) {
      String outExpr = outputExpression.getExpression().toString().trim();
      // replace new lines as they are not correctly escaped
      outExpr = outExpr.replace("\n", " ");

      String nodeID = context.getNewNodeId();
      result += nodeID + " [shape=\"box\",label=\"out: " + outExpr + "\"];\n";
      context.addEdge(nodeID + " -> " + compoundId);
    }
    
    if (getLastFrom != null) {
      for (QgmTupleVariableRef tupVarRef:getLastFrom) {
        String nodeID = context.getNewNodeId();
        result += nodeID + " [shape=\"box\",label=\"last(" + 
                  tupVarRef.getTupleVariable().getId() + ")\"];\n";
        context.addEdge(nodeID + " -> " + compoundId);
      }
    }
    
    if (posPredicateType != null) {
      String outExpr = "cp ";
      outExpr += AbstractTwigOptNode.getPositionalPredTypeAsString(posPredicateType) + " ";
      outExpr += posPredicateValue;
      String nodeID = context.getNewNodeId();
      result += nodeID + " [shape=\"box\",label=\"ppred: " + 
                 outExpr + "\"];\n";
      context.addEdge(nodeID + " -> " + compoundId);
    }
    
    return result;
  }
  
  /**
   * This function is used to reset the printing of the query pattern tree
   */
  public void initPrinting() {
    dotPrinted = false;
    rootCompound = null;

    for (QgmHtjNode child:children) {
      child.initPrinting();
    }
  }
  
  public boolean isOptional() {
    return optional;
  }

  public void setOptional(boolean optional) {
    this.optional = optional;
  }
  
  public boolean isNested() {
    return nested;
  }
  
  public void setNested(boolean nested) {
    // only applicable for path nodes, other nodes
    // hand it on to their parent
    if (!isPathNode()) {
      // Non-path nodes forward the flag to their parent, which must exist, and their own flag
      // stays false.
      getParent().setNested(nested);
    } else {
      this.nested = nested;
    }
  }
  
  public void setContextSize(boolean value) {
    contextSize = value;
  }
  
  public void setContextPosition(boolean value) {
    contextPosition = value;
  }
  
  public boolean hasContextSize() {
    return contextSize;
  }
  
  public boolean hasContextPosition() {
    return contextPosition;
  }

  @Override
  public QgmHtjNode getParent() {
    return parent;
  }
  
  public int getPathLevel() {
    // Only path ancestors count, so a root is at level 0 and intervening AND, OR or OUTER nodes
    // add nothing.
    int level = 0;
    QgmHtjNode parent = this.parent;
    while (parent != null) {
      if (parent.isPathNode()) {
        level++;
      }
      parent = parent.getParent();
    }
    return level;
  }

  public void setParent(QgmHtjNode parent) {
    this.parent = parent;
  }
  
  public boolean isOrNode() {
    if (type == HtjNodeType.OR) {
      return true;
    }
    
    return false;
  }
  
  public boolean isAndNode() {
    if (type == HtjNodeType.AND) {
      return true;
    }
    
    return false;
  }
  
  public boolean isPathNode() {
    if (type == HtjNodeType.PATH) {
      return true;
    }
    
    return false;
  }
  
  public void setOrNode(boolean orNode) {
    type = HtjNodeType.OR;
  }
  
  public QgmExpression getOutputExpression() {
    return outputExpression;
  }
  
  public void setGetLast(QgmTupleVariableRef tupVarRef) throws XQueryException {
    // Get-last sources live on the group root when there is one, following the chain of group
    // roots.
    if (groupRoot != null) {
      groupRoot.setGetLast(tupVarRef);
      return;
    }
    
    if (getLastFrom == null)
      getLastFrom = new ArrayList<QgmTupleVariableRef>();
    
    getLastFrom.add(tupVarRef);
    ((QgmHtjNode) tupVarRef.getTupleVariable()).setOutputPriority(OutputPriority.INTERNAL_EXPRESSION);
  }

  /**
   * Sets an output expression. If there already is one, the new
   * expression is chained with the existing one.
   * @param expr The output expression
   * @throws XQueryException 
   */
  public void setOutputExpression(QgmExpression expr, boolean forceNotGroupRoot) throws XQueryException {
    
    // if this node is delegated to another node, we need to do this
    // over there.
    if (!forceNotGroupRoot && groupRoot != null) {
      // Unless forced, the expression moves to the group root, which may itself delegate further.
      groupRoot.setOutputExpression(expr, forceNotGroupRoot);
      return;
    }
    
    // first check if we have another output expression. If so, we have
    // to embed the old one into the new one.
    if (outputExpression != null) {
      // first make sure that we have only one tuple variable ref. As we
      // have only one ref, it must be the same as the current output
      // expression.
      if (expr.getTupleVariableRefs().size() > 1)
        throw new XQueryException("Cannot chain expression " + expr);
      
      // get the reference from the expression
      QgmTupleVariableRef exprTupVarRef = expr.getTupleVariableRefs().get(0);
      
      // replace the reference in the new expression
      exprTupVarRef.getParent().replaceChild(exprTupVarRef,outputExpression.getExpression());
      // The new expression must hold exactly one tuple variable reference. That reference is
      // replaced by the old expression, so the new one wraps the old: old f($x) and new g($x) give
      // g(f($x)). More than one reference throws, and none fails at get(0) with an
      // IndexOutOfBoundsException.
      expr.reorganizeTupVarRefs();
      
      outputExpression = expr;
    } else {
      outputExpression = expr;
      outputExpression.setParent(this);
    }
  }

  /**
   * Return the Axis to the parent node.
   * @return The axis to the parent node
   */
  public int getAxis() {
    return axis;
  }
  
  public boolean hasHtjChildren() {
    if (children != null && children.size() > 0) {
      return true;
    }
    
    return false;
  }
  
  public ArrayList<QgmHtjNode> getHtjChildren() {
    return children;
  }
  
  /**
   * Get the path children of this node. Children that are not path
   * nodes are resolved to their own path children.
   * @return List with the path children
   */
  public ArrayList<QgmHtjNode> getHtjPathChildren() {
    // The result is cached on first use and never rebuilt. Children appended later, here or below
    // a non-path child, are not seen, so call this only once the tree is complete.
    if (pathChildren == null) {
      ArrayList<QgmHtjNode> result = new ArrayList<QgmHtjNode>();
      
      for (QgmHtjNode child:children) {
        // if the child is a path node, we just add it
        if (child.isPathNode())
          result.add(child);
        // if not so, we query its children
        else
         result.addAll(child.getHtjPathChildren());
      }
      
      pathChildren = result;
      return result;
    } else {
      return pathChildren;
    }
  }
  
  public QgmHtjNode getPathParent() {
    QgmHtjNode parent = this.parent;
    
    while (parent != null) {
      if (parent.isPathNode())
        return parent;
      
      parent = parent.getParent(); 
    }
    
    return null;
  }
  
  /**
   * Get the list of all HTJ nodes on the path that are descendants
   * of this node.
   * @return List with all path descendants
   */
  public ArrayList<QgmHtjNode> getHtjPathDescendants() {
    ArrayList<QgmHtjNode> result = new ArrayList<QgmHtjNode>();
    
    for (QgmHtjNode child:getHtjPathChildren()) {
      result.add(child);
      result.addAll(child.getHtjPathDescendants());
    }
    
    return result;
  }
  
  public boolean allPathChildrenOptional() {
    for (QgmHtjNode child:getHtjPathChildren()) {
      if (!child.isOptional())
        return false;
    }
    return true;
  }
  
  public boolean hasOptionalPathChild() {
    for (QgmHtjNode child:getHtjPathChildren()) {
      if (child.isOptional())
        return true;
    }
    return false;
  }
  
  // --- Lowest Common Ancestor Methods --------------------------------------
  
  public static QgmHtjNode getLcaHtjNode(ArrayList<QgmHtjNode> nodes) {
    // use trivial case
    if (nodes.size() == 0) 
      return null;
    
    // A single node is returned as is, even if it is not a path node.
    if (nodes.size() == 1) 
      return nodes.get(0);
    
    // calculate LCA in light id space
    LightID lca = nodes.get(0).getLightID();
    
    // The LCA is folded pairwise, and lca moves only when the pairwise result lies above it. All
    // nodes must belong to the tree of the first node, because the id is resolved from that root.
    for (int i = 1; i < nodes.size(); i++) {
      LightID tmpLca = lca.getLca(nodes.get(i).getLightID());
      
      // if this is a new lowest common ancestor, set it to the lca
      if (lca.isDescendantOf(tmpLca))
        lca = tmpLca;
    }
    
    // convert the light id to the node that represents this id
    QgmHtjNode root = nodes.get(0).getRootNode();
    // The LightID may belong to an AND, OR or OUTER node, so the loop below lifts it to the
    // nearest path ancestor.
    QgmHtjNode lcaNode = root.getHtjNode(lca);
    
    // As the returned lcaNode may be a node which is not on the path
    // we need to correct this until we have a path node.
    while (!lcaNode.isPathNode()) 
      lcaNode = lcaNode.getParent();
    
    return lcaNode;
  }
  
  // --- LightID Methods -----------------------------------------------------
  
  public LightID getLightID() {
    return lightID;
  }
  
  public void setLightID(LightID lightID) {
    this.lightID = lightID;
  }
  
  /**
   * Find and return the node with given LightID.
   * @param byId The LightID of the requested node
   * @return The found HTJ node or null if it does not exist (error)
   */
  public QgmHtjNode getHtjNode(LightID byId) {
    // trivial case
    if (this.lightID.equals(byId))
      return this;
    
    // go for the children until the one is found
    for (QgmHtjNode child:children) {
      // Depth-first search; null when no node in this subtree has the id.
      QgmHtjNode node = child.getHtjNode(byId);
      
      if (node != null)
        return node;
    }
    
    return null;
  }

  /**
   * Get the root node of the whole HTJ pattern tree for this node.
   * @return The root node of the HTJ pattern tree
   */
  public QgmHtjNode getRootNode() {
    QgmHtjNode parent = this;
    
    while (parent.getParent() != null)
      parent = parent.getParent();
    
    return parent;
  }
  
  // --- Grouping related methods --------------------------------------------
  
  public QgmHtjNode getGroupRoot() {
    return groupRoot;
  }

  /**
   * Recording itself would make setGetLast and setOutputExpression delegate to themselves without
   * end, so a node never becomes its own group root.
   */
  public void setGroupRoot(QgmHtjNode groupRoot) {
    // if the group root is the object itself, we don't
    // have to record it
    if (groupRoot != this)
      this.groupRoot = groupRoot;
  }

  public boolean hasOutputExpression() {
    if (outputExpression != null) {
      return true;
    }
    
    return false;
  }
  
  public boolean hasOutputFilter() {
    if (outputFilters != null && outputFilters.size() > 0) {
      return true;
    }
    
    return false;
  }
  
  public boolean hasLast() {
    if (getLastFrom != null) {
      return true;
    }
    
    return false;
  }
  
  public ArrayList<QgmExpression> getOutputFilters() {
    return outputFilters;
  }
  
  public TwinArrayList<QgmHtjNode,Integer> getTupleAccessPositions() {
    return tupleAccessPositions;
  }

  public PositionalPredType getPosPredicateType() {
    return posPredicateType;
  }
  
  public void setPosPredicateType(PositionalPredType posPredicateType) {
    this.posPredicateType = posPredicateType;
  }

  public int getPosPredicateValue() {
    return posPredicateValue;
  }
  
  public void setPosPredicateValue(int posPredicateValue) {
    this.posPredicateValue = posPredicateValue;
  }
  
  /**
   * Generate a PAL node from the information of the current Htj node.
   * This methods requires that the {@link QgmHtjNode#calculateTupleAccessPositions()}
   * method has been called before on the root node of the query.
   * @param context The current query context
   * @param parent The parent PAL node of the node we want to generate
   * @return The generated PAL node
   * @throws XQueryException
   */
  public TwigOptNode generatePalNode(XTCxqueryContext context, AbstractTwigOptNode parent)
      throws XQueryException {
    // tupVar must be set, so this serves path nodes only. tupleSize is used as
    // calculateTupleAccessPositions left it.
    if (posPredicateType == null) {
      return TwigOptNode.createPathNode(context,
                                        tupVar.getId(),
                                        axis,
                                        nested,
                                        tupleSize,
                                        outputPriority,
                                        parent,
                                        null);
    } else {
      return TwigOptNode.createPathNodeWithPosPredicate(context,
                                                        tupVar.getId(),
                                                        axis,
                                                        nested,
                                                        tupleSize,
                                                        outputPriority,
                                                        posPredicateType,
                                                        posPredicateValue,
                                                        parent,
                                                        null);
    }
  }
  
  /**
   * Get the output priority. The priority is used to decide how and where to output 
   * the node's data.
   * @return the output priority for this node
   */
  public OutputPriority getOutputPriority() {
    return outputPriority;
  }

  /**
   * Sets the output priority. The existing output priority is only
   * overwritten if it is OutputPriority.NONE or if the new priority
   * has a lower or equal ordinal, i.e. is at least as important.
   * @param outputPriority The priority as how to handle this node for output
   */
  public void setOutputPriority(OutputPriority outputPriority) {
    // we don't have to store this
    if (outputPriority == OutputPriority.NONE)
      return;
    
    // Priorities combine as a minimum by ordinal. NONE is never stored, any other value replaces
    // NONE, and after that only an equal or lower ordinal wins. The final value is therefore the
    // same in whatever order analyzeOutputInfo and setGetLast mark a node.
    if (this.outputPriority == OutputPriority.NONE) {
      this.outputPriority = outputPriority;
      return;
    }
    
    if (this.outputPriority != null &&
        outputPriority.ordinal() > this.outputPriority.ordinal())
      return;

    this.outputPriority = outputPriority;
  }

  /**
   * Get the list of tuple variables we have to get a result from before getting
   * ourself a result.
   * @return List of tuple variables from which we have to take the last result
   */
  public ArrayList<QgmTupleVariableRef> getGetLastFrom() {
    return getLastFrom;
  }
  
  
}
