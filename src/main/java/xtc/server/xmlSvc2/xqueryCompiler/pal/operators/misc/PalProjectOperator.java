package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmHtjNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Implements a projection operator.
 */
public class PalProjectOperator extends PalAbstractOperator implements
		PalOperator {

	/**
	 * A list of expressions that will be projected.
	 */
	private ArrayList<PalExpression> expressions;

	/**
	 * The projspec for this projection. May be null.
	 */
	private QgmProjectionSpecification projSpec;

	/**
	 * A tuple generator for HTJ
	 */
	private PalTupleGenerator tupleGen;

	/**
	 * The root node
	 */
	private QgmHtjNode root;

	/**
	 * The number of tuples from input.
	 */
	private long inputCount = 0;

	/**
	 * @param context
	 * @param projSpec
	 * @param input
	 * @param tupGen
	 * @param operateOnInputTuples
	 * @throws XQueryException
	 */
	public PalProjectOperator(XTCxqueryContext context,
			QgmProjectionSpecification projSpec, PalOperator input,
			PalTupleGenerator tupGen, boolean operateOnInputTuples)
			throws XQueryException {
		// The output expressions are compiled against the given tuple generator.
		super(context, input, operateOnInputTuples);
		ArrayList<QgmExpression> outputExpressions = projSpec
				.getOutputExpressions();
		this.expressions = new ArrayList<PalExpression>();
		for (QgmExpression expr : outputExpressions) {
			expressions.add(expr.transform(context, tupGen));
		}
	}

	// for HTJ processing
	public PalProjectOperator(XTCxqueryContext context,
			QgmProjectionSpecification projSpec, PalOperator input,
			QgmHtjNode root) throws XQueryException {
		// The HTJ variant always evaluates its expressions on the input tuples.
		super(context, input, true);
		ArrayList<QgmExpression> outputExpressions = projSpec
				.getOutputExpressions();
		this.expressions = new ArrayList<PalExpression>();
		for (QgmExpression expr : outputExpressions) {
			expressions.add(expr.transform(context, root));
		}
	}

	/**
	 * Constructs a new projection operator when the input operator is not known
	 * yet.
	 */
	public PalProjectOperator(XTCxqueryContext context,
			ArrayList<PalExpression> expressions, boolean operateOnInputTuples)
			throws XQueryException {
		// With no input yet, this operator yields exactly one result, computed from the
		// expressions alone, unless setInputOperator is called before open.
		super(context, null, operateOnInputTuples);
		this.expressions = expressions;
	}

	/**
	 * Sets the input operator.
	 * 
	 * @param operator
	 */
	public void setInputOperator(PalOperator operator) {
		input = operator;
	}

	@Override
	public void open() throws XQueryException {
		if (input != null) {
			input.open();
		}
	}

	@Override
	public PalTuple next() throws XQueryException {
		PalTuple result = null;
		// With an input, each input tuple gives one result, and a null from the input ends the
		// stream.
		if (input != null) {
			PalTuple next = input.next();
			if (next == null) {
				return null;
			}
			inputCount++;
			result = calculateProjectionOnInput(next);
		} else {
			// Without an input, the first call returns the single result and later calls return
			// null.
			result = calculateProjectionWithoutInput();
		}

		if (debug) {
			addTupleForDebugging(result);
		}
		return result;

	}

	/**
	 * Calculates the projection on given input.
	 * 
	 * @param tuple
	 * @return The result of the projection
	 * @throws XQueryException
	 */
	private PalTuple calculateProjectionOnInput(PalTuple tuple)
			throws XQueryException {
		PalTuple inputTuple = null;
		// When the operator does not work on input tuples, the expressions see a null tuple. The
		// input then only controls how many results are produced.
		if (operatesOnInput) {
			inputTuple = tuple;
		}
		// A single expression returns its value directly rather than wrapped in a tuple. Three
		// expressions give a tuple of three items, in list order.
		if (expressions.size() == 1) {
			return expressions.get(0).evaluate(context, inputTuple);
		} else {
			PalTuple result = new PalTupleImpl(expressions.size());
			for (PalExpression expr : expressions) {
				result.addItemToTuple(expr.evaluate(context, inputTuple));
			}
			return result;
		}
	}

	/**
	 * Calculates the projection when no input operator is given.
	 * 
	 * @return the result of the projection
	 * @throws XQueryException
	 */
	private PalTuple calculateProjectionWithoutInput() throws XQueryException {
		// The flag makes the no-input result appear only once per open and close cycle.
		if (!resultReturned) {
			resultReturned = true;
			if (expressions.size() == 1) {
				return expressions.get(0).evaluate(context, null);
			} else {
				PalTuple result = new PalTupleImpl(expressions.size());
				for (PalExpression expr : expressions) {
					result.addItemToTuple(expr.evaluate(context, null));
				}
				return result;
			}
		}
		return null;
	}

	@Override
	public void close() {
		// Resetting the flag lets a reopened operator produce its single result again.
		resultReturned = false;
		if (debug) {
			printReturnedTuples();
		}
		if (input != null) {
			input.close();
		}
	}

	@Override
	public String toDotString() throws XQueryException {
		String dotId = (DotHelper.getDotSupressIDs()) ? "" : " (" + id + ")";

		String[] row = new String[1];
		row[0] = "Project " + dotId;
		String label = getDotTableStart();
		label += getDotTableRow(2, row);

		// label for expressions
		String exprLabel = "Expressions {";
		// For three expressions this builds "Expressions {0, 1, 2} = ". No expressions give "{} =
		// ".
		for (int i = 0; i < expressions.size() - 1; i++) {
			exprLabel += i + ", ";
		}
		if (expressions.size() > 0) {
			exprLabel += (expressions.size() - 1);
		}
		exprLabel = exprLabel + "} = ";

		// value for expressions
		String exprValue = "{";
		for (int i = 0; i < expressions.size() - 1; i++) {
			exprValue = exprValue + expressions.get(i).toString() + ", ";
		}
		if (expressions.size() > 0) {
			exprValue = exprValue + expressions.get(expressions.size() - 1).toString();
		}
		exprValue = exprValue + "}";

		row = new String[2];
		row[0] = exprLabel;
		row[1] = exprValue;

		label += getDotTableRow(row);

		label += getDotTableEnd();

		String result = "node" + id + " [shape=\"box\",label=<"
				+ label + ">,color=\""
				+ DotColorManager.getColor(this) + "\"];\n";

		if (input != null) {
			result += input.toDotString();
			String inputCountString = (inputCount == 0) ? ""
					: "[label=\" #Input: " + inputCount + "\"]";
			result += "node" + id + " -> node" + input.getId()
					+ inputCountString + ";\n";
		}
		return result;
	}

	/**
	 * @return the expressions
	 */
	public ArrayList<PalExpression> getExpressions() {
		return expressions;
	}

	/**
	 * @return the projSpec
	 */
	public QgmProjectionSpecification getProjSpec() {
		return projSpec;
	}

	public QgmHtjNode getRoot() {
		return root;
	}

	/**
	 * @param expressions
	 *          the expressions to set
	 */
	public void setExpressions(ArrayList<PalExpression> expressions) {
		this.expressions = expressions;
	}

	/**
	 * @param projSpec
	 *          the projSpec to set
	 */
	public void setProjSpec(QgmProjectionSpecification projSpec) {
		this.projSpec = projSpec;
	}

}
