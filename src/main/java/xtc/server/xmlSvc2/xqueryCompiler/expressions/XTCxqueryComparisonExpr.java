/*
 * Represents an XQuery comparison between two operands. The kind of comparison (value, general or
 * node) and its operator are stored together as one int code taken from the constants below.
 * Normalization wraps each operand of a value or general comparison in fn:data.
 * seqToItemConversion may later rewrite a general code into the matching value code, so that
 * evaluate compares a single pair instead of looping over sequences. evaluate computes both
 * operands and either compares them directly or, for general and node codes, returns true at the
 * first matching pair. Every classification, evaluation and printing method reads the mutable
 * comparisonMethod field, so a conversion changes how all later calls behave.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalNumeric;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.MatchableVisitor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class XTCxqueryComparisonExpr extends XTCxqueryBinaryExpr implements XTCxqueryExpression {


	/**
	 * Codes 0 to 5 are value comparisons, 6 to 11 general comparisons and 12 to 14 node
	 * comparisons; the classification methods list their cases one by one rather than testing
	 * ranges, so a new code must be added to each switch.
	 */
	final public static int GT_VALUE_COMPARISON = 0;
	final public static int GE_VALUE_COMPARISON = 1;
	final public static int LT_VALUE_COMPARISON = 2;
	final public static int LE_VALUE_COMPARISON = 3;
	final public static int EQ_VALUE_COMPARISON = 4;
	final public static int NE_VALUE_COMPARISON = 5;
	final public static int GT_GENERAL_COMPARISON = 6;
	final public static int GE_GENERAL_COMPARISON = 7;
	final public static int LT_GENERAL_COMPARISON = 8;
	final public static int LE_GENERAL_COMPARISON = 9;
	final public static int EQ_GENERAL_COMPARISON = 10;
	final public static int NE_GENERAL_COMPARISON = 11;
	final public static int IS_NODE_COMPARISON = 12;
	final public static int LT_NODE_COMPARISON = 13;
	final public static int GT_NODE_COMPARISON = 14;

	/**
	 * Not final because seqToItemConversion overwrites it, turning a general code into its value
	 * code.
	 */
	private int comparisonMethod;





/**
 * operatorName is derived from the code only here and in the other constructor, so a later change
 * made by seqToItemConversion is not reflected in getAcronym.
 */
public XTCxqueryComparisonExpr(int comparisonMethod) {
	this.comparisonMethod = comparisonMethod;
	this.operatorName = getOperatorName(comparisonMethod);
}

/**
 * The superclass gets an empty operator name, which is replaced straight afterwards by the name
 * derived from the code.
 */
public XTCxqueryComparisonExpr(int comparisonMethod, ArrayList<QgmOperator> qgmOperands) {
	super("", qgmOperands);
	this.comparisonMethod = comparisonMethod;
	this.operatorName = getOperatorName(comparisonMethod);
}

/**
 * Returns the operator that gives the same result when the two operands are swapped: a < b equals
 * b > a, so LT and GT trade places, as do LE and GE, in both families. For example, 2 (lt) becomes
 * 0 (gt). EQ, NE, node codes and unknown codes come back unchanged.
 */
public static int switchComparisonExpr(int comparisonMethod) {
	switch (comparisonMethod) {
	case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON:
		return XTCxqueryComparisonExpr.GT_VALUE_COMPARISON;
	case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON:
		return XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON;
	case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
		return XTCxqueryComparisonExpr.GE_VALUE_COMPARISON;
	case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON:
		return XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON;
	case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON:
		return XTCxqueryComparisonExpr.LT_VALUE_COMPARISON;
	case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON:
		return XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON;
	case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
		return XTCxqueryComparisonExpr.LE_VALUE_COMPARISON;
	case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON:
		return XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON;
	}
	return comparisonMethod;

}

/**
 * Only the le and ge forms of the value and general families count here; eq and ne return false.
 */
public boolean isInclusiveComparison() {
	switch (this.comparisonMethod) {
	case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
	case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
	case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON:
	case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON:
		return true;
	}
	return false;
}

public boolean isGreaterCmp() {
	switch (this.comparisonMethod) {
	case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON:
	case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
	case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON:
	case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON:
		return true;
	}
	return false;
}

public boolean isLessCmp() {
	switch (this.comparisonMethod) {
	case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON:
	case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
	case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON:
	case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON:
		return true;
	}
	return false;
}


/**************************************************************************************************
**************************************************************************************************	
**		Interface defs
**			
**************************************************************************************************
***************************************************************************************************/

