/*
 * Represents a comma-separated XQuery sequence in two phases. Before translation it holds parsed
 * members in exprSingleList, which normalize and getStaticType walk. translateToQgm turns each
 * member into a QgmOperator and sets translatedToQgm. After that, evaluate, getSignature,
 * toXmlString and clone read only qgmOperators. toString, getChildren and replaceChild choose
 * between the two lists by that flag. Instances built from operators (the constructor and clone)
 * start translated and have no exprSingleList.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * [41] Expr ::= ExprSingle ("," ExprSingle)*
 */
public class XTCxqueryExpr extends XTCxqueryAbstractExpression implements
	XTCxqueryExpression {
    /**
     * Parsed members in source order; addExprSingle also appends null entries, just without
     * reparenting them.
     */
    private ArrayList<XTCxqueryExpression> exprSingleList;
    /**
     * Stays null until translateToQgm or the operator constructor fills it.
     */
    private ArrayList<QgmOperator> qgmOperators;
    
    public XTCxqueryExpr() {
	super();
	exprSingleList = new ArrayList<XTCxqueryExpression>();
    }
    
    /**
     * Builds an already-translated node; it stores the given list reference and makes this the
     * parent of every operator in it.
     */
    public XTCxqueryExpr(ArrayList<QgmOperator> operators) {
	super();
	this.translatedToQgm = true;
	this.qgmOperators = operators;
	for (QgmOperator operator : this.qgmOperators) {
	    operator.setParent(this);
	}
    }
    
    @Override
    public Matchable clone(CloningContext context, boolean shallow)
	    throws XQueryException {
	// Only the QGM form is copied, so the node must already be translated; each operator is cloned
	// with the same context and shallow flag, in order.
	ArrayList<QgmOperator> operatorsClone = new ArrayList<QgmOperator>(
		this.qgmOperators.size());
	for (QgmOperator operator : this.qgmOperators) {
	    operatorsClone.add((QgmOperator) operator
		    .clone(context, shallow));
	}
	return new XTCxqueryExpr(operatorsClone);
    }
    
    /**
     * Adds an XQuery expression to the sequence construction.
     */
    public void addExprSingle(XTCxqueryExpression exprSingle) {
	if (exprSingle != null) {
	    exprSingle.setParent(this);
	}
	exprSingleList.add(exprSingle);
    }
    
    /**
     * @return The number of contained expressions.
     */
    public int getNoOfContainedExpressions() {
	return exprSingleList.size();
    }
    
    /**
     * @return The first contained expression.
     * @throws XQueryException
     *             if no element was found
     */
    public XTCxqueryExpression getFirstExpr() throws XQueryException {
	if (exprSingleList.size() == 0) {
	    throw new XQueryException(
		    "XTCxqueryExpr [getFirstExpr] no such expression found in sequence.");
	}
	return exprSingleList.get(0);
    }
    
    public Iterator<XTCxqueryExpression> iterator() {
	return exprSingleList.iterator();
    }
    
    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context)
	    throws XQueryException {
	ArrayList<XTCxqueryExpression> result = new ArrayList<XTCxqueryExpression>(
		exprSingleList.size());
	// normalize may return a different object than it was called on, so the results replace the
	// list and each one is reparented. The method returns this, keeping the sequence node itself.
	for (XTCxqueryExpression expr : exprSingleList) {
	    XTCxqueryExpression expression = expr.normalize(context);
	    expression.setParent(this);
	    result.add(expression);
	}
	exprSingleList = result;
	return this;
    }
    
    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context)
	    throws XQueryException {
	// The type is cached after the first call; members' types are added in list order, so members
	// of types A then B yield a sequence type holding A, then B.
	if (this.staticType != null)
	    return this.staticType;
	XTCxquerySequenceType type = new XTCxquerySequenceType();
	for (XTCxqueryExpression expr : exprSingleList) {
	    type.addType(expr.getStaticType(context));
	}
	this.staticType = type;
	return this.staticType;
    }
    
    @Override
    public PalItem evaluate(XTCxqueryContext context, PalTuple tuple)
	    throws XQueryException {
	/**
	 * Returns a new sequence with the evaluated arguments.
	 */
	PalTupleSequence result = new PalTupleSequence();
	// Requires the translated state; every operator is cast to PalExpression and its result
	// appended to one PalTupleSequence in list order.
	for (QgmOperator expr : this.qgmOperators) {
	    result.appendToSequence(((PalExpression) expr).evaluate(context,
		    tuple));
	}
	return result;
    }
    
    @Override
    public String toString() {
	if (!this.translatedToQgm) {
	    String result = "";
	    // All members but the last are followed by ", " and the last is appended alone, so three
	    // members give "a, b, c" and an empty list gives "".
	    for (int i = 0; i < exprSingleList.size() - 1; i++) {
		result += exprSingleList.get(i).toString() + ", ";
	    }
	    if (exprSingleList.size() > 0) {
		result += exprSingleList.get(exprSingleList.size() - 1)
			.toString();
	    }
	    return result;
	} else {
	    String result = "";
	    for (int i = 0; i < qgmOperators.size() - 1; i++) {
		result += qgmOperators.get(i).toString() + ", ";
	    }
	    if (qgmOperators.size() > 0) {
		result += qgmOperators.get(qgmOperators.size() - 1)
			.toString();
	    }
	    return result;
	}
    }
    
    @Override
    public ArrayList<Matchable> getChildren() throws XQueryException {
	ArrayList<Matchable> children = new ArrayList<Matchable>();
	if (translatedToQgm) {
	    if (this.qgmOperators != null) {
		children.addAll(qgmOperators);
	    }
	    return children;
	} else {
	    if (this.exprSingleList != null) {
		children.addAll(exprSingleList);
	    }
	    return children;
	}
    }
    
    @Override
    public void replaceChild(Matchable oldChild, Matchable newChild)
	    throws XQueryException {
	if (translatedToQgm) {
	    // Nothing happens if oldChild is null or absent; otherwise the first matching position is
	    // replaced and newChild is reparented.
	    if (oldChild != null && qgmOperators.contains(oldChild)) {
		newChild.setParent(this);
		int index = qgmOperators.indexOf(oldChild);
		qgmOperators.set(index, (QgmOperator) newChild);
	    }
	} else {
	    if (oldChild != null && exprSingleList.contains(oldChild)) {
		newChild.setParent(this);
		int index = exprSingleList.indexOf(oldChild);
		// Removing and re-inserting at the same index keeps the other members' positions
		// unchanged.
		exprSingleList.remove(index);
		exprSingleList.add(index, (XTCxqueryExpression) newChild);
	    }
	}
    }
    
    @Override
    public QgmOperator translateToQgm(QgmTranslationContext context,
	    QgmOperator housingOperator) throws XQueryException {
	boolean housingOperatorWasNull = false;
	// Without a housing operator this sequence is the top of its query part, so a new select
	// operator is created to hold it.
	if (housingOperator == null) {
	    housingOperator = new QgmSelectOp(context);
	    housingOperatorWasNull = true;
	}
	
	// Members are translated under the LET quantifier. The caller's quantifier is saved first and
	// restored after the loop, so enclosing translation continues with it.
	QgmTupleVariable.Quantifier quantifierMemento = context
		.getQuantifier();
	context.setQuantifier(QgmTupleVariable.Quantifier.LET);
	
	this.qgmOperators = new ArrayList<QgmOperator>(exprSingleList.size());
	for (XTCxqueryExpression expr : exprSingleList) {
	    QgmOperator qgmExpr = expr.translateToQgm(context, housingOperator);
	    qgmExpr.setParent(this);
	    qgmOperators.add(qgmExpr);
	}
	
	this.translatedToQgm = true;
	/*
	 * Restore the previous quantifier
	 */
	context.setQuantifier(quantifierMemento);
	
	// At the top, this sequence becomes the output expression of the new select, and that select
	// is returned. Otherwise the sequence itself serves as the operator inside the caller's
	// select.
	if (housingOperatorWasNull) {
	    QgmProjectionSpecification projSpec = housingOperator
		    .createAndGetProjectionSpecification();
	    projSpec.addOutputExpression(this);
	    return housingOperator;
	} else {
	    return this;
	}
    }
    
    @Override
    public String toXmlString(String indent) {
	String result = indent + "<sequenceConstruction>\n";
	for (QgmOperator operator : qgmOperators) {
	    result += operator.toXmlString(indent + "  ") + "\n";
	}
	result += indent + "</sequenceConstruction>";
	return result;
    }
    
    @Override
    public StringBuilder getSignature() throws XQueryException {
	// Built once and cached: "k" followed by each operator's signature in list order.
	if (this.signature != null) {
	    return this.signature;
	}
	this.signature = new StringBuilder();
	this.signature.append("k");
	for (QgmOperator operator : this.qgmOperators) {
	    this.signature.append(operator.getSignature());
	}
	return this.signature;
    }
    
    @Override
    public String toDotString(String indent, DotTranslationContext context) {
	// Before translation there are no operators to draw, so nothing is emitted.
	if (!this.translatedToQgm) {
	    return "";
	}
	String result = "";
	ArrayList<String> childNodeIds = new ArrayList<String>(
		this.qgmOperators.size());
	for (QgmOperator child : this.qgmOperators) {
	    result += child.toDotString(indent, context) + "\n";
	    childNodeIds.add(context.getCurrentRootId());
	}
	String thisNodeId = context.getNewNodeId();
	result += indent + thisNodeId + " [label=\"SEQ\"];\n";
	// Making this node the current root lets the caller link to it; edges are numbered from 1 in
	// member order, so two members give labels 1 and 2.
	context.setCurrentRootId(thisNodeId);
	int i = 0;
	for (String childNodeId : childNodeIds) {
	    i++;
	    context.addEdge(thisNodeId + " -> " + childNodeId + "[label=" + i
		    + "]");
	}
	return result;
	
    }
}
