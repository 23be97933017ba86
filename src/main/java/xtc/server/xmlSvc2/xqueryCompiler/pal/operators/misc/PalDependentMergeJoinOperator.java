/*
 * Joins a for input with a let input by comparing one value taken from each side. open() reads one
 * input to its end, evaluates that side's expression on every tuple, and stores each resulting
 * item as a key in a list sorted by key. Each key is paired either with a copy of its tuple plus
 * the tuple's position, or with nothing. next() then pulls tuples from the other input, evaluates
 * the other expression, looks up the stored keys that satisfy the comparison, and queues the
 * output tuples. letDependent decides which input is stored and must be set before the first
 * open(); open() must run before next().
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import xtc.server.util.TwinArrayList;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.XTCxqueryComparisonExpr;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalStackTreeOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.structuralJoin.PalTupleSortingComparator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalAbstractTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalEagerTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotHelper;

public class PalDependentMergeJoinOperator extends PalAbstractTupleGenerator implements PalEagerTupleGenerator
{
    /**
     * Decides whether the for part comes before the let part in every output tuple.
     */
    private boolean forIsFirstTupVar;
    private boolean forIsFirstExpr;
    private PalOperator forInput;
    private PalOperator letInput;
    private PalExpression forExpr;
    private PalExpression letExpr;
    /**
     * A comparison code from XTCxqueryComparisonExpr; getFromListFor treats the probing key as the
     * left operand.
     */
    private int comparisonMethod;
    private boolean returnFor;
    private boolean returnLet;
    /**
     * Together with letTupleSize, gives the width of the empty placeholder tuples put in place of
     * a side that is not returned.
     */
    private int forTupleSize;
    private int letTupleSize;
    private long forInputCount = 0;
    private long letInputCount = 0;
    /**
     * True stores the for input and probes with the let input; false reverses both roles.
     */
    private boolean  letDependent = true;
   
    /**
     * Each entry is a key item paired with a stored tuple copy that ends in its source position,
     * or with null when only existence matters. After open() the entries are in key order.
     */
    private TwinArrayList<PalItem, PalTuple> list;
    /**
     * Holds the output tuples produced by one probing tuple, so next() can hand them out one at a
     * time.
     */
    private Queue<PalTuple> bufferQueue;
    /**
     * One-element array holding the position of the appended index field, which is the stored
     * tuple's original size.
     */
    private int[] orderSpec;
    
    /**
     * Set when one stored tuple was enlisted under more than one key; next() then drops repeated
     * matches of the same tuple.
     */
    private boolean tupleHashedMultipleTimes;
    /**
     * Shared by two phases: enlist uses it for the last enlisted index, and next() uses it for the
     * last emitted index while dropping repeats.
     */
    private int previousIndex = -1;
    //------------------------------------------
    //state of findLessOrEqual:
    private boolean lastOpenedOnEqual = false;
    
    
    /**
     * Keeps the plan settings; inputs come later through setInputOperator or the setters.
     */
    public PalDependentMergeJoinOperator(final XTCxqueryContext context, final ArrayList<QgmTupleVariable> tupVars,
    		final boolean forIsFirstTupVar, final boolean forIsFirstExpr, final int comparisonMethod, final PalExpression forExpr, 
    		final PalExpression letExpr, final boolean returnFor, final boolean returnLet, final int forTupleSize, final int letTupleSize) throws XQueryException {
    	super(context, tupVars);
    	this.forIsFirstTupVar = forIsFirstTupVar;
    	this.forIsFirstExpr = forIsFirstExpr;
    	this.comparisonMethod = comparisonMethod;
    	this.forExpr = forExpr;
    	this.letExpr = letExpr;
    	this.returnFor = returnFor;
    	this.returnLet = returnLet;
    	this.forTupleSize = forTupleSize;
    	this.letTupleSize = letTupleSize;
    	this.tupleHashedMultipleTimes = false;
    	
    	// Only the stored comparison code changes here; the for and let expressions keep their
    	// roles.
    	if (forIsFirstExpr == true)
    	{
    		this.comparisonMethod = XTCxqueryComparisonExpr.switchComparisonExpr(comparisonMethod); //getFromListFor reads the mode as let expr before for expr
    	}
    	
    
    }
    /**
     * Stores the operator as for- or let-input, depending on the kind of the tuple variable.
     */
    public void setInputOperator(final QgmTupleVariable tupVar, final PalOperator operator) throws XQueryException
    {
        // Every variable that is not a for variable is taken as the let input; a second call for
        // the same kind replaces the first operator.
        if (tupVar.isFor())
        {
        	this.forInput = operator;
        }
        else
        {
        	this.letInput = operator;
        } 
    }
    
    /**
     * Builds the sorted key list from the stored input on the first call only, then opens the
     * probing input on every call.
     */
    public void open() throws XQueryException
    {   	
    	if (list == null) //list is built only once, since open is called more than once
    	{
    		list = new TwinArrayList<PalItem, PalTuple>();
    		
    	    PalTuple tuple;
    	    PalOperator dependentInput;
    	    // letDependent selects the side to store, and the same choice selects the expression
    	    // at the next check.
    	    if (letDependent)
    	    {
    	    	dependentInput = this.forInput;
    	    }
    	    else
    	    {
    	    	dependentInput = this.letInput;
    	    }
    	    dependentInput.open();
    	    PalItem item;
    	    PalExpression expr;
    	    Iterator<PalTuple> iter;
    	    PalTupleSequence seq;
    	    PalTuple next;
    	    // Position of the source tuple, counted from 0 and advanced once per tuple. It
    	    // advances even when the expression yields an empty sequence, so it identifies a tuple
    	    // however many keys it gives.
    	    int index = 0;
    	    
    	    while ((tuple = dependentInput.next()) != null)
    		{
    	    	if (letDependent)
    	    	{
    	    		++forInputCount;
    	    	}
    	    	else
    	    	{
    	    		++letInputCount;
    	    	}
    	    	
    	    	if (letDependent)
    	    	{
    	    		expr = this.forExpr;
    	    	}
    	    	else
    	    	{
    	    		expr = this.letExpr;
    	    	}
    	    	
    	    	item = expr.evaluate(this.context, tuple);
    			
    			// Every item of a sequence is enlisted with the same index; an empty sequence adds
    			// no key.
    			if (item instanceof PalTupleSequence)
    			{
    				seq =  (PalTupleSequence)item;
    				if (!seq.isEmptySequence())
    				{
    					// A value comparison accepts at most one item, while a general comparison
    					// accepts any number.
    					if (XTCxqueryComparisonExpr.isGeneralComparison(this.comparisonMethod) ||  seq.isSingletonSequence())
        				{
    						iter = ((PalTupleSequence) item).iterator();
    						while (iter.hasNext() == true)
    						{
    							next = iter.next();
    							if (next.isSingletonTuple() == false)
    							{
    								throw new XQueryException("Only singleton tuples can be contained in a sequence for comparison");
    							}
    							enlist(next.getSingletonItemFromTuple(), tuple, index);
    						}
    					}
    					else
    					{
    						throw new XQueryException("Error: Value comparison not possible with sequence " + seq.toString());
    					}
    				}
    			}
    			else
    			{
    				// A non-sequence result is used directly as the key.
    				enlist(item, tuple, index);
    			}
    			index++;
    		}   
    		// The range lookups in findLessOrEqual and findNextLarger need keys in ascending
    		// order.
    		list.sortBasedOnL1(new SortingComparator());
    	}
        // Reopened on every open() call, while the stored list is reused as it is.
        if (this.letDependent)
        {
        	this.letInput.open();
        }
        else
        {
        	this.forInput.open();
        }
	    // A fresh queue drops any output left over from an earlier run.
	    this.bufferQueue = new LinkedList<PalTuple>();
    }
    
    /**
     * Adds one key to the list. Consecutive calls with the same index mean one tuple produced
     * several keys, and tupleHashedMultipleTimes records that.
     */
    private void enlist(PalItem item, PalTuple tuple, int index) throws XQueryException
    {
    	if (index == this.previousIndex)
    	{
    		this.tupleHashedMultipleTimes = true;
    	}
    	PalItem insertItem;
    	insertItem = item;
    	this.previousIndex = index;
    	
    	// Stored tuples are kept whenever they can appear in the output: the for side is returned,
    	// or the stored side is the let input.
    	if (this.returnFor || (!letDependent))
    	{
    		if (this.orderSpec == null)
    	    {
    	    	// For example, a 3-item tuple becomes 4 items with the index at position 3, so
    	    	// orderSpec is {3}.
    	    	this.orderSpec = new int[] {tuple.tupleSize()};
    	    }
    	
    		// The copy is one slot wider, so the source position fits in the last slot.
    		PalItem[] content = new PalItem[tuple.tupleSize() + 1];
    		for (int i = 0; i < tuple.tupleSize(); i++)
    		{
    			content[i] = tuple.getTupleItemAtPos(i);
    		}
    		
    		content[content.length-1] = new PalInteger(index);

    		list.add(insertItem, new PalTupleImpl(content)); //append index in case of several hashing
    	}
    	else
    	{
    		// Semi-join on the let side: only the key is needed to decide whether a match exists.
    		list.add(insertItem, null);
    	}
    }
    
    /**
     * Returns the next joined tuple, or null once the probing input is exhausted.
     */
    public PalTuple next() throws XQueryException
    {
    	PalTuple tuple;
    	PalExpression expr;
    	Iterator<PalTuple> iter;
    	PalItem item;
    	PalTupleSequence seq;
    	PalTuple next;
    	PalTuple[] array;
    	ArrayList<PalTuple> matchedTuples;
    	int value;
    	
    	// A probing tuple may match nothing, so tuples are pulled until one of them fills the
    	// queue.
    	while (bufferQueue.isEmpty() == true)
    	{
    		PalOperator input;
	        if (this.letDependent)
	        {
	        	input = this.letInput;
	        }
	        else
	        {
	        	input = this.forInput;
	        }
	        //next tuple of the probing input
	        tuple = input.next();
	        if (tuple == null) return null; //no further tuples available
	        if (this.letDependent)
	        {
	        	++this.letInputCount;
	        }
	        else
	        {
	        	++this.forInputCount;
	        }
	        if (this.letDependent)
	        {
	        	expr = this.letExpr;
	        }
	        else
	        {
	        	expr = this.forExpr;
	        }
	
	        //evaluate the join expression on the probing tuple
	        item = expr.evaluate(this.context, tuple);
	
	        //-----------------------------------------------------
	        //search for candidate tuples
	        matchedTuples = new ArrayList<PalTuple>();
	        if (item instanceof PalTupleSequence)
			{
				seq =  (PalTupleSequence)item;
				// An empty sequence passes this check, gives no items, and so produces no output.
				if ((!seq.isEmptySequence()) && (!seq.isSingletonSequence()) && (XTCxqueryComparisonExpr.isGeneralComparison(this.comparisonMethod) == false))
				{
					throw new XQueryException("Error: Value comparison not possible with sequence " + seq.toString());
				}
				//loop over sequence items
				iter = ((PalTupleSequence) item).iterator();
				while (iter.hasNext() == true)
				{
					next = iter.next();
					if (next.isSingletonTuple() == false)
					{
						throw new XQueryException("Only singleton tuples can be contained in a sequence for comparison");
					}
					// Collects the matching stored tuples for every item; the same stored tuple
					// can be collected once per item.
					if ((this.returnFor)  || (!letDependent))
					{
						ArrayList<PalTuple> result = this.getFromListFor(next.getSingletonItemFromTuple());
						if (result != null && result.size() > 0) matchedTuples.addAll(result);
					}
					else
					{
						// Only existence is tested here, since the list holds no tuples on this
						// path.
						if (this.listContainsTuplesFor(next.getSingletonItemFromTuple()))
						{
							//found at least one match --> createOutputRecord
							bufferQueue.add(this.computeOutputTuple(
								PalStackTreeOperator.generateEmptyTuple(this.forTupleSize), tuple));
							// Stops after the first matching item, so each probing tuple is
							// emitted at most once.
							break;
						}
					}
				}
			}
			else
			{
				if ((this.returnFor) || (!letDependent))
				{
					ArrayList<PalTuple> result = this.getFromListFor(item);
					if (result != null && result.size() > 0)  matchedTuples.addAll(result);
				}
				else
				{
					if (this.listContainsTuplesFor(item))
					{
						//found at least one match --> createOutputRecord
						bufferQueue.add(this.computeOutputTuple(
							PalStackTreeOperator.generateEmptyTuple(this.forTupleSize), tuple));
					}
				}
			}
	        // All matches of one probing tuple are queued before the next probing tuple is read.
	        if (matchedTuples.size() > 0)
	        {
	          	if (matchedTuples.size() == 1)
	        	{
	          		bufferQueue.add(this.computeOutputTuple(matchedTuples.get(0), tuple));
	        	}
	          	else
	          	{
	          		array = new PalTuple[matchedTuples.size()];
	          		array = matchedTuples.toArray(array);
	          		// orderSpec points the comparator at the appended index field. The check below
	          		// drops only neighbouring tuples with equal index, so copies of a tuple must
	          		// sit next to each other after this sort.
	          		Arrays.sort(array, new PalTupleSortingComparator(this.id,this.orderSpec));
	          		// Indices start at 0, so -1 lets the first tuple through.
	          		this.previousIndex = -1;
	          		value = -1;
	          		for (int i = 0; i < array.length; i++)
	          		{
	          			// For example, a tuple at index 5 stored under keys 3 and 7 that matches
	          			// both yields two adjacent copies, and only the first is queued.
	          			if (this.tupleHashedMultipleTimes == true)
	          			{
	          				value = ((PalInteger)array[i].getTupleItemAtPos(array[i].tupleSize()-1)).intValue();
	          				if (value !=this.previousIndex)
	          				{
	          					bufferQueue.add(this.computeOutputTuple(array[i], tuple));
	          				}
	          				this.previousIndex = value;
	          			}
	          			else
	          			{
	          				bufferQueue.add(this.computeOutputTuple(array[i], tuple));
	          			}
	          		}
	          	}
	        }
    	}
    	if (bufferQueue.isEmpty()) return null;
    	return bufferQueue.poll();
    }
    
    /**
     * Returns the first index whose key equals key, setting lastOpenedOnEqual, or else the last
     * index whose key is smaller, or -1 when none is smaller. For keys [2,4,4,7]: key 4 gives 1,
     * key 5 gives 2, key 1 gives -1 and key 9 gives 3.
     */
    private int findLessOrEqual(PalItem key) throws XQueryException
    {
	   int lower = 0;
	   int upper = this.list.size();
	   int pos = -1;
	   int cmp = 0;
	   int size = this.list.size();
	   
	   this.lastOpenedOnEqual = false;
	   if (size == 0) return -1; //nothing stored
	   // These two checks show that entry 0 is smaller than key, so the leftward walks below stop
	   // at index 0 or above.
	   if (key.compareTo(this.list.getL1(0)) < 0)  //less than smallest
		{
			return -1;
		}
	    if (key.compareTo(this.list.getL1(0))  == 0)  //if smallest is equal return it
	    {
	        this.lastOpenedOnEqual = true;
	        return 0;
	    }
    
	    this.lastOpenedOnEqual = false;
	    // Trace for key 5 over [2,4,4,7]: pos 2 (4) moves lower to 3, pos 3 (7) moves upper to 2,
	    // the loop ends, and the walk below steps back from 7 to index 2.
	    while (lower <= upper)
	    {
	        pos = lower + ((upper - lower)/2);
	        if (pos < 0)
	        {
	        	pos = 0;
	        	break;
	        }
	        // upper starts at size, so the midpoint can reach size and is clamped to the last
	        // entry.
	        if (pos >= size)
	        {
	        	pos = size - 1;
	        	break;
	        }
	        cmp = key.compareTo(this.list.getL1(pos));
	        if (cmp == 0)
	        {
	           this.lastOpenedOnEqual = true;
	           break;
	        }
	        // cmp is negative here, since zero was handled above.
	        if (cmp < 1)
	        {
	           upper = pos - 1;
	        }
	        else
	        {
	           lower = pos + 1;
	        }
	     }
	   
		 // Binary search can land on any of several equal keys, so the walk moves back to the
		 // first one.
		 if (this.lastOpenedOnEqual) //goto first
		 {
			 while (key.compareTo(this.list.getL1(pos - 1)) == 0)
		   	 {
				pos--;
		     }
			 return pos;
		 }
		 else //move left as long as less
		 {
			 // Without a match, pos may rest on a larger key; the walk steps back to the last
			 // smaller one.
			 while (key.compareTo(this.list.getL1(pos)) <= 0)
			 {
				 pos--;	
			 }
			 return pos;
		 }
	}
    /**
     * Returns the index just after the run of keys equal to the key at pos, or size if the run
     * reaches the end; -1 maps to 0. For [2,4,4,7], pos 1 gives 3.
     */
    private int findNextLarger(int pos) throws XQueryException
    {
    	if (pos == -1) return 0;
    	PalItem item = list.getL1(pos);
    	int listSize = list.size();
    	while (++pos < listSize)
    	{
    		if (list.getL1(pos).compareTo(item) != 0)
    		{
    			break;
    		}
    	}
    	return pos;
    }
    
    /**
     * Reports whether any stored key satisfies the comparison with key. The result only depends on
     * the count of entries, so the null tuples of the existence-only list do not matter.
     */
    private boolean listContainsTuplesFor(PalItem key) throws XQueryException
	{
		
	   if (this.comparisonMethod % 6 < 4) //ordering comparisons (codes 0-3, 6-9) use the matching range
	   {
		   return !this.getFromListFor(key).isEmpty();
	   }
	   // findLessOrEqual returns an equal entry only when key occurs, so the equality test below
	   // decides membership.
	   int pos = findLessOrEqual(key);
	   if (pos < 0) return false; //key is less than the smallest entry
	   if (this.list.getL1(pos).compareTo(key) == 0) return true;
	   return false;
	}
    
    /**
     * Collects the stored tuples whose key letKey stands in the relation given by comparisonMethod
     * to (letKey is the left operand); other codes yield an empty list. Every case relies on the
     * list being sorted by key.
     */
    private ArrayList<PalTuple> getFromListFor(PalItem letKey ) throws XQueryException
    {
    	PalItem searchKey = letKey;
    	ArrayList<PalTuple> result = new ArrayList<PalTuple>(); //CAUTION: Empty if nothing applies
    	int pos = 0;
    	
    	//comparison codes as defined by XTCxqueryComparisonExpr
    	switch (this.comparisonMethod) 
    	{
    		case XTCxqueryComparisonExpr.GT_VALUE_COMPARISON:
    		case XTCxqueryComparisonExpr.GT_GENERAL_COMPARISON:
    			pos = findLessOrEqual(searchKey);
 			   	if (this.lastOpenedOnEqual)
 			   	{
 			   		pos--; //move one step to the left, because all equal are to the left
 			   	}
 			   
 		 		// Takes every entry before the first equal key, that is, all stored keys smaller
 		 		// than letKey. For [2,4,4,7] and key 4, pos goes 1 to 0 and only key 2 is taken.
 		 		for (int i = 0; i <= pos; i++)
 		 		{
 		 			result.add(this.list.getL2(i));
 		 		}
 			   	break;
 			   	
    		case XTCxqueryComparisonExpr.GE_VALUE_COMPARISON:
			case XTCxqueryComparisonExpr.GE_GENERAL_COMPARISON:
				pos = findLessOrEqual(searchKey);
				if (this.lastOpenedOnEqual)
				{
					// Moves to the last equal key, so equal keys are included: for [2,4,4,7] and
					// key 4, findNextLarger(1) is 3 and entries 0 to 2 are taken.
					pos = this.findNextLarger(pos) - 1;
				}
				for (int i = 0; i <= pos; i++)
				{
					result.add(this.list.getL2(i));
				}
				break;
	    		
    	   case XTCxqueryComparisonExpr.LT_VALUE_COMPARISON:
   		   case XTCxqueryComparisonExpr.LT_GENERAL_COMPARISON:
   			   pos = findLessOrEqual(searchKey);
			   // Starts at the first key larger than letKey. Key 4 over [2,4,4,7] starts at 3, key
			   // 5 starts at 3, and key 1 starts at 0 and takes everything.
			   if (this.lastOpenedOnEqual)
			   {
				   pos = this.findNextLarger(pos);
			   }
			   else
			   {
				   pos++;
			   }
			   for (int i = pos; i < this.list.size(); i++)
			   {
     			  result.add(this.list.getL2(i));
			   }
   		   break;
   		   
    	   case XTCxqueryComparisonExpr.LE_VALUE_COMPARISON:
   		   case XTCxqueryComparisonExpr.LE_GENERAL_COMPARISON:
   			   pos = findLessOrEqual(searchKey);
    		   // With an equal key the run starts at its first entry; otherwise it starts at the
    		   // first larger one.
    		   if (!this.lastOpenedOnEqual) 
    		   {
    			   pos++;
    		   }
    		   for (int i = pos; i < this.list.size(); i++)
    		   {
    			   result.add(this.list.getL2(i));
    		   }
   		   break;
   		   
    	   case XTCxqueryComparisonExpr.EQ_VALUE_COMPARISON:
   		   case XTCxqueryComparisonExpr.EQ_GENERAL_COMPARISON:
    		   // Equality is found by a full scan rather than the binary search used by the other
    		   // cases.
    		   for (int i = 0; i < this.list.size(); i++)
    		   {
    			   if (this.list.getL1(i).compareTo(searchKey) == 0)
    			   {
    				   result.add(this.list.getL2(i));
    			   }
    		   }
   		   break;
    	}
    	return result;
    }
    
    /**
     * Joins a matched tuple with the probing tuple, ordered by forIsFirstTupVar. When the first
     * argument came from the stored list, its appended index field is cut off first.
     */
    private PalTuple computeOutputTuple(PalTuple forTuple, PalTuple letTuple) throws XQueryException
    {
    	PalTuple resultTuple;
    	// Only for tuples are returned: the let part is replaced by an empty tuple of
    	// letTupleSize.
    	if ((returnFor) && (!returnLet) && this.letDependent)
    	{
    		//1. work on a copy
	    	resultTuple = forTuple.copy();
	    	//2. cut off order field
	    	resultTuple = resultTuple.removeLastField();		    	
	    	//3. build final result		    	
	    	if (this.forIsFirstTupVar)
	    	{
	    		return new PalTupleImpl (resultTuple, PalStackTreeOperator.generateEmptyTuple(this.letTupleSize));
	    	}
	    	else
	    	{
	    		return new PalTupleImpl (PalStackTreeOperator.generateEmptyTuple(this.letTupleSize), resultTuple);
	    	}
    	}
    	else if ((!returnFor) && letDependent)
    	{	    	
	    	//3. build final result		    	
	    	if (this.forIsFirstTupVar)
	    	{
	    		return new PalTupleImpl (forTuple, letTuple);
	    	}
	    	else
	    	{
	    		return new PalTupleImpl (letTuple, forTuple);
	    	}
    	}
    	else
    	{
    		//1. work on a copy
	    	resultTuple = forTuple.copy();
	    	//2. cut off order field
	    	resultTuple = resultTuple.removeLastField();		    	
	    	//3. build final result		    	
	    	if (this.forIsFirstTupVar)
	    	{
	    		return new PalTupleImpl (resultTuple, letTuple);
	    	}
	    	else
	    	{
	    		return new PalTupleImpl (letTuple, resultTuple);
	    	}
    	}
   	}
	
    
    /**
     * Closes only the probing input and drops the queue. The stored list is kept, so a later
     * open() does not read the stored input again.
     */
    public void close()
    {
        this.bufferQueue = null;
        if (this.letDependent)
        {
        	this.letInput.close();
        }
        else
        {
        	this.forInput.close();
        }
    }
    
    
    /**
     * Renders this operator as a Graphviz DOT node with an HTML-like table label, followed by the
     * DOT text of both inputs and one labelled edge to each.
     */
    public String toDotString() throws XQueryException
    {
        String dotId;
        String[] row;
        String label;
        String result;
        String joinMode;
        String letInputCountSt;
        String forInputCountSt;

        dotId = DotHelper.getDotSupressIDs() ? "" : (" (" + id + ")");

        row = new String[]{"Value-Based Merge Join" + dotId};
        label = getDotTableStart() + getDotTableRow(2, row);

        row = new String[]{"Comparison Mode: ",XTCxqueryComparisonExpr.getOperatorName(this.comparisonMethod)};
        label += getDotTableRow(row);
        if (this.letDependent)
        {
	        row = new String[]{"Expressions {for, let}: ",
	        		"{" + this.forExpr.toString() + ", " + this.letExpr.toString() + "}"};
        }
        else
        {
	        row = new String[]{"Expressions {let, for}: ",
		        	"{" + this.letExpr.toString() + ", " + this.forExpr.toString() + "}"};
        }
        
        label += getDotTableRow(row);
        
        label += getDotTableEnd();

        result = "node" + id + " [" + "shape=\"box\"," + "label=<"
                                    + label  + ">," + "color=\"grey80\"];\n";
        
        //determine join mode
        joinMode = "";
        // A semi join is reported when the for side is not returned, or when only the for side is
        // returned from a stored for input. For example, returnFor true, returnLet false and
        // letDependent true give "left semi join"; both true give "join".
        if (!this.returnFor || (!this.returnLet && this.letDependent))
        {
        	if (this.returnFor) joinMode += "left semi ";
        	else joinMode += "right semi ";
        }
        joinMode += "join";
        
        //add info
        row = new String[]{"Mode: ",joinMode};
        label += getDotTableRow(row);
        
        //recursively add child nodes and graph edges
        if (this.letDependent)
        {
        	result += this.forInput.toDotString();
            result += this.letInput.toDotString();
        }
        else
        {
        	result += this.letInput.toDotString();
            result += this.forInput.toDotString();
        }
        
        
        // Edge labels show a count once tuples have been read, and plain text before that.
        letInputCountSt = (this.letInputCount != 0) ?
    			"[label=\" #Let: Probeded: " + this.letInputCount + "\"]" : " [label=\"Let: Probed\"]";
        forInputCountSt = (this.forInputCount != 0) ?
    			"[label=\" #For: Stored: " + this.forInputCount + "\"]" : " [label=\"For: Stored\"]";
        
        
        // Stored input first, then probing input, to match the order of the child nodes above.
        if (this.letDependent)
        { 
	        result += "node" + id + " -> node" + this.forInput.getId();
	        result += forInputCountSt + ";\n";
	        result += "node" + id + " -> node" + this.letInput.getId();
	        result += letInputCountSt + ";\n";
        }
        else
        {
        	result += "node" + id + " -> node" + this.letInput.getId();
	        result += letInputCountSt + ";\n";
	        result += "node" + id + " -> node" + this.forInput.getId();
	        result += forInputCountSt + ";\n";
        }


      return result;
    }
    
    public void setForInput(PalOperator forInput) {
        this.forInput = forInput;
    }
    public void setForExpr(PalExpression forExpr) {
        this.forExpr = forExpr;
    }
    public void setLetExpr(PalExpression letExpr) {
        this.letExpr = letExpr;
    }
    public void setComparisonMethod(int comparisonMethod) {
        this.comparisonMethod = comparisonMethod;
    }
    public void setReturnFor(boolean returnFor) {
        this.returnFor = returnFor;
    }
    public void setReturnLet(boolean returnLet) {
        this.returnLet = returnLet;
    }
    public void setForTupleSize(int forTupleSize) {
        this.forTupleSize = forTupleSize;
    }
    public void setLetTupleSize(int letTupleSize) {
        this.letTupleSize = letTupleSize;
    }
    /**
     * open() builds the list only while this is null, so a list set here is used as given and must
     * already be in key order.
     */
    public void setList(TwinArrayList<PalItem, PalTuple> list) {
        this.list = list;
    }
    public void setBufferQueue(Queue<PalTuple> bufferQueue) {
        this.bufferQueue = bufferQueue;
    }
    public void setOrderSpec(int[] orderSpec) {
        this.orderSpec = orderSpec;
    }
    public void setTupleHashedMultipleTimes(boolean tupleHashedMultipleTimes) {
        this.tupleHashedMultipleTimes = tupleHashedMultipleTimes;
    }
    public void setPreviousIndex(int previousIndex) {
        this.previousIndex = previousIndex;
    }
    public void setLastOpenedOnEqual(boolean lastOpenedOnEqual) {
        this.lastOpenedOnEqual = lastOpenedOnEqual;
    }
    public void setLetInput(PalOperator input) {
    	this.letInput = input;
    }
    
    public boolean isForIsFirstTupVar() {
        return forIsFirstTupVar;
    }
    public boolean isForIsFirstExpr() {
        return forIsFirstExpr;
    }
    public PalOperator getForInput() {
        return forInput;
    }
    public PalOperator getLetInput() {
    	return letInput;
    }
    public PalExpression getForExpr() {
        return forExpr;
    }
    public PalExpression getLetExpr() {
        return letExpr;
    }
    public int getComparisonMethod() {
        return comparisonMethod;
    }
    public boolean isReturnFor() {
        return returnFor;
    }
    public boolean isReturnLet() {
        return returnLet;
    }
    public int getForTupleSize() {
        return forTupleSize;
    }
    public int getLetTupleSize() {
        return letTupleSize;
    }
    
    public TwinArrayList<PalItem, PalTuple> getList() {
        return list;
    }
    
    public Queue<PalTuple> getBufferQueue() {
        return bufferQueue;
    }
    public int[] getOrderSpec() {
        return orderSpec;
    }
    public boolean isTupleHashedMultipleTimes() {
        return tupleHashedMultipleTimes;
    }
    public int getPreviousIndex() {
        return previousIndex;
    }
    public boolean isLastOpenedOnEqual() {
        return lastOpenedOnEqual;
    }
    public void setForIsFirstTupVar(boolean forIsFirstTupVar) {
        this.forIsFirstTupVar = forIsFirstTupVar;
    }
    public void setForIsFirstExpr(boolean forIsFirstExpr) {
        this.forIsFirstExpr = forIsFirstExpr;
    }
    

    /**
     * Changes which input open() stores and which one next() probes; this must happen before the
     * first open().
     */
    public void setLetDependent(boolean letDependent) {
    	this.letDependent = letDependent;
    }
    
    public boolean getLetDependent() {
    	return this.letDependent;
    }
    
    //-----------------------------------------------
    //Helper  class
    /**
     * Orders the list entries by their key items; items that cannot be compared are logged and treated as smaller.
     */
    private class SortingComparator implements Comparator<PalItem>
    {
    	public int compare(PalItem o1, PalItem o2)
     	{
     		try 
     		{
     			return o1.compareTo(o2);
			} catch (XQueryException ex) 
			{
				PalAbstractOperator.log.error(String.format("Could not compare %s with %s", o1, o2), ex);
			}
     		return -1;
     }
    }
		    
 }