public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
	// Each operand is cloned with the same context and shallow flag. The new instance is built
	// from the current code, so a code that has already been converted is carried over.
	ArrayList<QgmOperator> operandsClone = new ArrayList<QgmOperator>(this.qgmOperands.size());
	for (QgmOperator operand : this.qgmOperands) {
		operandsClone.add((QgmOperator) operand.clone(context, shallow));
	}
	return new XTCxqueryComparisonExpr(this.comparisonMethod, operandsClone);
}

/**
 * Maps a code to its XQuery operator spelling, with < and > written as XML entities; an unknown
 * code yields an empty string.
 */
public static String getOperatorName(int comparisonMethod){
	switch (comparisonMethod) {
	case XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON:
		return "=";
	case XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON:
		return "eq";
	case XTCxqueryComparisonExpr.NE_GENERAL_COMPARISON:
		return "!=";
	case XTCxqueryComparisonExpr.NE_VALUE_COMPARISON:
		return "ne";
	case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON:
		return "&gt;=";
	case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
		return "ge";
	case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON:
		return "&gt;";
	case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON:
		return "gt";
	case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON:
		return "&lt;=";
	case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
		return "le";
	case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON:
		return "&lt;";
	case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON:
		return "lt";
	case XTCxqueryComparisonExpr.IS_NODE_COMPARISON:
		return "is";
	case XTCxqueryComparisonExpr.LT_NODE_COMPARISON:
		return "&lt;&lt;";
	case XTCxqueryComparisonExpr.GT_NODE_COMPARISON:
		return "&gt;&gt;";
	}
	return "";
}

public boolean isValueComparison(){
	switch (comparisonMethod){
		case GT_VALUE_COMPARISON:
		case GE_VALUE_COMPARISON:
		case LT_VALUE_COMPARISON:
		case LE_VALUE_COMPARISON:
		case EQ_VALUE_COMPARISON:
		case NE_VALUE_COMPARISON:
			return true;
		default:
			return false;
	}
}

public boolean isNodeComparison(){
	switch (comparisonMethod){
		case IS_NODE_COMPARISON:
		case LT_NODE_COMPARISON:
		case GT_NODE_COMPARISON:
			return true;
		default:
			return false;
	}
}

public boolean isGeneralComparison(){
	return isGeneralComparison(this.comparisonMethod);
}

public static boolean isGeneralComparison(int comparisonMethod){
	switch (comparisonMethod){
		case GT_GENERAL_COMPARISON:
		case GE_GENERAL_COMPARISON:
		case LT_GENERAL_COMPARISON:
		case LE_GENERAL_COMPARISON:
		case EQ_GENERAL_COMPARISON:
		case NE_GENERAL_COMPARISON:
			return true;
		default:
			return false;
	}
}


/**
 * Operand counts up to two pass this check. Each operand is normalized first. For value and
 * general comparisons the result is wrapped in an fn:data call whose parent is this node, so the
 * operands are atomized; node comparisons keep their operands as nodes.
 */
public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException{
	if (operands.size()>2){
		throw new XQueryException("XTCxqueryComparisonExpr [normalize] more than two operands are not allowed");
	}

	ArrayList<XTCxqueryExpression> result = new ArrayList<XTCxqueryExpression>(operands.size());

	for (XTCxqueryExpression operand : operands) {
		if (!this.isNodeComparison()) {
			XTCxqueryFunctionCall dataFunction = new XTCxqueryFunctionCall("fn:data");
			dataFunction.addArgument(operand.normalize(context));
			dataFunction.setParent(this);
			result.add(dataFunction);
		} else {
			result.add(operand.normalize(context));
		}
	}

	// The operand list is replaced, not edited, so callers holding the old list do not see the
	// wrapped operands.
	operands = result;
	return this;
	}

/**
 * The result is cached. The operands' types are computed only so that each operand caches its own;
 * the result type is fixed no matter what the operands are.
 */
public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException{
	if (staticType != null) {
		return staticType;
	}

	for (XTCxqueryExpression operand : operands) {
		operand.getStaticType(context);
	}

	// item type code 12: boolean result
	staticType = new XTCxqueryItemType(12);

	return staticType;
}

/**************************************************************************************************
**************************************************************************************************	
**		Internal methods
**			
**************************************************************************************************
***************************************************************************************************/

