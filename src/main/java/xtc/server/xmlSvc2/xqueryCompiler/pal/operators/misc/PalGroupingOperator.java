package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Merges runs of adjacent input tuples with equal grouping items into one result tuple; only the
 * first input operator is read.
 */
public class PalGroupingOperator extends PalAbstractTupleGenerator implements PalEagerTupleGenerator{
	private Queue<PalTuple> bufferQueue = new LinkedList<PalTuple>();
	private PalOperator inputOperator;
	private boolean[] groupDef;
	private int inputTupleSize;
	private boolean separateGroups;
	private int resultTupleSize;
	private int groupDefSize;
	private PalTuple currentTuple;

	public PalGroupingOperator(XTCxqueryContext context, ArrayList<QgmTupleVariable> tupVars, boolean[] groupDef, int tupleSize, boolean separateGroups) {
		super(context, tupVars);
		this.groupDef = groupDef;
		this.groupDefSize = 0;
		for(int i = 0; i < groupDef.length; i++) {
			if(groupDef[i]) groupDefSize++;
		}
		this.inputTupleSize = tupleSize;
		this.separateGroups = separateGroups;
		// Separated mode keeps the input width; otherwise slot 0 holds one tuple sequence. For
		// example, groupDef {true,false,false} gives size 3 separated or 4 otherwise.
		this.resultTupleSize = separateGroups ? this.inputTupleSize : groupDef.length + 1;
	}

	@Override
	public void open() throws XQueryException {
		// Reads one tuple ahead, so next() can detect end of input and compare against the
		// following tuple before consuming it.
		inputOperator = inputOperators[0];
		inputOperator.open();
		currentTuple = inputOperator.next();
		if(currentTuple != null)
			inputCount++;
	}

	/* Algorithm:
	 * Process the first tuple into groups. A group consists a list containing one (non-separated groups) or more (separated groups) Sequences.
	 * A list is used so the groups can be accessed by index.
	 * Next, fetch the next tuple. If no tuple exists, the process stops and is done. If it belongs to the same group, it will be added to
	 * the already existing Sequence(s). If it belongs to another group, the process stops. Fetch the next tuple from the input stream.
	 * 
	 * The process stops when the first tuple of another group is detected.
	 * 
	 * After grouping, the groups are processed and generate a result tuple.
	 */
	@Override
	public PalTuple next() throws XQueryException {
		// A one-column input is passed through tuple by tuple without grouping.
		if(inputTupleSize == 1) {
			PalTuple tmpTuple = currentTuple;
			currentTuple = inputOperator.next();
			if(currentTuple != null)
				inputCount++;
			return tmpTuple;
		}
		if(currentTuple == null)
			return null; //no more tuples to process

		PalTuple resultTuple = new PalTupleImpl(resultTupleSize);
		int nonGroupStartPos = -1;
		if(separateGroups) {
			// Grouping items fill the tail of the result, after one sequence per non-grouping
			// column. With input size 3 and one grouping column they start at slot 2.
			nonGroupStartPos = resultTupleSize - groupDefSize;
		} else {
			// Slot 0 is reserved for the single sequence of non-grouping tuples.
			nonGroupStartPos = 1;
		}

		ArrayList<PalTupleSequence> group = new ArrayList<PalTupleSequence>();
		PalTuple groupTuple = null;
		{	//Use this block to restrict the usage of some variables
			int currentPos = nonGroupStartPos - 1;	//one before the first grouping slot because we increment as a first step
			for(int i = 0; i < groupDef.length; i++) {
				if(groupDef[i] == true) {
					currentPos++;
					PalItem item = currentTuple.getTupleItemAtPos(i);
					resultTuple.setTupleItemAtPos(currentPos, item);
				} else {
					if(separateGroups) {
						//create Sequence, add item, and add Sequence to the group list
						PalTupleSequence groupSeq = new PalTupleSequence();
						groupSeq.appendToSequence(currentTuple.getTupleItemAtPos(i));
						group.add(groupSeq);
					} else {
						if(groupTuple == null)
							groupTuple = new PalTupleImpl(nonGroupStartPos);
						groupTuple.addItemToTuple(currentTuple.getTupleItemAtPos(i));
					}
				}
			}
			if(!separateGroups) {
				//create Sequence, add Tuple to Sequence, and add group to the group list
				PalTupleSequence groupSeq = new PalTupleSequence();
				groupSeq.appendToSequence(groupTuple);
				group.add(groupSeq);
			}
			//the first tuple is consumed, so fetch the next one for the loop below
			currentTuple = inputOperator.next();
		}


		// Only consecutive tuples are merged, so the input must already be clustered by the
		// grouping items. Equal keys that are not adjacent yield separate result tuples.
		tupleBelongsToGroup : while(currentTuple != null) {
			int currentNonGroupPosition = nonGroupStartPos;
			int currentGroupPosition = 0;
			boolean currentTupleBelongsToGroup = true;
			// In separated mode this holds one item per non-grouping column, matching the
			// sequences built from the first tuple.
			PalItem[] groupData = new PalItem[separateGroups ? nonGroupStartPos : groupDef.length - groupDefSize];
			for(int i = 0; i < groupDef.length; i++) {
				if(groupDef[i] == true) {
					// Compares against the grouping items copied from the group's first tuple. The
					// first mismatch ends the check.
					if(currentTuple.getTupleItemAtPos(i).compareTo(resultTuple.getTupleItemAtPos(currentNonGroupPosition)) != 0) {
						currentTupleBelongsToGroup = false;
						break;
					}
					currentNonGroupPosition++;
				} else {
					//collect the non-grouping items; they are added to the group once the whole tuple matches
					groupData[currentGroupPosition] = currentTuple.getTupleItemAtPos(i);
					currentGroupPosition++;
				}
			}

			if(!currentTupleBelongsToGroup) {
				// The mismatching tuple stays in currentTuple and becomes the first tuple of the
				// group returned by the next call.
				break tupleBelongsToGroup;
			} else {
				if(separateGroups) {
					for(int i = 0; i < groupData.length; i++) {
						PalTupleSequence groupSeq = group.get(i);
						groupSeq.appendToSequence(groupData[i]);
					}
				} else {
					PalTupleSequence groupSeq = group.get(0);
					groupSeq.appendToSequence(new PalTupleImpl(groupData));
				}
			}
			inputCount++;
			currentTuple = inputOperator.next();
		}

		// Sequences take slots 0 up to nonGroupStartPos - 1, in the order the non-grouping columns
		// appear.
		int i = 0;
		for(PalTupleSequence seq : group) {
			resultTuple.setTupleItemAtPos(i, seq);
			i++;
		}

		//Store index tuple for debugging purposes
		if(debug) {
			this.addTupleForDebugging(resultTuple);
		}

		return resultTuple;		
	}

