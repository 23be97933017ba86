package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalSplitOperator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Operator whose result can be referenced by several tuple variables. parents[i] and
 * containingTupleVariables[i] refer to the same tuple variable. Each print format emits it in full
 * only once until initPrinting resets it.
 */
public class QgmSplitOp extends AbstractQgmOperator {

	private boolean xmlPrinted = false;
	private boolean dotPrinted = false;
	private String rootCompound = null;
	// Modus des Split-Operators, um festzustellen, ob Mergen zu PAL:AND oder
	// PAL:OR uebersetzt werden muss.
	private SplitMode splitMode;
	// Parents des Split-Operators, von denen er jeweils eine Referenz (ueber
	// containingTupleVariables) darueber erhaelt, dass sie
	// zu der Source/den Sources des Split-Operators gehoeren
	private ArrayList<Matchable> parents;
	// (Tuple-)variablen die Referenzen auf den Split-Operator enthalten
	// (ausgehende Kanten). Nur das Objekt auf das containingTupleVariables[i]
	// referenziert, referenziert auch parents[i].
	private ArrayList<QgmTupleVariable> containingTupleVariables;
	// Dauerhaft mit gespeichert, weil weiterhin diese Eigenschaften
	// beibehalten werden muessen, wenn es der SPlitOp bei den Schliessenden
	// Merges nicht mehr gibt
	private QgmOperator closingMergeOperator;

	// Muss dauerhaft gespeichert werden, weil zu bestimmten Zeitpunkten
	// geschaut werden muss, ob ein Split Operator von PatternRuleEngine schon
	// uebersetzt wurde. Dann kann Relation zwischen SplitOperator und PalSplitOperator
	// weiterhin hergestellt werden
	private PalSplitOperator splitOp;
	@Override
	public boolean wasTransformed(){
		// True once a PAL split operator has been attached with setSplitOp.
		if(splitOp != null)
			return true;
		return false;
	}
	public QgmSplitOp(QgmTranslationContext context, SplitMode splitMode){
		super(context);
		type = "split";
		parents = new ArrayList<Matchable>();
		containingTupleVariables = new ArrayList<QgmTupleVariable>();
		this.splitMode = splitMode;
	}
	/**
	 * Call before each XML or dot print pass; otherwise a split printed earlier is emitted only as
	 * a reference.
	 */
	public void initPrinting(){
		this.xmlPrinted = false;
		this.dotPrinted = false;
		this.rootCompound = null;
	}
	@Override
	public void setCorrelatedInput(QgmTupleVariable correlatedInput) throws XQueryException {
		throw new XQueryException("QgmSplitOp [setCorrelatedInput] not allowed.");
	}
	@Override
	public void setPredicate(QgmOperator predicate) throws XQueryException {
		throw new XQueryException("QgmSplitOp [setPredicate] not allowed");
	}
	@Override
	public void setSortingSpecification(QgmSortingSpecification sortingSpec) throws XQueryException {
		throw new XQueryException("QgmSplitOp [setSortingSpecification] not allowed.");
	}
	@Override
	public QgmProjectionSpecification createAndGetProjectionSpecification() throws XQueryException {
		// The projection comes from the first input, so at least one tuple variable is needed.
		return this.tupleVariables.get(0).getInput().createAndGetProjectionSpecification();
	}
	@Override
	public QgmProjectionSpecification getProjectionSpecification() throws XQueryException {
		return this.tupleVariables.get(0).getInput().getProjectionSpecification();
	}
	@Override
	public QgmTupleVariable getContainingTupleVariable() {
		// With several containing tuple variables, only the first is returned; null when there are
		// none.
		if (containingTupleVariables.size() == 0)
			return null;
		return containingTupleVariables.get(0);
	}