private boolean compareValues(PalTuple value1, PalTuple value2) throws XQueryException{
	// Only when both sides are atomic is a real comparison made; the checks for empty sequences
	// below apply only when at least one side is not atomic.
	if ( value1 instanceof PalAtomic && value2 instanceof PalAtomic){
		PalAtomic atomic1 = (PalAtomic)value1;
		PalAtomic atomic2 = (PalAtomic)value2;

		// if one side is numeric, compare both sides as doubles
		try {
			// Numeric promotion: if atomic1 is numeric, atomic2 is re-parsed from its string value
			// as a double, even when atomic2 is numeric too; otherwise atomic1 is re-parsed. For
			// example, 5 against the string "5.0" becomes 5 against 5.0. A string that does not
			// parse leaves both sides as they were.
			if (atomic1 instanceof PalNumeric || atomic2 instanceof PalNumeric	) {
				if (atomic1 instanceof PalNumeric) {
					atomic2 = new PalDouble(Double.parseDouble(atomic2.stringValue()));
				} else {
					atomic1 = new PalDouble(Double.parseDouble(atomic1.stringValue()));
				}
			}
		} catch (NumberFormatException nfe) {}//nothing to do

		// General codes map to the same atomic operations as value codes, because each call
		// compares exactly one pair. Node codes match no case and end at the final return false.
		switch (comparisonMethod) {
		case GT_VALUE_COMPARISON:
			return atomic1.gt(atomic2);
		case GE_VALUE_COMPARISON:
			return atomic1.ge(atomic2);
		case LT_VALUE_COMPARISON:
			return atomic1.lt(atomic2);
		case LE_VALUE_COMPARISON:
			return atomic1.le(atomic2);
		case EQ_VALUE_COMPARISON:
			return atomic1.eq(atomic2);
		case NE_VALUE_COMPARISON:
			return atomic1.ne(atomic2);
		case GT_GENERAL_COMPARISON:
			return atomic1.gt(atomic2);
		case GE_GENERAL_COMPARISON:
			return atomic1.ge(atomic2);
		case LT_GENERAL_COMPARISON:
			return atomic1.lt(atomic2);
		case LE_GENERAL_COMPARISON:
			return atomic1.le(atomic2);
		case EQ_GENERAL_COMPARISON:
			return atomic1.eq(atomic2);
		case NE_GENERAL_COMPARISON:
			return atomic1.ne(atomic2);
		}


	} else if ( value1.isEmptySequence() && value2.isEmptySequence()){
		return true;
	} else if ( value1.isEmptySequence() || value2.isEmptySequence()){
		return false;
	} else {
		throw new XQueryException("XTCxqueryComparisonExpr [compareValues] only atomic values are allowed in value comparisons. Got "+value1.toString()+", "+value2.toString());
	}
	return false;

}

/**
 * Both sides must be PalNode instances. compareTo is used for identity and order: 0 means "is",
 * below 0 means "<<" and above 0 means ">>".
 */
private boolean compareNodes(PalTuple value1, PalTuple value2) throws XQueryException{
	if (!(value1 instanceof PalNode)||!(value2 instanceof PalNode)){
		throw new XQueryException("XTCxqueryComparisonExpr [compareNodes] only nodes are allowed in value comparisons");
	}

	@SuppressWarnings("rawtypes")
	PalNode node1 = (PalNode) value1;
	@SuppressWarnings("rawtypes")
	PalNode node2 = (PalNode) value2;

	switch (comparisonMethod){
	case IS_NODE_COMPARISON:
		if (node1.compareTo(node2) == 0) {
			return true;
		}
		return false;
	case LT_NODE_COMPARISON:
		if (node1.compareTo(node2) < 0) {
			return true;
		}
		return false;
	case GT_NODE_COMPARISON:
		if (node1.compareTo(node2) > 0) {
			return true;
		}
		return false;
	}
	return false;
}
/**************************************************************************************************
**************************************************************************************************	
**		QgmOperator methods
**			
**************************************************************************************************
***************************************************************************************************/

public boolean isSeqToItemConvertible(){
	// Only node comparisons are excluded, since they compare nodes by identity and order rather
	// than single atomic values.
	return !isNodeComparison();
}





public boolean isBooleanExpression() {
	return true;
}

/**
 * Each operand is converted first and stored back at the same index. Then a general code is mapped
 * to its value code, for example 10 (=) to 4 (eq). Value and node codes stay as they are. The same
 * object is returned.
 */
public QgmOperator seqToItemConversion(){
	for ( int i=0; i<qgmOperands.size(); i++){
		qgmOperands.set( i, qgmOperands.get(i).seqToItemConversion());
	}

	if (isGeneralComparison()){
		switch (comparisonMethod) {
		case EQ_GENERAL_COMPARISON:
			comparisonMethod = EQ_VALUE_COMPARISON;
			break;
		case GE_GENERAL_COMPARISON:
			comparisonMethod = GE_VALUE_COMPARISON;
			break;
		case GT_GENERAL_COMPARISON:
			comparisonMethod = GT_VALUE_COMPARISON;
			break;
		case LE_GENERAL_COMPARISON:
			comparisonMethod = LE_VALUE_COMPARISON;
			break;
		case LT_GENERAL_COMPARISON:
			comparisonMethod = LT_VALUE_COMPARISON;
			break;
		case NE_GENERAL_COMPARISON:
			comparisonMethod = NE_VALUE_COMPARISON;
			break;
		default:
			break;
		}
	}

	return this;
}

