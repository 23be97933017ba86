package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class StringFunction extends AbstractBuiltInFunction implements Function{

	/** The return type */
	XTCxqueryType returnType;

	
	
	public StringFunction() {
		super();
		functionName = "fn:string";
		numberOfParameters = 1;
		returnType = null;
	}
	
	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
		// Only more than one argument is rejected here; zero arguments yields an untyped sequence
		// type.
		if (argumentTypes.length > 1) {
			throw new XQueryException("Static error: Call to function " + functionName + 
					  " with wrong number of arguments ("+argumentTypes.length+")");
		} else {
			if (argumentTypes.length == 0) {
				returnType = new XTCxquerySequenceType();				
				return returnType;
			}
			XTCxqueryType argumentType = argumentTypes[0];
			if (argumentType.isEmptySequenceType()) {
				returnType = new XTCxquerySequenceType();
				return returnType;
			} else if (argumentType.isItemType()) {
				returnType =  new XTCxqueryItemType(10);				
				return returnType;
			} else if ((argumentType.isSequenceType() || argumentType.isChoiceType())){
				returnType = new XTCxquerySequenceType(new XTCxqueryItemType(10), 2);				
				return returnType;
			} else {
				throw new XQueryException("Function " + functionName + " called with wrong parameter types. Found "+ argumentType.toString()+".");				
			}		
		}
	}
	
	/**
	 * This can be converted to a to a string
	 * 
	 * @return true
	 */
	@Override
	public boolean isSeqToItemConvertible(){	
		return true;	
	}
	
	/**
	 * The conversion from sequence to item for this object is the atomize function.
	 * The atomize function differs slightly from other functions in that should always
	 * return a string, therefore we create a new object that will never be part of the
	 * control flow graph.
	 * 
	 * @return an atomize function converting to string
	 */
	@Override
	public Function seqToItemConversion(){
		// A fresh AtomizeFunction is built on every call, with string conversion switched on.
		boolean convertToString = true;
		return new AtomizeFunction(convertToString);
	}
	
	@Override
	public PalItem evaluate(final XTCxqueryContext context) throws XQueryException {
		// An empty input is returned as it is, not as an empty string.
		final PalItem item = palArguments[0];
		
		// First check for the empty sequence
		if (item.isEmptySequence())
			return item;
		
		// If this is a tuple sequence, then iterate through it
		// and call the data function to get a string value
		if (item instanceof PalTupleSequence) {
			Iterator<PalTuple> it = ((PalTupleSequence) item).iterator();
			PalTupleSequence result = new PalTupleSequence();
			while(it.hasNext()) {
			PalTuple tuple = it.next();

			// Every tuple must hold exactly one item; one bad tuple discards everything atomized
			// so far.
			if (!tuple.isSingletonTuple()) {
				throw new XQueryException("StringFunction [evaluate] only operates on singleton tuples; found " +
										  tuple.toString());
			} else {
				result.appendToSequence(DataFunction.atomize(context, tuple.getSingletonItemFromTuple()));
			}
			}
			// if it was a singleton return just the first element
			if (result.isSingletonSequence())
				return result.getFromSequence(0).getSingletonItemFromTuple();
			
			// otherwise return the Atomized tuplesquence
			return result;
		} else {
			// If there is only one item, then call data and return
			return DataFunction.atomize(context, item);
		}
	}
}