	@Override
	public void close() {
		currentTuple = null;
		if(debug)
			printReturnedTuples();
		if(inputOperator != null) {
			inputOperator.close();
		}
	}

	@Override
	public String toDotString() throws XQueryException {
		String result = "";
		String dotId = (DotHelper.getDotSupressIDs() ? "" : (" ("+id+")"));
		String row[] = new String[]{"Group "+dotId};
		String label = getDotTableStart() + getDotTableRow(2,row);
		String def = "";
		// Lists the grouping column indexes, e.g. {true,false,true} gives "0 2 ".
		for (int i=0; i<groupDef.length; i++) {
			if (groupDef[i]) {
				def += i + " ";
			}
		}
		row = new String[]{"GroupBy: ", def};
		label += getDotTableRow(row);
		label += getDotTableEnd();
		result = "node" + id + " [shape=\"box\",label=<" + label + ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";
		result += inputOperators[0].toDotString();

		// The edge label is left out while nothing has been read.
		String inputCountString = (inputCount==0)?"":"[label=\" #Input: "+inputCount+"\"]";
		result += "node" + this.id + " -> node"+inputOperators[0].getId() + inputCountString + ";\n";

		return result;
	}

	public Queue<PalTuple> getBufferQueue() {
		return bufferQueue;
	}

	public PalOperator getInputOperator() {
		return inputOperator;
	}

	public boolean[] getGroupDef() {
		return groupDef;
	}

	public int getInputTupleSize() {
		return inputTupleSize;
	}

	public boolean isSeparateGroups() {
		return separateGroups;
	}

	public int getResultTupleSize() {
		return resultTupleSize;
	}

	public int getGroupDefSize() {
		return groupDefSize;
	}

	public PalTuple getCurrentTuple() {
		return currentTuple;
	}

	public void setBufferQueue(Queue<PalTuple> bufferQueue) {
		this.bufferQueue = bufferQueue;
	}

	public void setInputOperator(PalOperator inputOperator) {
		this.inputOperator = inputOperator;
	}

	public void setGroupDef(boolean[] groupDef) {
		this.groupDef = groupDef;
	}

	public void setInputTupleSize(int inputTupleSize) {
		this.inputTupleSize = inputTupleSize;
	}

	public void setSeparateGroups(boolean separateGroups) {
		this.separateGroups = separateGroups;
	}

	public void setResultTupleSize(int resultTupleSize) {
		this.resultTupleSize = resultTupleSize;
	}

	public void setGroupDefSize(int groupDefSize) {
		this.groupDefSize = groupDefSize;
	}

	public void setCurrentTuple(PalTuple currentTuple) {
		this.currentTuple = currentTuple;
	}
}
