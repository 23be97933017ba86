/*
 * Implements fn:node-name by turning element and attribute nodes into PalString names, read
 * through the current transaction. A single item is converted directly. A tuple sequence is
 * converted tuple by tuple through the private atomize helper, and a result holding one item is
 * unwrapped again. getStaticType derives the return type from the argument type and stores it in
 * returnType.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class NodeNameFunction extends AbstractBuiltInFunction implements
		Function
{

	/**
	 * Written by getStaticType and returned from it; it stays null until that method runs.
	 */
	XTCxqueryType returnType;

	public NodeNameFunction()
	{
		super();
		functionName = "fn:node-name";
		numberOfParameters = 1;
		returnType = null;
	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext ctx)
			throws XQueryException
	{
		if (argumentTypes.length > 1)
		{
			throw new XQueryException("Static error: Call to function "
					+ functionName + " with wrong number of arguments ("
					+ argumentTypes.length + ")");
		}
		else if (argumentTypes.length == 0)
		{
			// No argument and an empty-sequence argument both give an empty sequence type.
			returnType = new XTCxquerySequenceType();
		}
		else
		{
			XTCxqueryType inputType = argumentTypes[0];
			if (inputType.isEmptySequenceType())
			{
				returnType = new XTCxquerySequenceType();
			}
			else if (inputType.isItemType())
			{
				// TODO these methods return this. It should not be possible to
				// change returnType after it has been returned!
				returnType = new XTCxqueryItemType(10);
			}
			else if (inputType.isSequenceType() || inputType.isChoiceType())
			{
				// Sequence or choice input gives a sequence type over the same item type that a
				// single item gets.
				returnType = new XTCxquerySequenceType(
						new XTCxqueryItemType(10),
						2);
			}
			else
			{
				// Any other kind of type is rejected during static checking.
				throw new XQueryException(
						"Function "
								+ functionName
								+ " called with wrong parameter types. Found "
								+ inputType.toString() + ".");
			}
		}

		return returnType;
	}

	@Override
	public boolean isSeqToItemConvertible()
	{
		return true;
	}

	@Override
	public Function seqToItemConversion()
	{
		return new AtomizeFunction(true);
	}

	/**
	 * Atomic items pass through untouched and nodes become their names. Only element and attribute
	 * nodes are given a name here; every other node kind and every other item class throws.
	 */
	private static PalItem atomize(XTCxqueryContext iCtx, PalItem item)
			throws XQueryException
	{
		final PalItem result;
		if (item instanceof PalAtomic)
		{
			result = item;
		}
		else if (item instanceof PalNode<?>)
		{
			PalNode<?> node = (PalNode<?>) item;
			switch (node.getType())
			{
			case XTCnode.NODETYPE_ELEMENT:
			case XTCnode.NODETYPE_ATTRIBUTE:
				try
				{
					// Reading the name needs the context's transaction, and storage errors arrive
					// as DocumentException.
					result = new PalString(node.getName(iCtx.getTransaction()));
				}
				catch (DocumentException e)
				{
					throw new XQueryException(e);
				}
				break;
			default:
				throw new XQueryException(
						"NodeNameFunction [atomize] could not cast descendant element to text node");
			}
		}
		else
		{
			throw new XQueryException(
					"NodeNameFunction [atomize] unsupported item type: "
							+ item.getClass().getSimpleName());
		}
		return result;
	}

	@Override
	public PalItem evaluate(XTCxqueryContext iCtx) throws XQueryException
	{
		PalItem item = palArguments[0];

		// An empty argument is returned itself, so the node name of () is ().
		if (item.isEmptySequence())
		{
			// do nothing
			return item;
		}
		else if (item instanceof PalTupleSequence)
		{
			// Assume that this is the direct result of a getChildren, so each
			// item of the sequence relates to an item on the document
			Iterator<PalTuple> it = ((PalTupleSequence) item).iterator();
			// Results go into a new sequence; the input sequence is only read.
			PalTupleSequence result = new PalTupleSequence();
			PalTuple tuple;
			while (it.hasNext())
			{
				tuple = it.next();
				// Tuples with more than one item are rejected rather than flattened.
				if (tuple.isSingletonTuple())
				{
					result.appendToSequence(atomize(iCtx,
							tuple.getSingletonItemFromTuple()));
				}
				else
				{
					throw new XQueryException(
							"NodeNameFunction [evaluate] only operates on singleton tuples; found "
									+ tuple.toString());
				}
			}
			// Example: a sequence holding one element yields its name as a bare PalString, while
			// two elements yield a sequence of two names.
			if (result.isSingletonSequence())
			{
				return result.getFromSequence(0).getSingletonItemFromTuple();
			}
			else
			{
				return result;
			}
		}
		else
		{
			// A lone atomic or node argument is handled without building a sequence.
			return atomize(iCtx, item);
		}

	}
}
