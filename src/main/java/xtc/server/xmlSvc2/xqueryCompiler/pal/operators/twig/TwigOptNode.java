/*
 * Joins the matches of a query tree pattern over XML nodes by keeping, for each pattern step, a
 * stack of matched nodes in cursor order. Each path node pushes its cursor's current node together
 * with a snapshot of its path children's stack sizes. When the root cursor leaves the bottom root
 * entry, or is consumed, the root walks its stack. For each entry it gathers the child entries
 * that lie under it by Dewey ID and axis, emits tuples into a buffer queue, and then clears every
 * stack in the subtree. AND and OR nodes hold no stacks and only group children, and each emitted
 * tuple passes unnesting, filtering, an output expression and projection, or is folded into a
 * COUNT, SUM, MIN or MAX aggregate.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCdeweyID;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.expressions.path.XTCxqueryAxisStep;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalTupleAccessOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc.PalUnnestingOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.twig.cursors.AbstractTwigOptCursor;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalDouble;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.util.DotColorManager;

/**
 * One class serves path, AND and OR nodes; the node type decides whether stacks exist and how
 * missing child results are treated.
 */
public class TwigOptNode extends AbstractTwigOptNode {

	private static final boolean debugAll = false;

	/** Aggregate function at this node output */
	public AggregateType aggregateType;
	/** Container for aggregate result */
	AggregateContainer topLevelAggContainer;

	/**
	 * Nodes delivered by this node's cursor, in push order, so entries pushed after a parent entry
	 * sit at higher indexes, which outputOneStack scans upward from a recorded start. Null for AND
	 * and OR nodes.
	 */
	private Stack<PalNode<?>> stack;
	
	/**
	 * Parallel to stack: entry i holds, for each path child, that child's stack size at the moment
	 * stack entry i was pushed, marking where its candidate descendants begin. For example {4, 0}
	 * means the first path child held 4 entries and the second none.
	 */
	private Stack<int[]> posStack;
	
	/**
	 * Builds a path node; only here are the stacks created, and only when the type is neither AND
	 * nor OR, which is why stackContains and printStack test for a missing stack.
	 */
	private TwigOptNode(XTCxqueryContext context, int generatedForTupVar, NodeType type, int axis, boolean nested, int tupleSize,
		 OutputPriority outputPriority, PositionalPredType posPredicateType, int posPredicateValue, AbstractTwigOptNode parent, AbstractTwigOptCursor cursor ) throws XQueryException {

		super(context, generatedForTupVar,type, axis, nested, tupleSize, outputPriority, parent, cursor, posPredicateType, posPredicateValue);
		if (type != NodeType.AND_NODE && type != NodeType.OR_NODE ) {
			this.stack = new Stack <PalNode<?>> ();
			this.posStack = new Stack <int[]> ();
		}
	}

	/**
	 * Builds a grouping node with no cursor, axis or positional predicate and output priority
	 * NONE; clone also goes through here and then overwrites the fields.
	 */
	private TwigOptNode(
			XTCxqueryContext context,
			NodeType type, 
			AbstractTwigOptNode parent,
			boolean ojNode) throws XQueryException {

		super(context, type, OutputPriority.NONE, parent, null, ojNode, null, 0);
		
	}

	/**
	 * AND nodes make every branch mandatory: any branch without a match rejects the parent entry
	 * in processChildren.
	 */
	public static TwigOptNode createAndNode(XTCxqueryContext context, AbstractTwigOptNode parent) throws XQueryException {
		return new TwigOptNode(context, NodeType.AND_NODE, parent, false);
	}

	public static TwigOptNode createOrNode(XTCxqueryContext context, AbstractTwigOptNode parent) throws XQueryException {
		return new TwigOptNode(context, NodeType.OR_NODE, parent, false);
	}

	/**
	 * Sets the outer-join flag, which lets processChildren keep an entry whose OR branches all
	 * came back empty instead of rejecting it.
	 */
	public static TwigOptNode createOuterOrNode(XTCxqueryContext context, AbstractTwigOptNode parent) throws XQueryException {
		return new TwigOptNode(context, NodeType.OR_NODE, parent, true);
	}

