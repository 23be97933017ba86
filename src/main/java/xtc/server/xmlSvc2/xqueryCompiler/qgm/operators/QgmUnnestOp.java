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
 * Operator for auto-de-referencing a complex-type QgmStructure containing
 * pointers, NestSpecification is in which attribute
 * pointers are available.
 * 
 */
public class QgmUnnestOp extends AbstractQgmOperator 
{
	//TODO realize according to rules
	private QgmNestingSpecification nestSpec;

	/**
	 * Constructor, sets type
	 * 
	 * @param context
	 */
	public QgmUnnestOp(QgmTranslationContext context) 
	{
		super(context);
		type = "unnest";
	}
	
	/**
	 * Constructor, calls super-constructor and sets type
	 * 
	 * @param tupleVariables
	 * @param projSpec
	 * @param sortSpec
	 * @param predicate
	 * @param correlatedInput
	 */
	public QgmUnnestOp(ArrayList<QgmTupleVariable> tupleVariables, QgmProjectionSpecification projSpec,
		QgmSortingSpecification sortSpec, QgmExpression predicate, QgmTupleVariable correlatedInput) 
	{
		super("unnest", tupleVariables, projSpec, sortSpec, predicate, correlatedInput);
	}

	/**
	 * Creates a NestSpecification if none exists yet and returns it
	 */
	public QgmNestingSpecification createAndGetNestingSpecification()
	{
		// Created lazily and only once; later calls return the same instance, so all callers share
		// and extend one nesting specification.
		if (nestSpec == null) 
			nestSpec = new QgmNestingSpecification(this);
		
		return nestSpec;
	}
	
	@Override
	public void setCorrelatedInput(QgmTupleVariable variable) throws XQueryException 
	{
		// A correlated input is never accepted here; a rewrite that tries to attach one fails with
		// XQueryException instead of being ignored.
		throw new XQueryException("QgmUnnestOp [setCorrelatedInput] not allowed.");
	}

	@Override
	public void setPredicate(QgmOperator predicate) throws XQueryException 
	{
		// Predicates are rejected the same way.
		throw new XQueryException("QgmUnnestOp [setPredicate] not allowed");
	}

	@Override
	public void setSortingSpecification(QgmSortingSpecification sortingSpec)
			throws XQueryException
	{
		// Sorting specifications are rejected the same way.
		throw new XQueryException("QgmUnnestOp [setSortingSpecification] not allowed.");
	}

	/**
	 * Adds the special nestSpec
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException 
	{
		/* if no children exist */
		if (tupleVariables == null)
			return new ArrayList<Matchable>();
		else 
		{
			// Reached only when tupleVariables is non-null; with null tuple variables the
			// projection and nesting specifications are not reported either. Children are listed
			// in this order: tuple variables, projection, nesting specification.
			ArrayList<Matchable> result = new ArrayList<Matchable>();
			
			// add all children, which are QgmTupleVariable objects to result list.
			for (QgmTupleVariable tupleVariable : tupleVariables) 
				result.add(tupleVariable);
			
			if (projectionSpec != null)
				result.add(projectionSpec);

			if (nestSpec != null)
				result.add(nestSpec);
			
			return result;
		}
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException 
	{
		// The parent is set before the lookup, so newChild is reparented even when oldChild
		// matches no child.
		newChild.setParent(this);
		
		//TODO remove correct child if several either in tupleVariables, projectionSpec or nestSpec occur
		if ((tupleVariables != null) && (tupleVariables.contains(oldChild)))
		{
          // Only the first occurrence is replaced; each cast throws ClassCastException if newChild
          // does not fit the matched slot.
          int index = tupleVariables.indexOf(oldChild);
          tupleVariables.set(index, (QgmTupleVariable) newChild);
		}
		
		else if ((projectionSpec != null) && (projectionSpec.equals(oldChild)))
			projectionSpec = (QgmProjectionSpecification) newChild;

		else if ((nestSpec != null) && (nestSpec.equals(oldChild)))
			nestSpec = (QgmNestingSpecification) newChild;
	}

