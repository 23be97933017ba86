/*
 * Gives one consumer its own read cursor on a shared split operator: it registers on construction
 * and forwards open, next and close with itself as the key.
 */
package xtc.server.xmlSvc2.xqueryCompiler.pal.operators.misc;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;

public class PalSplitAdapter implements PalOperator{

	protected PalSplitOperator splitOp;

	public PalSplitAdapter(PalSplitOperator splitOp){
		this.splitOp = splitOp;
		splitOp.addSplitAdaper(this);
	}

	public int getId() {
		return splitOp.getId();
	}
	
	public void open() throws XQueryException {
		splitOp.open(this);		
	}

	public PalTuple next() throws XQueryException {
		return splitOp.next(this);
	}

	public void close() {
		splitOp.close(this);
	}

	public String toDotString() throws XQueryException {
		return splitOp.toDotString();
	}

	/**
	 * Also clones the shared operator, so the copy reads from its own buffer and registers only
	 * with that clone.
	 */
	public PalOperator clone() {
		return new PalSplitAdapter((PalSplitOperator)splitOp.clone());
	}
	
	
}
