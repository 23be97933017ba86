/*
 * Reads its whole input on open and builds, for each incoming tuple, one combined tuple: the
 * projection results come first and the sort-key results are appended after them. It sorts these
 * combined tuples only if they did not already arrive in order. next walks the sorted array and
 * projects each entry back to its leading projection items, and a single item is returned
 * unwrapped. The inner comparator looks only at the trailing sort-key positions and applies one
 * modifier per key. close rewinds the cursor, and a later open rebuilds the array from a new pass
 * over the input.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.flwor.XTCxqueryOrderSpec;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class PalSortProjectOperator extends PalAbstractOperator implements PalOperator {


	// Array with tuples that should be sorted
	private ArrayList<PalTuple> tuples = new ArrayList<PalTuple>();
	// After the sorting we put sorted tuples in an array
	private PalTuple[] array = null;
	// Current position within the array
	private int pos = -1;

	// List of expressions by which we sort the incoming tuples
	// The result of these expressions is added to the end of each tuple required for the sorting
	private ArrayList<PalExpression> sortExpressions;
	// List of expressions that will be projected to the final tuples
	private ArrayList<PalExpression> projExpressions;
	// List of Projection positions. The order of the positions indicates the order in which the position
	// aree projected. It is build by the final tuples generated for sorting.
	private int[] projectPositions;

	// Sort order modifier for each sort expression
	private ArrayList<Integer> modifiers;
	/**
	 * Only read and written through its getter and setter; the comparator gets its start position
	 * separately, as the number of projection expressions.
	 */
	private int startIndex;

	/**
	 * Copied from the sorting specification and shown in the dot output; sorting goes through
	 * Arrays.sort, which keeps equal object elements in their input order in any case.
	 */
	private boolean stable;

	private QgmSortingSpecification sortSpec;
	private QgmProjectionSpecification projSpec;
	/**
	 * Handed to every expression transform in the constructor and otherwise kept only for its
	 * getter and setter.
	 */
	private PalTupleGenerator tupGen;

	/**
	 * Compiles the sort and output expressions in list order, so sort key i lines up with
	 * modifiers entry i. projectPositions becomes 0..n-1: with 2 outputs and 1 sort key, a
	 * combined tuple has 3 items and projection keeps positions 0 and 1.
	 */
	public PalSortProjectOperator(XTCxqueryContext context, QgmSortingSpecification sortSpec,
			QgmProjectionSpecification projSpec, PalOperator input, PalTupleGenerator tupGen, boolean operatesOnInputTuples) throws XQueryException {
		super(context, input, operatesOnInputTuples);
		stable = sortSpec.isStable();
		modifiers = sortSpec.getModifiers();
		
		this.sortSpec = sortSpec;
		this.projSpec = projSpec;
		this.tupGen = tupGen;

		sortExpressions =
			new ArrayList<PalExpression>(sortSpec.getSortExpressions().size());
		for(QgmExpression expr: sortSpec.getSortExpressions()){
			sortExpressions.add(expr.transform(context, tupGen));
		}//end-for

		projExpressions =
			new ArrayList<PalExpression>(projSpec.getOutputExpressions().size());
		for(QgmExpression expr: projSpec.getOutputExpressions()){
			projExpressions.add(expr.transform(context, tupGen));
		}//end-for

		projectPositions = new int[projExpressions.size()];
		for(int i = 0; i < projectPositions.length; i++)
			projectPositions[i] = i;
	}

	/**
	 * Must run before next, because it consumes the entire input before it returns.
	 */
	public void open() throws XQueryException {
		// drop tuples collected by a previous open
		tuples = new ArrayList<PalTuple>();
		input.open();
		// Stays true while each combined tuple compares greater than or equal to the one before
		// it; a single descending pair forces a full sort at the end.
		boolean alreadySorted = true;
		// The start index equals the number of projection expressions, so comparisons skip the
		// leading projected items and use only the appended sort keys.
		SortingComparator cmp = new SortingComparator(projExpressions.size(), modifiers);
		PalTuple lastTuple = null;

		PalTuple next = input.next();
		PalTuple inputTuple = null;

		// When the operator does not work on input tuples, the expressions are evaluated against a
		// null tuple and the input only decides how many rows are produced.
		if(operatesOnInput)
			inputTuple = next;

		while(next != null){
			// Layout: positions 0..p-1 hold projection results and p..p+s-1 hold sort keys; with
			// p=1 and s=2 the array has length 3 and the second key lands at index 2.
			PalItem[] sortTupleItems =
				new PalItem[projExpressions.size() + sortExpressions.size()];

			for(int i = 0; i < projExpressions.size(); i++){
				//expressions do the type checking
				PalTuple tuple = projExpressions.get(i).evaluate(context, inputTuple);
				// Each projection result is reduced to a single item before it is stored.
				sortTupleItems[i] = tuple.getSingletonItemFromTuple();
			}//end-for


			for(int i = 0; i < sortExpressions.size(); i++){
				//expressions do the type checking
				PalTuple tuple = sortExpressions.get(i).evaluate(context, inputTuple);

				//sort only atomic values
				if(tuple instanceof PalTupleSequence){
					PalTupleSequence seq = (PalTupleSequence)tuple;
					// Any sort value that is a sequence but not a singleton aborts open with an
					// XQueryException.
					if(!seq.isSingletonSequence()){
						System.out.println("tuple "+ tuple.toString());
						throw new XQueryException(
							"PalSortProjectOperator [open] Sorting on " +
							"sequence sort values not implemented yet.");
					}//end-if

					// The only element is unwrapped to its item, so every sort-key slot holds a
					// comparable item.
					sortTupleItems[projExpressions.size() + i] =
						((PalTupleSequence)tuple).getFromSequence(0).getSingletonItemFromTuple();
				}//end-if
				else{
					sortTupleItems[projExpressions.size() + i] =
						tuple.getSingletonItemFromTuple();
				}//end-else
			}//end-for

			// tuple is (proj, sort) representing the actual tuple that will be sorted
			PalTuple newSortTuple = new PalTupleImpl(sortTupleItems);

			// track if the incoming tuples are already sorted and need no more sorting
			if(alreadySorted && lastTuple != null){
				// Example: previous key 5 and new key 3 give a positive result, so alreadySorted
				// turns false; equal keys give 0 and keep it true.
				if(cmp.compare(lastTuple, newSortTuple) > 0)
					alreadySorted = false;
			}
			lastTuple = newSortTuple;
			tuples.add(newSortTuple);
			inputCount++;
			next = input.next();

			if(operatesOnInput)
				inputTuple = next;
		}//end-while

		array = new PalTuple[tuples.size()];
		// The list is kept after the copy, so getTuples still shows what the last open collected.
		array = tuples.toArray(array);

		// Input that is already in order skips the sort pass; a new comparator with the same start
		// index and modifiers does the sort.
		if(!alreadySorted)
			Arrays.sort(array,
				new SortingComparator(projExpressions.size(), modifiers));
	}
	
	/**
	 * Returns null once every buffered tuple has been handed out; pos keeps growing past the end,
	 * so later calls keep returning null until close resets it.
	 */
	public PalTuple next() throws XQueryException {
		pos++;
		if (pos >= array.length ) {
			return null;
		}
		PalTuple tuple = array[pos];

		// unmask all auxiliary values; just keep result tuple for each input tuple
		PalTuple projectedTuple = tuple.project(projectPositions);
		// A one-item projection is returned as the bare item instead of a one-item tuple.
		if(projectedTuple.isSingletonTuple()){
			PalTuple returnTuple = projectedTuple.getSingletonItemFromTuple();			
			if(debug)
				addTupleForDebugging(returnTuple);	
			return returnTuple;
		}
		
		if(debug)
			addTupleForDebugging(projectedTuple);
				
		return projectedTuple;
	}
	

	/**
	 * Drops the sorted array and rewinds the cursor; tuples is only replaced by the next open.
	 */
	public void close() {
		// Reset all values when close is invoked
		pos = -1;
		array = null;
		input.close();
		if(debug)
			printReturnedTuples();
		
	}

	/**
	 * Compares two combined tuples key by key from startIndex onward, and the first unequal key
	 * decides the result.
	 */
	private class SortingComparator implements Comparator {
		private int startIndex;
		private ArrayList<Integer> modifiers;

		public SortingComparator(int startIndex, ArrayList<Integer> modifiers) {
			this.startIndex = startIndex;
			this.modifiers = modifiers;
		}

		public int compare(Object o1, Object o2) {
			try {
				PalTuple t1 = (PalTuple) o1;
				PalTuple t2 = (PalTuple) o2;
				PalItem item1 = null;
				PalItem item2 = null;
				// Iterates over t1's size and reads t2 at the same positions; open builds every
				// combined tuple with p+s items, so both lengths match.
				for (int i = startIndex; i < t1.tupleSize(); i++) {
					item1 = t1.getTupleItemAtPos(i);
					item2 = t2.getTupleItemAtPos(i);

					int cmp = item1.compareTo(item2);

					if (cmp == 0) {
						continue;
					}//end-if
					else {
						// Position i reads modifier i-startIndex, so with two projections the key
						// at position 3 uses modifiers.get(1); modifier 0 returns the item
						// comparison as it is and 1 negates it.
						if (modifiers.get(i-startIndex) == 0) {
							return cmp;
						}//end-if
						else if (modifiers.get(i-startIndex) == 1)
							return -cmp;
					}//end-else
				}//end-for
			} catch (XQueryException ex) {
				// compare cannot throw checked exceptions, so a failed item comparison is rethrown
				// unchecked and propagates out of Arrays.sort or open.
				throw new ClassCastException(ex.toString());
			}
			// Equal keys, or no keys at all, give 0; with no sort expressions the input order is
			// kept.
			return 0;
		}
	}

	/**
	 * Emits this node as a Graphviz box listing each sort key with its modifier name, each
	 * projection and the stable flag, then appends the input's dot text and an edge to it.
	 */
	public String toDotString() throws XQueryException {
		String result = "";
		String dotId = DotHelper.getDotSupressIDs()?"":(" ("+id+")");

		String label;
		String row[] =
			{"Sort Project"+dotId};

		label = getDotTableStart();
		label += getDotTableRow(2, row);
		if(sortExpressions!=null){
			int i=0;
			for(PalExpression expr: sortExpressions){
				// The counter i pairs each sort expression with the modifier at the same index.
				row = new String[] {"Sort by: ", expr.toString()+" "+XTCxqueryOrderSpec.getModifierName(modifiers.get(i))};
				label += getDotTableRow(row);
				i++;
			}//end-for
		}//end-if

		if(projExpressions!=null){
			for(PalExpression expr: projExpressions){
				row = new String[] {"Project: ", expr.toString()};
				label += getDotTableRow(row);
			}//end-for
		}//end-if

		row = new String[] {"Stable: ", String.valueOf(stable)};
		label += getDotTableRow(row);

		label += getDotTableEnd();

		result += "node"+id
				+ " [shape=\"box\",label=<" + label
				+ ">,color=\""+DotColorManager.getColor("PalAbstractAxisOperator")+"\"];\n";

		result += input.toDotString();
		String inputCountString =  "";
		// A zero count, for example before any open or with empty input, leaves the edge
		// unlabeled.
		if(inputCount != 0)
			inputCountString = "[label=\" #Input: "+inputCount+"\"]";
		result += "node"+id + " -> node"+input.getId()+inputCountString+";\n";
		return result;
	}
	
	// getters and setters
	public ArrayList<PalTuple> getTuples() {
		// Returns the field itself, which the next open replaces with a new list.
		return tuples;
	}

	public PalTuple[] getArray() {
		return array;
	}

	public int getPos() {
		return pos;
	}

	public ArrayList<PalExpression> getSortExpressions() {
		return sortExpressions;
	}

	public ArrayList<PalExpression> getProjExpressions() {
		return projExpressions;
	}

	public int[] getProjectPositions() {
		return projectPositions;
	}

	public ArrayList<Integer> getModifiers() {
		return modifiers;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public boolean isStable() {
		return stable;
	}

	public void setTuples(ArrayList<PalTuple> tuples) {
		this.tuples = tuples;
	}

	/**
	 * An array set here is what next reads until the next open or close.
	 */
	public void setArray(PalTuple[] array) {
		this.array = array;
	}

	/**
	 * next increments before reading, so -1 restarts at index 0 and a value k resumes at k+1.
	 */
	public void setPos(int pos) {
		this.pos = pos;
	}

	public void setSortExpressions(ArrayList<PalExpression> sortExpressions) {
		this.sortExpressions = sortExpressions;
	}

	public void setProjExpressions(ArrayList<PalExpression> projExpressions) {
		this.projExpressions = projExpressions;
	}

	public void setProjectPositions(int[] projectPositions) {
		this.projectPositions = projectPositions;
	}

	public void setModifiers(ArrayList<Integer> modifiers) {
		this.modifiers = modifiers;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setStable(boolean stable) {
		this.stable = stable;
	}

	public QgmSortingSpecification getSortSpec() {
		return sortSpec;
	}

	public QgmProjectionSpecification getProjSpec() {
		return projSpec;
	}

	public void setSortSpec(QgmSortingSpecification sortSpec) {
		this.sortSpec = sortSpec;
	}

	public void setProjSpec(QgmProjectionSpecification projSpec) {
		this.projSpec = projSpec;
	}

	public PalTupleGenerator getTupGen() {
		return tupGen;
	}

	public void setTupGen(PalTupleGenerator tupGen) {
		this.tupGen = tupGen;
	}

}
