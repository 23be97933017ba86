/*
 * A blocking sort operator. open drains the whole input into a buffer, flattening tuple sequences
 * into their member tuples, and sorts it with a PalTupleSortingComparator built from the order
 * specification. next replays the buffer one entry at a time, and close empties it and closes the
 * input. While buffering, it checks whether tuples already arrive in order, so the sort is skipped
 * when no adjacent pair is out of order. It acts as a tuple generator but offers no context tuple
 * and refuses input operator changes.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalTupleSortingComparator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class PalTupleSortOperator extends PalAbstractOperator implements
		PalTupleGenerator {
	private ArrayList<PalTuple> tuples;

	/**
	 * The previously buffered tuple, compared with each new one for the in-order check.
	 */
	private PalTuple lastTuple;

	private boolean alreadySorted;

	private int pos;

	private int[] orderSpecification;

	/**
	 * Counts every open over the operator's lifetime and is never reset; it is shown in the dot
	 * output.
	 */
	private int openCount = 0;

	public PalTupleSortOperator(XTCxqueryContext context, PalOperator input,
			int[] orderSpecification) throws XQueryException {
		super(context, input);
		tuples = new ArrayList<PalTuple>();
		pos = -1;
		this.orderSpecification = orderSpecification;
		// Starts true; only an out-of-order adjacent pair in enqueueForSorting clears it.
		alreadySorted = true;
	}

	private void enqueueForSorting(PalTupleSortingComparator cmp,
			PalTupleSequence sequence) {
		Iterator<PalTuple> it = sequence.iterator();
		while (it.hasNext()) {
			enqueueForSorting(cmp, it.next());
		}
	}

	private void enqueueForSorting(PalTupleSortingComparator cmp,
			PalTuple tuple) {
		// Example: tuples arriving as A, C, B give compare(C, B) > 0, which clears the flag; later
		// pairs are then no longer compared.
		if (alreadySorted && (lastTuple != null)) {
			if (cmp.compare(lastTuple, tuple) > 0) {
				alreadySorted = false;
			}
		}
		lastTuple = tuple;
		tuples.add(tuple);
	}

	public void open() throws XQueryException {
		input.open();
		pos = -1;
		openCount++;

		try {
			PalTupleSortingComparator cmp = 
				new PalTupleSortingComparator(id, orderSpecification);

			PalTuple lastTuple = null;
			for (PalTuple next = input.next(); next != null; next = input
					.next()) {
				if (next instanceof PalTupleSequence) {
					enqueueForSorting(cmp, (PalTupleSequence) next);
				} else {
					enqueueForSorting(cmp, next);
				}
				// Counts items taken from the input, so a sequence of three tuples counts once.
				inputCount++;
			}

			// Collections.sort is stable, so tuples with equal keys keep their arrival order.
			if (!alreadySorted) {
				Collections.sort(tuples, cmp);
			}
		} catch (ClassCastException ex) {
			// A cast failure inside the comparator closes the input before it is rethrown as an
			// XQueryException.
			System.out.println("Operator " + id + " got exception ");
			ex.printStackTrace();
			input.close();
			throw new XQueryException(ex.toString());
		}
	}

	public PalTuple next() throws XQueryException {
		pos++;
		if (pos >= tuples.size()) {
			return null;
		} else {
			PalTuple tuple = tuples.get(pos);
      if (debug) {
        addTupleForDebugging(tuple);
      }
			// One-field tuples are returned as their single item rather than as a tuple.
			if (tuple.isSingletonTuple()) {
				return tuple.getSingletonItemFromTuple();
			} else {
				return tuple;
			}
		}
	}

	public void close() {
    if (debug) {
      printReturnedTuples();
    }
		pos = -1;
		lastTuple = null;
		// After close the flag stays false, so a later open sorts the buffer even if input arrives
		// in order.
		alreadySorted = false;
		// open does not clear the buffer, so a reopen without this close would append to the old
		// tuples.
		tuples.clear();
		input.close();
	}

	public String toDotString() throws XQueryException {
		String result = "";

		String dotId = (DotHelper.getDotSupressIDs() ? "" : " (" + this.id
				+ ")");
		String[] row = { "Tuple Sort " + dotId };
		String label = getDotTableStart() + getDotTableRow(2, row);

		String ordering = "";
		for (int i = 0; i < orderSpecification.length; i++) {
			ordering = ordering + orderSpecification[i] + " ";
		}

		row = new String[] { "Ordering: ", ordering };
		label = label + getDotTableRow(row);
		row = new String[] { "Open calls: ", openCount + "" };
		label = label + getDotTableRow(row);
		label = label + getDotTableEnd();
		result = "node" + id + " [shape=\"box\",label=<" + label + ">,color=\""
				+ DotColorManager.getColor("PalAbstractAxisOperator")
				+ "\"];\n";
		result += input.toDotString();
		String inputCountString;
		// The edge to the input is labelled only once tuples have been counted.
		if (inputCount != 0) {
			inputCountString = "[label=\" #Input: " + inputCount + "\"]";
		} else {
			inputCountString = "";
		}
		result += "node" + id + " -> node" + input.getId() + inputCountString
				+ ";\n";
		return result;
	}

	public void setInputOperator(QgmTupleVariable tupVar, PalOperator operator)
			throws XQueryException {
		throw new XQueryException("not allowed on tuple sort operator");
	}

	public PalTuple getContextTuple() throws XQueryException {
		throw new XQueryException("not allowed on tuple sort operator");
	}

	// Get & Set - Methods
	public void setLastTuple(PalTuple lastTuple) {
		this.lastTuple = lastTuple;
	}

	public void setAlreadySorted(boolean alreadySorted) {
		this.alreadySorted = alreadySorted;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public void setOrderSpecification(int[] orderSpecification) {
		this.orderSpecification = orderSpecification;
	}

	/**
	 * Returns the live buffer, which close clears.
	 */
	public ArrayList<PalTuple> getTuples() {
		return tuples;
	}

	public PalTuple getLastTuple() {
		return lastTuple;
	}

	public boolean isAlreadySorted() {
		return alreadySorted;
	}

	public int getPos() {
		return pos;
	}

	public int[] getOrderSpecification() {
		return orderSpecification;
	}

	public void setTuples(ArrayList<PalTuple> tuples) {
		this.tuples = tuples;
	}

}