	/**
	 * Converts the whole unnest operator subplan to graphviz Dot code
	 * @param indent
	 * @param context
	 * 
	 * @return string containing Dot code for QgmUnnestOp object
	 */
	@Override
	public String toDotString(String indent, DotTranslationContext context) 
	{
		String result = "";
		
		ArrayList<String> tupleVariableInput = new ArrayList<String>(tupleVariables.size());
		
		// index all tuple variables for inputs first		
		context.setClustering(true);
		for (QgmTupleVariable tupVar : tupleVariables) 
		{
			// Inputs are rendered first with clustering on; the root id after each input is kept
			// so its tuple variable can be wired to it below.
			result += tupVar.getInput().toDotString(indent, context) + "\n";
			// Entry i belongs to tupleVariables[i]; the second loop relies on this order.
			tupleVariableInput.add(context.getCurrentRootId());
		}			
		context.setClustering(false);
		
		// create a new subgraph for this operator reference to it later 
		result += indent + "subgraph " + context.getNewClusterId() + "\n";
		result += indent + "{\n";

		// set pretty font
		result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
		result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";		
		
		// get a new indent and new nodeId for the childrens nodes
		String childIndent = indent + "  ";

		// With IDs suppressed the label gets a single space instead of " (id)".
		String id = (DotHelper.getDotSupressIDs()) ? " " : " (" + this.id + ")";
		
		// set labels of subgraph rectangle
		result += childIndent + "label=\"" + type.toUpperCase() + id + "\";\n";
		result += childIndent + "bgcolor=" + DotColorManager.getColor(this) + ";\n";

		// remember id of currently calling operator for later referencing
		String thisClusterId = context.getCurrentClusterId();
		
		// put out wires for overloaded tuple variables			
		ArrayList<String> tupVarNames = new ArrayList<String>(tupleVariables.size());
		
		// iterate over tuple variables and create dot code for them
		for (int i = 0; i < tupleVariables.size(); i++) 
		{
			result += tupleVariables.get(i).toDotString(childIndent, context, tupleVariableInput.get(i));
			tupVarNames.add(context.getCurrentRootId());
		}
		
		// print all input operators and tuple variable names on same rank to show in a row
		if ((tupleVariables != null) && (tupleVariables.size() > 0)) 
		{
			result += childIndent + "{\n" + childIndent + "  rank=same;\n";
			
			for (String childNodeId : tupVarNames)
				result += childIndent + "  " + childNodeId + ";\n";
				
			result += childIndent + "}\n";
		}
		// add projection specification
		String rootCompound = null;
		
		if (projectionSpec != null) 
		{
			result += projectionSpec.toDotString(childIndent, context) + "\n";
			// lhead makes edges into this operator end at the cluster border instead of at the
			// projection node.
			rootCompound = context.getCurrentRootId() + " [lhead=" + context.getCurrentClusterId() + "]";
		}
		
		// Add nest specification.
		if (nestSpec != null)
			result +=  nestSpec.toDotString(childIndent, context);
		
		// add invisible node if there is no child exists
		if (rootCompound == null)
		{
			// An empty-label node gives the cluster an anchor when there is no projection, so
			// callers still get a root id to connect to.
			result += childIndent + context.getNewNodeId() + " [label=\"\"];\n";
			// thisClusterId was captured before the children were rendered, because rendering them
			// can move the current cluster id.
			rootCompound = context.getCurrentRootId() + " [lhead=" + thisClusterId + "]";
		}
		
		// close subgraph
		result += indent + "}";

		// overwrite the old root node with the current calling operator node
		context.setCurrentRootId(rootCompound);
		
		// The context's current root id now names this operator; the caller reads it to draw the
		// edge into this subgraph.
		return result;
	}

	@Override
	public StringBuilder getSignature() 
	{		
		// TODO: implement signature
		return new StringBuilder("TODO");
	}
}