	/**
	 * <p>
	 * Es soll keine Famile vom gleichen Operator mehr auftreten. Alle
	 * ForeachOperatoren besitzen ihren Split-Operator als Eingabe. Dies ist
	 * immer nur eine Tuple-Variable. Allerdings bleibt die Moeglichkeit der
	 * Eingabe von mehreren Tuple-Variablen vorhanden, da die Generierung von
	 * einem SplitOperator und beliebigen anzahl von Merge-Operatoren fuer einen
	 * Zweig vorgesorgt werden soll. so faellt die Entscheidung dann leichter.
	 * Bei der Implementierung soll gelten, dass dieser Split-Operator
	 * vorhanden sein muss, Merge und Foreach folgen darauf, mehr nicht. Wenn noetig
	 * soll PAL:AND/PAL:OR als Zwischenglied dazugehoren
	 * </p>
	 *
	 * @param containingTupVar
	 *            Tuplevariable in der 'this' detached werden soll
	 * @param retainCorrelatedOperator
	 *            wenn false, wird this beim korrelierten Input abgemeldet
	 * @throws XQueryException
	 *             Wenn ein Fehler auftritt
	 */
	@Override
	public void detachFrom(QgmTupleVariable containingTupVar, boolean retainCorrelatedOperator) throws XQueryException {
		// Modification is signalled and the correlated input is deregistered before the membership
		// check, so both happen even when the exception is thrown.
		signalModification();
		if (this.correlatedInput != null && retainCorrelatedOperator == false) {
			this.correlatedInput.removeCorrelatedOperator(this);
		}

		// The tuple variable must be registered both as a containing variable and as a parent.
		// Removing it from only one list would break the index pairing of the two lists.
		if (this.containingTupleVariables.contains(containingTupVar)
				&& this.parents.contains(containingTupVar)) {
			this.containingTupleVariables.remove(containingTupVar);
			this.parents.remove(containingTupVar);
		} else {
			throw new XQueryException("QgmSplitOp [detachFrom] not contained in"
					+ " tuple variable " + containingTupVar.getId());
		}
	}

	/**
	 * @param index
	 *            Index der Tupelvariablen
	 * @return die Tupelvariable an der Stelle index
	 * @throws XQueryException
	 */
	public QgmTupleVariable getContainingTupleVariable(int index) throws XQueryException {
		return containingTupleVariables.get(index);
	}

	/**
	 * Returns the live list; changes to it change this operator.
	 */
	public ArrayList<QgmTupleVariable> getContainingTupleVariables() {
		return this.containingTupleVariables;
	}

	@Override
	public Matchable getParent() throws XQueryException {
		if (this.parents.size() == 0) {
			return null;
		}
		return this.parents.get(0);
	}

	@Override
	public void setContainingTupleVariable(QgmTupleVariable containingTupleVariable) throws XQueryException {
		// Registering a variable that is already present has no effect.
		if (containingTupleVariables.contains(containingTupleVariable) == false)
			this.containingTupleVariables.add(containingTupleVariable);
	}

	@Override
	public void setParent(Matchable parent) {
		if (this.parents.contains(parent) == false)
			this.parents.add(parent);
	}

	@Override
	public void setProjectionSpecification(QgmProjectionSpecification projectionSpec) throws XQueryException {
		throw new XQueryException("QgmSplitOp [setProjectionSpecification] not allowed.");
	}

