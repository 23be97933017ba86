/*
 * A select-derived operator of type merge that collects tuple-variable references into complete
 * groups and hands each group to a merge specification created on first use. That specification is
 * reported as an extra child, so tree rewriting can visit it and replace it.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmMergeSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;

public class QgmMergeOp extends QgmSelectOp implements QgmOperator {
	private QgmMergeSpecification mergeSpec;
	private ArrayList<QgmTupleVariableRef> incompleteMergeRefs;
	public QgmMergeOp(QgmTranslationContext context) {
		super(context);
		this.type = "merge";
	}
	/**
	 * A complex projection, an attached predicate or an attached sorting specification each make
	 * the operator complex. projectionSpec is dereferenced without a null check, so it must exist
	 * before this call.
	 */
	public boolean isComplexMergeOperator() {
		if (projectionSpec.isComplexProjSpec() == true || this.predicate != null || this.sortingSpec != null)
			return true;
		return false;
	}
	public void addNewMergeTupVarRef(QgmTupleVariableRef tupVarRef) throws XQueryException {
		if (incompleteMergeRefs == null) {
			incompleteMergeRefs = new ArrayList<QgmTupleVariableRef>();
		}
		// With two tuple variables, the first call buffers r1 and the second makes the buffer size
		// 2. The pair is then added as one merge group, and the buffer is reset to null so the
		// next reference starts a new group.
		incompleteMergeRefs.add(tupVarRef);
		//a merge group is complete once it holds one reference per tuple variable
		if (incompleteMergeRefs.size() == this.tupleVariables.size()) {
			if (mergeSpec == null) {
				mergeSpec = this.createAndGetMergeSpecification();
			}
			mergeSpec.addMergeGroup(this.incompleteMergeRefs);
			incompleteMergeRefs = null;
		}
	}
	public QgmMergeSpecification getMergeSpecification() {
		return mergeSpec;
	}
	public QgmMergeSpecification createAndGetMergeSpecification() {
		if (mergeSpec == null) {
			mergeSpec = new QgmMergeSpecification(this);
		}
		return mergeSpec;
	}
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		ArrayList<Matchable> children = super.getChildren();
		if(this.mergeSpec != null)
			children.add(mergeSpec);
		return children;
	}
	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		// The test is by identity, so only this exact specification instance is swapped here. Any
		// other child is left to the select operator's replacement logic.
		if(mergeSpec != null && oldChild == mergeSpec) {
			mergeSpec = (QgmMergeSpecification) newChild;
			newChild.setParent(this);
		}
		else
			super.replaceChild(oldChild, newChild);
	}
	@Override
	public boolean isTrueSelectOp() {
		return false;
	}
}
