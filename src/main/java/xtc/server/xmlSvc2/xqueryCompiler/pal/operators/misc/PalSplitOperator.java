/*
 * Lets several consumers read one input stream, each at its own pace. Every tuple pulled from the
 * input is appended to a buffer, and each registered adapter keeps its own index into that buffer.
 * The first adapter open opens the input, and later opens reuse it. The input is closed and the
 * buffer dropped only once every adapter has closed. The operator's own open and next refuse
 * direct calls, so reads go through adapters.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.HashMap;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class PalSplitOperator implements PalTupleGenerator{

	private boolean opened;
	private int closedCounter;
	protected PalOperator input;
	/**
	 * Value per adapter: null means registered but not open or already closed, -1 means opened
	 * with nothing read, and k is the buffer index last returned.
	 */
	private HashMap<PalSplitAdapter, Integer> splitAdapters;
	private ArrayList<PalTuple> buffer;
	private boolean wasDotPrinted;

	private XTCxqueryContext context;
	private int id;

	private long inputCount = 0;

	public PalSplitOperator(XTCxqueryContext context) throws XQueryException{
		id = context.getPalId();
		this.context = context;
		splitAdapters = new HashMap<PalSplitAdapter, Integer>();
		closedCounter = 0;
		wasDotPrinted = false;
	}
	
	public void setInputOperator(QgmTupleVariable tupVar, PalOperator input)
			throws XQueryException {
		this.input = input;
	}

	public void addSplitAdaper(PalSplitAdapter adapter){
		splitAdapters.put(adapter, null);
	}

	public void open(PalSplitAdapter adapter)  throws XQueryException {
		// Reopening an adapter rewinds it to -1 even while the input stays open, so it replays the
		// buffered tuples.
		splitAdapters.put(adapter, -1);
		if(!opened){
			input.open();
			opened = true;
			buffer = new ArrayList<PalTuple>();
		}
	}

	/**
	 * Example: A calls next three times on an empty buffer and pulls tuples 0..2 from the input;
	 * B's first next then gets buffer index 0 without touching the input.
	 */
	public PalTuple next(PalSplitAdapter adapter) throws XQueryException{
		PalTuple result = null;
		Integer pos = splitAdapters.get(adapter);
		// An adapter that is closed or not yet opened gets null.
		if(pos == null)
			return null;

		pos = pos + 1;
		splitAdapters.put(adapter, pos);
		if(pos < buffer.size())
			result = buffer.get(pos);
		else if(pos == buffer.size()){
			result = input.next();
			// At end of input the advanced position stays stored, so later calls land beyond the
			// buffer and return null again.
			if(result == null)
				return null;
			inputCount++;
			buffer.add(result);
		}

		return result;
	}

	public void close(PalSplitAdapter adapter) {
		splitAdapters.put(adapter, null);
		closedCounter++;
		// The counter only gates the scan; the loop then checks that every adapter is null before
		// the shared input is closed.
		if(closedCounter >= splitAdapters.size()){
			boolean close = true;
			for(PalSplitAdapter currentAdapter : splitAdapters.keySet()){
				if(splitAdapters.get(currentAdapter) != null){
					close = false;
					break;
				}
			}
			if(close){
				input.close();
				buffer = null;
				close = false;
				opened = false;
			}
		}
		wasDotPrinted = false;
	}

	public String toDotString() throws XQueryException {
		String dotId = DotHelper.getDotSupressIDs()?"":(" ("+id+")");
		// Several adapters lead to this one node, so only the first call emits it and its input,
		// and the rest return an empty string.
		if(!wasDotPrinted){
			String label;
			String row[] =
				{"Split (" + id + ")"};

			label = PalAbstractOperator.getDotTableStart();
			label += PalAbstractOperator.getDotTableRow(2, row);
			label += PalAbstractOperator.getDotTableEnd();

			String result = "node"+id
					+ " [shape=\"box\",label=<" + label
					+ ">,color=\""+DotColorManager.getColor(this)+"\"];\n";
			if(input != null){
				result += input.toDotString();
				String inputCountString =  "";
				if(inputCount != 0)
					inputCountString = "[label=\" #Input: "+inputCount+"\"]";

				result += "node"+id + " -> node"+input.getId()+inputCountString+";\n";
			}
			
			wasDotPrinted = true;
			return result;
		}
		return "";
	}

	public int getId() {
		return id;
	}

	/**
	 * Direct open and next throw; reads must go through a PalSplitAdapter.
	 */
	public void open() throws XQueryException {
		throw new XQueryException("May not be called directly on a pal split operator.");
	}

	public PalTuple next() throws XQueryException {
		throw new XQueryException("May not be called directly on a pal split operator.");
	}

	public void close() {
		// does nothing.		
	}

	public PalTuple getContextTuple()throws XQueryException {
		return null;
	}

	public void setInput(PalOperator input) {
		this.input = input;
	}

	public PalOperator clone() {
		try {
			PalSplitOperator clone = new PalSplitOperator(context); 
			clone.opened = opened;
			clone.closedCounter = closedCounter;
			clone.id = id;
			clone.input = input.clone();
			// The clone keeps the empty adapter map of its constructor, where only the adapters
			// made for it register, gets its own copy of the buffer and reads from a cloned input.
			clone.buffer = buffer == null ? null : new ArrayList<PalTuple>(buffer);
			clone.wasDotPrinted = wasDotPrinted;
			return clone;
		} catch (XQueryException e) {
			e.printStackTrace();
		}
		return input;
	}

}
