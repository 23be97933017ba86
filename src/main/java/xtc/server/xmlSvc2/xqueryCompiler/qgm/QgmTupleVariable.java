package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;
import java.util.Iterator;

import xtc.server.util.Config;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSelectOp;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * The base class of all quantified variables
 */
public class QgmTupleVariable implements QgmVertex {

	/** Constants used to indicate the quantifier of a tuple variable */
	public enum Quantifier {
		/**
		 * Single-letter forms for signatures and dot labels are given by
		 * getAbbrevQuantifierAsString.
		 */
		FOR, LET, FOR_ALL, EXISTS, ORDER_BY
	}

	/** The id */
	protected int id;

	/** The variable name */
	protected String name;

	/** The child */
	protected QgmOperator input;

	/** The parent */
	// contained by the housing operator
	protected QgmOperator housingOperator;

	/** The quantifier */
	protected Quantifier quantifier;

	/** Outer depend on, null if not outer */
	protected ArrayList<Integer> outer;
	
	/** isOuter can be forced off, if no other source operator depends on this TupleVariable */
	protected boolean forceNotOuter;
	
	/**
	 * In this class the flag only affects the dot fill colour, and only when the housing operator
	 * is a QgmSelectOp.
	 */
	protected boolean isDependent;

	/**
	 * Created lazily; null means no correlated operators. The getters return a fresh empty list in
	 * that case.
	 */
	protected ArrayList<QgmOperator> correlatedOperators;

	/** Indicates if this instance is to be traversed again */
	protected boolean retraverse = false;

	/** Cached signature */
	protected StringBuilder signature;

	/** Fontname */
	private String fontName;
	private static final String FONT_NAME = "xtc.server.xmlSvc.queryOptimizer.fontName";

	/**
	 * To enable production of a clone
	 */
	protected QgmTupleVariable(int id) throws XQueryException {
		this.id = id;
	}

	/**
	 * To enable cloning
	 * 
	 * @param tupVar
	 * @throws XQueryException
	 */
	protected QgmTupleVariable(QgmTupleVariable tupVar) throws XQueryException {
		// The name is set to the literal text "null", not copied. The outer list is shared with
		// the source. The correlated list is also shared when the source has one; otherwise this
		// copy gets a new empty list. The input is shared but not re-parented.
		this.id = tupVar.getId();
		this.name = "null";
		this.housingOperator = tupVar.getHousingOperator();
		this.input = tupVar.getInput();
		this.quantifier = tupVar.getQuantifier();
		this.outer = tupVar.getOuter();
		this.forceNotOuter = tupVar.isForceNotOuter();
		this.correlatedOperators = tupVar.getAllCorrelatedOperators();
	}

	/**
	 * COnstructor.
	 * 
	 * @param id
	 *            Iden
	 * @param name
	 *            Name
	 * @param housingOperator
	 *            Housing operator
	 * @param input
	 *            Input
	 * @param quantifier
	 *            QUantifier
	 */
	public QgmTupleVariable(int id, String name,
			QgmOperator housingOperator, QgmOperator input,
			Quantifier quantifier) throws XQueryException {
		// input must not be null here, because it is dereferenced to become its parent and
		// containing variable.
		this.id = id;
		this.name = name;
		this.housingOperator = housingOperator;

		this.input = input;
		this.quantifier = quantifier;

		this.outer = null;
		this.forceNotOuter = false;
		
		// this QgmTupleVariable becomes the input's parent
		input.setContainingTupleVariable(this);
		input.setParent(this);
	}

	/**
	 * COnstructor.
	 * 
	 * @param id
	 *            Iden
	 * @param name
	 *            Name
	 * @param input
	 *            Input
	 * @param quantifier
	 *            QUantifier
	 */
	public QgmTupleVariable(int id, String name, QgmOperator input,
			Quantifier quantifier) throws XQueryException {
		// Unlike the other constructor, input may be null, and the housing operator stays null
		// until setParent.
		this.id = id;
		this.name = name;
		this.input = input;
		this.quantifier = quantifier;

		this.outer = null;
		this.forceNotOuter = false;
		
		if (input != null) {
			// this QgmTupleVariable becomes the input's parent
			input.setContainingTupleVariable(this);
			input.setParent(this);
		}
	}

