/*
 * Implements fn:distinct-values over an atomized argument. A tuple sequence is scanned once in
 * order, and a HashSet of string forms keeps only the first tuple for each distinct form, which is
 * appended to a new sequence. Later duplicates are dropped and the order of first occurrences is
 * kept. A one-tuple result is unwrapped to its item, and any argument that is not a tuple sequence
 * is returned unchanged because a single item is already distinct.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.HashSet;
import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Function fn:distinct-values($arg as item()*) replacement
 * 
 */
public class DistinctValuesFunction extends AbstractBuiltInFunction implements
                                                                    Function {

  /**
   * Constructor
   * 
   */
  public DistinctValuesFunction() {
    functionName = "fn:distinct-values";
    numberOfParameters = 1;
  }

  @Override
  public boolean[] requiresAtomization(int arguments) {
    boolean[] booleans = { true };
    return booleans;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException {
    // Only more than one argument type is rejected; the result type does not depend on the
    // argument type.
    if (argumentTypes.length > 1) {
      throw new XQueryException("Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    // The result is a sequence type of item code 52 with the code 3, fixed for every call.
    return new XTCxquerySequenceType(new XTCxqueryItemType(52), 3);
  }

  public PalItem evaluate(XTCxqueryContext context)
      throws XQueryException {
    PalItem items = palArguments[0];

    if (items.isEmptySequence()) {
      // An empty input is returned as the same object.
      return items; // Return empty sequence
    }
    
    if (items instanceof PalTupleSequence) {
      HashSet<String> set = new HashSet<String>();
      PalTupleSequence pts = (PalTupleSequence)items;
      Iterator<PalTuple> it = pts.iterator();
      PalTupleSequence result = new PalTupleSequence();
      while (it.hasNext()) {
        PalTuple tuple = it.next();
        if (tuple.isSingletonTuple()) {
          // Equality is judged by the tuple's toString text, not by comparing typed values; if
          // three tuples print as a, b, a, the third is skipped and two tuples remain.
          String value = tuple.toString();
          if (!set.contains(value)) {
            // The whole tuple is kept, not just its item, so the result stays a tuple sequence.
            result.appendToSequence(tuple);
            set.add(value);
          }
        } else {
          // One multi-item tuple aborts the whole call, and no partial result is returned.
          throw new XQueryException("DataFunction [evaluate] only operates on singleton tuples; found "+tuple.toString());
        }
      }
      
      // A single surviving tuple is unwrapped to its item, matching the shape fn:data returns.
      if (result.isSingletonSequence()) {
        // Return singleton
        return result.getFromSequence(0).getSingletonItemFromTuple();
      } else {
        // Return sequence
        return result; 
      }
      
    }
    // else
    return items;
  }
}
