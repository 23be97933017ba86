/*
 * Holds one index candidate: a simple path, whether it ends at an attribute, whether it targets a
 * CAS index, how often it repeated, and the PCRs it matched in the path synopsis. AIpath reads and
 * changes these package-private flags directly while combining and matching candidates.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts;

import java.util.List;
import java.util.Set;

import xtc.server.accessSvc.idxMgr.idxBuilders.SimplePathExpr;

class AIpathElement {
	SimplePathExpr path = null;
	boolean attribute = false;
	boolean CAS = false;
	/**
	 * Set when a CAS candidate was turned into a path candidate because a PCR was not a leaf.
	 */
	boolean alternative = false;
	private int consumer = 0;
	/**
	 * Number of later equal candidates merged into this one; starts at zero.
	 */
	int count = 0;
	
	/**
	 * True for candidates built by concatenating two paths; only shown by toString.
	 */
	boolean combination = false;
	
	private Set<Integer> pcrs = null;

	/**
	 * When dropping a CAS candidate's trailing "*", the constructor shortens expr itself, not a
	 * copy, so any other holder of expr sees the change.
	 */
	public AIpathElement(SimplePathExpr expr, boolean attrib, boolean cas,
			int consumer) {
		this.path = expr;
		this.attribute = attrib;
		this.CAS = cas;
		this.consumer = consumer;
		// a CAS index does not need a trailing wildcard step
		if (this.CAS && 
		      expr.getLastStep().getElementName().equals("*")) {
		  List<SimplePathExpr.Step> steps =expr.getSteps();
		  steps.remove(steps.size() - 1);
		  expr.setSteps(steps);
		}
	}

	public void setPcr(Set<Integer> pcrs) {
		this.pcrs = pcrs;
	}

	public Set<Integer> getPcrs() {
		return this.pcrs;
	}

	/**
	 * Equality ignores count, PCRs, consumer and the alternative and combination flags.
	 */
	public boolean isEqualTo(AIpathElement newPath) {
		if (this.CAS == newPath.CAS && this.attribute == newPath.attribute
				&& this.path.equals(newPath.path))
			return true;
		else
			return false;
	}

	/**
	 * Clones the path but shares the PCR set; count, alternative and combination start fresh.
	 * Returns null if cloning fails.
	 */
	public AIpathElement getCopy() {
		final AIpathElement copy;
		try {
			copy = new AIpathElement((SimplePathExpr) this.path.clone(),
					this.attribute, this.CAS, this.consumer);
			copy.pcrs = this.pcrs;
			return copy;
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append(this.path + " "
						+ (this.attribute ? "<attribute>" : "")
						+ (this.CAS ? " <CAS>" : " <path>") + " #" + this.count
				+ " [concatenated=" + this.combination + "]");
		if (this.pcrs != null) {
			for (int pcr : this.pcrs) {
				ret.append(" " + pcr + ",");
			}
		}
		return ret.toString();
	}
}
