/*
 * Replays the tuples of one input operator across several open/next/close cycles while reading
 * that input only once. During the first cycle `open` opens the input, and `next` passes each
 * tuple through while appending it to `buffer`. The first `close` closes the input and clears
 * `firstRun`. After that, `open` restarts an iterator over the buffer and `next` serves tuples
 * from it. A full first pass must therefore end with `close` before any replay.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class PalInputBufferOperator extends PalAbstractOperator implements
		PalOperator {
	private Queue<PalTuple> buffer;
	private boolean firstRun = true;
	private Iterator<PalTuple> iterator;

	public PalInputBufferOperator(XTCxqueryContext context, PalOperator input) throws XQueryException {
		super(context, input);
	}

	@Override
	public void open() throws XQueryException {
		// Only the first cycle touches the real input; every later `open` just starts a fresh
		// iterator, so each replay begins from the first buffered tuple.
		if(firstRun) {
			input.open();
		} else {
			iterator = buffer.iterator();
		}
	}

	@Override
	public PalTuple next() throws XQueryException {
		PalTuple next = null;
		if(firstRun) {
			if(buffer == null)
				buffer = new LinkedList<PalTuple>();
			// Tuples are recorded only when a caller pulls them. If the first consumer stops
			// early, later replays yield just that prefix.
			next = input.next();
			if(next == null) {
				return next;
			}
			inputCount++;
			buffer.add(next);
		} else {
			// Replay mode does not count input again, so `inputCount` reflects only tuples
			// actually read from the wrapped operator.
			if(iterator.hasNext())
				next = iterator.next();
			else 
				return null;
		}
		if (debug) {
			addTupleForDebugging(next);
		}

		return next;
	}

	@Override
	public void close() {
		if(debug)
			printReturnedTuples();
		// This first close is what switches the operator into replay mode. Later closes only drop
		// the iterator and leave the buffer for the next `open`.
		if(firstRun) {
			input.close();
			firstRun = false;
		} else {
			iterator = null;
		}
	}

	@Override
	public String toDotString() throws XQueryException {
		String result = "";
		String dotId = (DotHelper.getDotSupressIDs() ? "" : (" ("+id+")"));
		String row[] = new String[]{"Input Buffer"+dotId};
		String label = getDotTableStart() + getDotTableRow(2,row);
		label += getDotTableEnd();
		result = "node" + id + " [shape=\"box\",label=<" + label + ">,color=\"" + DotColorManager.getColor("PalAbstractAxisOperator") + "\"];\n";
		result += input.toDotString();

		String inputCountString = (inputCount==0)?"":"[label=\" #Input: "+inputCount+"\"]";
		result += "node" + this.id + " -> node"+input.getId() + inputCountString + ";\n";

		return result;
	}

	public boolean isFirstRun() {
		return firstRun;
	}

	public void setFirstRun(boolean firstRun) {
		this.firstRun = firstRun;
	}

}