	public static TwigOptNode createPathNode(XTCxqueryContext context, int generatedForTupVar, int axis, boolean nested, int tupleSize,
		 OutputPriority outputPriority, AbstractTwigOptNode parent, AbstractTwigOptCursor cursor ) throws XQueryException
	{
		return new TwigOptNode(context, generatedForTupVar, NodeType.PATH_NODE, axis, nested, tupleSize, outputPriority, null, 0, parent, cursor);
	}
	
	/**
	 * Besides the path node, creates the top-level container that outputWithStackTop folds every
	 * produced tuple into instead of adding it to the queue.
	 */
	public static TwigOptNode createPathNodeWithAggregateFunction(XTCxqueryContext context, int generatedForTupVar, int axis, boolean nested, int tupleSize,
			String name, OutputPriority outputPriority, AggregateType aggregateType, AbstractTwigOptNode parent, AbstractTwigOptCursor cursor ) throws XQueryException
	{
		TwigOptNode node = new TwigOptNode(context, generatedForTupVar, NodeType.PATH_NODE, axis, nested, tupleSize, outputPriority, null, 0, parent, cursor);
		node.aggregateType = aggregateType;
		node.topLevelAggContainer = new AggregateContainer(node.aggregateType);
		return node;
	}

	/**
	 * The predicate type and value are checked per matching entry by checkPositionalPredicate,
	 * with positions counted from 1.
	 */
	public static TwigOptNode createPathNodeWithPosPredicate(XTCxqueryContext context, int generatedForTupVar, int axis, boolean nested, int tupleSize,
		 OutputPriority outputPriority, PositionalPredType posPredicateType, int posPredicateValue, AbstractTwigOptNode parent, AbstractTwigOptCursor cursor ) throws XQueryException
	{
		return new TwigOptNode(context, generatedForTupVar, NodeType.PATH_NODE, axis, nested, tupleSize, outputPriority, posPredicateType, posPredicateValue, parent, cursor);
	}


	/**
	 * Prints the stack statistics if enabled and closes all children.
	 */
	@Override
	public void close() {
		// The average depth is total entries examined divided by calls, e.g. 30 entries over 10
		// calls prints 3.0.
		if (collectStatistics)
			System.out.println("Twig Node " + id + " stackAccessed: " + stackContainsOperations
					+ " times with avg depth " + ((double) stackAccessDepth) / ((double) stackContainsOperations));
		for (AbstractTwigOptNode child : children)
			child.close();
	}

	
	/**
	 * Scans from the top of the stack, the most recently pushed entry, down to the bottom and
	 * returns true at the first entry that is an ancestor of node; a missing or empty stack
	 * answers false.
	 */
	@Override
	public boolean stackContains(PalNode<?> node) {
		
		if (stack == null)
			return false; 
		else if (stack.isEmpty())
			return false;
		else {
			int accessDepth = 0;
			
			if (collectStatistics)
				stackContainsOperations++;
			
			for (int i = stack.size()-1; i >= 0; i--) {
				if (collectStatistics)
					accessDepth++;
				if (stack.get(i).isAncestorOf(node)) {
					if (collectStatistics) {
						// The depth counts the examined entries including the hit, so a match at
						// the top adds 1.
						stackAccessDepth += accessDepth;
					}
					return true;
				}
			}
			
			if (collectStatistics) {
				stackAccessDepth += accessDepth;
			}

			return false;
		}
	}


