/*
 * Internal last function. evaluate copies a tuple sequence, appending to each tuple an integer
 * taken from the sequence's getSize(), so later steps can read that number from every tuple. It is
 * looked up as xtc-fn:last and has no static type.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions.functions;

import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalInteger;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Internal implementation of the last function.
 *
 * <p>
 * Appends the size of the sequence (the context size) to every tuple of a
 * sequence produced by a group by operator.
 * </p>
 *
 *
 */
public class LastFunction extends AbstractBuiltInFunction implements Function {

    XTCxqueryType returnType;

    public LastFunction() {
        functionName = "xtc-fn:last";
        numberOfParameters = 1;
    }

    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        // Always throws, so this function can only be used where getStaticType is never called on
        // it.
        throw new XQueryException("LastFunction [getStaticType] not allowed for internal functions.");
    }

    @Override
    public PalItem evaluate(XTCxqueryContext evalContext) throws XQueryException {
        PalItem result = this.palArguments[0];

        // Empty input is returned as it is, since there are no tuples to extend.
        if (result.isEmptySequence()) {
            return result;
        }

        if (result instanceof PalTupleSequence) {
            PalTupleSequence seq = (PalTupleSequence) result;
            PalTupleSequence resultSeq = new PalTupleSequence();

            // Read once before the loop, so every tuple gets the same number. If getSize() reports
            // 4, each tuple gains an item 4.
            int tupleSize = seq.getSize();

            Iterator<PalTuple> it = seq.iterator();
            while (it.hasNext()) {
                PalTuple currentTuple = it.next();
                // The tuple returned by addItemToTuple is the one that goes into the new sequence.
                currentTuple = currentTuple.addItemToTuple(new PalInteger(tupleSize));
                resultSeq.appendToSequence(currentTuple);
            }

            return (PalItem) resultSeq;
        } else {
            throw new XQueryException("The following item was not produced by a group by operator: " + result);
        }
    }

}
