package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Implements a select operator.
 */
public class PalSelectOperator extends PalAbstractOperator implements
		PalOperator {

	/** Expression to compute a boolean */
	private PalExpression predicate;

	/**
	 * Tuple positions that are kept when the predicate fails; null means failing tuples are
	 * dropped. Only the constructor that takes tuple variables sets it, and only when exactly one
	 * variable is given.
	 */
	private ArrayList<Integer> outer;

	/** Tuple Generator for HTJ */
	private PalTupleGenerator tupGen;

	public PalTupleGenerator getTupGen() {
		return tupGen;
	}

	public void setTupGen(PalTupleGenerator tupGen) {
		this.tupGen = tupGen;
	}

	/**
	 * 
	 * @param context
	 *          XQuery context
	 * @param predicate
	 *          The predicate that is used for the selection
	 * @param input
	 *          The input operator
	 */
	public PalSelectOperator(XTCxqueryContext context,
			QgmExpression predicate, PalOperator input, PalTupleGenerator tupGen,
			boolean operatesOnInputTuples) throws XQueryException {
		super(context, input, operatesOnInputTuples);
		this.predicate = predicate.transform(context, tupGen);
		this.tupGen = tupGen;
		outer = null;
	}

	public PalSelectOperator(XTCxqueryContext context, PalOperator input,
			PalTupleGenerator tupGen, boolean operatesOnInputTuples) throws XQueryException {
		super(context, input, operatesOnInputTuples);
		this.tupGen = tupGen;
		outer = null;

	}

	public PalSelectOperator(XTCxqueryContext context,
			QgmExpression predicate, PalOperator input, PalTupleGenerator tupGen,
			boolean operatesOnInputTuples, ArrayList<QgmTupleVariable> tupVars)
			throws XQueryException {
		this(context, predicate, input, tupGen, operatesOnInputTuples);
		// Outer handling needs exactly one tuple variable; a null list or any other count disables
		// it.
		if (tupVars == null || tupVars.size() != 1) {
			outer = null;
			return;
		}
		QgmTupleVariable tupVar = tupVars.get(0);
		outer = tupVar.getOuter();
	}

	@Override
	public void open() throws XQueryException {
		if (input != null) {
			input.open();
		}
	}

	@Override
	public PalTuple next() throws XQueryException {
		PalTuple next = input.next();
		// When operatesOnInput is false, the predicate is evaluated with a null tuple, so it
		// cannot see the input tuple's values. The tuple itself is still returned if the predicate
		// is true.
		PalTuple inputTuple = null;
		if (operatesOnInput) {
			inputTuple = next;
		}
		while (next != null) {
			if (predicate.evaluate(context, inputTuple).booleanValue()) {
				if (debug)
					addTupleForDebugging(next);
				inputCount++;
				return next;
			}
			// With outer positions set, a failing tuple is returned at once with every non-outer
			// position replaced by an empty sequence. For example, outer [0] turns (a, b, c) into
			// (a, (), ()), so in this mode next never skips an input tuple.
			if (outer != null) {
				// keep only the outer positions, replace the others by empty sequences
				PalItem[] tupleContent = new PalItem[next.tupleSize()];
				for (int i = 0; i < tupleContent.length; i++) {
					// The int i is boxed to Integer, so contains compares position values.
					if (!outer.contains(i)) {
						tupleContent[i] = new PalTupleSequence();
					} else {
						tupleContent[i] = next.getTupleItemAtPos(i);
					}
				}
				PalTuple tuple = new PalTupleImpl(tupleContent);
				if (debug)
					addTupleForDebugging(tuple);
				return tuple;
			}
			// Only tuples that fail with no outer positions reach here; they are counted and
			// skipped, and the loop returns null once the input is exhausted.
			inputCount++;
			next = input.next();
			if (operatesOnInput) {
				inputTuple = next;
			}
		}
		return null;
	}

	@Override
	public void close() {
		if (debug) {
			printReturnedTuples();
		}
		input.close();
	}

	/**
	 * Emits a box node labelled with the predicate, then the input's subgraph, and an edge whose
	 * label shows the input count when it is nonzero.
	 */
	@Override
	public String toDotString() throws XQueryException {
		String dotId = (DotHelper.getDotSupressIDs()) ? "" : " (" + id + ")";

		String[] row = new String[1];
		row[0] = "Select" + dotId;
		String label = getDotTableStart();
		label += getDotTableRow(2, row);
		row = new String[2];
		row[0] = "Expression: ";
		row[1] = predicate.toString();
		label += getDotTableRow(row);

		label += getDotTableEnd();

		String result = "node" + id + " [shape=\"box\",label=<"
				+ label + ">,color=\""
				+ DotColorManager.getColor(this) + "\"];\n";

		result += input.toDotString();

		String inputCountString = (inputCount == 0) ? ""
				: "[label=\" #Input: " + inputCount + "\"]";
		result += "node" + id + " -> node" + input.getId()
				+ inputCountString + ";\n";
		return result;
	}

	/**
	 * 
	 * 
	 * @return the predicate
	 */
	public PalExpression getPredicate() {
		return predicate;
	}

	/**
	 * @param predicate
	 *          the predicate to set
	 */
	public void setPredicate(PalExpression predicate) {
		this.predicate = predicate;
	}

	/**
	 * 
	 * @return the outer
	 */
	public ArrayList<Integer> getOuter() {
		return outer;
	}

	/**
	 * 
	 * @param outer
	 *          the outer to set
	 */
	public void setOuter(ArrayList<Integer> outer) {
		this.outer = outer;
	}

}
