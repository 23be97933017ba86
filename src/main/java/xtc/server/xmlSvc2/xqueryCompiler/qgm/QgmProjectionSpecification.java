package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryFunctionCall;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmAccessOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmGroupByOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.TupVarIdComparator;

/** 
 * 
 * This class represents the projection specification of a QGM operator.
 * It represents a list of projection expressions together with
 * additional flags (distinct document order, context position,
 * context size, return from correlated input). This class provides some
 * helper methods for implementing transformation rules and for merging
 * QGM boxes for rule select_fusion.
 *
 * The signature of a projection specification contains an "M"
 * as the first character, followed by the set flags and the concatenation
 * of all signatures of output expressions (or "a" if there are none).
 *
 */
public class QgmProjectionSpecification implements QgmVertex {

	private boolean contextPosition = false;
	private boolean contextSize = false;
	
	private boolean distinctDocOrder = false;
	private boolean returnsFromCorrelatedInput = false;
	
	private ArrayList<QgmExpression> outputExpressions; 

	private int[] outputOrdering;
	
	/* Tree interface related */
	private Matchable parent;
	private boolean retraverse = false;
	private StringBuilder signature;
	                  
	public QgmProjectionSpecification() {
		this.outputExpressions = new ArrayList<QgmExpression>();
	}
	
	public QgmProjectionSpecification(boolean ddo) {
		this.distinctDocOrder = ddo;
		this.outputExpressions = new ArrayList<QgmExpression>();
	}
	
	public QgmProjectionSpecification(boolean posAttribute, boolean csAttribute,
			boolean distinctDocOrder, ArrayList<QgmExpression> outputExpressions,
			boolean returnFromCorrelatedInput) {
		
		this.contextPosition = posAttribute;
		this.contextSize = csAttribute;
		this.distinctDocOrder = distinctDocOrder;
		// The list is kept as given, not copied, and every expression is re-parented to this
		// specification.
		this.outputExpressions = outputExpressions;
		for (QgmExpression expr : outputExpressions) {
			expr.setParent(this);
		}
		this.returnsFromCorrelatedInput = returnFromCorrelatedInput;
	}
	
	@SuppressWarnings("boxing")
	public boolean hasPositionFunction() {
		for (QgmExpression expr : this.outputExpressions) {
			if (this.hasPositionFunction(expr)) {
				return true;
			}
		}
		return false;
	}
	
	@SuppressWarnings("boxing")
	public boolean hasLastFunction() {
		for (QgmExpression expr : this.outputExpressions) {
			if (expr.getExpression() instanceof XTCxqueryFunctionCall) {
				if (this.hasLastFunction(expr)) {
					return true;
				}
			}
		}
		return false;
	}

	@SuppressWarnings("boxing")
	private boolean hasLastFunction(QgmExpression expr) {
		// For position and reverse-position, only the first argument is inspected for last.
		if (expr.getExpression() instanceof XTCxqueryFunctionCall) {
			XTCxqueryFunctionCall call = (XTCxqueryFunctionCall)expr.getExpression();
			if (call.getFunctionName().equals("xtc-fn:position") ||
					call.getFunctionName().equals("xtc-fn:reverse-position")) {
				QgmOperator argument = call.getQgmArguments().get(0);
				if (argument instanceof XTCxqueryFunctionCall) {
					call = (XTCxqueryFunctionCall)argument;
					if (call.getFunctionName().equals("xtc-fn:last")) {
						return true;
					}
				}
			} else if (call.getFunctionName().equals("xtc-fn:last")) {
				return true;
			}
		}
		return false;
	}
	
