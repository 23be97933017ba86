/*
 * Expands tuples pulled from one input operator. When the item at the unnesting position is a
 * tuple sequence, the tuple becomes one output tuple per member, with the member's items spliced
 * in where that item stood; any other tuple passes through unchanged. next() pulls input only when
 * the FIFO buffer is empty, so open() must run first to read the first tuple ahead, and close()
 * clears the buffer and that lookahead. With an input tuple size of 1, a sequence tuple is split
 * straight into its members, and any output that is a singleton sequence is replaced by its single
 * item.
 */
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

public class PalUnnestingOperator extends PalAbstractTupleGenerator implements PalEagerTupleGenerator {

	/**
	 * Holds the expansions of input tuples that have not been returned yet; refilled only once it
	 * is empty.
	 */
	private Queue<PalTuple> bufferQueue = new LinkedList<PalTuple>() ;
	private PalOperator inputOperator ;

	private int multiUnnest ;
	private int unnestingPos ;
	private int inputTupleSize ;
	private int groupTupleSize ;

	/**
	 * The tuple read from the input but not expanded yet; null means the input is exhausted.
	 */
	private PalTuple currentTuple ;

	public PalUnnestingOperator(XTCxqueryContext context,
								ArrayList<QgmTupleVariable> tupVars,
								int unnestingPos,
								int inputTupleSize,
								int groupTupleSize) throws XQueryException {
		super(context, tupVars) ;
		this.unnestingPos = unnestingPos ;
		this.inputTupleSize = inputTupleSize ;
		this.groupTupleSize = groupTupleSize ;
	}
	@Override
	public void open() throws XQueryException {
		// Reads one tuple ahead so next() can tell end of input from currentTuple without calling
		// the input again.
		inputOperator = inputOperators[0] ;
		inputOperator.open() ;
        currentTuple = inputOperator.next() ;
        if (currentTuple != null) {
        	inputCount++ ;
        }
	}

	@Override
	public PalTuple next() throws XQueryException {

		if (bufferQueue.isEmpty() && currentTuple == null) {
			return null ;
		}

		// Loops rather than expanding once because, in the single-column case, a sequence whose
		// getAsArray list is empty adds nothing, so more input must be read until something is
		// buffered or input runs out.
		while (bufferQueue.isEmpty() && currentTuple != null) {
			if(inputTupleSize==1){
				if(!(currentTuple instanceof PalTupleSequence)){
					bufferQueue.add(currentTuple) ;
				}else{
					bufferQueue.addAll((((PalTupleSequence)currentTuple).getAsArray()));
				}
			}else{
				bufferQueue.addAll(unnestTuple(currentTuple,unnestingPos,inputTupleSize,groupTupleSize));
			}
			currentTuple = inputOperator.next() ;
	        if (currentTuple != null) {
	        	inputCount++ ;
	        }
		}

		// Reached when the input ended while the queue was still empty.
		if (bufferQueue.isEmpty()) {
			return null ;
		}

		PalTuple resultTuple = bufferQueue.poll() ;

	    if (debug) { addTupleForDebugging(resultTuple) ; }
	    // The singleton check runs after debug recording, so the debug log sees the wrapping
	    // sequence, not the unwrapped item.
	    if(resultTuple instanceof PalTupleSequence	&&
	    		((PalTupleSequence)resultTuple).isSingletonSequence()){
	    	return (((PalTupleSequence)resultTuple).getSingletonItemFromTuple()) ;
	    }
		return resultTuple ;
	}

	private static ArrayList<PalTuple> unnestValue(PalTuple tuple)
	throws XQueryException {

	    return (((PalTupleSequence) tuple).getAsArray());

	}