/**
 * Expects at least two QGM operands that are PalExpressions; index 0 is the left side and index 1
 * the right.
 */
public PalItem evaluate( XTCxqueryContext context, PalTuple tuple) throws XQueryException{
	PalItem value1 = null;
	PalItem value2 = null;

	try {
		value1 = ((PalExpression)qgmOperands.get(0)).evaluate( context, tuple);
		value2 = ((PalExpression)qgmOperands.get(1)).evaluate( context, tuple);
	} catch (ClassCastException ex){
		throw new XQueryException("XTCxqueryComparisonExpr [evaluate] could not cast QgmOperator to PalExpression: "+ex.getMessage());
	}

	// Value codes, including general codes converted by seqToItemConversion, compare the two
	// results as one pair.
	if (isValueComparison()){
		return new PalBoolean(compareValues(value1,value2));
	}

	//if this gets called, no sequence to item conversion took place

	PalTupleSequence sequence1 = null;
	PalTupleSequence sequence2 = null;
	// A non-sequence result is wrapped in a one-item sequence so that the loops below treat single
	// items and sequences alike.
	if (value1 instanceof PalTupleSequence){
		sequence1 = (PalTupleSequence) value1;
	} else {
		sequence1 = new PalTupleSequence();
		sequence1.appendToSequence(value1);
	}
	if (value2 instanceof PalTupleSequence){
		sequence2 = (PalTupleSequence) value2;
	} else {
		sequence2 = new PalTupleSequence();
		sequence2.appendToSequence(value2);
	}
	// Existential semantics: (1,2) = (2,3) returns true at i=1, j=0. An empty sequence on either
	// side means no iterations, so the result is false.
	for (int i=0; i<sequence1.sequenceSize(); i++){
		for (int j=0; j<sequence2.sequenceSize(); j++){
			if	(isGeneralComparison() && compareValues(sequence1.getFromSequence(i), sequence2.getFromSequence(j))){
				return new PalBoolean(true);
			} else if	(isNodeComparison() && compareNodes(sequence1.getFromSequence(i), sequence2.getFromSequence(j))) {
				return new PalBoolean(true);
			}
		}
	}

	return new PalBoolean(false);
}

/**
 * Builds an XML dump with a type attribute (node, value or general) and a plain-text operator. The
 * same name is used for the general and value forms, so only the type attribute tells them apart.
 * Both operands are printed four spaces deeper, so two QGM operands must be present.
 */
public String toXmlString(String indent){

	String comparisonType;
	if (isNodeComparison()) {
		comparisonType = "node";
	} else if (isValueComparison()) {
		comparisonType = "value";
	} else if (isGeneralComparison()) {
		comparisonType = "general";
	} else {
		comparisonType = "unknown";
	}

	String operator = "unknown";
	switch (comparisonMethod) {
	case EQ_GENERAL_COMPARISON:
	case EQ_VALUE_COMPARISON:
		operator = "eq";
		break;
	case NE_GENERAL_COMPARISON:
	case NE_VALUE_COMPARISON:
		operator = "ne";
		break;
	case GE_GENERAL_COMPARISON:
	case GE_VALUE_COMPARISON:
		operator = "ge";
		break;
	case GT_GENERAL_COMPARISON:
	case GT_VALUE_COMPARISON:
		operator = "gt";
		break;
	case LE_GENERAL_COMPARISON:
	case LE_VALUE_COMPARISON:
		operator = "le";
		break;
	case LT_GENERAL_COMPARISON:
	case LT_VALUE_COMPARISON:
		operator = "lt";
		break;
	case IS_NODE_COMPARISON:
		operator = "is";
		break;
	case LT_NODE_COMPARISON:
		operator = "lt-node";
		break;
	case GT_NODE_COMPARISON:
		operator = "gt-node";
		break;
	}

	String result = indent + "<comparison type=\"" + comparisonType + "\" operand=\"" + operator + "\">\n";
	result += indent + "  <operands>\n";
	result += qgmOperands.get(0).toXmlString(indent+"    ")+"\n";
	result += qgmOperands.get(1).toXmlString(indent+"    ")+"\n";
	result += indent + "  </operands>\n";
	result += indent + "</comparison>";

	return result;
}

/**
 * Returns the name fixed at construction, such as "eq" or "&lt;".
 */
protected String getAcronym(){
	return this.operatorName;
}


/**************************************************************************************************
**************************************************************************************************	
**		Getter methods
**			
**************************************************************************************************
***************************************************************************************************/

	public int getComparisonMethod(){
		return this.comparisonMethod;
	}


	/**
	 * Double dispatch: the visitor's overload for this class is chosen at compile time here.
	 */
	@Override
	public void accept(MatchableVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

}
