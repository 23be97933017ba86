package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * This operator joins a for input with a let input on equality of forExpr and letExpr. open()
 * hashes one side, chosen by hashFor. Each call to next() then pulls one tuple from the other
 * side, probes the table, and buffers the resulting output tuples. Duplicate results that come
 * from one hashed tuple are suppressed using a stored position field.
 */
public class PalDependentHashJoinOperator extends PalAbstractTupleGenerator
		implements PalEagerTupleGenerator {

	// true if the for variable comes before the let variable, false otherwise:
	private boolean forIsFirstTupVar;
	
	// forInput is the input operator bound to the for variable, letInput the
	// one bound to the let variable:
	private PalOperator forInput;
	private PalOperator letInput;
	
	// forExpr is the expression to be evaluated on forInput:
	private PalExpression forExpr;
	// letExpr is the expression to be evaluated on letInput:
	private PalExpression letExpr;

	// isGeneralComparison is true if it is a general (=), false if it is a
	// value (eq) comparison:
	private boolean isGeneralComparison;
	
	// True if the for variable appears in the return clause:
	private boolean returnFor;
	
	// True if the let variable appears in the return clause:
	private boolean returnLet;
	
	// The tuple sizes of the for and let variable:
	private int forTupleSize;
	private int letTupleSize;
	
	// Some stats variables for displaying them in the DOT format:
	private long forInputCount = 0;
	private long letInputCount = 0;
	
	// set this to true if you want to hash the for input, false to hash the
	// let input
	private boolean hashFor = true;

	// Structures for holding the hash table and the buffered output tuples.
	// ht holds tuples with the same join value, bufferQueue holds the output
	// tuples until the next() call:
	private HashMap<String, ArrayList<PalTuple>> ht;
	private Queue<PalTuple> bufferQueue;
	
	/*** order-related declarations ***/
	// orderSpec is used to order the hashTable elements:
	private int[] orderSpec;
	// tupleHashedMultipleTimes is set to true if a for/let tuple is hashed
	// multiple times. This is used to eliminate duplicates while probing:
	private boolean tupleHashedMultipleTimes;
	// previousIndex(tuples) is used to detect multiple elements that will form
	// a partial list; set to -1 initially.
	private int previousIndex = -1;
	
	// Flag set to true if the input to the HashJoin is found to be static:
	private boolean hashInputIsStatic = false;
	
	// Stats variables for DOT format:
	private int openCount = 0;
	
	/**
	 * Constructs a dependent hash join operator.
	 * 
	 * @param context The context used for evaluation.
	 * @param tupVars The tuple variables associated with the operator.
	 * @param forIsFirstTupVar True if the for variable comes before the let variable, false otherwise.
	 * @param isGeneralComparison True if it is a general (=), and false if it is a value (eq) comparison.
	 * @param forExpr The expression that must be evaluated on the forInput.
	 * @param letExpr The expression that must be evaluated on the letInput.
	 * @param returnFor	True if the for variable appears in the return clause.
	 * @param returnLet True if the let variable appears in the return clause.
	 * @param forTupleSize The size of the tuples refered by the for variable.
	 * @param letTupleSize The size of the tuples refered by the let variable.
	 * @throws XQueryException
	 */
	
	public PalDependentHashJoinOperator(XTCxqueryContext context,ArrayList<QgmTupleVariable> tupVars,
			boolean forIsFirstTupVar, boolean isGeneralComparison,PalExpression forExpr,PalExpression letExpr,
			boolean returnFor,boolean returnLet, int forTupleSize,	int letTupleSize)
	throws XQueryException {
		super(context, tupVars);
		
		this.forIsFirstTupVar = forIsFirstTupVar;
		this.isGeneralComparison = isGeneralComparison;
		this.forExpr = forExpr;
		this.letExpr = letExpr;
		this.returnFor = returnFor;
		this.returnLet = returnLet;
		this.forTupleSize = forTupleSize;
		this.letTupleSize = letTupleSize;
		
		tupleHashedMultipleTimes = false;
	}

	
	/**
	 * Non-for variables are all treated as the let input.
	 */
	@Override
	public void setInputOperator(QgmTupleVariable tupVar, PalOperator operator)
			throws XQueryException {
		if (tupVar.isFor())
			forInput = operator;
		else
			letInput = operator;
	}

	@Override
	public void open() throws XQueryException {
		// This count is used only in the DOT output.
		openCount++;
		
		// On the first open(), hash the one side of the input (forInput or
		// letInput): Note that this assumes that the hash input is static,
		// otherwise complexity gets really high:
		
		if (ht == null) {
			// This entry must be pushed before the hashed input is opened and evaluated, so that
			// it is on top of the stack during the whole build; line 229 reads it back.
			context.getHashJoinCorrelatedInputFound().add(false);
			ht = new HashMap<String, ArrayList<PalTuple>>();
			
			PalOperator hashedInput = null;
			// hashedInput is forInput or letInput according to hashFor
			if (hashFor)
				hashedInput = forInput;
			else
				hashedInput = letInput;
			
			PalTuple tuple = null;

			// Open the input:
			hashedInput.open();
			
			// Position of the current tuple within the hashed input:
			int index = 0;
			
			// item is current item for the expression, can be a tuple
			// sequence:
			PalItem item = null;
			
			
			// process all tuples of hash input
			while ((tuple = hashedInput.next()) != null) {
				
				if (hashFor)
					forInputCount++;
				else
					letInputCount++;
				
				// hashing for one side (depending on hashFor):
				if (hashFor) {
					// Compute the for expression for the for input:
					item = forExpr.evaluate(context, tuple);
				}
				else {
					// Compute the let expression for the let input of the
					// dependent join:
					item = letExpr.evaluate(context, tuple);

				}
				// If the result of the expression was a tuple sequence, hash
				// each item individually:
				if ((item instanceof PalTupleSequence)) {
					PalTupleSequence seq = (PalTupleSequence) item;

					// If empty sequence, don't try to hash anything:
					if (!seq.isEmptySequence()) {
						// For a value comparison on the build side, an empty sequence is skipped
						// and a singleton is accepted; anything longer throws.
						if (!isGeneralComparison) {
							// Only singleton sequences can be compared here. If
							// the
							// sequence contains more than one element, throw an
							// exception:
							if (!seq.isSingletonSequence())
								throw new XQueryException(
										"Error: Value comparison not possible with sequence "
												+ seq.toString());
						}

						// Go through the result sequence, get all items and
						// hash
						// them:
						Iterator<PalTuple> it = seq.iterator();
						
						while (it.hasNext()) {
							PalTuple next = it.next();

							if (!next.isSingletonTuple())
								throw new XQueryException(
										"Only singleton tuples can be contained in a sequence for comparison");

							// Hash singleton item contained in next
							hash(next.getSingletonItemFromTuple(), tuple, index);
						}
					}
				}
				else {
					// If only one dependent item is returned, don't build a
					// sequence but hash directly:
					hash(item, tuple, index);
				}
				// The index advances once per input tuple, not once per hashed item. As a result,
				// every item from one tuple carries the same position.
				index++;
			}
			
			// The hashed input is fully drained and closed here, so close() only has to close the
			// probing input.
			if (hashFor)
				forInput.close();
			else
				letInput.close();
			
			// The entry pushed before the build is popped here, so a nested join's own push and
			// pop are balanced in between. If the entry ends up true, the table is treated as
			// input-dependent: close() drops it and the next open() rebuilds it.
			hashInputIsStatic = !context.getHashJoinCorrelatedInputFound().removeLast();
		}
		
		// open other input (depending on hashFor):
		if (hashFor)
			letInput.open();
		else
			forInput.open();
		
		// create bufferQueue:
		bufferQueue = new LinkedList<PalTuple>();		
	}

	// hash item and the accompanying tuple to the Hash Table ht, depending on the value of returnFor index
	// represents the index of the hashed tuple (ex. for foo(1)/x/y, x=1, y=2 and index
	// represents the index of the y, e.g. the last component of the path expression)
	private void hash(PalItem item, PalTuple tuple, int index) throws XQueryException {
		// used for generating the elements of the hashed tuple; the elements of the tuple are
		// the tuple items from $tuple.0 to $tuple.(size-1) and an int for the ordinality position $tuple.size
		  PalItem[] content = null;
		  PalTuple tupOld=null;
		  
		  // Check if the same tuple was hashed multiple times for a single tuple.
		  // This is the case when foo(1)/x/y is called with 2 xf elements (1 and
		  // 1): compare the index that was hashed to the last index used:
		  if (index == previousIndex)
			  tupleHashedMultipleTimes = true;
		  previousIndex = index;
		
		// Full tuples are stored when the hashed tuple itself must appear in the output
		// (returnFor) or when the let side is hashed. Otherwise only the key is recorded.
		if (returnFor || (!hashFor)) {
			// Set the tuple size:
			if (orderSpec == null) {
				orderSpec = new int[1];
				orderSpec[0] = tuple.tupleSize();
			}

			// the new content of the arraylist containing the tuple... which will have length tuple.size +1 (for additional position int)
			content = new PalItem[tuple.tupleSize() + 1];

			// Generate tuple: 1,2,3,4 --> foo(x) and edges will be the tuple's elements and 5 the element for its position (e.g. 3)
			for (int i = 0; i < tuple.tupleSize(); i++)
				content[i] = tuple.getTupleItemAtPos(i);

			// create an int for keeping the order in right order:
			content[content.length - 1] = new PalInteger(index);

			// Join equality is decided on the string form of the items, both when hashing and when
			// probing.
			String key = item.toString();

			// A key whose string form has zero length is not stored in this branch, so such an
			// item never produces a match here.
			if (key.length() > 0) {
				ArrayList<PalTuple> list = ht.get(key);

				if (list == null) {
					list = new ArrayList<PalTuple>();
					ht.put(key, list);
				}
				tupOld=new PalTupleImpl(content);
				list.add(tupOld);
			}
		}
		else
			ht.put(item.toString(), null);
	}

	
	@Override
	public PalTuple next() throws XQueryException {
		// If the queue is empty, get the next input tuples and do the probing:
		while (bufferQueue.isEmpty()) {
			
			PalTuple tuple = null;
			  
			// Get the next tuple from the probing input, the probing input is the other input of the hashed one:
			if (hashFor)
				tuple = letInput.next();
			else
				tuple = forInput.next();
			
			// If there was no input anymore, signal end of output:
			if (tuple == null) {
				return null;
			} 
			else {
				if (hashFor)
					letInputCount++;
				else
					forInputCount++;
			}
			
			// item is probed in the hash table, either the let or the for
			// expression is used, depending on hashFor
			PalItem item = null;
			
			// Compute the probe expression for the next input tuple:
			if (hashFor)
				item = letExpr.evaluate(context, tuple);
			else
				item = forExpr.evaluate(context, tuple);

			// Check if it is a tuple sequence with correct comparison:
			ArrayList<PalTuple> matchedTuples = new ArrayList<PalTuple>();
						
			if ((item instanceof PalTupleSequence) ) {
				PalTupleSequence seq = (PalTupleSequence) item;

				// A value comparison is not possible with a sequence of more than one item:
				if (!seq.isEmptySequence() && !isGeneralComparison && !seq.isSingletonSequence())
					throw new XQueryException(
							"Error: Value comparison not possible with sequence "
									+ seq.toString());

				// Probe each element of the result sequence:
				Iterator<PalTuple> it = seq.iterator();
				while (it.hasNext()) {
					PalTuple next = it.next();

					if (!next.isSingletonTuple())
						throw new XQueryException(
								"Only singleton tuples can be contained in a sequence for comparison");
					
					// Produce an output tuple if the hash table contains
					// the item:
					if ((returnFor) || (!hashFor)) {
						ArrayList<PalTuple> result = ht.get(next.getSingletonItemFromTuple().toString());
						if (result != null)
							matchedTuples.addAll(result);
					}
					else if (ht.keySet().contains(next.getSingletonItemFromTuple().toString())) {
						// create a general output tuple: 1,2,3,4 ... treat
						// this part of the tuple like it would not exist
						// (in other words xf..tup.size are empty)
						bufferQueue.add(computeOutputTuple(PalStackTreeOperator.generateEmptyTuple(forTupleSize), tuple));
						// A semi-join emits at most one output per probe tuple, however many
						// sequence items match.
						break;
					}
				}
			}
			else 
				// Probe the single item directly:
				if ((returnFor) || (!hashFor)) {
					ArrayList<PalTuple> result = ht.get(item.toString());
					if (result != null)
						matchedTuples.addAll(result);
				}
				else if (ht.keySet().contains(item.toString())) {
					// create a general output tuple:
					bufferQueue.add(computeOutputTuple(PalStackTreeOperator.generateEmptyTuple(forTupleSize), tuple));
				}
			
			// If there were some tuples matching, produce result:
			if (matchedTuples.size() > 0) {
				
				// *** order preservation code section ***
				// If there is one tuple matching, just append it:
				if (matchedTuples.size() == 1)
					bufferQueue.add(computeOutputTuple(matchedTuples.get(0), tuple));
				else {
					// If there is more than one tuple matching, we must
					// order the match: here, the tuples are already sorted
					// according to their <xf>.position element so no need to
					// do it
					
					// For a partial list, we have to remove the duplicate tuples:
					previousIndex = -1;
					int value = -1;
					PalTuple currentTuple = null, result = null;
					
					for (int i = 0; i < matchedTuples.size(); i++)
					{
						// Check if there have been hashed multiple times for
						// one tuple (this is the case if a call of name($x) is
						// done and the hash table was built with
						// $x/edge1/edge2 -> multiple edge1 elements do not
						// have to produce duplicates):
						if (tupleHashedMultipleTimes)
						{
							currentTuple = matchedTuples.get(i);
							// get the <xf>.position value from the tuple value:
							value = ((PalInteger) currentTuple.
								getTupleItemAtPos(currentTuple.tupleSize() - 1)).intValue();

							if (value != previousIndex) {
								result = computeOutputTuple(currentTuple, tuple);
								bufferQueue.add(result);
							}
							previousIndex = value;
						} // if-tupleHashedMultipleTimes
						else {
							bufferQueue.add(computeOutputTuple(matchedTuples.get(i), tuple));
						}
					} // for
				} // else - matchesSize > 1
			} 
		}
		
		if (bufferQueue.isEmpty())
			return null;
		else {
			return bufferQueue.poll();
		}
		
	} // next()
	
	// Produces an output tuple from forTuple and letTuple according to
	// returnFor, returnLet, hashFor, forIsFirstTupVar:
	private PalTuple computeOutputTuple(PalTuple forTuple, PalTuple letTuple)
	throws XQueryException
	{
		// Special cases:
		// 1) Only for expression appears in result clause:
		if (returnFor && (!returnLet) && hashFor) {
			// remove int position
			PalTuple resultTuple = forTuple.copy();
			resultTuple = resultTuple.removeLastField();

			// generate empty tuple for second tuple:
			// the return tuple should look like this:
			// (forTuple, empty) or (empty, forTuple)
			if (forIsFirstTupVar)
				return new PalTupleImpl(resultTuple,
						PalStackTreeOperator.generateEmptyTuple(letTupleSize));
			else
				return new PalTupleImpl(PalStackTreeOperator.generateEmptyTuple(letTupleSize),
							resultTuple);
		}

		// 2) Only let expression appears in result clause:
		if (!returnFor && returnLet && hashFor) {
			// Stored let tuples still end with their position field when they are output through
			// this path.
			if (forIsFirstTupVar)
				return new PalTupleImpl(forTuple, letTuple);
			else
				return new PalTupleImpl(letTuple, forTuple);
		}
		
		// 3) If the for variable is returned in the probing phase:

		if (returnFor && (!returnLet) && (!hashFor))
			return new PalTupleImpl(forTuple, letTuple);
		// 4) else: both variables are returned
		else
		{ 
			PalTuple resultTuple = forTuple.copy(); 
			if (!resultTuple.isSingletonTuple()) 
				// remove the last element (= position int):
				resultTuple = resultTuple.removeLastField();
			if (forIsFirstTupVar)
				return new PalTupleImpl(resultTuple, letTuple);
			else
				return new PalTupleImpl(letTuple, resultTuple);
		}
	}
	
	@Override
	public void close() {
		// The hash table stays valid if the hashed input is static:
		bufferQueue = null; // release queue
		// Set to NULL to enable GC:
		if (!hashInputIsStatic)
			ht = null;
		if (hashFor)
			letInput.close();
		else
			forInput.close();
	}

	
	@Override
	public String toDotString() throws XQueryException {
		
		// When IDs are suppressed, the label omits the operator ID.
		String dotId = (DotHelper.getDotSupressIDs() ? "" : " (" + id + ")");
		
		String[] row = new String[1];
		String label = "";
		row[0] = "Value-Based Hash Join" + dotId;
		label += getDotTableStart() + getDotTableRow(2, row);

		row = new String[2];
		row[0] = "Comparison Mode: ";
		row[1] = isGeneralComparison ? "general" : "value";

		label += getDotTableRow(row);
		
		row = new String[2];
		if (hashFor) {
			row[0] = "Expressions {for, let}: ";
			row[1] = "{" + forExpr.toString() + ", " + letExpr.toString() + "}";
		}
		else {
			row[0] = "Expressions {let, for}: ";
			row[1] = "{" + letExpr.toString() + ", " + forExpr.toString() + "}";
		}
		
		label += getDotTableRow(row);

		row = new String[2];
		row[0] = "Open Count: ";
		row[1] = String.valueOf(openCount);

		label += getDotTableRow(row);

		label += getDotTableEnd();

		String result = "node" + id + " [shape=\"box\",label=<" + label + ">," + "color=\""
				+ DotColorManager.getColor(this) + "\"];\n";

		// build modes:

		String joinMode = "";
		// A join is shown as semi unless both variables are returned. It is labelled "right semi"
		// whenever the for variable is not returned, including the case where neither is.
		if (!returnFor || !returnLet) {
			if (returnFor)
				joinMode += "left semi ";
			else
				joinMode += "right semi ";
		}
		joinMode += "join";

		row = new String[2];
		row[0] = "Mode: ";
		row[1] = joinMode;

		label += getDotTableRow(row);

		// iterate over children and catch their dot strings:
		result += forInput.toDotString();
		result += letInput.toDotString();
		

		// build the edges to the children, labelled with their roles and
		// counts:

		String letInputCountSt = null, forInputCountSt = null;
		if (hashFor) {
			// A zero count shows only the role of the input, without a number.
			letInputCountSt = (letInputCount != 0) ? "[label=\"let: " + "#Probed: "
				+ letInputCount + "\"]" : " [label=\"let: Probed\"]";
			forInputCountSt = (forInputCount != 0) ? "[label=\"for: " + "#Hashed: "
				+ forInputCount + "\"]" : " [label=\"for: Hashed\"]";				
		}
		else {
			letInputCountSt = (letInputCount != 0) ? "[label=\" let: " + "#Hashed: "
				+ letInputCount + "\"]" : " [label=\"let: Hashed\"]";
			forInputCountSt = (forInputCount != 0) ? "[label=\" #for: " + "Probed: "
				+ forInputCount + "\"]" : " [label=\"for: Probed\"]";				
		}

		// Edges are always emitted in for-then-let order, whichever side is hashed.
		result += "node" + id + " -> node" + forInput.getId() + forInputCountSt + ";\n";
		result += "node" + id + " -> node" + letInput.getId() + letInputCountSt + ";\n";
		return result;
	}


	/**
	 * @param letInput The letInput to set.
	 */
	public void setLetInput(PalOperator letInput) {
		this.letInput = letInput;
	}


	/**
	 * @param forInput The forInput to set.
	 */
	public void setForInput(PalOperator forInput) {
		this.forInput = forInput;
	}


	/**
	 * @return Returns the forIsFirstTupVar.
	 */
	public boolean isForIsFirstTupVar() {
		return forIsFirstTupVar;
	}


	/**
	 * @return Returns the forInput.
	 */
	public PalOperator getForInput() {
		return forInput;
	}


	/**
	 * @return Returns the letInput.
	 */
	public PalOperator getLetInput() {
		return letInput;
	}


	/**
	 * @return Returns the forExpr.
	 */
	public PalExpression getForExpr() {
		return forExpr;
	}


	/**
	 * @return Returns the letExpr.
	 */
	public PalExpression getLetExpr() {
		return letExpr;
	}


	/**
	 * @return Returns the isGeneralComparison.
	 */
	public boolean isGeneralComparison() {
		return isGeneralComparison;
	}


	/**
	 * @return Returns the returnFor.
	 */
	public boolean isReturnFor() {
		return returnFor;
	}


	/**
	 * @return Returns the returnLet.
	 */
	public boolean isReturnLet() {
		return returnLet;
	}


	/**
	 * @return Returns the forTupleSize.
	 */
	public int getForTupleSize() {
		return forTupleSize;
	}


	/**
	 * @return Returns the letTupleSize.
	 */
	public int getLetTupleSize() {
		return letTupleSize;
	}


	/**
	 * @return Returns the ht.
	 */
	public HashMap<String, ArrayList<PalTuple>> getHt() {
		return ht;
	}


	/**
	 * @return Returns the bufferQueue.
	 */
	public Queue<PalTuple> getBufferQueue() {
		return bufferQueue;
	}


	/**
	 * @return Returns the orderSpec.
	 */
	public int[] getOrderSpec() {
		return orderSpec;
	}


	/**
	 * @return Returns the tupleHashedMultipleTimes.
	 */
	public boolean isTupleHashedMultipleTimes() {
		return tupleHashedMultipleTimes;
	}


	/**
	 * @return Returns the previousIndex.
	 */
	public int getPreviousIndex() {
		return previousIndex;
	}


	/**
	 * @param forIsFirstTupVar The forIsFirstTupVar to set.
	 */
	public void setForIsFirstTupVar(boolean forIsFirstTupVar) {
		this.forIsFirstTupVar = forIsFirstTupVar;
	}


	/**
	 * @param forExpr The forExpr to set.
	 */
	public void setForExpr(PalExpression forExpr) {
		this.forExpr = forExpr;
	}


	/**
	 * @param letExpr The letExpr to set.
	 */
	public void setLetExpr(PalExpression letExpr) {
		this.letExpr = letExpr;
	}


	/**
	 * @param isGeneralComparison The isGeneralComparison to set.
	 */
	public void setGeneralComparison(boolean isGeneralComparison) {
		this.isGeneralComparison = isGeneralComparison;
	}


	/**
	 * @param returnFor The returnFor to set.
	 */
	public void setReturnFor(boolean returnFor) {
		this.returnFor = returnFor;
	}


	/**
	 * @param returnLet The returnLet to set.
	 */
	public void setReturnLet(boolean returnLet) {
		this.returnLet = returnLet;
	}


	/**
	 * @param forTupleSize The forTupleSize to set.
	 */
	public void setForTupleSize(int forTupleSize) {
		this.forTupleSize = forTupleSize;
	}


	/**
	 * @param letTupleSize The letTupleSize to set.
	 */
	public void setLetTupleSize(int letTupleSize) {
		this.letTupleSize = letTupleSize;
	}


	/**
	 * @param ht The ht to set.
	 */
	public void setHt(HashMap<String, ArrayList<PalTuple>> ht) {
		this.ht = ht;
	}


	/**
	 * @param bufferQueue The bufferQueue to set.
	 */
	public void setBufferQueue(Queue<PalTuple> bufferQueue) {
		this.bufferQueue = bufferQueue;
	}


	/**
	 * @param orderSpec The orderSpec to set.
	 */
	public void setOrderSpec(int[] orderSpec) {
		this.orderSpec = orderSpec;
	}


	/**
	 * @param tupleHashedMultipleTimes The tupleHashedMultipleTimes to set.
	 */
	public void setTupleHashedMultipleTimes(boolean tupleHashedMultipleTimes) {
		this.tupleHashedMultipleTimes = tupleHashedMultipleTimes;
	}


	/**
	 * @param previousIndex The previousIndex to set.
	 */
	public void setPreviousIndex(int previousIndex) {
		this.previousIndex = previousIndex;
	}


	/**
	 * @param hashFor The hashFor to set.
	 */
	public void setHashFor(boolean hashFor) {
		// This setting takes effect only on a build in open(). A table that is still held keeps
		// the side it was built from.
		this.hashFor = hashFor;
	}


	/**
	 * @return Returns the hashFor.
	 */
	public boolean getHashFor() {
		return hashFor;
	}
}
