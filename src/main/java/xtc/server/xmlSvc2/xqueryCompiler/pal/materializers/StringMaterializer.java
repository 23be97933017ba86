/*
 * Renders a whole tuple sequence as one text result. materialize walks the sequence and hands each
 * tuple to materializeTuple, which appends to the shared result buffer according to the tuple's
 * kind. Atomic values and constructed text become plain lines, and stored text nodes are printed
 * by value. Elements and documents go through a subtree printer, and singleton tuples are
 * unwrapped and handled again. The transaction taken from the query context at construction is
 * used for every node access, so the materializer is tied to that transaction.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.materializers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;

import xtc.server.nodeSvc.DocumentException;
import xtc.server.nodeSvc.SubtreePrinter;
import xtc.server.nodeSvc.XTCnode;
import xtc.server.nodeSvc.parser.StreamSubtreeProcessor;
import xtc.server.nodeSvc.stream.Stream;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleImpl;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.atomic.PalAtomic;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalConstructedTextNode;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.node.PalNode;

/**
 * Default SubtreePrinter Materializer. Creates string representation.
 */
public class StringMaterializer implements Materializer {

    private XTCtransaction transaction;
    /**
     * Accumulates all output. It is protected so subclasses can read it and replace it between
     * tuples.
     */
    protected StringBuilder result;
    /**
     * Prefix for atomic and text lines. It stays empty because nothing in this class changes it
     * after construction.
     */
    private StringBuilder indent;
    
    public StringMaterializer(final XTCxqueryContext ctx) {
        transaction = ctx.getTransaction();
        result = new StringBuilder("");
        indent = new StringBuilder("");
    }

    /*
     *  (non-Javadoc)
     * @see xtc.server.xmlSvc2.xqueryCompiler.pal.materializers.Materializer#materialize()
     */

    @Override
    public XQueryResult materialize(final PalTupleSequence result) throws XQueryException {

        final Iterator<PalTuple> it = result.iterator();
        PalTuple tuple = null;

        while (it.hasNext()) {
            tuple = it.next();
            materializeTuple(tuple);
        }
        // The whole buffer becomes a single result, so an empty sequence yields an empty string.
        return(new XQueryResult(this.result.toString()));
    }

    protected void materializeTuple(final PalTuple tuple) throws XQueryException {

        try {
            // Atomic values and constructed text nodes are printed through toString, one per line,
            // without touching the store.
            if (tuple instanceof PalAtomic || tuple instanceof PalConstructedTextNode) {
                result.append(indent + tuple.toString() + "\n");

            } else if (tuple instanceof PalNode && ((PalNode<?>) tuple).getType() == XTCnode.NODETYPE_ATTRIBUTE) {
                // An attribute outside an element has no serial form of its own, so
                // materialization stops with an error.
                throw new XQueryException("StringMaterializer [materialize] cannot materialize dangling attribute node");

            } else if (tuple instanceof PalNode && ((PalNode<?>) tuple).getType() == XTCnode.NODETYPE_TEXT) {
                // Stored text nodes are read through the transaction, so their value comes from
                // the store rather than from toString.
                result.append(indent + ((PalNode<?>) tuple).getValue(transaction) + "\n");

            } else if (tuple instanceof PalNode && ((PalNode<?>) tuple).getType() == XTCnode.NODETYPE_ELEMENT) {
                materializeElementNode((PalNode<?>) tuple);

            } else if (tuple instanceof PalNode && ((PalNode<?>) tuple).getType() == XTCnode.NODETYPE_DOCUMENT) {
                // A document node prints an XML declaration and then its root element, because the
                // document node itself has no markup.
                result.append("<?xml version=\"1.0\"?>\n");
                materializeElementNode(((PalNode<?>) tuple).getLocator().getRootNode(transaction));
                
            } else if (tuple instanceof PalTupleImpl && tuple.isSingletonTuple()) {
                // A tuple holding one item is unwrapped and dispatched again, so a one-node tuple
                // prints exactly like the node.
                materializeTuple(tuple.getSingletonItemFromTuple());
                
            } else {
                // Anything else is dumped with its toString between dashed markers instead of
                // failing.
                result.append("could not materialize:" +"\n--------------\n" + tuple.toString() +"\n--------------\n" );
            }
            
        } catch (DocumentException de) {
            // Storage errors are wrapped so callers only have to deal with XQueryException.
            throw new XQueryException(de);
        }
    }

    /**
     * Streams the element's subtree through a SubtreePrinter into a string writer, then appends
     * the collected text to result.
     */
    private void materializeElementNode(final PalNode<?> elemRoot) throws XQueryException {

        try {
            final Stream<? extends PalNode<?>> subtreeStream = elemRoot.getSubtree(transaction);
            final StringWriter streamOutput = new StringWriter();

            final PrintWriter streamOutputPw = new PrintWriter(streamOutput);

            final StreamSubtreeProcessor<? extends PalNode<?>> streamSubtreeProcessor =
                new StreamSubtreeProcessor<>(subtreeStream, new SubtreePrinter(streamOutputPw, false));
            // process drives the whole stream into the printer, and the writer's text is read only
            // after it returns.
            streamSubtreeProcessor.process(transaction);
            result.append(streamOutput.toString());

        } catch (DocumentException de) {
            throw new XQueryException(de);
        }
    }
}
