package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalProjectOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalBoolean;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

/**
 * PAL tuple generator that evaluates the tuple variables of a FLWOR block lazily.
 * <br><br>
 * At most one tuple variable of the block may have correlated input operators. Its position is the
 * context item generating position, and <code>next()</code> returns its bindings one after the other
 * (or a single dummy tuple if there is no such position).
 * <br><br>
 * The inputs of the other tuple variables are read on demand by <code>next(int)</code>: a LET variable
 * is bound to the (sequence of) tuples of its input operator, an EXISTS variable to a boolean.
 * FOR quantification is only supported for the context item generating tuple variable.
 * 
 * @see PalEagerTupleGenerator
 *
 */
public class PalLazySelectTupleGenerator extends PalAbstractTupleGenerator implements PalTupleGenerator {
	/**
	 * Holds the context tuple, i.e. the last binding returned for the context item generating
	 * tuple variable.
	 */
	private PalTuple                contextTuple                = null;
	/**
	 * An array of queues where the buffered input for each tuple variable is maintained.
	 */
	private Queue<PalTuple>[]       bufferQueues                = null;
	/**
	 * The position of the tuple variable that this PalTupleGenerator will use to get the context tuple from.
	 * It is determined at init() from the correlated operators of the tuple variables and can be changed
	 * with the setter; -1 means that there is no such tuple variable.
	 */
	private int              contextItemGeneratingTupVarPos = 0;
	/**
	 * Indicates if the dummy tuple is already returned. The dummy tuple is returned when there is
	 * no context item generating tuple variable.
	 */
	private boolean          dummyTupleDeliveredOnce        = false;
	/**
	 * Indicates if the context tuple consumed by this operator.
	 */
	private boolean          contextItemDeliveredOnce       = false;
	/**
	 * Indicates if this operator has returned the LET result.
	 */
	private boolean          letResultDelivered             = false;

    /**
     * Constructor initializes internal data structures. <br>
     * </br> The following must be set after the instantiation of this operator:
     * <ol>
     *   <li> All tuple variable input operators are set (<code>setInputOperators()</code> or 
     *       <code>setInputOperator()</code>).
     *   <li> If this is a copy source for another FLWOR block context, the context tuple is set.
     * </ol>
     * 
     * @param context the <code>XTCxqueryContext</code>
     * @param tupVars a collection of <code>QgmTupleVariables</code>
     * @throws XQueryException in case more than one tuple variable provides a correlated input
     */
    @SuppressWarnings("unchecked")
    public PalLazySelectTupleGenerator(XTCxqueryContext context, ArrayList<QgmTupleVariable> tupVars) throws XQueryException { 
        super(context, tupVars);
        init();
    }
    
    /**
     * Constructor initializes internal data structures. The difference of this constructor from its counterpart 
     * is that the input operators are provided directly. <br>
     * </br> The following must be set after the instantiation of this operator (if not given to the constructor):
     * <ol>     
     *   <li> If the input operators are not set at the constructor, this should be done
     *   <li> If this is a copy source for another FLWOR block context, the context tuple is set.
     * </ol>
     * 
     * @param context the <code>XTCxqueryContext</code>
     * @param tupVars a collection of <code>QgmTupleVariables</code>
     * @param predefinedInputOperators 
     * @param predefinedProjects
     * @throws XQueryException in case more than one tuple variable provides a correlated input
     */
    @SuppressWarnings("unchecked")
    public PalLazySelectTupleGenerator(XTCxqueryContext context, ArrayList<QgmTupleVariable> tupVars,
        PalOperator[] predefinedInputOperators, PalProjectOperator[] predefinedProjects) throws XQueryException {
        super(context, tupVars, predefinedInputOperators, predefinedProjects);
        init();
    }
    