	@Override
	public void outputAndPush(Queue<PalTuple> bufferQueue) throws XQueryException
	{
		// Only the root flushes its stack; inner nodes just push and are read later through
		// outputOneStack.
		if (parent == null)
		{
			// Every root entry was pushed while under the bottom entry, since otherwise a flush
			// would have run first, so once the bottom entry no longer encloses the cursor, or the
			// cursor is consumed, nothing stacked can gain matches and all of it is output and
			// cleared.
			while (stack.size()>0 && (cursor.isConsumed() || !stack.firstElement().isAncestorOf(cursor.getCurrentId()) ))
			{
				outputWithStackTop(bufferQueue);
				cleanStacks();
			}
		}
		
		if (! cursor.isConsumed())
		{
			stack.push(cursor.getCurrentNode());
			// Records how many entries each path child already holds; child entries pushed after
			// this point are the candidates under the new entry, e.g. a child holding 3 entries
			// gives start index 3.
			int [] pos = new int[pathChildren.size()];
			int idx=0;
			for (AbstractTwigOptNode aChild : pathChildren)
			{
				TwigOptNode child = (TwigOptNode)aChild;
				pos[idx++] = child.stack.size();
			}
			posStack.push(pos);
		}
	}


	/**
	 * Walks the whole root stack bottom-up and stops as soon as preCheckPositionalPredicate
	 * rejects the running position. Accepted tuples go to the aggregate container if one is set; a
	 * sequence from a non-nested node is spread item by item into the queue, and anything else is
	 * queued whole.
	 */
	private void outputWithStackTop(Queue<PalTuple> bufferQueue) throws XQueryException
	{
		PalTuple tuple;
		for (int i=0; i< stack.size() ; i++)
		{
			if (! preCheckPositionalPredicate(posPredPosition)) break;
			tuple = outputOneEntry(i);
			if (tuple != null)
			{
				// unwrap singleton tuples
				if (tuple.isSingletonTuple())
					tuple = tuple.getSingletonItemFromTuple();
				if (checkPositionalPredicate(posPredPosition) && tuple != null ) {
					if (aggregateType != null)
							topLevelAggContainer.updateAggregate(context.getTransaction(), tuple);
					else if (!nested && tuple instanceof PalTupleSequence)
						bufferQueue.addAll(((PalTupleSequence) tuple).getAsArray());
					else
						bufferQueue.add(tuple);
				}
				// Advances only for entries that produced a tuple, even when
				// checkPositionalPredicate rejected it, so with EQUAL 2 only the second produced
				// tuple is kept.
				posPredPosition++;
			}
			
		}
	}


	/**
	 * Returns null when an output filter rejects the tuple; unnest never returns null, and the
	 * later steps pass null through unchanged.
	 */
	private PalTuple processTuple(PalTuple tuple) throws XQueryException
	{
		// order: unnest (only for output nodes) -> filter -> output expression -> projection
		if (outputPriority != OutputPriority.NONE && outputPriority != OutputPriority.INTERNAL_CHILD)
			tuple = unnest(tuple);
		
		tuple = applyOutputFilter(tuple);
		tuple = applyOutputExpression(tuple);
		tuple = project(tuple);
		return tuple;
	}

	/**
	 * Non-nested tuples with more than one item must have exactly two; a single unnested result is
	 * returned as is, several are wrapped in a PalTupleSequence.
	 */
	private PalTuple unnest(PalTuple tuple) throws XQueryException
	{
		if (!nested &&  !tuple.isSingletonTuple() )
		{
			if (tuple.tupleSize() != 2)
				throw new XQueryException("Cannot unnest tuples of size larger than 2 in twig operator");
			ArrayList<PalTuple> unnested = PalUnnestingOperator.unnestTuple(tuple, 1, 2, 1); // 1 position - to unnest - on which we iterate and 2 - the size
			if (unnested.size() == 1)
			{
			    return unnested.get(0);					      
			}
			else
			{
			    return new PalTupleSequence(unnested);
			}
		}
		else
			return tuple;
	}

	/**
	 * Unwraps a singleton tuple to its item before evaluating, so the output expression sees the
	 * item itself; without an expression the unwrapped value is returned.
	 */
	private PalTuple applyOutputExpression(PalTuple tuple) throws XQueryException
	{
		if (tuple == null)
			return null;
		// unwrap seq with one element - this may not work for all expressions!
		if (tuple.isSingletonTuple())
			tuple = tuple.getSingletonItemFromTuple();
				
		if (outputExpression == null)
			return tuple;
		
		return outputExpression.evaluate(context,tuple);
	}

