package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmTupleVariableRef;

public class PalEagerSelectTupleGenerator extends PalAbstractTupleGenerator
		implements PalEagerTupleGenerator {
	
	/**
	 * the tuple which contains the item (retrieved from one of
	 * the iterators) that implements the context item
	 */

	private PalTuple contextTuple;

	/*
	 * used to manage the sub-results provided by the
	 * input operators and the generated tuples
	 */
	
	private int tupleLength;
		/**
		 * tupleSizes[i] is the column count of variable i and startPositions[i] its first column;
		 * sizes 1, 3, 1 give starts 0, 1, 4 and a tupleLength of 5.
		 */
		private int[] tupleSizes;
		private int[] startPositions;
	/**
	 * One queue per tuple variable, in tupVars order; next(int) refills and drains them.
	 */
	private Queue<PalTuple>[] bufferQueues;
	
	/*
	 * refers to the input operator and the
	 * associated tuple variable which provides
	 * the correlated input
	 */
	
	private int contextItemGeneratingTupVarPos = 0;
	private boolean contextItemGeneratingTupVarPosAssigned = false;
	/**
	 * Rows of the cartesian product, handed out one per call of next().
	 */
	private Queue<PalTuple> bufferQueue;

	/*
	 * done: the correlated let input is exhausted;
	 * nothingReturned: no tuple has been fetched since open
	 */
	
	private boolean done;
	private boolean nothingReturned; 
	
	public PalEagerSelectTupleGenerator(XTCxqueryContext ctx,
			ArrayList<QgmTupleVariable> tupVars) throws XQueryException {

		super(ctx, tupVars);
		this.init();

	}
	
	public PalEagerSelectTupleGenerator(XTCxqueryContext ctx,
			ArrayList<QgmTupleVariable> tupVars,
			PalOperator[] predefinedInputOperators,
			PalProjectOperator[] predefinedProjects) throws XQueryException {
		
		super(ctx, tupVars, predefinedInputOperators, predefinedProjects);
		this.init();

	}
	
	/**
	 * When the context variable is not first, both the inputs and tupVars are reordered so it
	 * comes first, since enqueueCartesianProduct relies on that.
	 */
	public void setInputOperators(PalOperator[] inputs) {
		
		this.inputOperators = inputs;
		
		if (this.contextItemGeneratingTupVarPos > 0) { // swap for correct init
			this.fixInputs(inputs);
		}
		
	}
	
	/**
	 * Moves the context variable and its operator to index 0, keeping the others in their order,
	 * then rebuilds the layout; position 2 of [a,b,c,d] gives [c,a,b,d].
	 */
	private void fixInputs(PalOperator[] inputs) {
		PalOperator[] ops = new PalOperator[inputs.length];
		ArrayList<QgmTupleVariable> vars = new ArrayList<QgmTupleVariable>(this.tupVars.size());
		vars.add(this.tupVars.get(this.contextItemGeneratingTupVarPos));
		this.tupVars.remove(this.contextItemGeneratingTupVarPos);
		vars.addAll(this.tupVars);
		this.tupVars = vars;
		ops[0] = inputs[this.contextItemGeneratingTupVarPos];
		int i=0;
		int x=0;
		for (PalOperator op : inputs) {
			if (i != this.contextItemGeneratingTupVarPos) {
				x++;
				ops[x] = inputs[i];
			}
			i++;
		}
		this.inputOperators = ops;
		// Cleared so that init searches again and finds the moved variable at index 0.
		this.contextItemGeneratingTupVarPosAssigned = false;
		try {
			this.init();
		} catch (XQueryException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Rebuilds all per-variable state from tupVars, so it has to run again whenever tupVars
	 * changes order.
	 */
	private void init() throws XQueryException {
		
		this.bufferQueue = new LinkedList<PalTuple>();
		
		// one buffer queue per tuple variable
		
		this.bufferQueues = (LinkedList<PalTuple>[]) new LinkedList[this.tupVars.size()];
		
		for (int i=0; i < this.bufferQueues.length; i++) {
			
			this.bufferQueues[i] = new LinkedList<PalTuple>();
			
		}
		
		int i=0;
		int foundCorrelatedTupVars = 0;
		this.tupleLength = 0;
		this.tupleSizes = new int[this.tupVars.size()];
		this.startPositions = new int[this.tupVars.size()];
			
		// iterate over all tuple variables and assign
		//  a pointer into a pal tuple (first column
		//  for first variable etc., independent of
		//  table variable etc.)
		
		for (QgmTupleVariable tupVar : this.tupVars) {
			
			// The first variable that is correlated or for-quantified becomes the context variable
			// that drives the output.
			if (!this.contextItemGeneratingTupVarPosAssigned
					&& (tupVar.getCorrelatedOperators().size() > 0
							|| tupVar.isFor())) {
				
				this.contextItemGeneratingTupVarPos = i;
				this.contextItemGeneratingTupVarPosAssigned = true;
				foundCorrelatedTupVars++;
				
			}
			
			// Let, exists, variable-reference and unprojected inputs take a single column holding
			// the whole value.
			if (tupVar.isLet() 
					|| tupVar.isExists()
					|| tupVar.getInput() instanceof QgmTupleVariableRef
					|| tupVar.getInput().getProjectionSpecification() == null) {
			
				this.tupleSizes[i] = 1;
				
			} else {
				
				this.tupleSizes[i] = tupVar.getInput()
						.getProjectionSpecification().getTupleSize(true);
				
			}
			
			// set pointers to beginning of current
			//  tuple and compute new next position
			
			this.startPositions[i] = this.tupleLength;
			this.tupleLength += this.tupleSizes[i];

			i++;
			
		}

		// def.1 needs to be met -> make sure there is 
		//  only one operator which delivers a correlated
		//  tuple
		
		if (foundCorrelatedTupVars > 1) {
		
			throw new XQueryException("PalTupleGenerator [constructor] " +
					"more than one tuple variable provides a correlated input");
			
		}
		
		this.done = false;
		this.nothingReturned = true;
		
	}
	
	/**
	 * it is important that the context item has been fetched,
	 * otherwise, this method wont return a useful value.
	 * the context item is defined by def. 1 as the item that
	 * is responsible for the output of the current tuple
	 */
	
	public PalTuple getContextTuple() throws XQueryException {
		
		return this.contextTuple;
		
	}

	/**
	 * Only the context input is opened here; the others are opened and closed per context value in
	 * enqueueAllTuples.
	 */
	public void open() throws XQueryException {
		
		// sanity checks
		// ---------------------------------------------

		if (this.inputOperators == null) {
		
			throw new XQueryException("PalTupleGenerator [open] " +
					"no input operators set");
			
		}
		
		this.inputCounts = new long[this.inputOperators.length];
		
		for (int i=0; i < this.inputOperators.length; i++) {
			
			if (this.inputOperators[i] == null) {
				
				throw new XQueryException("PalTupleGenerator [open] " +
						"input operator " + i + " not set");
				
			}
			
			this.inputCounts[i] = 0;
			
		}
		
		// open all input iterators
		// ---------------------------------------------------
		
		if (this.contextItemGeneratingTupVarPos == -1) {
		
			for (PalOperator operator : this.inputOperators) {
				
				operator.open();
				
			}
			
		} else {
			
			this.inputOperators[this.contextItemGeneratingTupVarPos].open();
			
		}
		
		this.done = false;
		this.nothingReturned = true;
		
	}

	/**
	 * Returns the next buffered value of variable pos and refills its queue from the input when it
	 * is empty; null means nothing is left.
	 */
	private PalTuple next(int pos) throws XQueryException {
		
		if (this.bufferQueues[pos].isEmpty()) {
			
			QgmTupleVariable tupVar = this.tupVars.get(pos);
		
			// A for input is split, so each item of a returned sequence comes back on its own.
			if (tupVar.isFor()) {
				
				// fetch the next tuple and decompose it into its
				//  constituting items
				
				PalTuple tuple = this.inputOperators[pos].next();
				
				if (tuple == null) {
					
					return null;
					
				}
				
				this.inputCounts[pos]++;
				
				PalTupleSequence sequence = null;
				
				if (!(tuple instanceof PalTupleSequence)) {
					
					sequence = new PalTupleSequence(); // cannot be cached
					sequence.appendToSequence(tuple);
					
				} else {
					
					sequence = (PalTupleSequence) tuple;
					
				}
				
				// put all the new tuples from the input sequence
				//  into one queue
				
				for (Iterator<PalTuple> it = sequence.iterator(); it.hasNext();) {
					
					this.bufferQueues[pos].add(it.next());
					
				}
				
			}
			
			// A let input is drained completely and buffered as one value: a single tuple as it
			// is, several tuples joined into one sequence.
			if (tupVar.isLet()) {
				
				// fetch the next tuple and decompose it into its
				//  constituting items -> in contrast to a "for"
				//  variable, put it in a buffer for the next
				//  execution
				
				PalTuple tuple = this.inputOperators[pos].next();
				
				// For the context variable, running out ends the generator, and the empty binding
				// is only emitted when nothing has been returned since open, so an empty let
				// yields exactly one tuple. Any other let yields an empty sequence.
				if (tuple == null) {
					
					// have to add an empty tuple so deeper for
					//  loops do not prevent it from being
					//  produced
					
					if (pos == this.contextItemGeneratingTupVarPos) {
						this.done = true;
						if (this.nothingReturned) {
							this.bufferQueues[pos].add(new PalTupleSequence());
						}
					} else {
						this.bufferQueues[pos].add(new PalTupleSequence());
					}
					
					
				} else {
				
					// add the first let variable which is
					//  already fetched into a tuple sequence
					
					this.inputCounts[pos]++;
					
					// Reading one tuple ahead tells a single result apart from several.
					PalTuple laItem = this.inputOperators[pos].next();
					
					if (laItem != null) { // more '{$c/id} eq 3' !
					
						this.inputCounts[pos]++;
						
						PalTupleSequence seq = null;
					
						if (tuple instanceof PalTupleSequence) {
							
							seq = (PalTupleSequence) tuple;
							
						} else {
							
							seq = new PalTupleSequence(); // cannot be cached
							seq.appendToSequence(tuple);
							
						}
						
						do {
							
							tuple = laItem;
							
							seq.appendToSequence(tuple);
							
							this.inputCounts[pos]++;
							
							laItem = this.inputOperators[pos].next();
							
						} while (laItem != null);
						
						this.bufferQueues[pos].add(seq);
						
					} else {
					
						this.bufferQueues[pos].add(tuple);
						
					}
					
				}
			
			} // end isLet
			
			if (tupVar.isExists()) {
				// fetch items as long as a true is found,
				//  if nothing has been returned, return
				//  false
				
				boolean found = false;
				
				// Reading stops at the first true value, so the rest of the input is left unread.
				while (!found) {
					
					PalTuple tuple = this.inputOperators[pos].next();
					
					if (tuple == null) {
						break; 
					}
					
					this.inputCounts[pos]++;
					
					if (tuple.booleanValue()) {
						
						this.bufferQueues[pos].add(new PalBoolean(true));
						found = true;
						
					}
					
				}
				
				if (!found) {
					
					this.bufferQueues[pos].add(new PalBoolean(false));
					
				}
				
			}
			
		}
		
		if (this.bufferQueues[pos].isEmpty()) {
			
			return null;
			
		}
		
		PalTuple tuple = this.bufferQueues[pos].remove();
		
		if (this.contextItemGeneratingTupVarPos == pos) {
			
			this.contextTuple = tuple;
			
		}
		
		this.nothingReturned = false;
		
		return tuple;
		
	}
	
	/**
	 * Builds the product of the sequences and queues its rows in bufferQueue. sequences.get(i) is
	 * written at startPositions[i], so entry 0 has to be the context variable at index 0. Two
	 * context rows and a for input of 3 tuples give 6 rows.
	 */
	private void enqueueCartesianProduct(ArrayList<PalTupleSequence> sequences)
			throws XQueryException {
		
		PalTupleSequence intermediate = null;
		PalTupleSequence result = null;
		
		// A single sequence is queued as it is, without building tuples of tupleLength columns.
		if (sequences.size() != 1) {
			
			intermediate = sequences.get(0);
			result = new PalTupleSequence();
			PalTuple tuple;
			
			for (Iterator<PalTuple> it = intermediate.iterator(); it.hasNext();) {
				
				PalTuple next = it.next();
				tuple = new PalTupleImpl(this.tupleLength);
				tuple.addItemToTuple(next, 0);
				result.appendToSequence(tuple);
				
			}
			
			// iterate over the rest of input sequences
			for (int i=1; i<sequences.size(); i++) {
				
				intermediate = new PalTupleSequence();
				PalTupleSequence seq = sequences.get(i);
				
				if (this.tupVars.get(i).isFor()) {
					
					for (Iterator<PalTuple> it = result.iterator();
							it.hasNext();) {
						
						PalTuple next = it.next();
						
						for (Iterator<PalTuple> tuIt = seq.iterator(); tuIt.hasNext();) {
							
							PalTuple seqTuple = tuIt.next();
							
							// Each for combination needs its own copy of the row.
							PalTuple nextCopy = next.copy();
							
							nextCopy.addItemToTuple(seqTuple, this.startPositions[i]);
							
							intermediate.appendToSequence(nextCopy);
							
						}
						
					}
					
				} else if (this.tupVars.get(i).isLet()) {
					
					for (Iterator<PalTuple> it = result.iterator();
							it.hasNext();) {
						
						PalTuple next = it.next();
						
						// A let does not multiply rows; its whole sequence goes into every
						// existing row in place.
						next.addItemToTuple(seq, this.startPositions[i]);
						
						intermediate.appendToSequence(next);
						
					}
					
				} else {
					
					throw new XQueryException(
						"PalEagerSelectTupleGenerator [enqueueCartesianProduct] " +
						"unsupported quantification mode");
					
				} // end if is for else
				
				result = intermediate;
				
			}
			
		} else {
			
			result = sequences.get(0);
			
		}
		
		// if we have for-quantified-variables -> create a
		//  tuple for each row in the result sequence,
		//  otherwise return a single tuple
		
		boolean hasForQuantification = false;
		
		for (QgmTupleVariable tupVar : this.tupVars) {
			
			if (tupVar.isFor()) {
				
				hasForQuantification = true;
				
				break;
				
			}
			
		}
		
		if (hasForQuantification) {
			
			for (Iterator<PalTuple> it = result.iterator(); it.hasNext();) {
				
				this.bufferQueue.add(it.next());
				
			}
			
		} else {
			
			this.bufferQueue.add(result);
			
		}
		
	}

	/**
	 * Evaluates every other input for one context value and queues the product. Each dependent
	 * input is opened again here, so it is evaluated anew for every context value.
	 */
	private void enqueueAllTuples(PalTuple tuple) throws XQueryException {

		// pick the other input operands
		
		ArrayList<PalTupleSequence> sequences = new ArrayList<PalTupleSequence>(this.inputOperators.length);
		
		// the first entry refers to the item which corresponds to
		//  the current instance of the context item -> first treat
		//  this as a result of the eval_i_Grela() function and
		//  wrap into a sequence
		
		PalTupleSequence seq = new PalTupleSequence();
		
		seq.appendToSequence(tuple);
		sequences.add(seq);

		for (int i = 0; i<this.inputOperators.length; i++) {
			
			if (i != this.contextItemGeneratingTupVarPos) {
			
				this.inputOperators[i].open();
				
				// create a sequence which represents
				//  the input of the successor,
				//  property a cartesian product will
				//  be produced
				
				PalTuple dependentTuple = this.next(i);
				
				if (dependentTuple == null
						|| dependentTuple.isEmptySequence()) {
					
					// tweak to force the evaluation of this
					//  operator. we need to create
					//  something to keep the pipeline
					//  active
					
					PalItem[] newContent = new PalItem[this.tupleSizes[i]];
					
					for (int j=0; j<newContent.length; j++) {
						
						newContent[j] = new PalTupleSequence();
						
					}
					
					seq = new PalTupleSequence();
					seq.appendToSequence(new PalTupleImpl(newContent));
					sequences.add(seq);
					
				} else {

					seq = new PalTupleSequence();
					
					// A let input comes back as one sequence followed by an empty sequence, and
					// the empty one ends this loop.
					while (dependentTuple != null
							&& !dependentTuple.isEmptySequence()) { 
						
						seq.appendToSequence(dependentTuple);
						
						// An exists input yields a single boolean.
						if (this.tupVars.get(i).isExists()) {
							break;
						}
						
						dependentTuple = this.next(i);
						
					}
					
					sequences.add(seq);
				
				}
				
				// Closed here; the next context value opens it again.
				this.inputOperators[i].close();
			
			}
			
		}
		
		// now compute cartesian product of the current
		//  context item
		
		this.enqueueCartesianProduct(sequences);
		
	}

	/**
	 * Refills bufferQueue one context value at a time until it holds rows or the context input is
	 * done; null ends the stream.
	 */
	public PalTuple next() throws XQueryException {

		while (this.bufferQueue.isEmpty() && !this.done) {
			
			if (this.contextItemGeneratingTupVarPos == -1) {
				
				// we currently do not know what to do here but
				//  should come up with a solution later
				
				throw new XQueryException("PalEagerSelectTupleGenerator [next] " +
						"unsupported branch");
				
			}
			
			PalTuple tuple = this.next(this.contextItemGeneratingTupVarPos);
			
			if (tuple == null) {
				
				return null;
				
			}
			
			this.inputCount++;
		
			QgmTupleVariable tupVar =
					this.tupVars.get(this.contextItemGeneratingTupVarPos);
			
			// Each item of a for binding gets its own evaluation of the dependent inputs, and an
			// item that is itself a sequence is expanded again.
			if (tupVar.isFor()) {
				
				PalTupleSequence sequence = null;
				
				if (!(tuple instanceof PalTupleSequence)) {
					
					sequence = new PalTupleSequence(); // cannot be cached
					sequence.appendToSequence(tuple);
					
				} else {
					
					sequence = (PalTupleSequence) tuple;
					
				}
				
				// compute result "for each" element
				//  in the variable sequence
				
				for (Iterator<PalTuple> it = sequence.iterator(); it.hasNext();) {
					
					PalTuple nextTuple = it.next();
					this.enqueueAllTuples(nextTuple);
					
				}
				
			} else if (tupVar.isLet()) {
				
				// A let binding is evaluated once as a whole.
				this.enqueueAllTuples(tuple);
				
			} else {

				throw new XQueryException("PalEagerSelectTupleGenerator [next] " +
					"unsupported quantification mode");
				
			}

		} // while
		
		if (this.bufferQueue.isEmpty()) {
			
			return null;
			
		}
		
		PalTuple resultTuple = this.bufferQueue.remove();
		
		if (this.debug) {
			
			this.addTupleForDebugging(resultTuple);
			
		}
		
		return resultTuple;
	
	}

	/**
	 * Clears all buffers, closes every input and resets the flags, so open can run again.
	 */
	public void close() {
		
		if (this.debug) {
			
			this.printReturnedTuples();
			
		}
		
		this.contextTuple = null; // trigger GC
		
	    for (int i=0; i < this.bufferQueues.length; i++) {
	    			
	    	this.bufferQueues[i].clear();  
			
		}
			
		this.bufferQueue.clear();
		
		// close the input operators
		// ---------------------------------------

		for (PalOperator operator : this.inputOperators) {
			
			if (operator != null) {
			
				operator.close();
				
			}
			
		}
		
		this.done = false;
		this.nothingReturned = true;
		
	}
	
	public int getTupleLength() {
		return tupleLength;
	}

	public int[] getTupleSizes() {
		return tupleSizes;
	}

	public int[] getStartPositions() {
		return startPositions;
	}

	public Queue<PalTuple>[] getBufferQueues() {
		return bufferQueues;
	}

	public int getContextItemGeneratingTupVarPos() {
		return contextItemGeneratingTupVarPos;
	}

	public boolean isContextItemGeneratingTupVarPosAssigned() {
		return contextItemGeneratingTupVarPosAssigned;
	}

	public Queue<PalTuple> getBufferQueue() {
		return bufferQueue;
	}

	public boolean isDone() {
		return done;
	}

	public boolean isNothingReturned() {
		return nothingReturned;
	}

	public void setContextTuple(PalTuple contextTuple) {
		this.contextTuple = contextTuple;
	}

	public void setTupleLength(int tupleLength) {
		this.tupleLength = tupleLength;
	}

	public void setTupleSizes(int[] tupleSizes) {
		this.tupleSizes = tupleSizes;
	}

	public void setStartPositions(int[] startPositions) {
		this.startPositions = startPositions;
	}

	public void setBufferQueues(Queue<PalTuple>[] bufferQueues) {
		this.bufferQueues = bufferQueues;
	}

	public void setContextItemGeneratingTupVarPos(
			int contextItemGeneratingTupVarPos) {
		this.contextItemGeneratingTupVarPos = contextItemGeneratingTupVarPos;
	}

	public void setContextItemGeneratingTupVarPosAssigned(
			boolean contextItemGeneratingTupVarPosAssigned) {
		this.contextItemGeneratingTupVarPosAssigned = contextItemGeneratingTupVarPosAssigned;
	}

	public void setBufferQueue(Queue<PalTuple> bufferQueue) {
		this.bufferQueue = bufferQueue;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public void setNothingReturned(boolean nothingReturned) {
		this.nothingReturned = nothingReturned;
	}  

}
