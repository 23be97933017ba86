/*
 * Variant of the string materializer that renders each tuple on its own. After materializeTuple
 * fills the inherited buffer, that text is wrapped as a string item and the buffer is replaced
 * with an empty one. This keeps output from carrying over between tuples. The returned result is
 * created with the string-sequence result type.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.materializers;

import java.util.Iterator;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalString;

/**
 * Materializer that materializes each tuple of the given sequence into a separate string.
 */
public class SubtreeMaterializer extends StringMaterializer {
    
    public SubtreeMaterializer(XTCxqueryContext ctx) {
        super(ctx);
    }
    
    /*
     *  (non-Javadoc)
     * @see xtc.server.xmlSvc2.xqueryCompiler.pal.materializers.Materializer#materialize()
     */
    @Override
    public XQueryResult materialize(final PalTupleSequence seq) throws XQueryException {

        final Iterator<PalTuple> it = seq.iterator();
        PalTuple tuple = null;
        PalTupleSequence stringSeq = new PalTupleSequence();
        
        
        while (it.hasNext()) {
            tuple = it.next();
            materializeTuple(tuple);
            stringSeq.addItemToTuple(new PalString(result.toString()));
            // Replacing the buffer is what separates one tuple's text from the next; without it
            // each string would contain all earlier tuples too.
            result = new StringBuilder();
        }
        XQueryResult x = new XQueryResult(XQueryResult.ResultType.STRING_SEQUENCE);
        return(x);
    }
}
