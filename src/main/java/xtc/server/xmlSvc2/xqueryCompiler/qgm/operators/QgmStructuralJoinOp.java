package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmAxisPredicate;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * This represents a structural join from a query graph model.
 * It behaves like a select operator but carries the type "struct_join".
 * 
 * See QgmSelectOp
 *   
 */
public class QgmStructuralJoinOp 
			extends QgmSelectOp implements QgmOperator
{
	/**
	 * Constructor
	 * @param context
	 */
	public QgmStructuralJoinOp(QgmTranslationContext context) {
		super(context);
		this.type = "struct_join";	
	}
	
	/**
	 * Constructor
	 */
	public QgmStructuralJoinOp(
			ArrayList<QgmTupleVariable> tupVarsClone,
			QgmProjectionSpecification projSpecClone,
			QgmSortingSpecification sortSpecClone, 
			QgmExpression predicateClone,
			QgmTupleVariable correlatedInput)
	{
		super(tupVarsClone, projSpecClone, sortSpecClone, predicateClone, correlatedInput);
		this.type = "struct_join";
	}
	
	/**
	 * Returns true, if the axis predicate of 
	 * this operator uses a twig join axis (child, descendant or attribute)
	 * @return
	 */
	public boolean hasTwigAxis() {
		try {
			// The cast expects the predicate expression to be a QgmAxisPredicate. An
			// XQueryException while reading it counts as having no twig axis.
			QgmAxisPredicate predicate = (QgmAxisPredicate)this.getPredicate().getExpression();
			if	(		(predicate.getAxis() == XTCxqueryAxisStep.CHILD_STEP)
					||	(predicate.getAxis() == XTCxqueryAxisStep.DESCENDANT_STEP)
					||  (predicate.getAxis() == XTCxqueryAxisStep.ATTRIBUTE_STEP)
				)
			{
				return true;
			}
		} catch (XQueryException e) {
		}
		return false;
	}

	
	// implementation of interface Matchable

	@Override
	public boolean isEqual(Matchable matchableOperator)
			throws XQueryException
	{
		if (!(matchableOperator instanceof QgmStructuralJoinOp)) {
			return false;
		}
		QgmStructuralJoinOp op = (QgmStructuralJoinOp)matchableOperator;
		
		// compare fields
		if	(!this.type.equals(op.type)) {
			return false;
		}

		// compare attributes inherited from QgmSelectOp
		if	(!super.isEqual(op)) {
			return false;
		}
		return true;
	}

	
	// implementations of interface QgmOperator

	@Override
	public String toDotString(String indent, DotTranslationContext context) 
	{
		String result = "";
		
		// children
		
		// create subgraph for each operator in a FROM-Clause
		ArrayList<String> tupleVariableInput = new ArrayList<String>(this.tupleVariables.size());
		// Clustering is enabled only while the inputs render, so each input operator gets its own
		// subgraph. The root id left after each input is kept in tuple-variable order for the
		// second loop.
		context.setClustering(true);
		for	(QgmTupleVariable tupVar : this.tupleVariables) {
			result += tupVar.getInput().toDotString(indent, context) + "\n";
			tupleVariableInput.add(context.getCurrentRootId());
		}
		context.setClustering(false);
		
		// enclose everything between this operator with a subgraph
		result += indent + "subgraph " + context.getNewClusterId() + "\n";
		result += indent + "{\n";
		result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
		result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
		String childIndent = indent + "  ";
		
		// render label and color for this operator
		String id = (DotHelper.getDotSupressIDs())
						? ""
						: " (" + this.id + ")";		
		result += childIndent + "label=\"STRUCTURAL JOIN" + id + "\";\n";			
		result += childIndent + "bgcolor=" + DotColorManager.getColor(this) + ";\n";
		result += childIndent + "fontcolor=" + DotColorManager.getFontColor(this) + ";\n";
		
		// remember the cluster id of this operator to establish 
		// the cluster edge if there is no projection specification
		String thisClusterId = context.getCurrentClusterId();				
		
		// render tuple variables - required to determine the names of the nodes
		ArrayList<String> tupVarNames = new ArrayList<String>(this.tupleVariables.size());
		for	(int i=0; i<this.tupleVariables.size(); i++)
		{
			QgmTupleVariable tupVar = this.tupleVariables.get(i);
			// pass the root id of the rendered input operator
			result += tupVar.toDotString(childIndent, context, tupleVariableInput.get(i));
			tupVarNames.add(context.getCurrentRootId());					
		}
		
		// enforce rank for input operators (all tuple variables)
		if	(		(this.tupleVariables != null)
				&&	(this.tupleVariables.size() > 0)
		   ) {
			// rank=same keeps all tuple variable nodes on one row of the layout.
			result += childIndent + "{\n";
			result += childIndent + "  rank=same;\n";
			for	(String childNodeId : tupVarNames) {
				result += childIndent + "  " + childNodeId + ";\n";
			}
			result += childIndent + "}\n";
		}
		
		// render projection specification
		String rootCompound = null;	
		if (this.projectionSpec != null)
		{
			result += this.projectionSpec.toDotString(childIndent, context) + "\n";
			// With a projection, the outgoing edge targets the projection root, and lhead clips it
			// at the projection's cluster border.
			rootCompound = context.getCurrentRootId() + " [lhead=" + context.getCurrentClusterId() + "]";	
		}
		
		// render sorting specification
		if (this.sortingSpec != null)
		{
			result += this.sortingSpec.toDotString(childIndent, context);
		}
				
		// render subgraph for each operator in the predicate
		if	(this.predicate != null)
		{
			// This subgraph is opened before the operator's closing brace at the end, so the
			// predicate renders nested inside the operator cluster.
			result += indent + "subgraph " + context.getNewClusterId() + "\n";
			result += indent + "{\n";
			result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
			result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
			result += childIndent + "label=\"PREDICATE\";\n";			
			result += childIndent + "bgcolor=" + DotColorManager.getColor("predicate") + ";\n";
			result += childIndent + "fontcolor=" + DotColorManager.getFontColor("predicate") + ";\n";			
			result += this.predicate.toDotString(childIndent + "  ", context);
			result += indent + "}\n";
		}
		
		// establish cluster edges
		if	(rootCompound == null) {
			// Without a projection, the edge targets the last rendered root, clipped at this
			// operator's cluster.
			rootCompound = context.getCurrentRootId() + " [lhead=" + thisClusterId + "]";	
		}
		result += indent + "}";
		
		// The root id handed back holds a node id plus an lhead attribute, not a bare node id.
		context.setCurrentRootId(rootCompound);
		
		return result;
	}
}
