package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmMergeSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Merges the inputs on their merge positions, driven by input 0. Each call to next consumes one
 * tuple of input 0 and returns one result. Inputs that do not match are padded with an empty
 * tuple, and their current tuple is kept.
 */
public class PalMergeOperator extends PalAbstractTupleGenerator implements
		PalEagerTupleGenerator {

	/** The position in each input that should be merged on */
	private ArrayList<int[]> mergePositions;

	/** Specifies which input is the outer input. */
	private int outerInput;

	private Queue<PalTuple> bufferQueue;

	/** The current tuples */
	private PalTuple[] currentTuples;

	/** The length of the result tuple */
	private int tupleLength;

	/** The number of each tuples component */
	private int[] tupleSizes;

	/** For each non-first input, whether its current tuple matched the first input's tuple */
	private boolean[] matchedTuples = null;

	/** The merge specification */
	public QgmMergeSpecification mergeSpec;

	/** For each input the number of tuples so far passed to this operator */
	private long[] inputCounts;

	/** Constructs a new Merge Operator */
	public PalMergeOperator(XTCxqueryContext context,
			ArrayList<QgmTupleVariable> tupVars, QgmMergeSpecification mergeSpec,
			ArrayList<int[]> mergePositions, int outerInput)
			throws XQueryException {
		super(context, tupVars);
		this.mergePositions = mergePositions;
		this.outerInput = outerInput;
		// Holds one current tuple per input, and index 0 is the driving input. A null entry means
		// that input is exhausted.
		this.currentTuples = new PalTuple[this.tupVars.size()];
		tupleLength = 0;
		tupleSizes = new int[tupVars.size()];
		int i = 0;
		for (QgmTupleVariable tupVar : tupVars) {
			// Let and exists variables take one slot; the others take their projection size. For
			// example, sizes 2, 1 and 3 give a tupleLength of 6.
			if (!tupVar.isLet() && !tupVar.isExists()) {
				tupleSizes[i] = tupVar.getInput().createAndGetProjectionSpecification()
						.getTupleSize(true);
			} else {
				tupleSizes[i] = 1;
			}
			tupleLength += tupleSizes[i];
			i++;
		}
		// Entry i-1 records whether input i matched the current tuple of input 0.
		matchedTuples = new boolean[tupVars.size()];

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#open()
	 */
	@Override
	public void open() throws XQueryException {
		inputCounts = new long[inputOperators.length];
		for (int i = 0; i < inputCounts.length; i++) {
			inputCounts[i] = 0;
		}
		// -1 means that no outer input is defined; open refuses to start in that case.
		if (outerInput == -1)
			throw new XQueryException("No outer input for Merge Operator defined.");

		bufferQueue = new LinkedList<PalTuple>();

		// open inputs
		for (int i = 0; i < inputOperators.length; i++) {
			inputOperators[i].open();
		}

		// get first tuples
		for (int i = 0; i < inputOperators.length; i++) {
			// Primes every input with its first tuple. An input that is empty from the start stays
			// null, so it never matches and is always padded.
			currentTuples[i] = inputOperators[i].next();
			if (currentTuples[i] != null)
				inputCounts[i]++;
		}

	}

	/** Sets the matchedTuples array to "all true" */
	private void initMatchedTuplesArray() {
		for (int i = 0; i < matchedTuples.length; i++) {
			matchedTuples[i] = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#next()
	 */
	@Override
	public PalTuple next() throws XQueryException {
		// Input 0 drives the merge, so once it is exhausted the merge ends, even if other inputs
		// still hold tuples.
		if (currentTuples[0] == null)
			return null; // we are done

		PalTuple resultTuple = null;

		// test if all tuples have matched on all join attributes
		initMatchedTuplesArray();
		// Each array gives, per input, the position of one merge attribute, with entry 0 for input
		// 0. An input matches only if it equals input 0 on every merge position. Once it fails, it
		// is not compared again in this call.
		for (int[] mergePositionsArray : mergePositions) {
			PalItem item = currentTuples[0].getTupleItemAtPos(mergePositionsArray[0]);
			for (int i = 1; i < mergePositionsArray.length; i++) {

				// An exhausted input can never match.
				if (currentTuples[i] != null) {
					if (matchedTuples[i - 1]) {
						if (item.compareTo(currentTuples[i]
								.getTupleItemAtPos(mergePositionsArray[i])) != 0)
							matchedTuples[i - 1] = false;
					}
				} else
					matchedTuples[i - 1] = false;
			}
		}

		boolean allTuplesMatched = true;
		for (int i = 0; i < matchedTuples.length; i++) {
			if (!matchedTuples[i]) {
				allTuplesMatched = false;
				break;
			}
		}

		if (allTuplesMatched) {
			// create result tuple
			resultTuple = new PalTupleImpl(currentTuples);
		} else if (!allTuplesMatched && outerInput != -1) {
			// not all inputs matched, so pad the unmatched ones with empty tuples
			PalTuple[] resultTuples = new PalTuple[inputOperators.length];
			resultTuples[0] = currentTuples[0];
			for (int i = 1; i < inputOperators.length; i++) {
				if (matchedTuples[i - 1]) {
					resultTuples[i] = currentTuples[i];
				} else {
					// Pads with an empty tuple of that input's own width, so every result has the
					// same layout.
					resultTuples[i] = PalStackTreeOperator.generateEmptyTuple(tupleSizes[i]);
				}
			}
			resultTuple = new PalTupleImpl(resultTuples);
		}

		// finally get next tuples
		currentTuples[0] = inputOperators[0].next();
		if (currentTuples[0] != null)
			inputCounts[0]++;
		for (int i = 1; i < inputOperators.length; i++) {
			if (matchedTuples[i - 1]) {
				currentTuples[i] = inputOperators[i].next();
				if (currentTuples[i] != null)
					inputCounts[i]++;
			}
		}

		if (debug) {
			addTupleForDebugging(resultTuple);
		}
		return resultTuple;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#close()
	 */
	@Override
	public void close() {
		for (int i = 0; i < inputOperators.length; i++) {
			inputOperators[i].close();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#
	 * getContextTuple()
	 */
	@Override
	public PalTuple getContextTuple() throws XQueryException {
		// A merge has no single input to take a context tuple from.
		throw new XQueryException("May not be called on a merge operator");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator#toDotString()
	 */
	@Override
	public String toDotString() throws XQueryException {
		String result = "";
		String dotId = (DotHelper.getDotSupressIDs()) ? "" : " (" + id + ")";

		String[] row = new String[1];
		row[0] = "Merge " + dotId;
		String label = getDotTableStart();
		label += getDotTableRow(2, row);
		label = label + getDotTableEnd();

		result = "node" + id
				+ " [shape=\"box\",label=<"
				+ label + ">,color=\""
				+ DotColorManager.getColor(this) + "\"];\n";

		for (int i = 0; i < inputOperators.length; i++) {
			// inputCounts is null until open runs, and a zero count shows no edge label.
			String inputCountSt = (inputCounts == null || inputCounts[i] == 0) ? ""
					: "[label=\" #Input: " + inputCounts[i] + "\"]";
			result = result + inputOperators[i].toDotString() + "node" + id + " -> node"
					+ inputOperators[i].getId() + inputCountSt + ";\n";
		}

		return result;
	}

	/**
	 * @return the mergePositions
	 */
	public ArrayList<int[]> getMergePositions() {
		return mergePositions;
	}

	/**
	 * @return the outerInput
	 */
	public int getOuterInput() {
		return outerInput;
	}

	/**
	 * @return the bufferQueue
	 */
	public Queue<PalTuple> getBufferQueue() {
		return bufferQueue;
	}

	/**
	 * @return the currentTuples
	 */
	public PalTuple[] getCurrentTuples() {
		return currentTuples;
	}

	/**
	 * @return the tupleLength
	 */
	public int getTupleLength() {
		return tupleLength;
	}

	/**
	 * @return the tupleSizes
	 */
	public int[] getTupleSizes() {
		return tupleSizes;
	}

	/**
	 * @return the matchedTuples
	 */
	public boolean[] getMatchedTuples() {
		return matchedTuples;
	}

	/**
	 * @param mergePositions
	 *          the mergePositions to set
	 */
	public void setMergePositions(ArrayList<int[]> mergePositions) {
		this.mergePositions = mergePositions;
	}

	/**
	 * @param outerInput
	 *          the outerInput to set
	 */
	public void setOuterInput(int outerInput) {
		this.outerInput = outerInput;
	}

	/**
	 * @param bufferQueue
	 *          the bufferQueue to set
	 */
	public void setBufferQueue(Queue<PalTuple> bufferQueue) {
		this.bufferQueue = bufferQueue;
	}

	/**
	 * @param currentTuples
	 *          the currentTuples to set
	 */
	public void setCurrentTuples(PalTuple[] currentTuples) {
		this.currentTuples = currentTuples;
	}

	/**
	 * @param tupleLength
	 *          the tupleLength to set
	 */
	public void setTupleLength(int tupleLength) {
		this.tupleLength = tupleLength;
	}

	/**
	 * @param tupleSizes
	 *          the tupleSizes to set
	 */
	public void setTupleSizes(int[] tupleSizes) {
		this.tupleSizes = tupleSizes;
	}

	/**
	 * @param matchedTuples
	 *          the matchedTuples to set
	 */
	public void setMatchedTuples(boolean[] matchedTuples) {
		this.matchedTuples = matchedTuples;
	}

	public QgmMergeSpecification getMergeSpec() {
		return mergeSpec;
	}

}