	/**
	 * First rewrites, in place, each getLastFrom position holding a non-empty sequence to its last
	 * element, then requires every output filter to be true, returning null at the first false
	 * one. Example: a sequence of three tuples keeps only the third, as a bare item if it is a
	 * singleton, otherwise as a one-element sequence.
	 */
	private PalTuple applyOutputFilter(PalTuple tuple) throws XQueryException
	{

		if (outputFilters == null && getLastFrom == null)
			return tuple;
		
		
		if (getLastFrom != null)
		{
			for (PalTupleAccessOperator tupAccess : getLastFrom)
			{
				PalItem item = tupAccess.evaluate(context, tuple);
				int pos = tupAccess.getTupleAccessPosition();
				if (item instanceof PalTupleSequence)
				{
					PalTupleSequence seq = (PalTupleSequence)item;		
					if (seq.isEmptySequence())
						continue;
					else
					{
						PalTuple seqTuple = seq.getFromSequence(seq.getSize()-1);
						if (seqTuple.isSingletonTuple())
							tuple.setTupleItemAtPos(pos, seqTuple.getSingletonItemFromTuple());
						else
						{
							seq = new PalTupleSequence();
							seq.appendToSequence(seqTuple);
							tuple.setTupleItemAtPos(pos, seq);
						}
					}
				}
				else
					continue;
			}
		}		
		
		if (outputFilters != null)
		{
			for (PalExpression outputFilter : outputFilters)
			{
				if (outputFilter.evaluate(context, tuple).booleanValue())
					continue;
				else
					return null;
			}
		}
		return tuple;
	}
	
	
	/**
	 * Copies every item except position 0 into a new tuple, e.g. (a, b, c) becomes (b, c); a
	 * one-item tuple yields an empty tuple.
	 */
	private PalTuple projectFirstPosition(PalTuple tuple) throws XQueryException
	{
		PalItem []  tupleContent = new PalItem[tuple.tupleSize() - 1];
		for (int i =1 ; i < tuple.tupleSize(); i++)
		{
			tupleContent[i-1] = tuple.getTupleItemAtPos(i);
		}
		return new PalTupleImpl(tupleContent);
	}
	
	/**
	 * Removes the first position from the tuples of each sequence found
	 * at one of the projected positions.
	 */
	private PalTuple project(PalTuple tuple) throws XQueryException
	{
		// Nothing is projected without positions, after an output expression has run, or when the
		// tuple was filtered out; non-sequence items at a projected position stay unchanged.
		if (projectOn == null || outputExpression != null || tuple == null)
			return tuple;
		
		for (Integer pos : projectOn)
		{
			PalItem item = tuple.getTupleItemAtPos(pos);
			if (item instanceof PalTupleSequence)
			{
				PalTupleSequence seq = (PalTupleSequence)tuple.getTupleItemAtPos(pos);
				ArrayList<PalTuple> result = new ArrayList<PalTuple>();
				for (PalTuple currentTuple : seq.getAsArray())
					result.add(projectFirstPosition(currentTuple));
				tuple.setTupleItemAtPos(pos, new PalTupleSequence(result));
			}
		}
		return tuple;
	}


	
	
	/**
	 * Builds the tuple for stack entry pos: the node itself first unless the priority is NONE or
	 * INTERNAL_CHILD, then the items processChildren collects from the child stack starts recorded
	 * in posStack. A leaf processes the bare tuple directly; a missing required child yields null,
	 * meaning no output for this entry.
	 */
	private PalTuple outputOneEntry(int pos) throws XQueryException  {

		PalNode<?> currentNode = stack.get(pos);
		XTCdeweyID entry = currentNode.getDeweyID(); 

		PalTuple intermediateTuple;
		int childSize = pathChildren.size(); 
		if (outputPriority == OutputPriority.NONE || outputPriority == OutputPriority.INTERNAL_CHILD)
		{
			// don't need it in the tuple
			intermediateTuple = new PalTupleImpl(childSize);
		}
		else
		{
			intermediateTuple = new PalTupleImpl(1 + childSize);
			intermediateTuple.addItemToTuple(currentNode);
		}

		
		if (children.size() == 0)
			return processTuple(intermediateTuple);
		else
		{
			int [] childStarts = posStack.get(pos);
			List<PalItem> list = processChildren(this, entry, childStarts, NodeType.PATH_NODE);
			if (list != null)
			{
				for (int i = 0; i < pathChildren.size(); i++)
				{
					// skip all children found internally only in product cursors for propagation
					if (pathChildren.get(i).getOutputPriority() != OutputPriority.INTERNAL_CHILD || pathChildren.get(i).tupleSize > 0 )
						intermediateTuple.addItemToTuple(list.get(i));
				}
				return processTuple(intermediateTuple);
			}
			else
			{
				return null;
			}
		}
	}
	
