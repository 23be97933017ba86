package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmNestingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * A group by op groups the tuples of it's input tuple variables. The grouping
 * is governed by the QgmNestingSpecification.
 * 
 */
public class QgmGroupByOp extends AbstractQgmOperator {

	/**
	 * Stays null until createAndGetNestingSpecification is called. getGroupSpec dereferences it
	 * without a check, while getChildren and the string builders skip it when null.
	 */
	private QgmNestingSpecification nestSpec;

	/**
	 * Create a new group by op.
	 */
	public QgmGroupByOp(QgmTranslationContext context) {
		super(context);
		// The type string becomes the element name in toXmlString.
		type = "group_by";
	}

	/**
	 * Return the {@link QgmTupleVariableRef}s to all outputs of the first
	 * tuple variable's input that are not contained in the nesting
	 * specification.
	 * 
	 * @return array list
	 * @throws XQueryException
	 */
	public ArrayList<QgmTupleVariableRef> getGroupSpec() throws XQueryException {
		ArrayList<QgmTupleVariableRef> result = new ArrayList<QgmTupleVariableRef>();
		// Only the first tuple variable is grouped over, so at least one tuple variable must
		// already be added.
		QgmTupleVariable inputTupVar = tupleVariables.get(0);
		int inputSize = tupleVariables.get(0).getInput().getProjectionSpecification().getOutputExpressions()
				.size();

		// Each i is an output column index of the input's projection. For example, with three
		// input outputs and column 1 in the nesting spec, the result holds refs for columns 0 and
		// 2.
		for (int i = 0; i < inputSize; i++) {
			// check whether the reference already is inside the nesting
			// specification
			if (!nestSpec.containsTupVarRef(inputTupVar.getId(), i)) {
				result.add(new QgmTupleVariableRef(inputTupVar, i));
			}
		}

		return result;
	}

	/**
	 * Create a new group by op.
	 * 
	 * @param tupleVariables
	 * @param projSpec
	 * @param sortSpec
	 * @param predicate
	 * @param correlatedInput
	 */
	public QgmGroupByOp(ArrayList<QgmTupleVariable> tupleVariables, QgmProjectionSpecification projSpec,
			QgmSortingSpecification sortSpec, QgmExpression predicate, QgmTupleVariable correlatedInput) {
		super("group_by", tupleVariables, projSpec, sortSpec, predicate, correlatedInput);
	}

	/**
	 * Create a new group by op with one grouping tuple variable over the given
	 * input op.
	 * 
	 * @param translationContext
	 *            translation context
	 * @param inputOp
	 *            input op
	 * @param nestingMask
	 *            nesting mask of the grouping tuple variable reference
	 * @throws XQueryException
	 */
	public static QgmGroupByOp buildGroupByOp(QgmTranslationContext translationContext, QgmOperator inputOp,
			int nestingMask) throws XQueryException {

		// This constructor sets the type to "group_by"; the list-based constructor passes it to
		// super explicitly.
		QgmGroupByOp groupByOp = new QgmGroupByOp(translationContext);

		// build grouping tuple variable
		QgmTupleVariable grpTupVar = new QgmTupleVariable(translationContext.getTupVarId(), "fs:grp",
				groupByOp, inputOp, QgmTupleVariable.Quantifier.FOR);
		// The grouping variable must be added before the specifications are built, because both
		// reference it.
		groupByOp.addTupleVar(grpTupVar);

		// build nesting specification
		QgmNestingSpecification groupNestSpec = groupByOp.createAndGetNestingSpecification();
		int[] projMask = { 1 };
		// The nesting reference carries nestingMask as its second argument, while the projection
		// below references the grouping variable as a whole.
		groupNestSpec.addNestRef(new QgmTupleVariableRef(grpTupVar, nestingMask));

		// build projection specification
		QgmProjectionSpecification groupProjSpec = groupByOp.createAndGetProjectionSpecification();
		groupProjSpec.addOutputExpression(new QgmTupleVariableRef(grpTupVar));

		return groupByOp;
	}

	/**
	 * Return the nesting specification of this operator, creating it on first
	 * use.
	 * 
	 * @return nesting specification
	 */
	public QgmNestingSpecification createAndGetNestingSpecification() {
		// Created lazily, so repeated calls return the same instance.
		if (nestSpec == null) {
			nestSpec = new QgmNestingSpecification(this);
		}
		return nestSpec;
	}

	/**
	 * Group by op doesn't implement this method. It can not be set using this
	 * method!
	 * 
	 * @param variable
	 * @throws XQueryException
	 */
	@Override
	public void setCorrelatedInput(QgmTupleVariable variable) throws XQueryException {
		// This throws on every call. The list-based constructor still hands correlatedInput,
		// predicate and sortSpec to super unchecked.
		throw new XQueryException("QgmGroupByOp [setCorrelatedInput] not allowed.");

	}

	/**
	 * Group by op doesn't implement this method.
	 */
	@Override
	public void setPredicate(QgmOperator predicate) throws XQueryException {
		throw new XQueryException("QgmGroupByOp [setPredicate] not allowed");
	}

	/**
	 * A group by op can't  sort it's output. Hence, this method should not be used
	 * 
	 * @param sortingSpec
	 * @throws XQueryException
	 */
	@Override
	public void setSortingSpecification(QgmSortingSpecification sortingSpec) throws XQueryException {
		throw new XQueryException("QgmGroupByOp [setSortingSpecification] not allowed.");
	}