	@SuppressWarnings("boxing")
	private boolean hasPositionFunction(QgmExpression expr) {		
		// Only the top-level call of the expression is checked, not nested calls.
		if (expr.getExpression() instanceof XTCxqueryFunctionCall) {
			XTCxqueryFunctionCall call = (XTCxqueryFunctionCall)expr.getExpression();
			if (call.getFunctionName().equals("xtc-fn:position") ||
					call.getFunctionName().equals("xtc-fn:reverse-position")) {
				return true;
			}	
		}

		return false;
	}
	
	
	@SuppressWarnings({"boxing"})
	public Matchable clone(CloningContext context, boolean shallow)
		throws XQueryException {

		// Expressions are cloned one by one in order. The clone gets the four flags, but not the
		// output ordering, parent or retraverse state, so the caller must set its parent.
		ArrayList<QgmExpression> outputExpressionsClone =
			new ArrayList<QgmExpression>(this.outputExpressions.size());
		for (QgmExpression expr : this.outputExpressions) {
			outputExpressionsClone.add((QgmExpression)expr.clone(context, shallow));
		}
		
		// The constructor sets the clone as parent of each cloned expression.
		QgmProjectionSpecification clone =
			new QgmProjectionSpecification(this.contextPosition, this.contextSize,
					this.distinctDocOrder, outputExpressionsClone, this.returnsFromCorrelatedInput);

		return clone;
	}

	public void signalModification() {
		this.signature = null;
	}
	
	/**
	 * Merges the given projection specification into this one, as needed by
	 * rule [selectFusion]. The distinct document order, positional and context
	 * size flags of parentProjSpec are taken over. Unless this projection
	 * specification belongs to a QgmAccessOp, only those output expressions
	 * are kept whose positions are referenced by the projection masks of
	 * parentProjSpec's output expressions.
	 * 
	 * @param parentProjSpec
	 * @throws XQueryException if parentProjSpec returns from correlated input
	 *         or a flag to be set is already set
	 */
	public void mergeForSelectFusion(QgmProjectionSpecification parentProjSpec) throws XQueryException {
		// The cached signature is cleared first, so it is already invalid if a later check throws
		// after flags have been changed.
		signalModification();

		if (parentProjSpec.returnsFromCorrelatedInput()) {
			throw new XQueryException(
				"QgmProjectionSpecification [merge] " +
				"Projection specification to merge returns from correlated input.");			
		}
		
		if (parentProjSpec.getDistinctDocOrder()) {
			this.distinctDocOrder = true;
		}
		
		if (parentProjSpec.getContextPosition()) {
			if (this.contextPosition) {
				throw new XQueryException(
						"QgmProjectionSpecification [merge] " +
						"Positional attribute already set.");
			}
			this.contextPosition = true;
		}

		if (parentProjSpec.getContextSize()) {
			if (this.contextSize) {
				throw new XQueryException(
						"QgmProjectionSpecification [merge] " +
						"Context size attribute already set.");
			}
			this.contextSize = true;
		}
		
		// An access operator keeps all of its output expressions, so only the flags are merged.
		if (this.parent instanceof QgmAccessOp) {
			return;
		}
		
		// prune output expressions of this as these don't need to be computed if
		// parentProjSpec does not use them
		ArrayList<QgmExpression> parentProjSpecExpressions =
			parentProjSpec.getOutputExpressions();
		// Each parent expression's first tuple variable reference gives, through its projection
		// mask, the index of the field it reads here. get(0) fails if an expression has no
		// reference. The indexes must come out ascending and distinct for
		// removeOutputExpressionExcept.
		int[] positions = new int[parentProjSpecExpressions.size()];
		int i = 0;
		for (QgmExpression projSpecExpression : parentProjSpecExpressions) {
			positions[i] =  projSpecExpression.getTupleVariableRefs().get(0).
				getProjectionMask();
			i++;
		}
		removeOutputExpressionExcept(positions);
	}
	
	public boolean returnsFromCorrelatedInput() {
		return this.returnsFromCorrelatedInput;
	}