	/**
	 * Collects the output of the children for the given parent entry.
	 * Returns null if a required child produced no result.
	 */
	private List<PalItem> processChildren(TwigOptNode parent, XTCdeweyID parentID, int [] childStarts, NodeType parentNodeType) throws XQueryException
	{
		List<PalItem> list = new ArrayList<PalItem>();
		PalItem pts;
		// Advances only for path children that are not skipped, picking each one's start position
		// from childStarts.
		int index = -1;
		for (AbstractTwigOptNode aChild : children)
		{
			TwigOptNode child = (TwigOptNode) aChild;				
			if (child.type == NodeType.PATH_NODE)
			{
				// skip all unimportant
				if (child.getOutputPriority() == OutputPriority.NONE && ! child.anyDescendantsIncludedInOutput())
					continue;

				index++;
				pts = child.outputOneStack(childStarts[index], parentID);
				if (pts != null)
				{
					list.add(pts);
				}
				else
				{
					// Under an OR a branch without matches becomes an empty sequence; under a path
					// or AND node it rejects the whole parent entry.
					if (parentNodeType == NodeType.OR_NODE)
					{
						list.add(new PalTupleSequence());
					}
					else
					{
						return null;
					}
				}
			}
			else
			{
				// AND and OR children are expanded in place: their items are appended to this
				// list, so a grouping node adds no nesting level of its own.
				List<PalItem> subList = child.processChildren(parent, parentID, childStarts, child.type);
				if (subList == null)
					return null;
				if (child.getType() == NodeType.OR_NODE)
				{
					// An OR child whose items are all empty sequences matched nothing: an outer OR
					// ends collection and returns those empties, a plain OR rejects the entry.
					boolean found = false;
					for (PalItem item : subList)
					{
						if (!item.isEmptySequence())
						{
							found = true;
							break;
						}
					}
					if (!found)
					{
						if (child.isOuterJoinNode())
						{
							return subList;
						}
						else
							return null;
					}
				}
				list.addAll(subList);
			}
		}
		return list;	
	}

	
	/**
	 * Outputs the stack entries of this node that lie below the given parent entry,
	 * starting at the given stack position.
	 */
	private PalItem outputOneStack(int startPos, XTCdeweyID parentEntry) throws XQueryException {

		
		PalTupleSequence pts = new PalTupleSequence();
		// Scanning starts at the child stack size recorded when the parent entry was pushed and
		// ends at the first entry that is not a descendant of the parent.
		int searchPos = startPos;
		boolean desc = true; 
		AggregateContainer predicateContainer = null;
		// A fresh container per parent entry, so this aggregate covers only the entries under one
		// parent, unlike the root's topLevelAggContainer.
		if (aggregateType != null)
			predicateContainer = new AggregateContainer(aggregateType);
		// Counts from 1 over entries that pass the axis test and produce a tuple; with LESS 3, for
		// example, the first two such entries are kept.
		int position = 1;
		while (desc && searchPos < stack.size())
		{
			XTCdeweyID entry = stack.get(searchPos).getDeweyID();
			desc = entry.isDescendantOf(parentEntry);
			 
			if (! desc)
				break;
			// A descendant that is not a direct child (child axis) or not an attribute (attribute
			// axis) is skipped without counting toward the position.
			if (axis == XTCxqueryAxisStep.CHILD_STEP)
			{
				// If not child
				if (! entry.isChildOf(parentEntry))
				{
					searchPos++;
					continue;					
				}
			}
			else if (axis == XTCxqueryAxisStep.ATTRIBUTE_STEP)
			{
				// If not attribute
				if (! entry.isAttributeOf(parentEntry))
				{
					searchPos++;
					continue;					
				}
				
			}

			// if the position fits
			if (preCheckPositionalPredicate(position))
			{
				PalTuple tuple = outputOneEntry(searchPos);
				if (tuple != null)
				{
					if (checkPositionalPredicate(position)) {
						if (aggregateType != null)
							predicateContainer.updateAggregate(context.getTransaction(), tuple);
						else
							pts.appendToSequence(tuple);
					}
					position++;
				}
			}
			searchPos++;
		}
		
		// With an aggregate the container result is returned even without matches, e.g. COUNT
		// gives 0 and SUM 0.0, so the parent entry is not rejected here.
		if (aggregateType != null)
			return predicateContainer.getAggregateResult();
			
		// An empty result is acceptable only for priority NONE; otherwise null is returned, which
		// processChildren turns into an empty sequence under an OR or a rejected parent entry
		// elsewhere.
		if (pts.sequenceSize() == 0)
		{
			if (outputPriority == OutputPriority.NONE)
				return pts;
			else
				return null;
		}
		return pts;
	}
	