	/**
	 * Implements cloning.
	 * 
	 * @see Matchable#clone(CloningContext,
	 *      boolean)
	 */
	public Matchable clone(CloningContext context, boolean shallow)
			throws XQueryException {

		// The context keeps one clone per id, so a variable reached several times is cloned only
		// once.
		if (context.containsTupleVariable(this.id)) {
			return context.getTupleVariable(this.id);
		}

		QgmTupleVariable tupVar = null;

		// A shallow clone is this instance itself, still registered in the context.
		if (shallow) {
			tupVar = this;
		} else {
			QgmOperator inputClone = null;
			if (this.input != null) {
				inputClone = (QgmOperator) input.clone(context, shallow);
			}
			tupVar = new QgmTupleVariable(this.id, this.name, inputClone,
					this.quantifier);
		}

		// put clone in the context
		context.putTupleVariable(tupVar);

		// clone all other relevant attributes if they are not qgm vertices
		tupVar.outer = this.outer;

		return tupVar;
	}
	
	public void signalModification() {
		signature = null;
	}

	/**
	 * Set the quantifier of the tuple variable.
	 * 
	 * @param quantifier
	 *            Quantifier
	 */
	public void setQuantifier(Quantifier quantifier) throws XQueryException {
																
		// The signature is dropped only when the quantifier really changes. The housing operator
		// is reorganized in every case and must be set.
		if (quantifier != this.quantifier) {
			// signature becomes invalid
			signalModification();
		}
		
		this.quantifier = quantifier;
		housingOperator.reorganizeTupleVariables();
	}