	private int getPosOfTupleVariable(int id) throws XQueryException {
		// Returns the index of the first output expression that references id, or -1.
		int i = 0;
		for (QgmExpression expr : this.outputExpressions) {
			if (expr.containsTupleVariableRef(id)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	private int getPosOfTupleVariable(int id, int mask) throws XQueryException {
		int i = 0;
		for (QgmExpression expr : this.outputExpressions) {
			if (expr.containsTupleVariableRef(id, mask)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * Adds a plain reference to the given tuple variable unless one is already
	 * present and returns the position of the corresponding output field.
	 */
	@SuppressWarnings("boxing")
	public int addPlainTupleVariableReference(QgmTupleVariable tupVar, int mask)
		throws XQueryException {
		
		
		if (!containsTupleVariable(tupVar.getId(), mask)) {
			// The new reference is appended as the last output expression, and its field index is
			// computed below like that of an existing reference.
			addOutputExpression(new QgmTupleVariableRef(tupVar, mask));
			// A newly appended field drops the distinct document order guarantee.
			this.setDistinctDocOrder(false);
		}
		int pos = this.getPosOfPlainTupVarRef(tupVar.getId(), mask);
		int result = pos;
		// Under a group-by, each earlier expression that calls position or reverse-position, or
		// that holds last, adds one field of its own. So with [position(), $x] the reference at
		// index 1 is reported as field 2.
		if (this.getParent() instanceof QgmGroupByOp) {
			for (int i = 0; i < pos; i++) {
				QgmExpression expr = this.outputExpressions.get(i);
				if (this.hasPositionFunction(expr)) {
					result++;
				}
				if (this.hasLastFunction(expr)) {
					result++;
				}
			}
			return result;
		}
		return result;
	}


	public int getPosOfPlainTupVarRef(int id, int mask) throws XQueryException {
		// Only the first expression that mentions id is examined. If it holds more than a plain
		// reference, -1 is returned.
		int pos = getPosOfTupleVariable(id, mask);
		// projection specification does not refer to id
		if (pos < 0) {
			return -1;
		}
		// check if projection field refers only to id
		QgmExpression expr = outputExpressions.get(pos);
		if (!expr.containsSingleTupleVariableReference()) {
			return -1;
		}
		return pos;

	}
/**
 * Checks if projection specification contains any reference to the given tuple variable
 * @param id, id of the tuple variable
 * @return true if ref to tuple variable is found, false else
 * @throws XQueryException
 */
	public boolean containsTupleVariable(int id) throws XQueryException {
		if (getPosOfTupleVariable(id) >= 0) {
			return true;
		}
		else return false;
	}

	public boolean containsTupleVariable(int id, int mask) throws XQueryException {
		if (getPosOfTupleVariable(id, mask) >= 0) {
			return true;
		}
		else return false;
	}

	/** Checks whether all output expressions contain only single tuple variable references.
	 * If so returns true, else false
	 * @throws XQueryException
	 */
	public boolean containsSingleTupleVariableReferences() throws XQueryException {
		for (QgmExpression expr : this.outputExpressions) {
			if (!expr.containsSingleTupleVariableReference()) {
				return false;
			}
		}
		return true;
	}
    
	/**
	 * @return true if there is exactly one output expression and it contains
	 *         a single tuple variable reference
	 */
	public boolean containsSingleTupleVariableReference() {
	    if (outputExpressions.size() != 1) {
	        return false;
	    }
	    return outputExpressions.get(0).containsSingleTupleVariableReference();
	}



	/**
	 * @param posAttribute
	 *            The posAttribute to set.
	 */
	public void setPosAttribute(boolean posAttribute) {
		this.contextPosition = posAttribute;
	}

	/**
	 * @return Returns the posAttribute.
	 */
	public boolean hasPosAttribute() {
		return this.contextPosition;
	}

	/**
	 * @param csAttribute
	 *            The csAttribute to set.
	 */
	public void setContextSizeAttribute(boolean csAttribute) {
		this.contextSize = csAttribute;
	}

	/**
	 * @return Returns the csAttribute.
	 */
	public boolean hasContextSizeAttribute() {
		return this.contextSize;
	}

	/**
	 * @return true if documents shall be returned in distinct
	 *           document order
	 */
	public boolean getDistinctDocOrder() {
		return this.distinctDocOrder;
	}

	/**
	 * returns whether the projection specification has a positional attribute
	 * @return positional attribute, if specified
	 */
	public boolean getContextPosition() {
		return this.contextPosition;
	}

	/**
	 * returns whether the projection specification has a context size attribute
	 * @return context size attribute, if specified
	 */
	public boolean getContextSize() {
		return this.contextSize;
	}

	
	/**
	 * sets whether this projection specification returns its results
	 * in distinct document order
	 * @param ddo 
	 */
	public void setDistinctDocOrder(boolean ddo) {
		this.distinctDocOrder = ddo;
	}

	public int getIndexOfPosAttributeField() throws XQueryException {
		if (this.hasPosAttribute()) {
			// Positional information is the last field of the tuple. The extra fields for position
			// or last functions are counted in the size too.
			return this.getTupleSize(true) - 1;
		}
		throw new XQueryException("QgmProjectionSpecification [getIndexOfPosAttributeField] "
				+ "This projection specification does not generate positional information");
	}

	public int getIndexOfContextSizeAttributeField() throws XQueryException {
		if (this.hasContextSizeAttribute()) {
			if (this.hasContextSizeAttribute() && this.hasPosAttribute()) {
				// When both flags are set, context size comes just before the positional field.
				// For example, two expressions with both flags give size 4, context size 2 and
				// position 3.
				return this.getTupleSize(true) - 2;
			}
			return this.getTupleSize(true) - 1;
		}
		throw new XQueryException("QgmProjectionSpecification [getIndexOfPosAttributeField] "
				+ "This projection specification does not generate the context size information");
	}


	/**
	 * Flags this projection spec to return values from a correlated input,
	 * i.e. a collection input that doesn't belong to this operator, but to
	 * one of its ancestors. 
	 */
	public void setReturnFromCorrelatedInput
		() {

		this.returnsFromCorrelatedInput = true;
	}
	
	/**
	 * Add the given expressionOperator to the projection specification.
	 * This operator will represent the next output field.
	 * The new element is appended to the end of the list.
	 * @param expressionOperator
	 */
	public void addOutputExpression(QgmOperator expressionOperator)
			throws XQueryException  {

		// The operator is wrapped in a new expression whose parent is this specification.
		this.outputExpressions.add(new QgmExpression(expressionOperator, this));
	}

	/**
	 * Dissolves and removes the output expression at the given index.
	 * 
	 * @param index
	 * @throws XQueryException if the index is out of bounds
	 */
	public void removeOutputExpression(int index) throws XQueryException {

		if (index >= this.outputExpressions.size() || index < 0) {
			throw new XQueryException("QgmProjectionSpecification [removeOutputExpression] "
					+ "index out of bounds: " + index);
		}
		QgmExpression exprToRemove = this.outputExpressions.get(index);
		// The expression is dissolved before it leaves the list.
		exprToRemove.dissolve();
		this.outputExpressions.remove(index);
	}

	private ArrayList<QgmExpression> removeOutputExpressionExcept(int[] indexes)
			throws XQueryException {
		
		ArrayList<QgmExpression> result = new ArrayList<QgmExpression>(
				indexes.length);
		// Indexes must be distinct, ascending and within bounds. Removing from the highest index
		// down keeps the lower indexes valid, and add(0, ...) keeps the kept expressions in the
		// order of indexes. For example, with five expressions and {1, 3}, e3 and then e1 are
		// removed, the result is [e1, e3], and e0, e2 and e4 are dissolved. A duplicate index
		// would remove a different expression.
		for (int i = indexes.length - 1; i >= 0; i--) {
			result.add(0, this.outputExpressions.remove(indexes[i]));
		}
		for (int i = 0; i<this.outputExpressions.size(); i++) {
			this.outputExpressions.get(i).dissolve();
		}
		this.outputExpressions = result;
		return result;
	}

	public ArrayList<QgmExpression> getOutputExpressions() {
		// This is the live list. Changes made through it skip parent setting and do not clear the
		// cached signature.
		return this.outputExpressions;
	}
	
	
	public boolean isComplexProjSpec() {
		for (QgmExpression expr : this.outputExpressions) {
			if (!expr.containsSingleTupleVariableReference()) {
				return true;
			}
		}
		return false;
	}

	
	public boolean hasOneRefPerExpression() {
	    for (QgmExpression expr : this.outputExpressions) {
	        if (expr.getTupleVariableRefs().size() != 1) {
	           return false; 
	        }
	    }
	    return true;
	}
	
	public SortedSet<QgmTupleVariable> getReferencedTupleVariables() throws XQueryException {
		// Tuple variables are ordered and made unique by id, so one referenced from several
		// expressions appears once.
		TreeSet<QgmTupleVariable> result = new TreeSet<QgmTupleVariable>(new TupVarIdComparator());
		for (QgmExpression expr : this.outputExpressions) {
			ArrayList<QgmTupleVariableRef> refs = expr.getTupleVariableRefs();
			for (QgmTupleVariableRef ref : refs) {
				result.add(ref.getTupleVariable());
			}
		}
		return result;
	}

	/**
	 * @return true if neither the positional nor the context size attribute is set
	 */
	public boolean hasNoCpCsDdo() {
		if (!this.contextPosition && !this.contextSize) {
			return true;
		}
		return false;
	}

	/**
	 * Method computes this projection specification's resulting tuple size.
	 * @param withPositionalAttributes
	 */
	@SuppressWarnings({"boxing"})
	public int getTupleSize(boolean withPositionalAttributes) {
		int resultingTupleSize = 0;
		
		if (withPositionalAttributes && this.contextSize) {
			resultingTupleSize++;
		}
		if (withPositionalAttributes && this.contextPosition) {
			resultingTupleSize++;
		}
		// An access operator without output expressions still yields one field, the accessed
		// nodes. Any other operator yields none.
		if (this.outputExpressions.size() == 0) {
			// an access operator without output expressions returns the accessed nodes
			if (this.parent instanceof QgmAccessOp) {
				resultingTupleSize++;
			}
		} else {
			resultingTupleSize = resultingTupleSize + this.outputExpressions.size();
		}
		
		// Each position or last function in the output adds one extra field, but only when
		// positional attributes are counted.
		if (withPositionalAttributes) {
			for (QgmExpression expr : this.outputExpressions) {
				if (hasPositionFunction(expr)) {
					resultingTupleSize++;
				}
				if (hasLastFunction(expr)) {
					resultingTupleSize++;
				}
			}
		}
			
		
		return resultingTupleSize;
	}

	/**
	 * For debugging purposes only.
	 */
	@SuppressWarnings({"boxing"})
	public String toXmlString(String indent) {
		String result = "";
		result += indent + "<projectionSpecification distinctDocOrder=\"" + (this.distinctDocOrder ? "true":"false") +
		 "\" resultTupleSize=\"" + this.getTupleSize(true) + "\">\n";
		String childIndent = indent +  "  ";
		result += indent + "  <output>\n";
		if (this.outputExpressions.size() > 0) {
			if (this.returnsFromCorrelatedInput) {
				result += indent +  "    <!-- returnFromCorrelatedInput -->\n";
			}
			for (QgmExpression expr : this.outputExpressions) {
				result += expr.toXmlString(indent + "    ") + "\n";
			}
		} else if (this.parent instanceof QgmAccessOp) {
			result += childIndent + "  <accessedNodes/>\n";
		}
		if (this.contextSize) {
			result += childIndent + "  <contextSizeInfo/>\n";
		}
		if (this.contextPosition) {
			result += childIndent + "  <positionInfo/>\n";
		}

		result += indent + "  </output>\n";
		result += indent + "</projectionSpecification>\n";
		return result;
	}

	/** Returns the cached signature, computing it first if necessary. */
	public StringBuilder getSignature() throws XQueryException {
		// The cache is reused until signalModification is called. Setters and direct changes to
		// the list do not clear it.
		if (this.signature != null) {
			return this.signature;
		}
		this.signature = new StringBuilder();
		this.signature.append("M");
		if (this.distinctDocOrder) {
			this.signature.append("d");
		}
		if (this.contextSize) {
			this.signature.append("c");
		}
		if (this.contextPosition) {
			this.signature.append("p");
		}
		// "r" is written only when there are output expressions. For example, ddo and position
		// with two expressions give "Mdp" plus both expression signatures, and no expressions with
		// only ddo gives "Mda".
		if (this.outputExpressions.size() > 0) {
			if (this.returnsFromCorrelatedInput) {
				this.signature.append("r");
			}
			for (QgmExpression expr : this.outputExpressions) {
					this.signature.append(expr.getSignature());
			}
		} else {
		    this.signature.append("a");
		}
		return this.signature;
	}
		

	public String toDotString (String indent, DotTranslationContext context) {
		String result="";
		result += indent + "subgraph "+context.getNewClusterId()+"\n";
		result += indent + "{\n";
		result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
		result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
		String childIndent = indent + "  ";

		result += childIndent + "label=\"PROJ_SPEC\";\n";
		result += childIndent + "bgcolor="+DotColorManager.getColor(this)+";\n";
		result += childIndent + "fontcolor="+DotColorManager.getFontColor(this)+";\n";
		
		context.getCurrentClusterId();
		String label = "";
		if (this.distinctDocOrder) {
		    label += "ddo;";
		} 
		if (this.contextPosition) {
		    label += "pos;";
		}
		if (this.contextSize) {
		    label += "cs;";
		}
		if (this.returnsFromCorrelatedInput) {
		    label += "corr;";
		}

		if (label.equals("")) {
		    label = "output";
		}
		ArrayList<String> childNodeIds = new ArrayList<String>(this.outputExpressions.size());
		/* Process all children and connect them with self */
		for (QgmExpression expr : this.outputExpressions) {
			result += expr.toDotString(childIndent, context);
			childNodeIds.add(context.getCurrentRootId());
		}
	    // A lone output with no flags needs no extra node, and the child's root stays the current
	    // root. Otherwise an output node is added with numbered edges to each child in field
	    // order.
	    if (this.outputExpressions.size() > 1 || !label.equals("output")) {
	        String outputNodeId = context.getNewNodeId();
		    result += childIndent
			    + outputNodeId
			    +" [label=\""
			    + label
			    + "\"];\n";

	        context.setCurrentRootId(outputNodeId);
		    int i = 0;
		    for (String childNodeId : childNodeIds) {
			    context.addEdge(context.getCurrentRootId() + " -> " + childNodeId + " [label=\"" + i + "\"]");
		        i++;
		    }
		}
		result += indent + "}";
		return result;
	}
	
	
	public ArrayList<Matchable> getChildren() throws XQueryException {
		// This is a fresh list, so changing it does not change the output expressions.
		ArrayList<Matchable> children = new ArrayList<Matchable>(1);
		children.addAll(outputExpressions);
		return children;
	}
	
	/**
	 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#getParent()
	 */
	public Matchable getParent() throws XQueryException {
		return this.parent;
	}
	

	/**
	 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#replaceChild(xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable,
	 *      xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable)
	 */
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		// Nothing happens when oldChild is not among the output expressions. newChild must be a
		// QgmExpression.
		if(oldChild != null && this.outputExpressions.contains(oldChild)) {
			int index = this.outputExpressions.indexOf(oldChild);
			newChild.setParent(this);
			this.outputExpressions.set(index, (QgmExpression) newChild);
		}
	}
	
	/**
	 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#setParent(xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable)
	 */
	public void setParent(Matchable parent) {
		this.parent = parent;
	}
	
	/**
	 * Once an instance of this class is marked for retraversing this method should
	 * return true.
	 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#setRetraverse(boolean)
	 */
	public void setRetraverse(boolean retraverse) {
		this.retraverse = retraverse;
	}
	
	/**
	 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#getRetraverse()
	 */
	public boolean getRetraverse() {
		return this.retraverse;
	}
	
	/**
	 * @param matchable
	 * @throws XQueryException 
	 */
	public boolean isEqual(Matchable matchable) throws XQueryException {
		// This is identity comparison. Two structurally equal specifications are not equal.
		return super.equals(matchable);
	}

	public int[] getOutputOrdering(){
		return this.outputOrdering;
	}
	
	public void setOutputOrdering(int[] outputOrdering){
		this.outputOrdering = outputOrdering;
	}
	
	public boolean hasOutputOrdering(){
		if(this.outputOrdering != null) return true;
		else return false;
	}

    public void setContextPosition(boolean value) {
        this.contextPosition = value;
    }
    
    public void setContextSize(boolean value) {
        this.contextSize = value;
    }
    
    /**
     * The list is taken as is. Parents are not set and the signature cache is not cleared.
     */
    public void setOutputExpressions(ArrayList<QgmExpression> outputExpressions) {
        this.outputExpressions = outputExpressions;
    }

	public void accept(MatchableVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}
}