	/**
	 * Checks whether the given position satisfies the positional predicate.
	 * @param position
	 * @return
	 * @throws XQueryException
	 */
	private boolean checkPositionalPredicate(int position) throws XQueryException
	{
		// Without a predicate every position passes. Example: GREATER_OR_EQUAL 2 rejects position
		// 1 and accepts 2, 3 and onward.
		if (posPredicateType == null)
		{
			return true;
		}
		else
		{

			switch (posPredicateType)
			{
			case LESS:
				if (position < posPredicateValue)
					return true;
				else return false;
			case LESS_OR_EQUAL:
				if (position <= posPredicateValue)
					return true;
				else return false;
			case EQUAL:
				if (position == posPredicateValue)
					return true;
				else return false;
			case NOTEQUAL:
				if (position != posPredicateValue)
					return true;
				else return false;
			case GREATER_OR_EQUAL:
				if (position >= posPredicateValue)
					return true;
				else return false;
			case GREATER:
				if (position > posPredicateValue)
					return true;
				else return false;				
			default:
				throw new XQueryException(this.getClass() + "checkPositionalPredicate",  "Unknown predicate used");
			} 
		}
	}
	
	/**
	 * Empties the stacks of every path node in the subtree; AND and OR nodes have none and only
	 * pass the call on. Run after each root flush, so child entries of finished root entries are
	 * not visited again.
	 */
	private void cleanStacks()
	{
		if (type == NodeType.PATH_NODE)
		{
			stack.clear();
			posStack.clear();
		}
		for (AbstractTwigOptNode aChild : children)
		{
			TwigOptNode child = (TwigOptNode) aChild;
			child.cleanStacks();
		}
	}



	/**
	 * Formats a posStack snapshot, e.g. {3, 0, 1} as [3,0,1]; an empty array yields no brackets at
	 * all.
	 */
	private String buildPosStackEntryString(int [] pos)
	{
		if (pos.length == 0)
			return "";
		
		StringBuilder res = new StringBuilder(pos.length);
		res.append('[');
		for (int i=0; i<pos.length; i++) {
			if (i>0) res.append(',');
			res.append(pos[i]);
		}
		res.append(']');
		return res.toString();
	}
	
	
	/**
	 * Prints this node's stack, with each entry's child start snapshot when verbose, then recurses
	 * into all children.
	 */
	public void printStack(boolean verbose)
	{
		if (type == NodeType.AND_NODE || type == NodeType.OR_NODE) {
			System.out.println("No stack for " + type + " node: " + id + "\n");
		} else {
			System.out.println("Stack for " + type + " node: " + id + " size: " + stack.size());
			if (verbose)
				for (int i = 0; i < stack.size(); i++) {
					PalNode<?> node = stack.get(i);
					System.out.println(i + " " + node + " " + buildPosStackEntryString(posStack.get(i)));
				}
		}
		for (AbstractTwigOptNode aChild : children)
		{
			TwigOptNode child = (TwigOptNode) aChild;
			child.printStack(verbose);
		}
	}

