package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class QgmSetOp extends AbstractQgmOperator implements QgmOperator{
	/**
	 * Fixed at construction; getModeAsString maps it to the element and label text.
	 */
	private SetMode setMode;

	public QgmSetOp(
			QgmTranslationContext context, SetMode setMode) {
		super(context);
		// Same type tag the copy constructor passes to its superclass, so copies and originals
		// report the same type.
		type = "set_op";
		this.setMode = setMode;

	}

	/**
	 * Used by clone, which passes the set mode of the operator it copies.
	 */
	public QgmSetOp(
			ArrayList<QgmTupleVariable> tupleVariables,
			QgmProjectionSpecification projectionSpec,
			QgmSortingSpecification sorting, QgmExpression predicate,
			QgmTupleVariable correlatedInput, SetMode setMode) {
		super("set_op", tupleVariables, projectionSpec, sorting, predicate, correlatedInput);
		this.setMode = setMode;
	}

	@Override
	public QgmProjectionSpecification createAndGetProjectionSpecification()
			throws XQueryException {
		  // Needs at least one tuple variable; with an empty list get(0) throws
		  // IndexOutOfBoundsException.
		  return tupleVariables.get(0).getInput().createAndGetProjectionSpecification();
	}

	@Override
	public void removePredicate() throws XQueryException {
		// This and the following overrides refuse changes by throwing, so a set operator's
		// predicate, projection, sorting and correlated input cannot be altered after
		// construction.
		throw new XQueryException("QgmSetOp [removePredicate] not allowed.");
	}

	@Override
	public void removeProjectionSpecification() throws XQueryException {
		throw new XQueryException("QgmSetOp [removeProjectionSpecification] not allowed.");

	}

	@Override
	public void setCorrelatedInput(QgmTupleVariable correlatedInput)
			throws XQueryException {
		throw new XQueryException("QgmSetOp [setCorrelatedInput] not allowed.");
	}

	@Override
	public void setPredicate(QgmOperator predicate) throws XQueryException {
		throw new XQueryException("QgmSetOp [setPredicate] not allowed.");

	}

	@Override
	public void setProjectionSpecification(
			QgmProjectionSpecification projectionSpec) throws XQueryException {
		throw new XQueryException("QgmSetOp [setProjectionSpecification] not allowed.");

	}

	@Override
	public void setSortingSpecification(QgmSortingSpecification sortingSpec)
			throws XQueryException {
		throw new XQueryException("QgmSetOp [setSortingSpecification] not allowed.");

	}

	@Override
	public String toDotString(String pre, DotTranslationContext context) {
		  String result = "";
		  ArrayList<String> tupleVariableInput = new ArrayList<String>(tupleVariables.size());
		  // Clustering is on only while the inputs render. Each input's resulting root id is
		  // recorded so that the tuple variable at the same index can draw its edge to it.
		  context.setClustering(true);
		  for(QgmTupleVariable tupVar : tupleVariables){
			  result += tupVar.getInput().toDotString(pre, context) + "\n";
			  tupleVariableInput.add(context.getCurrentRootId());
		  }
		  context.setClustering(false);

		  result += pre + "subgraph " + context.getNewClusterId() + "\n";
		  result += pre + "{\n";

		  result += pre + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
		  result += pre + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";

		  String childIndent = pre + "  ";
		  // An operator with id 7 and ids shown gets the suffix " (7)", so a union is labelled
		  // "UNION (7)"; with ids suppressed the suffix is a single space.
		  String id = (DotHelper.getDotSupressIDs()) ? " " : " (" + this.id + ")";
		  result += childIndent + "label=\"" + getModeAsString().toUpperCase() + id + "\";\n";
		  result += childIndent + "bgcolor=" + DotColorManager.getColor(this) + "\n";
		  // push cluster name
		  String thisClusterId = context.getCurrentClusterId();
		  ArrayList<String> tupVarNames = new ArrayList<String>(tupleVariables.size());
		  for(int i = 0; i < tupleVariables.size(); i++){
			  QgmTupleVariable tupVar = tupleVariables.get(i);
			  // Passes the root id recorded for input i, which pairs each tuple variable with its
			  // own input.
			  result += tupVar.toDotString(childIndent, context, tupleVariableInput.get(i));
			  tupVarNames.add(context.getCurrentRootId());
		  }
		  // Rang Anordnung
		  if(tupleVariables != null && tupleVariables.size() > 0){
			  // Groups the tuple-variable nodes with rank=same so Graphviz draws the branches side
			  // by side; this is skipped when there are no tuple variables.
			  result += childIndent + "{\n" + childIndent + "  rank=same;\n";
			  for(String childNodeId : tupVarNames){
				  result += childIndent + "  " + childNodeId + ";\n";
			  }
			  result += childIndent + "}\n";
		  }

		  String rootCompound = null;
		  // The test always succeeds, so the root becomes the last rendered node with lhead set to
		  // this cluster. An edge aimed at it then ends at the cluster border.
		  if(rootCompound == null)
			  rootCompound = context.getCurrentRootId() + " [lhead=" + thisClusterId + "]";

		  // jetzt sollte auf jedenfall die id des obersten jetzigen knotens vorhanden sein
		  // => bevor verlassen wird muss diese hinterlegt werden
		  // => erst nach unten weiter
		  result += pre + "}";
		  // Set after rendering so the caller's next getCurrentRootId returns this operator's
		  // compound entry point.
		  context.setCurrentRootId(rootCompound);
		  return result;
	}

	/**
	 * Gibt diesen Operator als XML-String zurueck. Diese Methode sollte nur innerhalb von QgmBox.toXmlString()
	 * aufgerufen werden und als indent, den String verwenden, der auch dort verwendet wurde.
	 * @param indentation String mit dem alle im XML eingerueckt geschrieben wird
	 * @return this als XML-String
	 */
	@Override
	public String toXmlString(String indentation) {
		String result = indentation + "<" + getModeAsString() + ">\n";
		String childIndentation = indentation + "  ";

		// Each tuple variable renders one indentation level deeper inside the mode element, for
		// example <union> ... </union>.
		if(tupleVariables.size() > 0){
			for (QgmTupleVariable variable : this.tupleVariables) {
				result += variable.toXmlString(childIndentation);
			}
		}

		result += indentation + "</" + getModeAsString() + ">";
		return result;
	}

	/**
	 * Gibt den Modus der Set-Operation als String zurueck. Betrachtet dabei nur das Attribut
	 * setMode. Wenn setMode null ist, wird null zurueckgegeben.
	 * @return Modus des Set-Operators als String
	 */
	private String getModeAsString(){
		// Returns null when no mode is set, and the keywords union, intersect and except for the
		// three modes.
		if(this.setMode == null)
			return null;
		else{
			if(this.setMode == SetMode.UNION)
				return "union";
			if(this.setMode == SetMode.INTERSECTION)
				return "intersect";
			if(this.setMode == SetMode.DIFFERENCE)
				return "except";
		}
		return "";
	}
	/* (non-Javadoc)
	 * @see xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator#getSignature()
	 */
	@Override
	public StringBuilder getSignature() throws XQueryException {
		// Computed once from the superclass signature plus "U" and then reused. The same
		// StringBuilder is returned on every call, so appending to the result changes the cached
		// value.
		if(signature != null)
			return signature;
		signature = super.getSignature();
		signature.append("U");
		return signature;
	}

	public SetMode getSetMode() {
		return this.setMode;
	}

	public enum SetMode {
		UNION, INTERSECTION, DIFFERENCE
	}
}
