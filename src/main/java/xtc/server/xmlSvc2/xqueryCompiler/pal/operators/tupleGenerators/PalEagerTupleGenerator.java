/*
 * Declares an eager tuple generator with an open, next and close cycle, plus access to the tuple
 * holding the current context item.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public interface PalEagerTupleGenerator extends PalTupleGenerator {

	public PalTuple getContextTuple() throws XQueryException;
	
	public void open() throws XQueryException;
	
	public PalTuple next() throws XQueryException;
	
	public void close();

}