	@Override
	public String toDotString() {
		
		String result = "";
		String label = "";
		
		if (type == NodeType.PATH_NODE)
		{
			String [] row = new String []{this.getClass().getSimpleName() + " (" + String.valueOf(id) + ") for " + generatedForTupVar};
			label = PalAbstractOperator.getDotTableStart() + PalAbstractOperator.getDotTableRow(2, row);
			
			row = new String []{"Axis: ", XTCxqueryAxisStep.getAxisAsString(axis)};
			label += PalAbstractOperator.getDotTableRow(row);
			
			row = new String[]{"Output Mode: " , String.valueOf(outputPriority)};
			label += PalAbstractOperator.getDotTableRow(row);
			

			row = new String[]{"Size: " , String.valueOf(tupleSize)};
			label += PalAbstractOperator.getDotTableRow(row);

			if (posPredicateType != null)
			{
				row = new String[]{"Pos Pred: " , posPredicateType + " " + posPredicateValue};
				label += PalAbstractOperator.getDotTableRow(row);
			}

			if (getLastFrom != null)
			{
				row = new String[]{"Filter last: " , getLastFrom.toString()};
				label += PalAbstractOperator.getDotTableRow(row);
			}
			
			if (outputFilters != null)
			{
				row = new String[]{"Filters: " , outputFilters.toString()};
				label += PalAbstractOperator.getDotTableRow(row);
			}
			
			if (outputExpression != null)
			{
				row = new String[]{"Output: " , outputExpression.toString()};
				label += PalAbstractOperator.getDotTableRow(row);
			}
			
			if (projectOn != null)
			{
				row = new String[]{"Project: " , projectOn.toString()};
				label += PalAbstractOperator.getDotTableRow(row);
			}
			
			label += PalAbstractOperator.getDotTableEnd();
		}
		else if (type == NodeType.AND_NODE)
		{
			String [] row= new String[] {"AND (" + String.valueOf(id) + ")"};
			label = PalAbstractOperator.getDotTableStart() + PalAbstractOperator.getDotTableRow(2, row);			
			label += PalAbstractOperator.getDotTableEnd();
		}
		else if (type == NodeType.OR_NODE)
		{
			String [] row;
			if (outerJoinNode)
			{
				row = new String[]{"OR (" + String.valueOf(id) + ") Outer"};
				label = PalAbstractOperator.getDotTableStart() + PalAbstractOperator.getDotTableRow(2, row);
			}
			else
			{
				row = new String[]{"OR (" + String.valueOf(id) + ")"};
				label = PalAbstractOperator.getDotTableStart() + PalAbstractOperator.getDotTableRow(2, row);
			}
			
			label += PalAbstractOperator.getDotTableEnd();
		}
		for (AbstractTwigOptNode child : children)
		{
			result += child.toDotString();
		}
		
		result += "node" + id +  " [shape=\"box\",bgcolor=white,label=<" + label + ">,color=\"" +  DotColorManager.getColor(this) + "\"];\n"; 
		
		for (AbstractTwigOptNode child : children)
			result += "node" + id + " -> node" + child.getId() + ";\n";
	
		return result;
	}


	/**
	 * Reports no extension checks; the value is fixed at 0.
	 */
	public int getExtensionChecks() {
		return 0;
	}


