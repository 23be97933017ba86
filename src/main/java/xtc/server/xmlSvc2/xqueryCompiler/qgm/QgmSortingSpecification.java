package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpec;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * A representation of the sorting specification.
 */
public class QgmSortingSpecification implements QgmVertex {

	/** Stable attribute */
	private boolean stable;
	/** Sort expressions */
	private ArrayList<QgmExpression> sortExpressions;
	/** Modifiers */
	private ArrayList<Integer> modifier;

	private Matchable parent;

	private boolean retraverse = false;

	private StringBuilder signature;

	/**
	 * Ids of the tuple variables referenced by the sort expressions. Built on the first
	 * containsTupVar call and cleared by signalModification so that it is rebuilt.
	 */
	private ArrayList<Integer> containedTupleVariableRefs;

	/**
	 * Constructor.
	 * 
	 * @param stable
	 *            Stable or not
	 * @param input
	 *            Input
	 * @param modifier
	 *            Modifier
	 */
	public QgmSortingSpecification(boolean stable,
																 ArrayList<QgmExpression> input,
																 ArrayList<Integer> modifier) {
		// The given list is kept as is, not copied. Entry i of input pairs with entry i of
		// modifier, and the printing and signature code reads modifier.get(i) for every
		// expression, so both lists must have the same length.
		this.stable = stable;
		this.sortExpressions = input;
		for (QgmExpression expr : input) {
			expr.setParent(this);
		}
		this.modifier = modifier;
	}

	/**
	 * Returns true if sorting is defined to make use of stable sorting
	 * 
	 * @return True if sorting is defined to make use of stable sorting
	 */
	public boolean isStable() {
		return this.stable;
	}

	/**
	 * Returns an ArrayList containing the modifiers of this sorting
	 * specification.
	 * 
	 * @return ArrayList containing the modifiers of this sorting specification
	 */
	public ArrayList<Integer> getModifiers() {
		return modifier;
	}

	/**
	 * Returns the ArrayList containing all QgmExpressions representing the sort
	 * expressions. Returns the same reference used internally (not a copy!).
	 * 
	 * @return ArrayList containing all QgmExpressions representing the sort
	 *         expressions
	 */
	public ArrayList<QgmExpression> getSortExpressions() {
		return sortExpressions;
	}
	
	public boolean containsTupVarRef(QgmTupleVariableRef tupVarRef) {
		return containsTupVar(tupVarRef.getTupleVariable().getId());
	}
	
	
	/**
	 * An id may be stored more than once when several references point to the same variable;
	 * contains() gives the same answer either way.
	 */
	public boolean containsTupVar(int id) {
		if (containedTupleVariableRefs == null) {
			// lazily collect the ids of all referenced tuple variables
			containedTupleVariableRefs = new ArrayList<Integer>();
			for (QgmExpression expr : sortExpressions) {
				for (QgmTupleVariableRef ref : expr.getTupleVariableRefs()) {
					containedTupleVariableRefs.add(ref.getTupleVariable().getId());
				}
			}
		}
		return containedTupleVariableRefs.contains(id);
	}

	/**
	 * Expressions are cloned through the context. The modifier list is copied, which is enough
	 * because its Integer entries are immutable. Parent, retraverse flag and cached signature are
	 * not carried over.
	 */
	public Matchable clone(CloningContext context, boolean shallow) throws XQueryException {
		ArrayList<QgmExpression> inputClone = new ArrayList<QgmExpression>(sortExpressions.size());
		for (QgmExpression expr : sortExpressions) {
			inputClone.add((QgmExpression)expr.clone(context, shallow));
		}
		return new QgmSortingSpecification(stable,
																			 inputClone,
																			 (ArrayList<Integer>)modifier.clone());
	}
	
