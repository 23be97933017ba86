package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryAbstractExpression;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalLazySelectTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class PalTupleAccessOperator extends XTCxqueryAbstractExpression
		implements XTCxqueryExpression, QgmOperator, PalExpression, PalOperator {

	/**
	 * Assigned only by the third constructor and by clone; the other two constructors leave it at
	 * zero.
	 */
	int id;

	/**
	 * -1 routes evaluate to the generator's context tuple; any other value is passed to the
	 * generator's open, next and close.
	 */
	private int inputOperatorPosition;

	private int tupleAccessPosition;

	/**
	 * -1 means no projection, so a pulled tuple is unwrapped as a singleton; otherwise it is the
	 * field position read.
	 */
	private int projectionMask;

	private PalLazySelectTupleGenerator tupGen;

	/**
	 * Set by peek and handed back once by the next evaluate that gets a null tuple, so the peeked
	 * tuple is not pulled twice.
	 */
	private PalItem peekItem;

	private boolean resultDelivered;

	private boolean iterate = false;

	/**
	 * Index into currentSequence; -1 before the first iterate-mode next, so the pre-increment
	 * reads index 0.
	 */
	private int pos = -1;

	private PalTupleSequence currentSequence;

	private XTCxqueryContext context;

	public PalTupleAccessOperator(XTCxqueryContext context,
			int inputOperatorPosition, int tupleAccessPosition,
			int projectionMask, PalTupleGenerator tupGen) throws XQueryException {
		this.inputOperatorPosition = inputOperatorPosition;
		this.tupleAccessPosition = tupleAccessPosition;
		this.projectionMask = projectionMask;
		this.context = context;
		// Any other generator type leaves tupGen null rather than failing here.
		if (tupGen instanceof PalLazySelectTupleGenerator) {
			this.tupGen = (PalLazySelectTupleGenerator) tupGen;
		} else {
			this.tupGen = null;
		}

		// For an eager generator the mask shifts the access position, for example position 2 with
		// mask 1 reads field 3.
		if (tupGen instanceof PalEagerTupleGenerator) {
			if (projectionMask != -1)
				this.tupleAccessPosition += projectionMask;
		}
	}

	public PalTupleAccessOperator(XTCxqueryContext context,
			PalTupleGenerator tupGen, int projectionMask) {
		// The mask doubles as the access position, and -1 sends evaluate to the context tuple.
		inputOperatorPosition = -1;
		tupleAccessPosition = projectionMask;
		this.projectionMask = projectionMask;
		if (tupGen instanceof PalLazySelectTupleGenerator) {
			this.tupGen = (PalLazySelectTupleGenerator) tupGen;
		} else {
			this.tupGen = null;
		}
		this.context = context;
	}

	public PalTupleAccessOperator(XTCxqueryContext context, int projectionMask,
			boolean iterate) {
		this.id = context.getPalId();
		inputOperatorPosition = -1;
		tupleAccessPosition = projectionMask;
		this.projectionMask = projectionMask;
		this.tupGen = null;
		this.iterate = iterate;
		this.context = context;
	}

	public void setTupleGenerator(PalTupleGenerator tupGen) {
		if (tupGen instanceof PalLazySelectTupleGenerator) {
			this.tupGen = (PalLazySelectTupleGenerator) tupGen;
		} else {
			this.tupGen = null;
		}
	}

	public boolean wasTransformed() {
		return false;
	}

	public PalItem peek(XTCxqueryContext context, PalTuple tuple)
			throws XQueryException {
		// Clearing first matters: otherwise evaluate would return the stale cached item instead of
		// evaluating again.
		if (peekItem != null) {
			peekItem = null;
		}
		peekItem = evaluate(context, tuple);
		return peekItem;
	}

	@Override
	public String toString() {
		if (inputOperatorPosition == -1) {
			return "op" + tupGen.getId() + "[" + projectionMask + "]";
		} else if (tupGen != null) {
			return "op" + tupGen.getId() + "[" + tupleAccessPosition + "]";
		} else {
			return "in[" + tupleAccessPosition + "]";
		}
	}

	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple)
			throws XQueryException {
		// Reads field projectionMask of the generator's current context tuple; tupleAccessPosition
		// is not used on this path.
		if (inputOperatorPosition == -1) {
			return tupGen.getContextTuple()
					.getTupleItemAtPos(projectionMask);
		} else {
			if (tuple != null) {
				return tuple.getTupleItemAtPos(tupleAccessPosition);
			} else {
				// A peeked item is consumed here, so a peek followed by evaluate reads the
				// generator only once.
				if (peekItem != null) {
					PalItem tmpItem = peekItem;
					peekItem = null;
					return tmpItem;
				}
				// Each call opens, reads one tuple and closes at this input position, so only the
				// first tuple is ever used.
				tupGen.open(inputOperatorPosition);
				PalTuple localTuple = tupGen.next(inputOperatorPosition);
				tupGen.close(inputOperatorPosition);
				if (localTuple == null) {
					return null;
				} else {
					if (projectionMask != -1) {
						return localTuple
								.getTupleItemAtPos(projectionMask);
					} else {
						return localTuple.getSingletonItemFromTuple();
					}
				}
			}
		}
	}

	public void open() throws XQueryException {
		if (tupGen == null) {
			throw new XQueryException(
					"PalTupleAccessOperator [next] no tuple generator set");
		} else {
			// Reset here and in close so the operator can be reopened and deliver again.
			resultDelivered = false;
			pos = -1;
			currentSequence = null;
		}
	}

	public PalTuple next() throws XQueryException {
		if (!iterate) {
			// Without iterate the item is returned exactly once per open, then null.
			if (resultDelivered) {
				return null;
			} else {
				resultDelivered = true;
				return tupGen.getContextTuple()
						.getTupleItemAtPos(tupleAccessPosition);
			}
		}
		else { // iterate
			if (currentSequence == null) {
				PalItem item = tupGen.getContextTuple().getTupleItemAtPos(
						tupleAccessPosition);
				// A non-sequence item is wrapped in a one-element sequence, so both cases step
				// through the same loop.
				if (!(item instanceof PalTupleSequence)) {
					currentSequence = new PalTupleSequence();
					currentSequence.appendToSequence(item);
				} else {
					currentSequence = (PalTupleSequence) item;
				}
			}
			pos++;
			if (pos < currentSequence.sequenceSize()) {
				return currentSequence.getFromSequence(pos);
			} else {
				return null;
			}
		}

	}

	/**
	 * Resets local state only; the tuple generator is not closed here.
	 */
	public void close() {
		resultDelivered = false;
		pos = -1;
		currentSequence = null;
	}

	public int getId() {
		return id;
	}

	public PalOperator clone() {
		// The generator is cloned, but currentSequence and peekItem are the same objects as the
		// original's.
		PalTupleAccessOperator clone = new PalTupleAccessOperator(this.context,
				this.projectionMask, this.iterate);
		clone.id = id;
		clone.inputOperatorPosition = this.inputOperatorPosition;
		clone.tupleAccessPosition = tupleAccessPosition;
		clone.tupGen = tupGen == null ? null
				: (PalLazySelectTupleGenerator) tupGen.clone();
		clone.peekItem = peekItem;
		clone.resultDelivered = resultDelivered;
		clone.pos = pos;
		clone.currentSequence = currentSequence;
		clone.iterate = iterate;
		clone.projectionMask = this.projectionMask;
		return clone;
	}

	public String toDotString() throws XQueryException {
		String dotId = (DotHelper.getDotSupressIDs() ? "" : " (" + this.id
				+ ")");
		String[] row = { "Tuple Access" + dotId };
		String label = PalAbstractOperator.getDotTableStart()
				+ PalAbstractOperator.getDotTableRow(2, row);
		row = new String[] { "Access Position:",
				tupleAccessPosition + "" };
		label += PalAbstractOperator.getDotTableRow(row);
		// Needs a non-null generator.
		row = new String[] { "Context Item From:",
				tupGen.getId() + "" };
		label += PalAbstractOperator.getDotTableRow(row);
		label += PalAbstractOperator.getDotTableEnd();
		String result = "node" + id + " [shape=\"box\",label=<" + label
				+ ">,color=\"" + DotColorManager.getColor(this) + "\"];\n";
		return result;
	}

	public int getTupleAccessPosition() {
		return tupleAccessPosition;
	}

	public void setTupleAccessPosition(int tupleAccessPosition) {
		this.tupleAccessPosition = tupleAccessPosition;
	}

	public int getProjectionMask() {
		return projectionMask;
	}

	public void setProjectionMask(int projectionMask) {
		this.projectionMask = projectionMask;
	}
}