	/**
	 * Builds tuples of width inputTupleSize-1+groupTupleSize, with items before unnestingPos
	 * copied, groupTupleSize slots filled from the member, then the rest shifted right. Example:
	 * inputTupleSize 3, unnestingPos 1, groupTupleSize 2 gives width 4 and layout [t0, m0, m1,
	 * t2]. Always returns at least one tuple.
	 */
	public static ArrayList<PalTuple> unnestTuple(PalTuple currentTuple,
										          int unnestingPos,
										          int inputTupleSize,
										          int groupTupleSize)
	throws XQueryException {

		PalItem value = currentTuple.getTupleItemAtPos(unnestingPos) ;
		ArrayList<PalTuple> result = new ArrayList<PalTuple>() ;
	    if(value instanceof PalTupleSequence){
		    int tupleSize = inputTupleSize-1+groupTupleSize ;
		    ArrayList<PalTuple> unnestedValues = unnestValue(value) ;
		    // An empty sequence still yields exactly one tuple, with an empty sequence in each
		    // group slot, so the input row is not dropped.
		    if (unnestedValues.size() == 0) {
		    	PalItem[] tupleContent = new PalItem[tupleSize];
		    	for (int i = 0 ; i < unnestingPos ; ++i) {
		    		tupleContent[i] = currentTuple.getTupleItemAtPos(i) ;
		    	}
		    	for (int i = 0 ; i < groupTupleSize ; ++i) {
		    		tupleContent[unnestingPos+i] = new PalTupleSequence() ;
		    	}
		    	// Shifted by groupTupleSize-1 because one input slot is replaced by groupTupleSize
		    	// slots.
		    	for (int i = unnestingPos + 1 ; i < inputTupleSize ; ++i) {
		    		tupleContent[i+groupTupleSize-1] = currentTuple.getTupleItemAtPos(i) ;
		    	}

		    	result.add(new PalTupleImpl(tupleContent)) ;
		    	return result;
		    }
		    for (PalTuple unnestedTuple : unnestedValues) {
			    PalItem[] tupleContent = new PalItem[tupleSize];
			    for (int i = 0 ; i < unnestingPos ; ++i) {
			    	tupleContent[i] = currentTuple.getTupleItemAtPos(i) ;
			    }
			    for (int i = 0 ; i < groupTupleSize ; ++i) {
			    	tupleContent[unnestingPos+i] = unnestedTuple.getTupleItemAtPos(i) ;
			    }
			    for (int i = unnestingPos + 1 ; i < inputTupleSize ; ++i) {
			    	tupleContent[i+groupTupleSize-1]  = currentTuple.getTupleItemAtPos(i) ;
			    }
			    result.add(new PalTupleImpl(tupleContent)) ;
		    }

		}else{
			// A non-sequence item means nothing to unnest, so the tuple is kept as is.
			result.add(currentTuple) ;
		}
		return result ;
    }

	@Override
	public void close() {
		if (debug) {
			printReturnedTuples() ;
		}
		// Drops the lookahead and buffered tuples so a later next() returns null instead of stale
		// results.
		currentTuple = null ;
		bufferQueue.clear() ;
		inputOperator.close() ;
	}


	@Override
	public String toDotString() throws XQueryException {
		String result = "";
		String dotId;
		if (DotHelper.getDotSupressIDs()) {
			dotId = "";
		} else {
			dotId = " (" + id + ")";
		}
		String[] row = new String[] {"Unnest " + dotId};
		String label = getDotTableStart() + getDotTableRow(2, row);

		row = new String[] {"Unnesting Pos: ", String.valueOf(unnestingPos)};
		label += getDotTableRow(row);

		row = new String[] {"Input Size: ", String.valueOf(inputTupleSize)};
		label += getDotTableRow(row);

		row = new String[] {"Group Size: ", String.valueOf(groupTupleSize)};
		label += getDotTableRow(row);
	
		label += getDotTableEnd();
		result = "node" + id + " [shape=\"box\",label=<" + label + ">,color=\"" +
			DotColorManager.getColor("PalAbstractAxisOperator") +
			"\"];\n";
		result += inputOperators[0].toDotString();
		String inputCountString = (inputCount != 0
					? ("[label=\" #Input: " + inputCount + "\"]")
					: "");
		result += "node" + id + " -> node" + inputOperators[0].getId() + inputCountString + ";\n";
		return result;
	}
	public Queue<PalTuple> getBufferQueue() {
		return bufferQueue;
	}
	public PalOperator getInputOperator() {
		return inputOperator;
	}
	public int getMultiUnnest() {
		return multiUnnest;
	}
	public int getUnnestingPos() {
		return unnestingPos;
	}
	public int getInputTupleSize() {
		return inputTupleSize;
	}
	public int getGroupTupleSize() {
		return groupTupleSize;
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
	public void setMultiUnnest(int multiUnnest) {
		this.multiUnnest = multiUnnest;
	}
	public void setUnnestingPos(int unnestingPos) {
		this.unnestingPos = unnestingPos;
	}
	public void setInputTupleSize(int inputTupleSize) {
		this.inputTupleSize = inputTupleSize;
	}
	public void setGroupTupleSize(int groupTupleSize) {
		this.groupTupleSize = groupTupleSize;
	}
	public void setCurrentTuple(PalTuple currentTuple) {
		this.currentTuple = currentTuple;
	}
}
