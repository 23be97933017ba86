/*
 * Implements fn:upper-case for the compiler. The static check accepts exactly one argument type
 * and reports item type 10. requiresAtomization asks for that one argument to be atomized.
 * Evaluation then reads it from palArguments and returns a new PalString. An empty sequence or an
 * empty string value gives an empty string, and any other non-atomic argument raises an
 * XQueryException.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

public class UpperCaseFunction extends AbstractBuiltInFunction implements Function {


	public UpperCaseFunction() {

		functionName = "fn:upper-case";
		numberOfParameters = 1;
	}


	@Override
	public boolean[] requiresAtomization(int number){

		boolean[] b = new boolean[1];
		b[0] = true;
		return b;

	}

	@Override
	public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {

		// Any count other than one is a static error, so both zero and two argument types throw.
		if (argumentTypes.length >1 || argumentTypes.length <1)
			throw new XQueryException ("Static error: Call to function " 
					+ functionName + " with wrong number of arguments (" + argumentTypes.length + ")");


		return new XTCxqueryItemType(10); 
	}

	
	@Override
	public boolean isSeqToItemConvertible(){
		return true;
	}
	
	
	@Override
	public boolean isBooleanExpression(){
		return false;
	}

	/**
	 * evaluate: returns the upper-case form of the atomic argument's string value.
	 */
	@Override
	public PalItem evaluate(XTCxqueryContext context) throws XQueryException {

		// The empty checks come before the atomic check, so an empty sequence yields "" instead of
		// the non-atomic error.
		PalItem arg0 = palArguments[0];

		//return empty string if input is empty sequence or empty string
		if (
				(arg0 instanceof PalTupleSequence &&
						((PalTupleSequence)arg0).isEmptySequence()
				)
				||
				(arg0 instanceof PalAtomic &&
						((PalAtomic)arg0).stringValue().equals("")
				)
		) return new PalString("");


		if (!(arg0 instanceof PalAtomic)) 
			throw new XQueryException ("ContainsFunction [evaluate] Dynamic Error: This function must be called with atomic values"); 

		// String.toUpperCase() here uses the JVM default locale.
		return new PalString(((PalAtomic)palArguments[0]).stringValue().toUpperCase());  
	}

}
