package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import xtc.server.accessSvc.elementless.ElCollection;
import xtc.server.accessSvc.elementless.ElNode;
import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;
import xtc.server.metaData.Collection;
import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.metaData.pathSynopsis.manager.PathSynopsisMgr;
import xtc.server.metaData.vocabulary.DictionaryMgr;
import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.NodeNotFoundException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * The TupleBuilder uses the pathSynopsis to get all ancestor levels for a PCR to decide if an
 * incoming node fits in a stack or not. THIS CLASS REQUIRES A BIT MORE MAINTANCE THAN TESTING ITS
 * FUNCTIONALITY.
 * 
 */
public class TwigOptAncestorTupleBuilder {

	// Interfaces to the DBS
	private MetaDataMgr metaDataMgr;
	private PathSynopsisMgr psMgr;
	private DictionaryMgr dictMgr;
	private XTCtransaction transaction;

	private Collection<?> document;

	// PathExpression and member for fast access
	// The IDs from the Path-Expression we want to materialize
	int[] outputIdx;
	// The vocabulary IDs of the steps we want to materialize
	int[] outputVocIds;
	// The stack order for the output IDs. 0 is top Element
	int[] outputOrder;
	// Cache for the length
	int tupleSize;

	SimplePathExpr pathExpr;

	private HashSet<Integer> badPcrs;
	private HashMap<Integer, List<Integer>[]> levelCache;

	private Stack<PalNode<?>>[] stacks;

	/**
	 * Creates a prepared TwigOptTupleBuilder.
	 * 
	 * @param metaDataMgr
	 *            The metadata manager for the views and dictionary
	 * @param transaction
	 *            The transaction to use for finding the levels in the path synopsis
	 * @param document
	 *            The document to use for finding the levels in the path synopsis
	 * @param pathExpr
	 *            The expression to compute the ancestor materialization for
	 * @param outputIdx
	 *            The steps in the expression which should be materialized
	 * @param outputOrder
	 *            The order of the steps in the expression
	 * @throws XQueryException
	 */
	public TwigOptAncestorTupleBuilder(MetaDataMgr metaDataMgr, XTCtransaction transaction,
			ElCollection document, SimplePathExpr pathExpr, int[] outputIdx, int[] outputOrder)
			throws XQueryException {
		// Get interfaces to DBS Instance
		this.metaDataMgr = metaDataMgr;
		this.transaction = transaction;
		this.document = document;
		psMgr = document.getPathSynopsis();
		dictMgr = document.getDictionary();

		// Check outputOrder Array, can be used now to index
		if (outputIdx.length != outputOrder.length) {
			throw new XQueryException("Wrong parameters: Array-length must be the same!");
		}
		// Each order value must be a valid index from 0 to n-1. Equal values are not rejected
		// here.
		for (int orderValue : outputOrder) {
			if (orderValue < 0 || orderValue >= outputOrder.length) {
				throw new XQueryException("Wrong parameters: Output ist not in valid range");
			}
		}

		// Intern parameter
		this.pathExpr = pathExpr;
		this.outputIdx = outputIdx;
		this.outputOrder = outputOrder;
		this.tupleSize = outputIdx.length;

		int[] pathExprVocIds = null;
		try {
			// Compute VocIDs for PathExpression
			pathExprVocIds = pathExpr.LoadVocIDArray(transaction, document, dictMgr);
		} catch (DocumentException e) {
			throw new XQueryException(e);
		}

		// Save the needed ids for our tupleBuilder
		outputVocIds = new int[tupleSize];
		for (int i = 0; i < tupleSize; ++i) {
			// outputIdx entries index the steps of pathExpr. A value past the step count throws
			// ArrayIndexOutOfBoundsException here.
			outputVocIds[i] = pathExprVocIds[outputIdx[i]];
		}

		// Data Structures for Caches & Internal
		badPcrs = new HashSet<Integer>();
		levelCache = new HashMap<Integer, List<Integer>[]>();

		// Create the stacks
		stacks = new Stack[tupleSize];
		for (int i = 0; i < tupleSize; ++i) {
			stacks[i] = new Stack<PalNode<?>>();
		}
	}

