/*
 * Represents a twig operator in the query graph. It is a select operator that also owns a lazily
 * created twig specification. That specification is exposed as an extra child for the pattern rule
 * engine and drawn in the Graphviz dot output. Tuple variables, projection, sorting and predicate
 * handling come from the select operator. This class adds the specification, a check that every
 * accessed collection is elementless, and a dot rendering that places sort, twig, predicate and
 * projection parts inside one cluster. It reports that it is not a true select op, so code that
 * checks isTrueSelectOp can tell the two apart.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class QgmHtjOp extends QgmSelectOp implements QgmOperator {
	private QgmHtjSpecification htjSpec;

	public QgmHtjOp(QgmTranslationContext context) {
		super(context);
		type = "twig";
	}

	public QgmHtjOp(ArrayList<QgmTupleVariable> tupVars,
			QgmProjectionSpecification projSpec,
			QgmSortingSpecification sortSpec, QgmExpression predicate,
			QgmTupleVariable correlatedInput) {
		super(tupVars, projSpec, sortSpec, predicate, correlatedInput);
		type = "twig";
	}

	/**
	 * Creates the specification on the first call and makes this op its parent. Later calls return
	 * the same instance, so every caller shares one specification.
	 */
	public QgmHtjSpecification createAndGetHtjSpecification() {
		if (htjSpec == null) {
			htjSpec = new QgmHtjSpecification(this);
			htjSpec.setParent(this);
		}
		return htjSpec;
	}

	/**
	 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#getChildren()
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		// Appends the twig specification after the select op's children, so rules visiting the
		// children see it last.
		ArrayList<Matchable> children = super.getChildren();
		children.add(htjSpec);
		return children;
	}

	/**
	 * Replaces a child using the select op's implementation.
	 */
	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild)
			throws XQueryException {
		// There is no twig-specific handling here; which children can be swapped is decided by the
		// select op's implementation.
		super.replaceChild(oldChild, newChild);
	}
	
	/**
	 * @return the htjSpec
	 */
	public QgmHtjSpecification getHtjSpec() {
		return htjSpec;
	}

	/**
	 * Answers false as soon as one tuple variable reads from an access op whose collection is set
	 * and is not an ElCollection. Inputs that are not access ops, and access ops with no
	 * collection, never make it false, so an op with no tuple variables yields true.
	 */
	public boolean operatesOnElementlessDocuments() {
		for (QgmTupleVariable tupVar : tupleVariables) {
			if (tupVar.getInput() instanceof QgmAccessOp) {
				QgmAccessOp accessOp = (QgmAccessOp) tupVar.getInput();
				if (accessOp.getCollection()!=null && !(ElCollection.class.isInstance(accessOp.getCollection())))  {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @see xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable#toDotString(java.lang.String,
	 *      xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext)
	 */
	@Override
	public String toDotString(String indent, DotTranslationContext context) {
		String result = "";

		// Process tuple variables
		ArrayList<String> tupleVariableInput = new ArrayList<String>(
				tupleVariables.size());
		// Inputs are rendered before this op's cluster opens, with clustering on. Each input's
		// root id is recorded so the tuple variable at the same index can draw its edge to it.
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
		result += childIndent + "label=\"" + type.toUpperCase() + " (" + id + ")\";\n";
		result += childIndent + "bgcolor=" + DotColorManager.getColor(this) + "\n";

		// Saved before the nested specifications and the predicate subgraph can move the current
		// cluster id, so the fallback edge below still targets this cluster.
		String thisClusterId = context.getCurrentClusterId();
		ArrayList<String> tupVarNames = new ArrayList<String>(
				tupleVariables.size());
		for (int i = 0; i < tupleVariables.size(); i++) {
			result += tupleVariables.get(i).toDotString(childIndent, context,
					tupleVariableInput.get(i));
			tupVarNames.add(context.getCurrentRootId());
		}

		// all tuple variables are on the same rank
		if (tupleVariables != null && tupleVariables.size() > 0) {
			result = result + childIndent + "{\n" + childIndent + "  rank=same;\n";
			for (String childNodeId : tupVarNames) {
				result = result + childIndent + "  " + childNodeId + ";\n";
			}
			result = result + childIndent + "}\n";

		}

		String rootCompound = null;

		//Process sorting specification
		if(sortingSpec != null){
			result += sortingSpec.toDotString(childIndent, context);
		}
		
		// Process twig
		if (htjSpec != null) {
			result += htjSpec.toDotString(childIndent, context) + "\n";
			// The twig node becomes the edge target for the parent op, unless a projection
			// specification follows and replaces it.
			rootCompound = context.getCurrentRootId() + "[lhead="
					+ context.getCurrentClusterId() + "]";
		}

		// Process predicate specification
		if (predicate != null) {
			// The predicate gets its own subgraph, nested inside this op's cluster.
			result = result + indent + "subgraph " + context.getNewClusterId()
					+ "\n";
			result = result + indent + "{\n";
			result = result + indent + "fontname=\""
					+ DotHelper.getDotFontName() + "\";\n";
			result = result + indent + "fontsize=\""
					+ DotHelper.getDotFontSize() + "\";\n";
			result = result + childIndent + "label=\"PREDICATE\";\n";
			result = result + childIndent + "bgcolor="
					+ DotColorManager.getColor("predicate") + ";\n";
			result = result + childIndent + "fontcolor="
					+ DotColorManager.getFontColor("predicate") + ";\n";
			result += predicate.toDotString(childIndent + "  ", context);
			result = result + indent + "}\n";
		}
		
		// Process projection specification
		if (projectionSpec != null) {
			result = result + projectionSpec.toDotString(childIndent, context)
					+ "\n";
			rootCompound = context.getCurrentRootId() + " [lhead="
					+ context.getCurrentClusterId() + "]";
		}
		

		// With neither twig nor projection, the edge points at whatever node was rendered last,
		// with lhead set to this op's cluster.
		if (rootCompound == null) {
			rootCompound = context.getCurrentRootId() + " [lhead="
					+ thisClusterId + "]";
		}

		result = result + indent + "}";
		// Publishes the edge target, so a caller that reads getCurrentRootId after rendering this
		// op as an input can connect to it.
		context.setCurrentRootId(rootCompound);
		return result;
	}

	@Override
	/**
	 * A HTJ op is not a "true" select op
	 */
	public boolean isTrueSelectOp() {
		return false;
	}

}