    /**
     * Initializes the buffer queues used to maintain the input and fills in the context item position.
     * 
     * @throws XQueryException in case more than one tuple variable provides a correlated input
     */
    private void init() throws XQueryException {
        bufferQueues = new LinkedList[tupVars.size()];
        for (int i = 0; i < bufferQueues.length; i++) {
            bufferQueues[i] = new LinkedList<PalTuple>();
        }
        
        int i = 0;
        int foundCorrelatedTupVars = 0;
        // The last tuple variable with correlated operators becomes the context item generating
        // position. When no variable has any, the position is left unchanged.
        for (QgmTupleVariable tupVar : tupVars) {
            if (tupVar.getCorrelatedOperators().size() > 0) {
                contextItemGeneratingTupVarPos = i;
                foundCorrelatedTupVars++;
            }
            i++;
        }
        
        // All variables are counted before failing, so a block with two correlated variables is
        // rejected whatever their order.
        if (foundCorrelatedTupVars > 1) {
            throw new XQueryException("PalTupleGenerator [constructor] more than one tuple variable provides a correlated input");
        }
    }
    
    /**
     * Returns the context tuple read/contained by this tuple generator at this runtime pass. This is the 
     * binding of the correlating tuple variable for the next batch of tuples in this FLWOR block.
     */
    public PalTuple getContextTuple() throws XQueryException {
        return contextTuple;
    }

    /**
     * Returns the current binding of the tuple variable at the given position, reading it from
     * the input operator if nothing is buffered yet.
     */
    public PalTuple next(int pos) throws XQueryException {
        // return the context tuple if this is the correlated tup var
        // and it has not been delivered since the last open
        if (pos == contextItemGeneratingTupVarPos) {
            // The context tuple is handed out once per open(pos) and then null, so a consumer
            // reads this position like an input holding one tuple. It can be null before the first
            // next() unless it was set.
            if(!contextItemDeliveredOnce) {
                contextItemDeliveredOnce = true;
                return contextTuple;
            } else {
                return null;
            }
        }
        // the default branch, return the next tuple
        // of the pos-th input operator
        if(bufferQueues[pos].isEmpty()) { 
            QgmTupleVariable tupVar = tupVars.get(pos); 
            if (tupVar.isFor()) {
                // Only the context item generating variable may iterate its input, so a FOR at any
                // other position is rejected.
                throw new XQueryException("PalLazySelectTupleGenerator [next] FOR quantification not supported for tup var " + tupVar.getId());
            } else if (tupVar.isLet()) {
                // The whole input is drained into one binding. No tuple gives an empty sequence,
                // one tuple is bound as it is, and more become a sequence. Example: tuples a, b, c
                // give [a, b, c], and inputCounts[pos] grows by 3.
                PalTuple item = inputOperators[pos].next(); // the first returned tuple (can be a sequence or singleton tuple)
                if(item == null) { // if the first (next) tuple itself is null
                    bufferQueues[pos].add(new PalTupleSequence()); // add an empty sequence as the binding
                } else {
                    // read ahead, and put it in a sequence if any
                    inputCounts[pos]++;
                    PalTuple laItem = inputOperators[pos].next(); // look ahead item; if this is not null will have to build a sequence; first returned item is the beginning of the sequence
                    if(laItem != null) { // if there are more than one item in the output of the input operator
                        inputCounts[pos]++;
                        PalTupleSequence seq = null;
                        // If the first tuple is already a sequence, the following tuples are
                        // appended to that same object rather than being nested.
                        if(item instanceof PalTupleSequence) {
                            seq = (PalTupleSequence) item;
                        } else { // the produced tuple is not a sequence, we have to build one here
                            seq = new PalTupleSequence();
                            seq.appendToSequence(item);
                        }
                        item = laItem;
                        while(item != null) { // add the look aheads into the sequence
                            seq.appendToSequence(item);
                            inputCounts[pos]++;
                            item = inputOperators[pos].next(); // and get the next item
                        }
                        bufferQueues[pos].add(seq); // this is the sequence produced by the input operator  
                    } else {
                        bufferQueues[pos].add(item); // pass the single tuple
                    }
                }
            } else if (tupVar.isExists()) {
                // Reading stops at the first tuple whose boolean value is true, and later tuples
                // stay unread. An exhausted input, including an empty one, binds false.
                boolean found = false;
                while(!found) {
                    PalTuple item = inputOperators[pos].next();
                    if(item == null) break;
                    inputCounts[pos]++;
                    if(item.booleanValue() == true) {
                        bufferQueues[pos].add(new PalBoolean(true));
                        found = true;
                    }
                }
                if(!found) bufferQueues[pos].add(new PalBoolean(false));

            }
        }
        // The queue is still empty here only for a variable that is neither FOR, LET nor EXISTS,
        // which then yields null. peek rather than remove keeps the binding for later calls.
        if (bufferQueues[pos].isEmpty()) {
            return null;
        } else {
            return bufferQueues[pos].peek();
        }
    }

