package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public class PalSplitRef implements PalOperator{

	private int qgmID;
	private PalSplitAdapter splitOp;

	public PalSplitRef(int qgmID){
		this.qgmID = qgmID;		
	}

	public void open() throws XQueryException {
		splitOp.open();
	}
	
	public PalTuple next() throws XQueryException {
		return splitOp.next();
	}

	public void close() {
		splitOp.close();
	}

	public String toDotString() throws XQueryException {
		return splitOp.toDotString();
	}

	/**
	 * The clone gets a cloned adapter, and with it its own copy of the split operator, instead of
	 * sharing the original one.
	 */
	public PalOperator clone() {
		PalSplitRef clone = new PalSplitRef(qgmID);
		clone.setSplitAdapter((PalSplitAdapter)splitOp.clone());
		return clone;
	}
	
	public void setSplitAdapter(PalSplitAdapter splitOp){
		this.splitOp = splitOp;
	}
	
	protected int getQgmID(){
		return qgmID;
	}

	public int getId() {
		return splitOp.getId();
	}
}
