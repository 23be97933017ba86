/*
 * Implements fn:data. At compile time it infers a result type from the single argument type, and
 * at run time it turns nodes into string values while leaving atomic items unchanged. The static
 * atomize helper holds the per-item rule and is shared with AtomizeFunction, which this class also
 * returns as its sequence-to-item replacement. For a tuple sequence, evaluate atomizes each
 * singleton tuple in order into a new sequence and turns a one-element result back into a bare
 * item.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.nodeSvc.DocumentException;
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

/**
 * Function fn:data($arg as item()*) replacement
 * 
 */
public class DataFunction extends AbstractBuiltInFunction implements Function {

  /**
   * Holds the type most recently computed by getStaticType; it is null until that method runs.
   */
  XTCxqueryType returnType;

  /**
   * Constructor
   */

  public DataFunction() {
    functionName = "fn:data";
    numberOfParameters = 1;
    returnType = null;
  }

  public XTCxqueryType getStaticType(XTCxqueryContext context)
      throws XQueryException {
    // More than one argument type is a static error; zero types fall through to the empty-sequence
    // result below.
    if (argumentTypes.length > 1) {
      throw new XQueryException("Static error: Call to function "
          + functionName + " with wrong number of arguments ("
          + argumentTypes.length + ")");
    }
    if (argumentTypes.length == 0) {
      returnType = new XTCxquerySequenceType();
      return returnType;
    }
    XTCxqueryType t = argumentTypes[0];
    // fn:data(()) = ()
    if (t.isEmptySequenceType()) {
      returnType = new XTCxquerySequenceType();
      return returnType;
    }
    // An item type that is neither atomic nor any-kind falls through to the sequence check and,
    // failing that, to the error at the end.
    if (t.isItemType()) {
      // fn:data(atomic) == atomic
      if (t.isAnyAtomic()) {
        returnType = t;
        return returnType;
      }
      // fn:data(node()) = atomized node()
      if (t.isAnyKind()) {
        returnType = new XTCxqueryItemType(53);
        return returnType;
      }
    }
    if (t.isSequenceType() || t.isChoiceType()) {
      // Sequences and choices get a fixed sequence type built from item code 54 and the code 2,
      // without looking at their member types.
      returnType =  new XTCxquerySequenceType(new XTCxqueryItemType(54), 2);
      return returnType;
    }
    throw new XQueryException("Function " + functionName
        + " called with wrong parameter types. Found " + t.toString() + ".");
  }

  @Override
  public boolean isSeqToItemConvertible() {
    return true;
  }

  @Override
  public Function seqToItemConversion() {
    // Returns a fresh AtomizeFunction, which handles at most one item instead of building a result
    // sequence.
    return new AtomizeFunction(false);
  }

  public static PalItem atomize(XTCxqueryContext context, PalItem item) throws XQueryException {
    
    // Atomic items pass through as the same object, so atomizing an item twice returns it
    // unchanged.
    if ( item instanceof PalAtomic) {
      return item; // Already atomized
    } else if (item instanceof PalNode) {
      try {
        // Node values are read through the context's transaction, and every node yields a
        // PalString; a DocumentException becomes an XQueryException.
        return new PalString(((PalNode)item).getValue(context.getTransaction()));
      } catch (DocumentException e) {
        throw new XQueryException("DataFunction [atomize] could not cast descendant element to text node");
      }
    } else {
      // Anything else, such as a PalTupleSequence passed directly, is rejected; both callers here
      // unwrap sequences first.
      throw new XQueryException("DataFunction [atomize] unsupported item type: "+item.getClass().getSimpleName());
    }    
  }
  
  public PalItem evaluate(XTCxqueryContext context) throws XQueryException {

    PalItem items = palArguments[0];
    
    // An empty input is returned as the same object, not as a new empty sequence.
    if (items.isEmptySequence()) {
      return items; // Return empty sequence
    }
    
    if (items instanceof PalTupleSequence) {
      PalTupleSequence pts = (PalTupleSequence)items;
      
      Iterator<PalTuple> it = pts.iterator();
      PalTupleSequence result = new PalTupleSequence();
      while (it.hasNext()) {
        PalTuple tuple = it.next();
        // Multi-item tuples are refused because atomize takes one item; a sequence of two
        // singleton node tuples becomes a sequence of two PalStrings.
        if (tuple.isSingletonTuple()) {
          result.appendToSequence(atomize(context, tuple.getSingletonItemFromTuple()));
        } else {
          throw new XQueryException("DataFunction [evaluate] only operates on singleton tuples; found "+tuple.toString());
        }
      }
      
      // A one-element result is unwrapped, so a one-tuple sequence holding a node whose value is x
      // yields the PalString "x" itself.
      if (result.isSingletonSequence()) {
        // Return singleton
        return result.getFromSequence(0).getSingletonItemFromTuple();
      } else {
        // Return sequence
        return result; 
      }
      
    } else {
      // Atomize
      return atomize(context, items);
    }
  }
}