    /**
     * Opens the input of the tuple variable at the given position; for the context item generating
     * position the context tuple is made available again.
     */
    public void open(int pos) throws XQueryException {
        // For the context position no operator is opened. Resetting the flag lets next(pos) return
        // the context tuple again.
        if(pos == contextItemGeneratingTupVarPos) {
            contextItemDeliveredOnce = false;
        } else {
            inputOperators[pos].open();
        }
    }

    /**
     * Closes the input of the tuple variable at the given position, unless it is the context item
     * generating position.
     */
    public void close(int pos) throws XQueryException {
        // The context position's operator stays open because next() keeps drawing context tuples
        // from it. Only close() closes it.
        if(pos != contextItemGeneratingTupVarPos) {
            inputOperators[pos].close();
        }
    }
    
    /**
     * This operator prepares its input operators for a runtime pass. If there is no context item generating
     * tuple variable, all input operators are opened, otherwise only the one of the context item generating
     * tuple variable.
     * 
     * @see PalOperator#open()
     */
    public void open() throws XQueryException {
        // Counts are allocated on the first open only, so they accumulate across passes. The null
        // guard lets the check below report a missing operator array.
        if(inputCounts == null && this.inputOperators != null) inputCounts = new long[this.inputOperators.length];
        dummyTupleDeliveredOnce = false;
        letResultDelivered      = false;
        // check that the input operators have been set
        if(this.inputOperators == null) {
            throw new XQueryException("PalTupleGenerator [open] no input operators set on tup var " + tupVars.get(0).getId()); 
        } else {
            for(int i = 0; i < this.inputOperators.length; i++) {
                if(this.inputOperators[i] == null) {
                    throw new XQueryException("PalTupleGenerator [open] input operator " + i + " not set");
                }
            }
        }
        // Only the context variable's input is opened when there is one. The other inputs are left
        // to open(pos).
        if (contextItemGeneratingTupVarPos == -1) {
            for (PalOperator operator : inputOperators) {
                operator.open();
            }
        } else {
            this.inputOperators[contextItemGeneratingTupVarPos].open();
        }
    }