	/**
	 * Updates the stacks with the ancestors of the given node that match the materialized steps.
	 * 
	 * @param currentNodeIn
	 *            The current Node, the information is needed for the stack state
	 * @throws XQueryException
	 */
	public void processOneElement(PalNode<?> currentNodeIn) throws XQueryException {
		ElNode currentNode;
		// The API of this method handles only elementess data, so we check this
		if (ElNode.class.isInstance(currentNodeIn)) {
			currentNode = ElNode.class.cast(currentNodeIn);
		} else {
			throw new XQueryException("Wrong node type! Expected elementess node.");
		}

		// Get the levels for the current pcr
		List<Integer>[] allLevels = getLevelsForPCRandVocID(currentNode.getPCR());
		// A null result means some output step has no usable level for this PCR. The node then
		// adds nothing to any stack.
		if (allLevels == null) { return; }

		// Now save all ancestors in the responsible stacks
		for (int outputIdx = 0; outputIdx < tupleSize; ++outputIdx) {
			// Save needed data to local variables
			Stack<PalNode<?>> stack = stacks[outputIdx];
			List<Integer> levels = allLevels[outputIdx];

			// Iterate over all levels for the current outputSize
			for (int level : levels) {
				// Compute Materialized Node
				PalNode<?> frag;
				try {
					frag = (PalNode<?>) currentNode.getNode(transaction,
							currentNodeIn.getDeweyID().getAncestorDeweyID(level));
				} catch (NodeNotFoundException e) {
					throw new XQueryException(e);
				} catch (DocumentException e) {
					throw new XQueryException(e);
				}

				// SAVE REF ONLY, IF STACK EMPTY OR CURRENT NODE IS NOT ANCESTOR OR SELF OF LAST NODE
				if (stack.size() == 0) {
					// stack is empty
				} else if (frag.isAncestorOrSelfOf(stack.peek())) {
					// Last Node in Stack is descendant or self of current Element
					continue;
				}

				// now save ref to Node
				stack.push(frag);
			}
		}
	}

	/**
	 * Returns the width of the materalized tuple
	 */
	public int getOutputWidth() {
		return tupleSize;
	}

	// ************************************************ INTERNAL COMPUTATION METHODS
	// ********************************************
	/**
	 * Load the all Voc-IDs matching the current step and search for matching levels in the
	 * PathSynopsis. Unnecessary levels will be filtered out.
	 * 
	 * @param pcr
	 * @throws XQueryException
	 */
	private List<Integer>[] getLevelsForPCRandVocID(int pcr) throws XQueryException {
		// Simple layer for consitency checks
		if (badPcrs.contains(pcr)) { return null; }

		// Fetch from Cache
		List<Integer>[] allLevels = levelCache.get(pcr);
		if (allLevels != null) { return allLevels; }

		// Load from PathSynopsis & Prune to Avoid empty Results
		allLevels = new List[tupleSize];
		for (int i = 0; i < tupleSize; ++i) {
			// Load from PathSynopsis
			List<Integer> levels;
			try {
				levels = psMgr.getLevelsForPCRandVocID(transaction, pcr, outputVocIds[i]);
			} catch (DocumentException e) {
				throw new XQueryException(e);
			}

			// Sanitize List (normally not needed)
			if (levels.size() == 0) {
				badPcrs.add(pcr);
				return null;
			}
			// Ascending order is required by the merge in filterLevels2 and by the push order in
			// processOneElement.
			Collections.sort(levels);

			// Store List
			allLevels[i] = levels;
		}

		// Prune Levels according to the operator
		if (!filterLevels2(allLevels)) {
			// The prune identified that we have to be empty
			badPcrs.add(pcr);
			return null;
		}

		// Cache & Return
		levelCache.put(pcr, allLevels);
		return allLevels;
	}

