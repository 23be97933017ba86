/*
 * Base for operators that produce tuples themselves instead of reading them from an input
 * operator: subclasses supply open, getNext and close, and callers pull tuples through next. The
 * query context supplies the metadata manager and the transaction at construction, and subclasses
 * share them.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators;

import xtc.server.metaData.manager.MetaDataMgr;
import xtc.server.taSvc.XTCtransaction;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalAbstractOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;

public abstract class PalAbstractAccessOperator extends PalAbstractOperator implements PalTupleGenerator {

	protected MetaDataMgr metaDataMgr;
	protected XTCtransaction transaction;
	
	public PalAbstractAccessOperator(XTCxqueryContext context) {
		super(context);
		this.metaDataMgr = context.getMetaDataMgr();
		this.transaction = context.getTransaction();
	}
	
	public abstract void open() throws XQueryException;
	
	public abstract PalTuple getNext() throws XQueryException;

	public abstract void close();
	
	@Override
  public PalTuple next() throws XQueryException{
		// next wraps getNext so every subclass gets the same bookkeeping: in debug mode each
		// result is recorded, a null end-of-stream result included.
		PalTuple next = this.getNext();
		if(this.debug) {
			this.addTupleForDebugging(next);
		}
		// Only non-null tuples are counted, so inputCount equals the number of tuples actually
		// returned.
		if(next != null) {
			this.inputCount += 1L;
		}
		return next;
	};
	public void setInputOperator(QgmTupleVariable tupVar, PalOperator operator) throws XQueryException {
		throw new XQueryException("Not allowed on access operator");
	}

	/* (non-Javadoc)
	 * @see xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator#getContextTuple()
	 */
	@Override
	public PalTuple getContextTuple() throws XQueryException {
		throw new XQueryException("PalAbstractAccessOperator [getContextTuple] not implemented yet");
	}

}