	/**
	 * Ausgabe ergibt sich z.B. zu: <splitOp id="2"/>
	 * Verwendung von Split nur, wenn nicht schon in oberem Aufruf
	 * durchgereicht. Das wird ueber eine Membervariable geloest,
	 * weil in QgmBox wieder eine Art Zeiger aufgerufen wird,
	 * wird dann dieser Split-Operator ausgegeben. So muss man den Overhead
	 * in den Operatoren selbst nicht tragen sondern nur hier im Split
	 */
	@Override
	public String toXmlString(String indentation) {
		// Later calls print only a reference, e.g. <splitOp id="2"/>, so a split shared by several
		// tuple variables appears in full once per pass. The reference uses the tag splitOp, while
		// the full element uses type, "split".
		if(xmlPrinted)
			return indentation + "<splitOp id=\"" + id + "\"/>";
		String result = indentation + "<" + type + " mode=\"" + getModeAsString() + "\" id=\"" + this.id + "\">\n";
		String childIndentation = indentation + "  ";
		for (QgmTupleVariable variable : tupleVariables)
			result += variable.toXmlString(childIndentation);
		xmlPrinted = true;
		result += indentation + "</" + type + ">";
		return result;
	}
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		// Returns a new list, so adding or removing entries does not affect tupleVariables.
		if(this.tupleVariables == null)
			return new ArrayList<Matchable>();
		ArrayList<Matchable> result = new ArrayList<Matchable>();
		for(QgmTupleVariable var : tupleVariables)
			result.add(var);
		return result;
	}
	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		// newChild gets this as parent even when oldChild is not found. It must be a
		// QgmTupleVariable when oldChild is present, or the cast throws.
		newChild.setParent(this);
		if(this.tupleVariables != null){
			if(tupleVariables.contains(oldChild)){
				int index = tupleVariables.indexOf(oldChild);
				tupleVariables.set(index,(QgmTupleVariable) newChild);
			}
		}
	}
	/**
	 * Beim Ausdrucken eines QgmSplitOp's sind einige Besonderheiten zu beachten.
	 * Zum einen ist der Ausdruck des QgmSplitOp recht kurz, weil es auch beim QgmMergeOp
	 * eine kurze Anweisung hierzu gibt. Das bedeutet erst, wenn die Box zu der
	 * der Split-Operator gehoert angesprochen wird erfolgt zunaecht die Positionierung
	 * des Merge-Operators (inkl. Gesamtergebnis). Erst wenn der Merge-Operator die
	 * Positionierung des Split-Operators ausgibt, ist dieser auch geeignet positioniert.
	 * Diese kurze Anweisung zum positionieren muss bei allen Merge-Operatoren gemacht
	 * werden
	 * Beim duplizieren ist zu pruefen, ob schon einmal angesprochen wurde,
	 * dann keine Duplikate, sondern nur verbindung zum alten (mit id)
	 */
	@Override
	public String toDotString(String indent, DotTranslationContext context) {
		// Methode wurde schon aufgerufen
		if(dotPrinted){
			// Already drawn, so nothing is emitted. The stored root is restored so the caller
			// links its edge to the existing cluster instead of drawing a duplicate.
			context.setCurrentRootId(rootCompound);
			return "";
		}
		dotPrinted = true;
		String result = "";
		ArrayList<String> tupleVariableInput = new ArrayList<String>(tupleVariables.size());
		// Inputs are rendered before this cluster opens, so their root ids are known when the
		// tuple variable edges are drawn.
		context.setClustering(true);
		for(QgmTupleVariable tupVar : tupleVariables){
			 result += tupVar.getInput().toDotString(indent, context) + "\n";
			 tupleVariableInput.add(context.getCurrentRootId());
		  }
		  context.setClustering(false);

		  result += indent + "subgraph " + context.getNewClusterId() + "\n";
		  result += indent + "{\n";

		  result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
		  result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";

		  String childIndent = indent + "  ";
		  String id = (DotHelper.getDotSupressIDs()) ? " " : " (" + this.id + ")";
		  result += childIndent + "label=\"" + this.type.toUpperCase() + "_" + getModeAsString().toUpperCase() + id + "\";\n";
		  result += childIndent + "bgcolor=" + DotColorManager.getColor(this) + ";\n";
		  // push cluster name
		  String thisClusterId = context.getCurrentClusterId();
		  // The cluster id was read before the children are rendered, so the default lhead names
		  // this cluster.
		  ArrayList<String> tupVarNames = new ArrayList<String>(tupleVariables.size());
		  for(int i = 0; i < tupleVariables.size(); i++){
			  QgmTupleVariable tupVar = tupleVariables.get(i);
			  result += tupVar.toDotString(childIndent, context, tupleVariableInput.get(i));
			  tupVarNames.add(context.getCurrentRootId());
		  }
		  // Rang Anordnung
		  if(tupleVariables != null && tupleVariables.size() > 0){
			  result += childIndent + "{\n" + childIndent + "  rank=same;\n";
			  for(String childNodeId : tupVarNames){
				  result += childIndent + "  " + childNodeId + ";\n";
			  }
			  result += childIndent + "}\n";
		  }

		  rootCompound = null;
		  // With a projection, its node becomes the link target, clipped at whatever cluster is
		  // current after rendering it. Otherwise the last root is used, clipped at this cluster.
		  if(projectionSpec != null){
			  result += projectionSpec.toDotString(childIndent, context) + "\n";
			  rootCompound = context.getCurrentRootId() + " [lhead=" + context.getCurrentClusterId() + "]";
		  }

		  if(rootCompound == null)
			  rootCompound = context.getCurrentRootId() + " [lhead=" + thisClusterId + "]";

		  // jetzt sollte auf jedenfall die id des obersten jetzigen knotens vorhanden sein
		  // => bevor verlassen wird muss diese hinterlegt werden
		  // => erst nach unten weiter
		  result += indent + "}";
		  // E.g. root "n7" and cluster "c3" give "n7 [lhead=c3]". It is also kept for repeated
		  // calls.
		  context.setCurrentRootId(rootCompound);
		  return result;
	}

	private String getModeAsString() {
		// A null mode yields the text "null". LET is the only value left for the final return.
		if (this.splitMode == null)
			return "null";
		if (this.splitMode == SplitMode.AND)
			return "and";
		if (this.splitMode == SplitMode.OR)
			return "or";
		if (this.splitMode == SplitMode.PROJ)
			return "proj";
		return "let";
	}

	/* (non-Javadoc)
	 * @see xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator#getSignature()
	 */
	@Override
	public StringBuilder getSignature() {
		return new StringBuilder("TODO");
	}

	public QgmOperator getClosingMergeOperator() {
		return closingMergeOperator;
	}

	public void setClosingMergeOperator(QgmOperator closingMergeOperator) {
		this.closingMergeOperator = closingMergeOperator;
	}

	public enum SplitMode {
		AND, OR, PROJ, LET
	};

	public SplitMode getSplitMode() {
		return this.splitMode;
	}

	/**
	 * @return the splitOp
	 */
	public PalSplitOperator getSplitOp() {
		return splitOp;
	}

	/**
	 * @param splitOp the splitOp to set
	 */
	public void setSplitOp(PalSplitOperator splitOp) {
		this.splitOp = splitOp;
	}

	/**
	 * <p>Vergleicht diesen Split-Operator mit einem anderen, einschliesslich
	 * id, Modus, Parents, enthaltender Tupelvariablen und rootCompound.</p>
	 */
	@Override
	public boolean isEqual(Matchable pattern) throws XQueryException {
		if(pattern instanceof QgmSplitOp == false)
			return false;
		QgmSplitOp other = (QgmSplitOp)pattern;
		boolean isEqual = super.isEqual(pattern);
		isEqual = isEqual && id == other.getId();
		// splitMode must be non-null here.
		isEqual = isEqual && splitMode.equals(other.getSplitMode());
		////////////////// PRUEFUNG DER PARENTS
		// alle parents pruefen
		if(parents.size() != other.getParents().size())
			return false;
		// Parents and containing variables are compared pairwise in list order, so the same
		// entries in another order are unequal.
		for(int i = 0; i < parents.size(); i++){
			Matchable thisParent = parents.get(i);
			if(thisParent.isEqual(other.getParents().get(i)) == false)
				return false;
		}
		///////////////// PRUEFUNG DER CONTAINING TUPPLE VARS
		if(containingTupleVariables.size() != other.getContainingTupleVariables().size())
			return false;
		for(int i = 0; i < containingTupleVariables.size(); i++){
			QgmTupleVariable thisTupVar = containingTupleVariables.get(i);
			if(thisTupVar.isEqual(other.getContainingTupleVariable(i)) == false)
				return false;
		}
		// A null rootCompound makes the result false, so a split compares equal only after it has
		// been rendered or given a root compound.
		isEqual = isEqual && rootCompound != null && rootCompound.equals(other.getRootCompound());
		return isEqual;
	}
	/**
	 * @return the parents
	 */
	public ArrayList<Matchable> getParents() {
		return parents;
	}
	/**
	 * @param parents the parents to set
	 */
	public void setParents(ArrayList<Matchable> parents) {
		// The new list must stay index-paired with containingTupleVariables.
		this.parents = parents;
	}
	/**
	 * @return the XmlPrinted
	 */
	public boolean isXmlPrinted() {
		return xmlPrinted;
	}
	/**
	 * @param xmlPrinted the XmlPrinted to set
	 */
	public void setXmlPrinted(boolean xmlPrinted) {
		this.xmlPrinted = xmlPrinted;
	}
	/**
	 * @return the rootCompound
	 */
	public String getRootCompound() {
		return rootCompound;
	}
	/**
	 * @param rootCompound the rootCompound to set
	 */
	public void setRootCompound(String rootCompound) {
		this.rootCompound = rootCompound;
	}
	public void setSplitMode(SplitMode splitMode) {
		this.splitMode = splitMode;
	}
	public void setContainingTupleVariables(ArrayList<QgmTupleVariable> containingTupleVariables) {
		this.containingTupleVariables = containingTupleVariables;
	}
	/**
	 * @return the id
	 */
	@Override
	public int getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}
	public boolean isDotPrinted() {
		return dotPrinted;
	}
	public void setDotPrinted(boolean printed) {
		this.dotPrinted = printed;
	}
}