	/**
	 * Clears the cached signature and the cached id list of containsTupVar.
	 */
	public void signalModification() {
		signature = null;
		containedTupleVariableRefs = null;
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
	 * Returns true if the retraverse flag is set
	 * 
	 * @return True if the retraverse flag is set
	 */
	public boolean getRetraverse() {
		return retraverse;
	}

	/**
	 * Create a new empty sorting specification.
	 */
	public QgmSortingSpecification() {
		this.stable = false;
		this.sortExpressions = new ArrayList<QgmExpression>();
		this.modifier = new ArrayList<Integer>();
	}

	/**
	 * Sets the stable flag.
	 * 
	 * @param stable
	 *            Stable flag
	 */
	public void setStable(boolean stable) {
		this.stable = stable;
	}

	/**
	 * Adds an expression to be used for sorting.
	 * 
	 * @param variable
	 *            Expression
	 * @param modifier
	 *            Modifier
	 * @throws XQueryException
	 */
	public void addSortSpecification(QgmOperator variable, int modifier)
			throws XQueryException {
		// Appends to both lists so that expressions and modifiers stay aligned by index.
		sortExpressions.add(new QgmExpression(variable, this));
		this.modifier.add(modifier);
		signalModification();
	}

	/**
	 * Returns true if this sorting specification is empty.
	 * 
	 * @return True if empty
	 */
	public boolean isEmpty() {
		// Only the expression list decides emptiness; the stable flag does not count.
		if (this.sortExpressions.size() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see QgmVertex#toXmlString(String)
	 */
	public String toXmlString(String indentation) {

		String result = indentation + "<sortingSpecification stable=\""
				+ (this.stable ? "true" : "false") + "\">\n";

		String childIndent = indentation + "  ";

		for (int i = 0; i < this.sortExpressions.size(); i++) {
			QgmExpression expression = this.sortExpressions.get(i);

			result += childIndent
					+ "<sortExpression ordinalNo=\""
					+ i
					+ "\" modifier=\""
					+ XTCxqueryOrderSpec.getModifierName(this.modifier.get(i))
					+ "\">\n";

			result += expression.toXmlString(childIndent + "  ") + "\n";

			result += childIndent + "</sortExpression>\n";

		}

		result += indentation + "</sortingSpecification>\n";

		return result;
	}

	/**
	 * @see QgmVertex#getSignature()
	 */
	public StringBuilder getSignature() throws XQueryException {
		if (signature != null) {
			// signature still valid
			return signature;
		}

		signature = new StringBuilder();

		// Layout is "G", then "s" if stable, then each expression signature followed by its
		// modifier number. For example, a stable spec with expression signatures X and Y and
		// modifiers 0 and 2 gives "GsX0Y2". The cached builder itself is returned, so callers must
		// not append to it.
		signature.append("G");

		if (stable) {
			signature.append("s");
		}

		for (int i = 0; i < this.sortExpressions.size(); i++) {
			QgmExpression expression = this.sortExpressions.get(i);
			signature.append(expression.getSignature());

			signature.append(modifier.get(i));
		}

		return signature;
	}

	/**
	 * Formats this sorting specification as a dot subgraph.
	 */
	public String toDotString(String indent, DotTranslationContext context) {
		String result = indent + "subgraph " + context.getNewClusterId()
				+ "\n";

		result += indent + "{\n";

		result += indent + "fontname=\"" + DotHelper.getDotFontName() + "\";\n";
		result += indent + "fontsize=\"" + DotHelper.getDotFontSize() + "\";\n";
		String childIndent = indent + "  ";
		result += childIndent + "label=\"SORT_SPEC\";\n";
		result += childIndent + "bgcolor=" + DotColorManager.getColor(this)
				+ ";\n";

		context.getCurrentClusterId();

		String label = "";
		if (stable) {
			label += "stable;";
		}

		// The extra label node is only drawn when the spec is stable.
		if (!label.equals("")) {
			result += childIndent + context.getNewNodeId()
					+ " [shape=box,fixedsize=true,height=0.1,label=\"" + label
					+ "\"];\n";
		}

		ArrayList<String> childNodeIds = new ArrayList<String>(
				sortExpressions.size());

		for (QgmExpression expr : this.sortExpressions) {
			result += expr.toDotString(childIndent, context);
			childNodeIds.add(context.getCurrentRootId());
		}

		String outputNodeId = context.getNewNodeId();
		result += childIndent + outputNodeId + " [label=\"sort\"];\n";
		context.setCurrentRootId(outputNodeId);
		// Edge labels count from 1, so the modifier is read at i - 1.
		int i = 1;
		for (String childNodeId : childNodeIds) {
			context.addEdge(context.getCurrentRootId() + " -> " + childNodeId
					+ " [label=\"" + i + ":"
					+ XTCxqueryOrderSpec.getModifierName(modifier.get(i - 1))
					+ "\"]");
			i++;
		}

		result += indent + "}";

		return result;
	}

	/**
	 * @see Matchable#getChildren()
	 */
	public ArrayList<Matchable> getChildren() throws XQueryException {
		ArrayList<Matchable> children = new ArrayList<Matchable>();

		for (QgmExpression variableRef : this.sortExpressions) {
			children.add(variableRef);
		}

		return children;
	}

	/**
	 * @see Matchable#getParent()
	 */
	public Matchable getParent() throws XQueryException {
		return this.parent;
	}

	/**
	 * @see Matchable#replaceChild(Matchable, Matchable)
	 */
	public void replaceChild(Matchable oldChild, Matchable newChild)
			throws XQueryException {
		// Only the first occurrence of oldChild is replaced. Nothing happens if it is absent.
		// newChild must be a QgmExpression.
		if (sortExpressions != null && sortExpressions.contains(oldChild)) {

			// replace node with a new value
			newChild.setParent(this);
			int index = sortExpressions.indexOf(oldChild);
			sortExpressions.set(index, (QgmExpression) newChild);
			signalModification();
		}

	}

	/**
	 * @see Matchable#setParent(Matchable)
	 */
	public void setParent(Matchable parent) {
		this.parent = parent;
	}

	/**
	 * @see Matchable#isEqual(Matchable)
	 */
	public boolean isEqual(Matchable matchable) throws XQueryException {
		// The class extends Object directly, so this is reference identity.
		return super.equals(matchable);
	}

	/**
	 * @see Matchable#accept(MatchableVisitor)
	 */
	public void accept(MatchableVisitor visitor) throws XQueryException {
		visitor.visit(this);
	}

}
