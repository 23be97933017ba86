/*
 * Turns a fully evaluated tuple sequence into an XQueryResult, and each implementation decides the
 * output form.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.materializers;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XQueryResult;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTupleSequence;

public interface Materializer {

    public XQueryResult materialize(PalTupleSequence seq) throws XQueryException;
}
