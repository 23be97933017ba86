package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

/**
 * Intersects the node streams of all input operators by merging them in lockstep. The merge relies
 * on each input delivering nodes in ascending `compareTo` order. `open` reads the first node of
 * each input into `nodes`. `next` then treats input 0 as the driver and advances the others until
 * they catch up with it. `getNode` is the single read path, and it counts tuples per input for the
 * DOT graph.
 */
public class PalIntersectOperator extends PalAbstractTupleGenerator implements PalOperator {

	private PalNode<?>[] nodes = null;
	private long[] inputCounts;

	public PalIntersectOperator(XTCxqueryContext context, ArrayList<QgmTupleVariable> tupVars) throws XQueryException {
		super(context, tupVars);
	}

	@Override
	public void open() throws XQueryException {
		inputCounts = new long[inputOperators.length];
		for(int i=0; i<inputOperators.length; i++) {
			inputCounts[i] = 0;
		}
		for(int i=0; i<inputOperators.length; i++) {
			inputOperators[i].open();
		}
		
		nodes = new PalNode[inputOperators.length];
		for(int i=0; i<inputOperators.length; i++) {
			nodes[i] = getNode(i);
		}
	}

	@Override
	public PalTuple next() throws XQueryException {
		PalNode<?> result = null;
		// Example with input 0 = [1,3,5] and input 1 = [3,4,5]. 1 < 3 is no match, so input 0
		// advances to 3. 3 = 3 matches and 3 is returned. On the next call input 1 steps from 3
		// through 4 to 5, matching 5. With a single input the inner loop never runs, so every node
		// is returned.
		while(nodes[0] != null){
			boolean matchFound = true;
			forEachInputOperator : for(int i = 1; i<inputOperators.length; i++){
				while(nodes[i] != null && nodes[0].compareTo(nodes[i]) > 0) {
					nodes[i] = getNode(i);
				}
				// Once any non-driver input is exhausted, no later driver node can match, so the
				// whole intersection ends.
				if(nodes[i] == null) {
					return null;
				} else if(nodes[0].compareTo(nodes[i]) < 0) {
					matchFound = false;
					break forEachInputOperator;
				}
			}
			if(matchFound) {
				//all inputs contain this node
				result = nodes[0];
				// Only the driver advances after a match, so duplicates in input 0 against a
				// single equal node elsewhere are each returned.
				nodes[0] = getNode(0);

				return result;
			} else {
				nodes[0] = getNode(0);
			}

		}
		return null;
	}

	private PalNode<?> getNode(int index) throws XQueryException {
		PalOperator inputOperator = inputOperators[index];
		PalTuple tuple = inputOperator.next();
		if(tuple == null) {
			return null;
		}
		inputCounts[index]++;
		// An empty-sequence tuple is handled like end of input, although it is still counted in
		// `inputCounts`.
		if(tuple.isEmptySequence()) {
			return null;
		} else {
			if(tuple.tupleSize()!=1) 
				throw new XQueryException("In a union the tuples may only have one field");
			PalItem item = tuple.getTupleItemAtPos(0);
			if(!(item instanceof PalNode<?>))
				throw new XQueryException("Type error: only nodes can be processed by a union operator. Found " + item);
			return (PalNode<?>) item;
		}
	}

	@Override
	public void close() {
		for(int i = 0; i<inputOperators.length; i++) {
			inputOperators[i].close();
		}
		nodes = null;
	}

	@Override
	public String toDotString() throws XQueryException {
		String result = "";
		String dotId = (DotHelper.getDotSupressIDs() ? "" : (" ("+id+")"));
		String row[] = new String[]{"Intersect "+dotId};
		String label = getDotTableStart() + getDotTableRow(2,row);
		label += getDotTableEnd();
		result = "node" + id + " [shape=\"box\",label=<" + label + ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";


		for (int i=0; i<inputOperators.length; i++) {
			// `inputCounts` is null before `open`, and in that case the edge labels are omitted.
			String inputCountSt = (inputCounts==null || inputCounts[i]==0)?"":"[label=\" #Input: "+inputCounts[i]+"\"]";
			result += inputOperators[i].toDotString();
			result += "node" + this.id + " -> node"+inputOperators[i].getId() + inputCountSt + ";\n";
		}

		return result;
	}

	public PalNode<?>[] getNodes() {
		return nodes;
	}

	public void setNodes(PalNode<?>[] nodes) {
		this.nodes = nodes;
	}
}
