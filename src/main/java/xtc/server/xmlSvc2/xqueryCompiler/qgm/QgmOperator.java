package xtc.server.xmlSvc2.xqueryCompiler.qgm;

import java.util.ArrayList;

import xtc.driver.XTCexception;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;

/**
 * An operator vertex with tuple variable bookkeeping, projection, sorting, predicate and
 * correlation settings, physical plan access and DOT output.
 */
public interface QgmOperator extends QgmVertex {

    // retrieve the id of an operator
    public int getId();

    // specify containing tuple variable (parent)
    public void setContainingTupleVariable (QgmTupleVariable parent)
        throws XQueryException;

    // add tuple variable to open tuple variables list
    public void addTupleVar (QgmTupleVariable tupleVariable)
        throws XQueryException;

    // remove tuple variable from open tuple variables list
    public void removeTupleVar (QgmTupleVariable tupleVariable)
        throws XQueryException;

    // retrieve the tuple variable which this operator belongs to
    public QgmTupleVariable getContainingTupleVariable ()
        throws XQueryException;

    /**
     * Returns the last entry in this operator's tuple variables.
     */
    public QgmTupleVariable getLastTupleVariable ()
        throws XQueryException;

    /**
     * Returns the first entry in this operator's tuple variables.
     */
    public QgmTupleVariable getFirstTupleVariable ()
        throws XQueryException;

    /**
     * Returns the tuple variables opened by this operator.
     */
    public ArrayList<QgmTupleVariable> getTupleVariables ()
        throws XQueryException;

    /**
     * Declares XTCexception rather than XQueryException, so callers must catch a different checked
     * exception.
     */
    public int getNoOfTupleVariables ()
    throws XTCexception;

    // specify projection specification: identify elements of input(s) which
    // should be forwarded
    public void setProjectionSpecification (QgmProjectionSpecification projectionSpecification)
        throws XQueryException;

    // generate projection specification and retrieve the result
    public QgmProjectionSpecification createAndGetProjectionSpecification ()
        throws XQueryException;

    // retrieve projection specification
    public QgmProjectionSpecification getProjectionSpecification ()
        throws XQueryException;

    // specify sorting specification
    // note: should be used in conjunction with order-by but separated from
    // existence predicates where sorting is used to optimize the
    // implementation
    public void setSortingSpecification (QgmSortingSpecification sortingSpecification)
        throws XQueryException;

    // retrieve sorting specification
    public QgmSortingSpecification getSortingSpecification ()
        throws XQueryException;

    // specify a predicate defined for the current for operator
    // note: if you specify a predicate AND the current operator is a for
    // operator, then this MUST be an existence predicate! Predicates
    // specified by JOIN clauses MUST have this QGM-operator as the child
    // operator of the join).
    public void setPredicate (QgmOperator predicate)
        throws XQueryException;

    // retrieve predicate, if any
    // if the return value is null then a predicate hasn't been specified
    public QgmExpression getPredicate ()
        throws XQueryException;

    // specify tuple variable with which this is correlated (e.g. in case of
    // existence predicates) and the access mode (tuple or item)
    // (note: tuple access mode means that the positional iter needs to start
    // with zero)
    public void setCorrelatedInput (QgmTupleVariable tupVar)
        throws XQueryException;
    
    /**
     * Overload that also takes a tuple mask alongside the correlated tuple variable.
     */
    public void setCorrelatedInput (QgmTupleVariable tupVar, int tupleMask)
    throws XQueryException;

    // retrieve tuple variable with which this is correlated
    public QgmTupleVariable getCorrelatedInput ()
        throws XQueryException;

    /**
     * Returns the mask that goes with the correlated input.
     */
    public int getCorrelatedInputMask()
        throws XQueryException;

    // used by tuple variable detach optimization; we pass
    // the tuple variable we try to detach so the dependent
    // operator can updated accordingly (e.g. change from tuple
    // to item access mode or reset the correlated tuple variable
    // to null).
    public void detachFrom (QgmTupleVariable tupVar, boolean copyGenerated)
        throws XQueryException;
    
    // return true if the operator is sequence to item convertible
    public boolean isSeqToItemConvertible ();

    // return true if the operator is an operator expression that can return a boolean
    public boolean isBooleanExpression();
    
    // sequence to item conversion
    public QgmOperator seqToItemConversion ();

    // reorganize the tuple variables of this operator in groups
    // based on the correlation scheme
    public void reorganizeTupleVariables ()
    throws XQueryException;

    // in some cases we produce a null conversion of an operator expression
    // this method allows us to identify if an operator has been transformed
    // or not
    public boolean wasTransformed ();
    
    // physical algebra handling

    public ArrayList<PalOperator> getPlans()
    throws XQueryException;

    /**
     * Returns the physical tuple generators for this operator.
     */
    public ArrayList<PalTupleGenerator> getTupleGenerators()
    throws XQueryException;

    /**
     * Links this operator to the split operator that opens it.
     */
    public void setOpeningSplitOperator(QgmSplitOp op)
    throws XQueryException;

    /**
     * Tells whether this operator is the merge that closes a split.
     */
    public boolean isClosingMergeOperator()
    throws XQueryException;

    /**
     * Reads the flag that setHtjConsumed writes.
     */
    public boolean isHtjConsumed();
    
    /**
     * Sets the flag that isHtjConsumed reads.
     */
    public void setHtjConsumed(boolean consumed);
    
    // DOT printing method
    public String toDotString(String indent,
                              DotTranslationContext context);

    // compare a matchable with equality
    public boolean isEqual (Matchable m)
        throws XQueryException;

}