	/**
	 * Returns true if a source operator is set.
	 * 
	 * @return True if a source operator is set
	 */
	public boolean isDefined() {
		if (input != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the position of the corresponding data vector in the result of a
	 * XQExec execution.
	 * 
	 * @return The position of the corresponding data vector in the result of a
	 *         XQExec execution
	 */
	public int getInputOperatorPosition() throws XQueryException {
		// Gives -1 if the housing operator does not list this variable. The signature embeds this
		// position, so reordering changes it.
		return housingOperator.getTupleVariables().indexOf(this);
	}

	/**
	 * Returns the position required by XTC accessor methods in order to access
	 * this tuple variable.
	 * 
	 * @return Tuple acces osition required by XTC
	 */
	public int getTupleAccessPosition() throws XQueryException {
		// Sums the widths of the variables before this one. A reference input or an input without
		// projection counts 1, and any other input counts its tuple size. For example, a reference
		// followed by an operator of tuple size 3 puts the next variable at 4. If this variable is
		// absent, the total width is returned.
		ArrayList<QgmTupleVariable> tupVars = this.housingOperator
				.getTupleVariables();
		int result = 0;
		QgmTupleVariable tupVar;
		for (Iterator<QgmTupleVariable> iter = tupVars.iterator(); iter
				.hasNext();) {
			tupVar = iter.next();

			if (tupVar == this) {
				return result;
			}

			// if input is an identity reference
			if (tupVar.getInput() instanceof QgmTupleVariableRef) {
				result++;
				continue;
			}

			// input is an operator, but does it produce one?
			QgmProjectionSpecification projSpec = tupVar.getInput()
					.getProjectionSpecification();
			if (projSpec == null) {
				result++;
				continue;
			}

			// input operator produces a result
			result += projSpec.getTupleSize(true);
		}
		return result;
	}

	/**
	 * Sets the retraverse flag which indicates that graph nodes have been
	 * modified and should be traversed by the pattern engine again.
	 * 
	 * @param retraverse
	 *            True or false boolean flag
	 */
	public void setRetraverse(boolean retraverse) {
		this.retraverse = retraverse;
	}

	/**
	 * Returns true if the retraverse flag is set.
	 * 
	 * @return True if the retraverse flag is set
	 */
	public boolean getRetraverse() {
		return retraverse;
	}

	/**
	 * Removes the tuple variable from its current operator.
	 */
	public void detach() throws XQueryException {
		housingOperator.removeTupleVar(this);
	}

	/**
	 * Adds an operator that the tuple variable is correlated with and then this operator
	 * depends on this tuple variable.
	 * Does check for duplicates.
	 * 
	 * @param operator
	 *            Operator
	 * @throws XQueryException
	 */
	public void addCorrelatedOperator(QgmOperator operator)
			throws XQueryException {
		if (correlatedOperators == null) {
			// lazy construction
			correlatedOperators = new ArrayList<QgmOperator>();
		}

		// Duplicates are detected with equals().
		if (correlatedOperators.contains(operator)) {
			// already added
			return;
		}

		correlatedOperators.add(operator);
	}

	/**
	 * Returns the list of operators dependent on this tuple variable excluding
	 * the internal references.
	 * Returned ArrayList contains only references that are correlated to 
	 * this tuple variable but are not in housing operator. 
	 * 
	 * @return List of external dependent operators
	 */
	public ArrayList<QgmOperator> getCorrelatedOperators() throws XQueryException {
		// External means the operator's parent is a tuple variable. The result is a new list, so
		// changing it does not affect this variable.
		if (correlatedOperators == null) {
			return new ArrayList<QgmOperator>(0);
		}

		ArrayList<QgmOperator> result = 
			new ArrayList<QgmOperator>(correlatedOperators.size());
				
		for (QgmOperator operator : correlatedOperators) {	
			if (operator.getParent() instanceof QgmTupleVariable) {
				result.add(operator);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the list of local references to this tuple variable.
	 * 
	 * @return List of local references to this tuple variable
	 */
	public ArrayList<QgmTupleVariableRef> getLocalReferences() throws XQueryException {
		// Every correlated operator whose parent is not a tuple variable must be a
		// QgmTupleVariableRef; any other kind throws.
		if (correlatedOperators == null) {
			return new ArrayList<QgmTupleVariableRef>(0);
		}

		ArrayList<QgmTupleVariableRef> result = 
			new ArrayList<QgmTupleVariableRef>(correlatedOperators.size());
		
		for (QgmOperator operator : correlatedOperators) {	
			if (!(operator.getParent() instanceof QgmTupleVariable)) {
				// is internal
				if (operator instanceof QgmTupleVariableRef) {
					result.add((QgmTupleVariableRef)operator);
				}
				else {
					throw new XQueryException("QgmTupleVariable [getLocalReferences] " +
							"found non-external and non-internal correlated operator\n " +
							operator.toXmlString(""));
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns the list of operators dependent on this tuple variable
	 * as it is.
	 * 
	 * @return List of dependent operators
	 */
	public ArrayList<QgmOperator> getAllCorrelatedOperators() throws XQueryException {
		// Returns the live list when one exists. When none exists, the returned empty list is not
		// stored, so adding to it has no effect here.
		if (correlatedOperators == null) {
			return new ArrayList<QgmOperator>(0);
		}

		return correlatedOperators;		
	}

	/**
	 * Removes the association of a dependent operator to this tuple variable.
	 * This operator must be
	 * an explicit operator which has an input that is a QgmTupleVariableRef and
	 * which is dependent on the tuple variable that this reference points to.
	 * 
	 * @param operator
	 *            Dependent operator
	 */
	public void removeCorrelatedOperator(QgmOperator operator) {
		// Removes one occurrence, matched by equals(). Nothing happens when absent.
		if (correlatedOperators != null && correlatedOperators.contains(operator)) {
			correlatedOperators.remove(operator);
		}
	}

	/**
	 * Sets the iden.
	 * 
	 * @param id
	 *            New iden
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the iden.
	 * 
	 * @return Iden
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Returns the source operator.
	 * 
	 * @return Source operator
	 */
	public QgmOperator getInput() {
		return input;
	}

	/**
	 * Sets the source operator providing result for this tuple variable.
	 * 
	 * @param input
	 *            New source operator providing result for this tuple variable
	 */
	public void setInput(QgmOperator input) throws XQueryException {
		// The input can be set only once; a second call throws.
		if (isDefined()) {
			throw new XQueryException(
					"QgmTupleVariable [setInput] already set.");
		}

		this.input = input;

		input.setParent(this);
		input.setContainingTupleVariable(this);
	}

	/**
	 * Returns the QgmOperator containing this tuple variable.
	 * 
	 * @return QgmOperator containing this tuple variable
	 */
	public QgmOperator getHousingOperator() {
		return this.housingOperator;
	}

	/**
	 * Return the quantifier.
	 * 
	 * @return Quantifier
	 */
	public Quantifier getQuantifier() {
		return quantifier;
	}

	/**
	 * Returns true if this tuple variable has a selection quantifier.
	 * 
	 * @return True if this variable has a selection quantifier
	 */
	public boolean isFor() {
		// A null quantifier makes this and the other quantifier tests return false.
		if (quantifier != null) {
			if (quantifier == Quantifier.FOR) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true if this tuple variable has an unboxing quantifier.
	 * 
	 * @return True if this variable has an unboxing quantifier
	 */
	public boolean isLet() {
		if (quantifier != null) {
			if (quantifier == Quantifier.LET) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true if this tuple variable has a \all acoss quantifier.
	 * 
	 * @return True if this variable has a \all acoss quantifier
	 */
	public boolean isForAll() {
		if (quantifier != null) {
			if (quantifier == Quantifier.FOR_ALL) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true if this tuple variable has a \exists acoss-quantifier.
	 * 
	 * @return True if this variable has a \exists acoss-quantifier
	 */
	public boolean isExists() {
		if (quantifier != null) {
			if (quantifier == Quantifier.EXISTS) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true if this tuple variable has a orderby-quantifier.
	 * 
	 * @return True if this variable has a orderby-quantifier
	 */
	public boolean isOrderBy() {
		if (quantifier != null) {
			if (quantifier == Quantifier.ORDER_BY) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * @see Matchable#getChildren()
	 */
	public ArrayList<Matchable> getChildren() throws XQueryException {
		ArrayList<Matchable> result = new ArrayList<Matchable>(1);

		if (input != null) {
			// the input may not be set yet
			result.add(input);
		}

		return result;
	}

	/**
	 * @see Matchable#getParent()
	 */
	public Matchable getParent() throws XQueryException {
		return housingOperator;
	}

	/**
	 * @see Matchable#setParent(Matchable)
	 */
	public void setParent(Matchable parent) {
		// The parent must be a QgmOperator, or the cast fails.
		housingOperator = (QgmOperator) parent;
	}

	/**
	 * @see Matchable#replaceChild(Matchable,
	 *      Matchable)
	 */
	public void replaceChild(Matchable oldChild, Matchable newChild)
			throws XQueryException {

		// The new child also becomes the input's containing variable, matching what the
		// constructors do.
		if ((input != null) && (oldChild.equals(input))) {
			// replace node with a new value
			newChild.setParent(this);
			input = (QgmOperator) newChild;
			input.setContainingTupleVariable(this);
		}
	}

	/**
	 * @see QgmVertex#toXmlString(String)
	 */
	public String toXmlString(String indentation) {

		String result = null;

		// The quantifier must be set, since toString() is called on it.
		result = indentation + "<qgmTupleVariable id=\"" + id
				+ "\" name=\"$" + name + "\" quantifier=\""
				+ quantifier.toString() + "\">\n";

		if (input != null) {
			// tuple variable may not be set yet
			result += input
					.toXmlString(indentation + "  ")
					+ "\n";
		} else {
			result += indentation + "  <!-- input is not set -->\n";
		}

		result += indentation + "</qgmTupleVariable>\n";

		return result;
	}

	/**
	 * @see QgmVertex#getSignature()
	 */
	public StringBuilder getSignature() throws XQueryException {
		if (signature != null) {
			// signature is still valid
			return signature;
		}

		// produce new signature
		signature = new StringBuilder();

		// Layout is "B", then the position in the housing operator, then the quantifier letter,
		// then the input signature. For example, position 2, FOR and input signature S give
		// "B2FS".
		signature.append("B");
		signature.append(getInputOperatorPosition());
		signature.append(getAbbrevQuantifierAsString(this.quantifier));

		if (input != null) {
			signature.append(input.getSignature());
		} else {
			// just a tuple variable
			System.out
					.println("QgmTupleVariable [getSignature] ### WARNING: input is null");
		}

		return signature;
	}

	/**
	 * Formats this tuple variable as a dot node with an edge to the given
	 * input node.
	 */
	public String toDotString(String indent, DotTranslationContext context,
			String inputNodeName) {
		fontName = Config.getString(FONT_NAME);
		String nodeName = "tupvar" + this.id;

		// Leaves this node as the current root so the caller can link to it.
		context.setCurrentRootId(nodeName);

		String color = DotColorManager.getColor(this, 1);
		// override color if dependent
		QgmOperator housingOperator = this.getHousingOperator();
		if (isDependent && housingOperator instanceof QgmSelectOp) {
			color = DotColorManager.getColor(this, 2);
		}
		String shape = "circle";
		// Any non-null outer list, even an empty one, draws a double circle.
		if (this.getOuter() != null) {
			// use double circle for outer tuple variables
			shape = "doublecircle";
		}

		String result = indent + nodeName + " [fontname=\"" + fontName + "\",width=0.2,height=0.2,style=filled,"
				+ "fontcolor=black,fillcolor=\"" + color + "\",shape=" + shape
				+ ",label=\"" + getAbbrevQuantifierAsString(this.quantifier)
				+ ":" + this.id + "\"];\n";

		result += indent + nodeName + " -> " + inputNodeName + "\n";

		return result;
	}

	private String getAbbrevQuantifierAsString(Quantifier quantifier) {
		if (quantifier == Quantifier.EXISTS) {
			return "E";
		} else if (quantifier == Quantifier.FOR) {
			return "F";
		} else if (quantifier == Quantifier.FOR_ALL) {
			return "A";
		} else if (quantifier == Quantifier.LET) {
			return "L";
		} else if (quantifier == Quantifier.ORDER_BY) {
			return "B";
		}
		// A null quantifier yields an empty abbreviation.
		return "";
	}

	/**
	 * @see Matchable#isEqual(Matchable)
	 */
	public boolean isEqual(Matchable matchable) throws XQueryException {
		// The class extends Object directly, so this is reference identity.
		return super.equals(matchable);
	}

	/**
	 * Returns true if tuple variable is depending on other tuple variables.
	 * 
	 * @return True if tuple variable is outer
	 */
	public boolean isOuter() {
		// Outer is decided only by the list being non-null; an empty list still counts.
		if (outer != null) {
			// thanks to flag, only outer tuple variables can
			// have a valid outer, if at all
			return true;
		}
		// by default
		return false;
	}

	/**
	 * Would like to set this attribute so it triggers a dependence analysis. At
	 * present, no dependence analysis is implemented. Thus it is simulated by
	 * setting the outer-list to something valid. Please set this attribute only
	 * true if any referenced tuple variable is outer.
	 */
	public void setOuter(boolean outer) {
		if (!forceNotOuter) {
			this.outer = new ArrayList<Integer>();
		}
	}
	
	/**
	 * isOuter can be forced off, if no other source operator depends on this TupleVariable.
	 * @return True if isOuter is forced off
	 */
	public boolean isForceNotOuter() {
		return this.forceNotOuter;
	}
	
	/**
	 * isOuter can be forced off, if no other source operator depends on this TupleVariable.
	 */
	public void setForceNotOuter(boolean forceNotOuter) {
		// This only blocks later setOuter and addOuter calls. An outer list that already exists
		// stays.
		this.forceNotOuter = forceNotOuter;
	}

	/**
	 * Print only the ID.
	 * 
	 * @return String representation
	 */
	public String toString() {
		return String.valueOf(id);
	}

	public boolean isDependent() {
		return this.isDependent;
	}

	public void setDependent(boolean isDependent) {
		this.isDependent = isDependent;
	}

	/**
	 * Return the list of tuple variables that this tuple variable depends on,
	 * or null if not outer.
	 */
	public ArrayList<Integer> getOuter() {
		return outer;
	}

	/**
	 * Add a tuple variable to the outer list.
	 * 
	 * @param outer
	 */
	public void addOuter(int outer) {
		// Ids are appended without a duplicate check.
		if (!forceNotOuter) {
			// only add outer, if forceNotOuter is not set
			if (this.outer == null) {
				// list is empty
				this.outer = new ArrayList<Integer>();
			}
			this.outer.add(outer);
		}
	}
	
	/**
	 * Overwrite field correlatedOperators
	 * @param correlatedOps
	 */
	public void setCorrelatedOperators(ArrayList<QgmOperator> correlatedOps) {
		// The list is stored as given, not copied.
		correlatedOperators = correlatedOps;
	}

	/**
	 * @see Matchable#accept(MatchableVisitor)
	 */
	public void accept(MatchableVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

}
