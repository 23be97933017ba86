/*
 * Tests whether the value of one QGM child lies between a lower and an upper key, with a separate
 * inclusive flag for each bound, and returns the answer as a boolean item. The child is the node's
 * only child for rewriting and cloning, and its parent link is set to this node whenever it is
 * assigned here. Both the DOT and text renderings show the range in the form lower, comparison,
 * input, comparison, upper.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;

/**
 * A Between Expression expression started in QGM.
 * 
 */
public class XTCxqueryBetweenExpr extends XTCxqueryAbstractExpression implements
    XTCxqueryExpression {

	/**
	 * Only the five-argument constructor and replaceChild set this child; the four-argument
	 * constructor leaves it unset.
	 */
	private QgmOperator inputExpression;
	private PalItem lowerKey;
	private PalItem upperKey;
	private boolean minInclusive;
	private boolean maxInclusive;

	public XTCxqueryBetweenExpr(QgmOperator in, PalItem lkey, PalItem ukey, boolean minInclusive,
	    boolean maxInclusive) {
		this.inputExpression = in;
		this.minInclusive = minInclusive;
		this.maxInclusive = maxInclusive;
		this.lowerKey = lkey;
		this.upperKey = ukey;
		if (inputExpression != null) {
			inputExpression.setParent(this);
		}
		// Both constructors mark the node as already being in QGM form.
		translatedToQgm = true;
	}

	public XTCxqueryBetweenExpr(PalItem lkey, PalItem ukey, boolean minInclusive, boolean maxInclusive) {

		this.minInclusive = minInclusive;
		this.maxInclusive = maxInclusive;
		this.lowerKey = lkey;
		this.upperKey = ukey;
		translatedToQgm = true;
	}

	@Override
	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException {
		PalItem currentValue = null;
		try {
			// The child must also be a PalExpression; a failed cast is rethrown as an
			// XQueryException.
			currentValue = ((PalExpression) inputExpression).evaluate(context, tuple);
		} catch (ClassCastException ex) {
			throw new XQueryException(
			    "XTCxqueryComparisonExpr [evaluate] could not cast QgmOperator to PalExpression: "
			        + ex.getMessage());
		}

		// check lower bound
		if (this.minInclusive) {
			// An inclusive bound rejects only values strictly outside it, while an exclusive bound
			// also rejects an equal value. For example, with lowerKey 5 inclusive and upperKey 10
			// exclusive, the value 5 passes because compareTo returns 0, which is not below 0. The
			// value 10 fails because compareTo returns 0, which is at least 0.
			if (currentValue.compareTo(lowerKey) < 0) {
				return constructResultItem(false);
			}
		} else if (currentValue.compareTo(lowerKey) <= 0) {
			return constructResultItem(false);
		}

		// check upper bound
		if (this.maxInclusive) {
			if (currentValue.compareTo(upperKey) > 0) {
				return constructResultItem(false);
			}
		} else if (currentValue.compareTo(upperKey) >= 0) {
			return constructResultItem(false);
		}

		// value satisfies bounds
		return constructResultItem(true);
	}

	public PalItem constructResultItem(boolean value) {
		return new PalBoolean(value);
	}

	@Override
	public boolean isSeqToItemConvertible() {
		return true;
	}

	@Override
	public boolean isBooleanExpression() {
		return true;
	}

	@Override
	public QgmOperator seqToItemConversion() {
		// The conversion is delegated to the child, and the child it returns is stored in place of
		// the old one.
		this.inputExpression = this.inputExpression.seqToItemConversion();
		return this;
	}

	@Override
	public String toDotString(String indent, DotTranslationContext context) {
		String result = "";
		result += inputExpression.toDotString(indent, context) + "\n";
		// After the child has rendered itself, the context's current root holds the child's node
		// id, so it is captured here before this node's id is allocated.
		String childNode = context.getCurrentRootId();

		// make this expression a node.
		String thisNodeId = context.getNewNodeId();

		String label = lowerKey.toString();
		if (minInclusive) {
			label += " &le; ";
		} else {
			label += " &lt; ";
		}

		label += "[in]";

		if (maxInclusive) {
			label += " &le; ";
		} else {
			label += " &lt; ";
		}
		label += upperKey.toString();

		result += indent + thisNodeId + " [shape=\"box\",label=\"" + label + "\"];\n";

		context.addEdge(thisNodeId + " -> " + childNode);

		// Making this node the current root lets the caller draw its edge to this node.
		context.setCurrentRootId(thisNodeId);
		return result;
	}

	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		ArrayList<Matchable> result = new ArrayList<Matchable>(3);
		// Only the input is a child, so the bound keys are never visited or replaced by rewrites.
		result.add(this.inputExpression);
		return result;
	}

	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		// Matching is by reference, and a child that does not match is silently ignored.
		if (oldChild == this.inputExpression) {
			this.inputExpression = (QgmOperator) newChild;
			this.inputExpression.setParent(this);
		}
	}

	@Override
	public Matchable clone(CloningContext context, boolean omitAnnotationsInClone) throws XQueryException {
		// The input subtree is cloned, while the clone shares the same bound key items.
		return new XTCxqueryBetweenExpr((QgmOperator) this.inputExpression.clone(context,
		    omitAnnotationsInClone), this.lowerKey, this.upperKey, minInclusive, maxInclusive);
	}

	@Override
	public String toString() {
		String result = "";
		result += lowerKey.toString();
		if (minInclusive) {
			result += " le; ";
		} else {
			result += " lt; ";
		}

		result += inputExpression.toString();

		if (maxInclusive) {
			result += " le; ";
		} else {
			result += " lt; ";
		}

		result += upperKey.toString() + "\n";

		return result;

	}

	public PalItem getLowerKey() {
		return lowerKey;
	}

	public boolean isMaxInclusive() {
		return maxInclusive;
	}

	public boolean isMinInclusive() {
		return minInclusive;
	}

	public PalItem getUpperKey() {
		return upperKey;
	}

}