	@Override
	public AbstractTwigOptNode clone() {
		try {
			TwigOptNode clone = new TwigOptNode(this.context, this.type, null, this.outerJoinNode );

			// copy values from this
			clone.aggregateType = this.aggregateType;
			clone.topLevelAggContainer = this.topLevelAggContainer;
			clone.stack = this.stack;
			clone.posStack = this.posStack;
			clone.cursor = this.cursor;
			clone.id = this.id;
			clone.axis = this.axis;
			clone.outputPriority = this.outputPriority;
			clone.nested = this.nested;
			clone.tupleSize = this.tupleSize;
			clone.outerJoinNode = this.outerJoinNode;
			clone.posPredicateType = this.posPredicateType;
			clone.posPredicateValue = this.posPredicateValue;
			clone.posPredPosition = this.posPredPosition;
			if (this.getLastFrom != null) {
				ArrayList<PalTupleAccessOperator> taOp = new ArrayList<PalTupleAccessOperator>();
				for (PalTupleAccessOperator op : this.getLastFrom)
					taOp.add((PalTupleAccessOperator) op.clone());
				clone.getLastFrom = taOp;
			}
			clone.outputExpression = this.outputExpression;
			clone.outputFilters = this.outputFilters;
			clone.projectOn = this.projectOn;
			clone.generatedForTupVar = this.generatedForTupVar;

			final List<AbstractTwigOptNode> children = new ArrayList<AbstractTwigOptNode>();

			if (this.getChildren() != null) {
				for (AbstractTwigOptNode child : this.getChildren()) {
					final AbstractTwigOptNode cloneChild = child.clone();
					cloneChild.parent = clone;
					clone.addChild(cloneChild);
				}
			}

			return clone;

		} catch (XQueryException e) {
			// On failure the stack trace is printed and null is returned.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Accumulates one aggregate over tuples whose first item is a node with a numeric string
	 * value; COUNT only counts and never reads values.
	 */
	static class AggregateContainer {
		private final AggregateType type;
		private double value;
		private int counter;

		AggregateContainer(AggregateType type) {
			this.type = type;
			switch (this.type) {
				case MIN:
					// MIN starts at the largest double so that the first value replaces it.
					value = Double.MAX_VALUE;
					break;
				case MAX:
					// MAX starts at -Double.MAX_VALUE so the first value always replaces it.
					value = -Double.MAX_VALUE;
					break;
				default:
					// everything is already initialized with 0 by default
					break;
			}
		}

		/**
		 * Reads the string value of item 0 under the transaction and parses it as a double, e.g.
		 * 12.5 from the text 12.5; a document error or unparsable text is rethrown as
		 * XQueryException.
		 */
		private static double getValue(XTCtransaction transaction, PalTuple tuple) throws XQueryException {
			final XTCnode node = (XTCnode)tuple.getTupleItemAtPos(0);
			final String data;
			try {
				data = node.getValue(transaction);
			} catch (DocumentException e) {
				throw new XQueryException(e);
			}
			try {
				return Double.parseDouble(data);
			}
			catch (NumberFormatException nfe) {
				throw new XQueryException("updateAggregate: can't parse value: " + node);
			}
		}

		/**
		 * Example: SUM over values 2 and 3.5 ends at 5.5, and MAX over 4 then 1 keeps 4.
		 */
		void updateAggregate(XTCtransaction transaction, PalTuple tuple) throws XQueryException {
			switch (this.type) {
				case COUNT:
					this.counter++;
					break;
				case SUM: {
					final double value = getValue(transaction, tuple);
					this.value += value;
					break;
				}
				case MIN: {
					final double value = getValue(transaction, tuple);
					if (value < this.value)
						this.value = value;
					break;
				}
				case MAX: {
					final double value = getValue(transaction, tuple);
					if (value > this.value)
						this.value = value;
					break;
				}
			}
		}

		/**
		 * COUNT yields an integer, the others a double; COUNT over three tuples gives 3.
		 */
		PalItem getAggregateResult() {
			switch (this.type) {
				case COUNT:
					return new PalInteger(this.counter);
				case SUM:
				case MIN:
				case MAX:
					return new PalDouble(this.value);
			}
			return null;
		}
	}

	public static enum AggregateType {
		COUNT,
		SUM,
		MIN,
		MAX;
	}

    /**
     * Global switch for the stackContains counters; while false neither counter changes and close
     * prints nothing.
     */
    private static boolean collectStatistics = false;
    /**
     * Number of stackContains calls that reached a non-empty stack.
     */
    private long stackContainsOperations = 0;	
    /**
     * Total entries examined across those calls, divided by the call count in close to print the
     * average depth.
     */
    private long stackAccessDepth = 0;

}