	/**
	 * Prunes the levels according to the operators on the position in the pathExpression. ALWAYS
	 * TEST all different operators if they work correct!
	 */
	@SuppressWarnings("unchecked")
	private boolean filterLevels2(List<Integer>[] levels) {
		List<Integer> aLevels;
		List<Integer> bLevels;

		// Filter special cases
		for (int i = 1; i < tupleSize; ++i) {
			// Compute posExpr
			int pathExprIdx = outputIdx[i];
			// The axis comes from the path step that the output position refers to.
			SimplePathExpr.SpeAxes axe = this.pathExpr.getSteps().get(
					pathExprIdx).getAxis();

			// Do the following if axe is CHILD
			if (axe == SimplePathExpr.SpeAxes.CHILD) {
				// Save the current lists
				aLevels = levels[i - 1];
				bLevels = levels[i];

				// Intialize position values
				int aIdx = 0, bIdx = 0;

				// Generate the new lists for the CHILDs (not big optimized)
				List<Integer> aNeeded = new ArrayList<Integer>();
				List<Integer> bNeeded = new ArrayList<Integer>();

				int aSize = aLevels.size();
				int bSize = bLevels.size();

				int aInt, bInt;
				// Merge of two sorted lists, keeping pairs where b is exactly one level below a.
				// Example: a=[1,2,4], b=[3,5] gives a=[2,4], b=[3,5].
				while (true) {
					// When any Pointer is out of mem, we are finsished
					if (!(aIdx < aSize && bIdx < bSize)) {
						break;
					}

					// Load current pointer
					aInt = aLevels.get(aIdx);
					bInt = bLevels.get(bIdx);

					// Check the matching values (automatically incremented)
					if (aInt == bInt - 1) {
						// No pointer is incremented below, only here fits the current pointer
						aNeeded.add(aInt);
						bNeeded.add(bInt);

						// Increment both pointers
						aIdx += 1;
						bIdx += 1;
					} else if (aInt < bInt - 1) {
						// Increment only aIdx to find better fitting nodes
						aIdx += 1;
					} else {
						// Increment only bIdx
						bIdx += 1;
					}
				}

				// Set the found values as new
				levels[i - 1] = aNeeded;
				levels[i] = bNeeded;
			}
		}

		// Check if any Level-Array is empty
		for (int i = 0; i < tupleSize; ++i) {
			// Any list emptied by the merge means no tuple is possible for this PCR.
			if (levels[i].size() == 0) { return false; }
		}
		return true;
	}

	private static void printArrays(List<Integer>[] levels) {
		for (int i = 0; i < levels.length; i++) {
			System.out.print("Idx: " + i + "[");
			for (int value : levels[i]) {
				System.out.print(" " + value);
			}
			System.out.print("]");
		}
		System.out.println("");
	}

	private static String debugPrintTuple(XTCdeweyID[] tuple) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < tuple.length; i++) {
			result.append(tuple[i] + " - ");
		}
		result.append("\n");
		return result.toString();
	}

	// Pretty Printer which makes Strings the same width
	private static String printFormatted(String s, int width) {
		StringBuffer result = new StringBuffer(s);
		if (s.length() > width) {
			// Longer strings are not truncated; they are replaced by a fixed marker.
			return "too wide";
		}
		for (int i = s.length(); i < width; ++i) {
			result.append(' ');
		}
		return result.toString();
	}

	public void debugPrintStacks() {
		final int width = 35;
		int maxSize = 0;
		System.out.println("Printing all " + tupleSize + " stacks");

		// Compute longest Stack
		for (int stackIdx = 0; stackIdx < tupleSize; ++stackIdx) {
			maxSize = Math.max(maxSize, stacks[stackIdx].size());
		}

		// for each row
		for (int pos = 0; pos < maxSize; ++pos) {
			System.out.print(pos + "\t");
			// For each Stack
			for (int stackIdx = 0; stackIdx < tupleSize; ++stackIdx) {
				if (pos < stacks[stackIdx].size()) {
					System.out.print(printFormatted(stacks[stackIdx].elementAt(pos).toString(),
							width));
				} else {
					System.out.print(printFormatted("---", width + 3));
				}
			}
			System.out.println("");
		}
	}

	// Stack access method
	public Stack<PalNode<?>> getStack(int nodeIndex) {
		// This is the live stack, so changes made by callers alter the builder's state.
		return stacks[nodeIndex];
	}

	// Stack size method
	public int getStackSize(int nodeIndex) {
		return stacks[nodeIndex].size();
	}

	// Clear method for stacks
	public void clearAllStacks() {
		for (int i = 0; i < tupleSize; ++i) {
			stacks[i].clear();
		}
	}
}
