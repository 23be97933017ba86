/*
 * Implements fn:level. evaluate turns each node into a PalInteger holding the level of its DeweyID
 * and passes atomic values through. For a tuple sequence, every tuple must hold one item; the
 * converted items form a new sequence, which is unwrapped when it holds exactly one entry.
 * getStaticType derives the result type from the single argument type. seqToItemConversion
 * supplies an AtomizeFunction for sequence-to-item conversion.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryItemType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxquerySequenceType;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Returns the levels of nodes (taken from their DeweyIDs) as integers
 *
 *
 */
public class LevelFunction extends AbstractBuiltInFunction implements Function {

    /**
     * Holds the type last computed by getStaticType; null until then.
     */
    XTCxqueryType returnType;

    public LevelFunction() {
        this.functionName = "fn:level";
        this.numberOfParameters = 1;
        this.returnType = null;
    }
    
    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        if (argumentTypes.length > 1) {
            throw new XQueryException("Static error: "
                + "Call to function " + functionName + " " 
                + "with wrong number of arguments " 
                + "(" + argumentTypes.length + ")");
        } else if (argumentTypes.length == 0) {
            this.returnType = new XTCxquerySequenceType(); /* Need code simplification to return Choice(PalItem,Choice of empty-sequence) */
            return this.returnType;
        }
        
        XTCxqueryType argumentType = this.argumentTypes[0];
            // The result kind follows the argument kind. One item in gives one item out, a
            // sequence or choice gives a sequence, an empty sequence gives a general sequence
            // type, and any other kind is a static error.
            if (argumentType.isEmptySequenceType()) {
                this.returnType = new XTCxquerySequenceType(); /* Need code simplification to return Choice(PalItem,Choice of empty-sequence) */
            } else if (argumentType.isItemType()) {
                //Should be if it is an element/attribute type
                this.returnType = new XTCxqueryItemType(10);
            } else if (argumentType.isSequenceType() || argumentType.isChoiceType()) {
                this.returnType = new XTCxquerySequenceType(new XTCxqueryItemType(10),2);
            } else {
                throw new XQueryException(
                    "Function " + functionName + " called with wrong " +
                    "parameter types. Found " + argumentType.toString() + ".");
            }
            return this.returnType; // should be singleton in the future
        }
    
    /**
     * Returns true, telling callers that seqToItemConversion may be used for this function.
     */
    @Override
    public boolean isSeqToItemConvertible() { return true; }
    
    /**
     * AtomizeFunction not supposed to be used directly by the user
     *
     * @return an atomize function
     */
    @Override
    public Function seqToItemConversion() {

        // A new AtomizeFunction is created on each call, with its constructor flag set to true.
        boolean convertToString = true;

        return new AtomizeFunction(convertToString);
    }

    /**
     * Atomic values come back unchanged, so an already computed level passes through. Only nodes
     * are converted, and any other item raises an error naming its class.
     */
    private PalItem atomize(XTCxqueryContext evalContext, PalItem item) throws XQueryException {

        if (item instanceof PalAtomic) {
            return item;
        } else if (item instanceof PalNode) {
           PalNode node = ((PalNode)item);
           
            try {
                // A node at DeweyID level 3 yields PalInteger(3). A ClassCastException raised here
                // is reported as an XQueryException.
                return new PalInteger(node.getDeweyID().getLevel());
            } catch (ClassCastException ex) {
                throw new XQueryException("DataFunction [atomize] could not cast descendant element to text node");
            }
        } else {
            throw new XQueryException("DataFunction [atomize] unsupported item type: "
                + item.getClass().getSimpleName());
        }
    }

    @Override
    public PalItem evaluate(XTCxqueryContext evalContext) throws XQueryException {
        PalItem result = this.palArguments[0];
        
        // Empty input is returned itself, so an empty sequence maps to an empty result.
        if(result.isEmptySequence()){
            return result;
        }
        
        if(result instanceof PalTupleSequence){
            PalTupleSequence resultSeq = (PalTupleSequence)result;

            Iterator<PalTuple> it = resultSeq.iterator();
            PalTupleSequence atomizedSeq = new PalTupleSequence();

            while (it.hasNext()) {
                PalTuple currentTuple = it.next();

                // Each tuple must hold exactly one item. A tuple with two items stops the whole
                // call with an error, and no partial result is returned.
                if (!currentTuple.isSingletonTuple()) {
                    throw new XQueryException(String.format("NodeNameFunction [evaluate] "
                            + "only operates on singleton tuples; found %s",
                            currentTuple.toString()));
                } else {
                    atomizedSeq.appendToSequence(
                            atomize(evalContext,
                            currentTuple.getSingletonItemFromTuple()));
                }
            }
            
            // One node at level 3 gives PalInteger(3), unwrapped from its tuple, rather than a
            // one-entry sequence. Two nodes at levels 2 and 4 give a sequence of both levels.
            if(atomizedSeq.isSingletonSequence()){
                    return atomizedSeq.getFromSequence(0).getSingletonItemFromTuple();
            }
            
            return atomizedSeq;
        }else{
            // A lone item that is not a tuple sequence is converted directly.
            return atomize(evalContext,result);
        }
    }
}