    /**
     * @see PalOperator#next()
     */
    public PalTuple next() throws XQueryException {
        if (contextItemGeneratingTupVarPos != -1) { // correlated block and there is a context item generating tuple variable
            // This loops because a FOR input tuple that is an empty sequence adds nothing to the
            // queue. Reading goes on until a binding is buffered or the input ends.
            while (bufferQueues[contextItemGeneratingTupVarPos].isEmpty()) {
                QgmTupleVariable tupVar = tupVars.get(contextItemGeneratingTupVarPos);
                if (tupVar.isFor()) {
                    PalTuple tuple = inputOperators[contextItemGeneratingTupVarPos].next();
                    if(tuple == null) {
                        return null;
                    }
                    inputCounts[contextItemGeneratingTupVarPos]++;
                    // A sequence is split into one binding per item. Example: an input tuple [x,
                    // y] is returned by two successive next() calls.
                    if (tuple instanceof PalTupleSequence) {
                        Iterator<PalTuple> it = ((PalTupleSequence) tuple).iterator();
                        while (it.hasNext()) {
                            bufferQueues[contextItemGeneratingTupVarPos].add(it.next());
                        }
                    } else {
                        bufferQueues[contextItemGeneratingTupVarPos].add(tuple);
                    }
                } else if (tupVar.isLet()) {
                    // A LET context variable yields exactly one binding per open(). All input
                    // tuples are gathered, a single one is unwrapped, and an empty input gives an
                    // empty sequence.
                    if(letResultDelivered) return null;
                    PalTupleSequence seq = new PalTupleSequence();
                    PalTuple tuple = null;
                    while((tuple = inputOperators[contextItemGeneratingTupVarPos].next()) != null) {
                        seq.appendToSequence(tuple);
                        inputCounts[contextItemGeneratingTupVarPos]++;
                    }
                    letResultDelivered = true;
                    if(seq.isSingletonSequence()) {
                        bufferQueues[contextItemGeneratingTupVarPos].add(seq.getFromSequence(0));
                    } else {
                        bufferQueues[contextItemGeneratingTupVarPos].add(seq);
                    }
                } else if (tupVar.isExists()) {
                    // Like LET, one binding per open(): true once an input tuple is true.
                    if(letResultDelivered) return null;
                    PalTuple tuple = null;
                    boolean found = false;
                    while(!found && (tuple = inputOperators[contextItemGeneratingTupVarPos].next()) != null) {
                        inputCounts[contextItemGeneratingTupVarPos]++;
                        found = tuple.booleanValue();
                    }
                    letResultDelivered = true;
                    bufferQueues[contextItemGeneratingTupVarPos].add(new PalBoolean(found));
                } else {
                    throw new XQueryException("PalLazySelectTupleGenerator [next] unsupported quantification mode");
                }
            }
            if (bufferQueues[contextItemGeneratingTupVarPos].isEmpty()) {
                return null; }
            else {
                // Switching the context tuple drops every other buffered binding, so next(pos)
                // reads the other inputs afresh for this context.
                PalTuple tuple = bufferQueues[contextItemGeneratingTupVarPos].remove();
                // set context and empty all the buffers;
                this.contextTuple = tuple;
                for (int i = 0; i < bufferQueues.length; i++) {
                    if (i != contextItemGeneratingTupVarPos) bufferQueues[i].clear();
                }
                if(debug) {
                    addTupleForDebugging(tuple);
                }
                return tuple;
            }
        } else { // non-correlated block; just return the dummy tuple
            if(!dummyTupleDeliveredOnce) {
                dummyTupleDeliveredOnce = true;
                // With no context item generating variable, a single fresh tuple is returned once
                // per open(), driving one pass of the block.
                return  new PalTupleImpl(0);
            } else {
                return null;
            }
        }
    }

    /**
     * @see PalOperator#close
     */
    public void close() {
        if(debug) {
            printReturnedTuples();
        }
        // dummyTupleDeliveredOnce and contextItemDeliveredOnce are not reset here. open() resets
        // the dummy flag and open(pos) resets the context flag.
        letResultDelivered      = false;
        // Every input operator is closed, including the ones opened per position with open(pos).
        for (PalOperator operator : inputOperators) {
            operator.close();
        }
    }

    public int getId() {
        return id;
    }

    public Queue<PalTuple>[] getBufferQueues() {
        return bufferQueues;
    }

    public int getContextItemGeneratingTupVarPos() {
        return contextItemGeneratingTupVarPos;
    }

    public boolean isDummyTupleDeliveredOnce() {
        return dummyTupleDeliveredOnce;
    }

    public boolean isContextItemDeliveredOnce() {
        return contextItemDeliveredOnce;
    }

    public boolean isLetResultDelivered() {
        return letResultDelivered;
    }

    public void setContextTuple(PalTuple contextTuple) {
        this.contextTuple = contextTuple;
    }

    public void setBufferQueues(Queue<PalTuple>[] bufferQueues) {
        this.bufferQueues = bufferQueues;
    }

    public void setContextItemGeneratingTupVarPos(int contextItemGeneratingTupVarPos) {
        this.contextItemGeneratingTupVarPos = contextItemGeneratingTupVarPos;
    }

    public void setDummyTupleDeliveredOnce(boolean dummyTupleDeliveredOnce) {
        this.dummyTupleDeliveredOnce = dummyTupleDeliveredOnce;
    }

    public void setContextItemDeliveredOnce(boolean contextItemDeliveredOnce) {
        this.contextItemDeliveredOnce = contextItemDeliveredOnce;
    }

    public void setLetResultDelivered(boolean letResultDelivered) {
        this.letResultDelivered = letResultDelivered;
    }
}
