/*
 * A query graph operator of type reverse whose children are only its tuple variables. Its
 * overridden setters for correlated input, predicate, sorting and projection throw an
 * XQueryException, and so does creating a projection specification, so none of these can be
 * assigned through them. Rewriting changes this operator by replacing tuple variables through
 * replaceChild.
 */
package xtc.server.xmlSvc2.xqueryCompiler.qgm.operators;

import java.util.ArrayList;

import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.AbstractQgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;

public class QgmReverseOp extends AbstractQgmOperator {
	
	public QgmReverseOp(QgmTranslationContext context) {
		super(context);
		this.type = "reverse";
	}

	/**
	 * The full constructor gives the superclass all the parts that the setters below reject.
	 */
	public QgmReverseOp(ArrayList<QgmTupleVariable> tupleVariables,
			QgmProjectionSpecification projectionSpec,
			QgmSortingSpecification sortingSpec, QgmExpression predicate,
			QgmTupleVariable correlatedInputOp) {
		
		super("reverse", tupleVariables, projectionSpec, sortingSpec, predicate, correlatedInputOp);
    }

	/* (non-Javadoc)
	 * @see xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator#setCorrelatedInput(xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable)
	 */
	@Override
	public void setCorrelatedInput(QgmTupleVariable inputOpRef) throws XQueryException {
		// Rejected for any argument, including null.
		throw new XQueryException("QgmReverseOp [setCorrelatedInput] not allowed.");
	}

	@Override
	public void setPredicate(QgmOperator predicate) throws XQueryException {
		throw new XQueryException("QgmReverseOp [setPredicate] not allowed");
	}

    /**
     * Sorting specifications are not allowed for this operator.
     * @param sortingSpec
     * @throws XQueryException always
     */
    @Override
	public void setSortingSpecification(QgmSortingSpecification sortingSpec) throws XQueryException {
    	throw new XQueryException("QgmReverseOp [setSortingSpecification] not allowed.");
    }

	@Override
		public QgmProjectionSpecification createAndGetProjectionSpecification() throws XQueryException {
			throw new XQueryException("QgmReverseOp [createAndGetProjectionSpecification] not allowed.");
		}

	@Override
		public void setProjectionSpecification(QgmProjectionSpecification projectionSpec) throws XQueryException {
			throw new XQueryException("QgmReverseOp [setProjectionSpecification] not allowed.");
		}

	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException {
		// A null tuple-variable list gives an empty list. Otherwise a new list is built on each
		// call, so callers that add or remove entries leave the operator's own list untouched.
		if(tupleVariables == null)
			return new ArrayList<Matchable>();
		ArrayList<Matchable> result = new ArrayList<Matchable>();
		for(QgmTupleVariable tupVar : tupleVariables) {
			result.add(tupVar);
		}
		return result;
	}
	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException {
		// The new child is reparented before the lookup, so it points here even when oldChild is
		// not found and the list stays unchanged. indexOf uses equals, so only the first matching
		// entry is replaced, and the cast requires a QgmTupleVariable only in that case.
		newChild.setParent(this);
		if(tupleVariables != null && tupleVariables.contains(oldChild)) {
			int index = tupleVariables.indexOf(oldChild);
			tupleVariables.set(index, (QgmTupleVariable)newChild);
		}
	}
	/**
	 * A new builder with fixed text is returned on each call, so all reverse operators give the
	 * same signature and nothing is cached.
	 */
	@Override public StringBuilder getSignature(){
		return new StringBuilder("TODO");
	}
	
}