	/**
	 * Return all children. A group by op can have multiple tuple variables,
	 * a projection specification and a nesting specification.
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		// A null tuple variable list yields no children, even when specifications are set.
		// Otherwise the order is tuple variables, projection, then nesting, as in toXmlString.
		if (tupleVariables == null) {
			return new ArrayList<Matchable>();
		} else {
			ArrayList<Matchable> result = new ArrayList<Matchable>();
			for (QgmTupleVariable var : tupleVariables) {
				result.add(var);
			}
			if (projectionSpec != null) {
				result.add(projectionSpec);
			}
			if (nestSpec != null) {
				result.add(nestSpec);
			}
			return result;
		}
	}

	/**
	 * Replace a child of a group by op. the child can be a nesting
	 * specification, a projection specification, or a tuple variable.
	 * 
	 * @param oldChild
	 * @param newChild
	 * @throws XQueryException
	 */
	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		// The parent is set before the lookup, so newChild is reparented even when oldChild
		// matches nothing and no replacement happens.
		newChild.setParent(this);
		// Tuple variables are matched first. The casts below throw ClassCastException if newChild
		// is not the same kind as the slot it replaces.
		if (tupleVariables != null && tupleVariables.contains(oldChild)) {
			int index = tupleVariables.indexOf(oldChild);
			tupleVariables.set(index, (QgmTupleVariable) newChild);
		} else if (projectionSpec != null && projectionSpec.equals(oldChild)) {
			projectionSpec = (QgmProjectionSpecification) newChild;
		} else if (nestSpec != null && nestSpec.equals(oldChild)) {
			nestSpec = (QgmNestingSpecification) newChild;
		}
	}

	/**
	 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#toXmlString(java.lang.String)
	 */
	@Override
	public String toXmlString(String indentation) {
		String result = indentation + "<" + type + ">\n";
		String childIndent = indentation + "  ";

		for (QgmTupleVariable variable : tupleVariables) {
			result += variable.toXmlString(childIndent);
		}

		if (projectionSpec != null) {
			result += projectionSpec.toXmlString(childIndent);
		}

		if (nestSpec != null) {
			result += nestSpec.toXmlString(childIndent);

		}

		result += indentation + "</" + type + ">";

		return result;
	}

	/**
	 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#toDotString(java.lang.String,
	 *      xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext)
	 */
	@Override
	public String toDotString(String indent, DotTranslationContext context) {
		String result = "";

		// Process tuple variables
		ArrayList<String> tupleVariableInput = new ArrayList<String>(tupleVariables.size());
		// Inputs are rendered before this subgraph opens, so they sit outside it. Each input's
		// root id is captured right after it is rendered, so index i lines up with
		// tupleVariables.get(i).
		context.setClustering(true);
		for (QgmTupleVariable tupVar : tupleVariables) {
			result += tupVar.getInput().toDotString(indent, context) + "\n";
			tupleVariableInput.add(context.getCurrentRootId());
		}
		context.setClustering(false);

		result += indent + "subgraph " + context.getNewClusterId() + "\n";
		result += indent + "{\n";

		result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
		result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";

		String childIndent = indent + "  ";

		// Honours the id suppression setting.
		String id = DotHelper.getDotSupressIDs() ? "" : " (" + this.id + ")";
		result += childIndent + "label=\"GROUP BY" + id + "\";\n";
		result += childIndent + "bgcolor=" + DotColorManager.getColor(this) + ";\n";
		result += childIndent + "fontcolor=" + DotColorManager.getFontColor(this) + ";\n";

		// Captured before children open nested clusters; it is used as the lhead fallback below.
		String thisClusterId = context.getCurrentClusterId();
		ArrayList<String> tupVarNames = new ArrayList<String>(tupleVariables.size());
		for (int i = 0; i < tupleVariables.size(); i++) {
			result += tupleVariables.get(i).toDotString(childIndent, context, tupleVariableInput.get(i));
			tupVarNames.add(context.getCurrentRootId());
		}

		// all tuple variables are on the same rank
		if (tupleVariables != null && tupleVariables.size() > 0) {
			result += childIndent + "{\n" + childIndent + "  rank=same;\n";
			for (String childNodeId : tupVarNames) {
				result += childIndent + "  " + childNodeId + ";\n";
			}
			result += childIndent + "}\n";
		}

		String rootCompound = null;

		// Process projection specification
		if (projectionSpec != null) {
			result += projectionSpec.toDotString(childIndent, context) + "\n";
			// The edge into this operator targets the projection's root node, clipped at the
			// projection's cluster.
			rootCompound = context.getCurrentRootId() + " [lhead="
					+ context.getCurrentClusterId() + "]";
		}

		// Process nesting specification
		if (nestSpec != null) {
			result += nestSpec.toDotString(childIndent, context);
		}

		// With no projection, an empty-label node is added so the incoming edge has a target
		// inside this cluster.
		if (rootCompound == null) {
			result += childIndent + context.getNewNodeId() + " [label=\"\"];\n";
			rootCompound = context.getCurrentRootId() + " [lhead=" + thisClusterId
					+ "]";
		}

		result += indent + "}";
		// The caller reads this root id to draw its edge into this operator.
		context.setCurrentRootId(rootCompound);
		return result;
	}

	/**
	 * @see xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator#getSignature()
	 */
	@Override
	public StringBuilder getSignature() {

		return new StringBuilder("TODO");
	}
}
