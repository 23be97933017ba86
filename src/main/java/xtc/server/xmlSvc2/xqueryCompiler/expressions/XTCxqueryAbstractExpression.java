/*
 * Default behaviour shared by XQuery expression nodes, which act at once as compiler expressions,
 * QGM operators and PAL expressions. Stage methods throw XQueryException with the concrete class
 * name, so a subclass must override each stage it takes part in, including cloning and evaluation.
 * Methods for tuple variables, projection, sorting, predicates, correlation, split and merge, and
 * plans throw because an expression stands as a predicate, not an operator. Navigation methods
 * instead return neutral values: no children, zero tuple variables, id -1, and null for the
 * renderings and referenced documents. The parent link, a retraverse flag and a signature cache
 * are held here for subclasses.
 */
package xtc.server.xmlSvc2.xqueryCompiler.expressions;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import xtc.server.metaData.Locator;
import xtc.server.xmlSvc2.XQueryException;
import xtc.server.xmlSvc2.XTCxqueryContext;
import xtc.server.xmlSvc2.xqueryCompiler.pal.PalExpression;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.PalOperator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.operators.tupleGenerators.PalTupleGenerator;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalItem;
import xtc.server.xmlSvc2.xqueryCompiler.pal.values.PalTuple;
import xtc.server.xmlSvc2.xqueryCompiler.patternRuleEngine.Matchable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.MatchableVisitor;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmOperator;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmProjectionSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmSortingSpecification;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.QgmTupleVariable;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.CloningContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.DotTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.contexts.QgmTranslationContext;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.expressions.QgmExpression;
import xtc.server.xmlSvc2.xqueryCompiler.qgm.operators.QgmSplitOp;
import xtc.server.xmlSvc2.xqueryCompiler.types.XTCxqueryType;

/**
 * Base class for XQuery expressions.
 * At this level, operations that a subclass does not support throw an
 * <code>XQueryException</code> naming the stage (normalization, type analysis,
 * translation) that is not implemented.
 *
 * Looking at the stacktrace of an exception, it can be determined at which stage of the
 * compilation process the exception occurred.
 */
public abstract class XTCxqueryAbstractExpression implements XTCxqueryExpression, QgmOperator, PalExpression {

    /**
     * Keyed to the interface class, so every subclass logs under one category.
     */
    protected static final Logger log = Logger.getLogger(XTCxqueryExpression.class);
    
    /**
     * Left for subclasses; nothing in this class reads or writes it.
     */
    protected XTCxqueryType staticType;

    protected Matchable parent;
    
    /**
     * A flag left for subclasses; this class never reads or changes it.
     */
    protected boolean translatedToQgm = false;
    
    /**
     * Only stored and returned through setRetraverse and getRetraverse; nothing here acts on it.
     */
    protected boolean retraverse = false;
    
    /**
     * Null means no signature is cached; signalModification resets it to null when the node
     * changes.
     */
    protected StringBuilder signature = null;


    /**
     * encloses passed expression into Expression:fn:data call
     */
    protected XTCxqueryExpression packIntoDataFunction(XTCxqueryExpression expr) {
        // The call's parent is set to this expression, not to expr's former parent; whether
        // addArgument also re-parents expr is left to XTCxqueryFunctionCall.
        XTCxqueryFunctionCall dataFunction = new XTCxqueryFunctionCall("fn:data");
        dataFunction.addArgument(expr);
        dataFunction.setParent(this);
        return dataFunction;
    }

    /**
     * Paired with seqToItemConversion: by default no conversion is offered, and the conversion
     * hands back the node unchanged.
     */
    @Override
    public boolean isSeqToItemConvertible() {
        return false;
    }
    
    @Override
    public boolean wasTransformed(){
        return false;
    }
    
    @Override
    public boolean isBooleanExpression(){
        return false;
    }
    
    @Override
    public QgmOperator seqToItemConversion() {
    	return this;
    }

    /**
     * Accepts any non-empty name with no whitespace and checks nothing else, so "a-b" and "1x"
     * pass while "" and "a b" fail.
     */
    protected boolean checkNcName(String ncname) {
        if (ncname.length() == 0) return false;

        // matches needs the whole string to match, hence the .* on both sides, which finds
        // whitespace anywhere.
        if (ncname.matches(".*\\s.*")) return false;
        return true;
    }

    /**
     * A name with a colon must split into exactly two valid parts: "xs:int" gives xs and int and
     * passes, "a:b:c" gives three parts and fails, ":b" has an empty prefix and fails.
     */
    protected boolean checkQname(String qname) {
        if (qname.indexOf(":") >= 0) {
            String[] ncnames = qname.split(":");
            if (ncnames.length > 2) return false;

            if (!checkNcName(ncnames[0])) return false;

            return checkNcName(ncnames[1]);
        }
        else return checkNcName(qname);
    }

    /**
     * The message names the concrete subclass through getSimpleName, so the failing node type
     * shows directly.
     */
    @Override
    public XTCxqueryExpression normalize(XTCxqueryContext context) throws XQueryException {
        throw new XQueryException("Static error: Normalization for "+getClass().getSimpleName() + " not implemented yet.");
    }

    @Override
    public XTCxqueryType getStaticType(XTCxqueryContext context) throws XQueryException {
        throw new XQueryException("Static error: Type analysis for "+getClass().getSimpleName() + " not implemented yet.");
    }

    @Override
    public QgmOperator translateToQgm(QgmTranslationContext context, QgmOperator housingOperator) throws XQueryException {
        throw new XQueryException("Translation error: Translation to QGM not possible for "+getClass().getSimpleName() + " not implemented yet.");
    }

    /*
    * Object.toString needs to get overriden in every one the subclasses.
    */
    @Override
    public abstract String toString();
    
	/**
	 * A leaf by default: each call returns a new empty list, so adding to it does not touch this
	 * node.
	 */
	@Override
	public ArrayList<Matchable> getChildren() throws XQueryException{
		return new ArrayList<Matchable>(0);
	}
	
	/**
	 * Throws because a node with no children has nothing to replace.
	 */
	@Override
	public void replaceChild(Matchable oldChild, Matchable newChild) throws XQueryException{
		throw new XQueryException(getClass().getSimpleName() + " [replaceChild] may not be called");
	}

	@Override
	public Matchable getParent() throws XQueryException{
		return parent;
	}
	
    @Override
    public void setParent(Matchable parent){
        this.parent = parent;
    }

    /**
     * Throws whatever the shallow flag, so neither deep nor shallow cloning has a default.
     */
    @Override
    public Matchable clone(CloningContext context, boolean shallow) throws XQueryException{
        throw new XQueryException("Translation error: shallow clone not possible for "+getClass().getSimpleName() + " not implemented yet.");
    }

    @Override
    public void setRetraverse(boolean retraverse){
    	this.retraverse = retraverse;
    }
    
    @Override
    public boolean getRetraverse(){
    	return this.retraverse;
    }
    
	/**
	 * Throws even though the signature field and signalModification live here; the cache is there
	 * for subclasses that override this.
	 */
	@Override
	public StringBuilder getSignature() throws XQueryException {
        throw new XQueryException(this.getClass().getName()+" [getSignature] may not " +
        "be called on a predicate");
	}
	
	@Override
	public void signalModification(){
		this.signature = null;
	}
    
    /**
     * @return the htjConsumed
     */
	@Override
	public boolean isHtjConsumed() {
		return false;
	}

	/**
	 * Ignores its argument, so isHtjConsumed stays false for every node that does not override
	 * both.
	 */
	@Override
	public void setHtjConsumed(boolean isHtjConsumed) {
	}

	/**
	 * Like the operator methods below, this throws for any node that does not override it.
	 */
	public QgmSplitOp getOpeningSplitOperator() throws XQueryException {
    	throw new XQueryException(this.getClass().getName()+" [getContainingTupleVariable] may not " +
    	"be called on a predicate");
	}
	
	@Override
	public void setOpeningSplitOperator(QgmSplitOp openingSplitOperator) throws XQueryException {
    	throw new XQueryException(this.getClass().getName()+" [getContainingTupleVariable] may not " +
    	"be called on a predicate");	
	}

	@Override
	public boolean isClosingMergeOperator() throws XQueryException {
    	throw new XQueryException(this.getClass().getName()+" [getContainingTupleVariable] may not " +
    	"be called on a predicate");
	}

	@Override
	public QgmTupleVariable getContainingTupleVariable() throws XQueryException {
    	throw new XQueryException(this.getClass().getName()+" [getContainingTupleVariable] may not " +
    	"be called on a predicate");
	}

	@Override
	public void setContainingTupleVariable(QgmTupleVariable tupleVar) throws XQueryException {
    	throw new XQueryException(this.getClass().getName()+" [setContainingTupleVariable] may not " +
    	"be called on a predicate");
	}
	
	@Override
	public void addTupleVar(QgmTupleVariable tupleVar) throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [addTupleVar] may not be called on a predicate");
	}
	
	public QgmTupleVariable getTupleVariable(int id) throws XQueryException {
	    throw new XQueryException(this.getClass().getName()+" [getTupleVariable] may not be called on a predicate");
	}
	
	@Override
	public void removeTupleVar(QgmTupleVariable tupleVar) throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [removeTupleVar] may not be called on a predicate");
	}

	@Override
	public QgmTupleVariable getLastTupleVariable() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [getLastTupleVariable] may not be called on a predicate");
	}

	@Override
	public QgmTupleVariable getFirstTupleVariable() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [getFirstTupleVariable] may not be called on a predicate");
	}

	@Override
	public ArrayList<QgmTupleVariable> getTupleVariables() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [getTupleVariables] may not be called on a predicate");
	}

	@Override
	public void reorganizeTupleVariables() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [reorganizeTupleVariables] may not be called on a predicate");
	}

	@Override
	public void setProjectionSpecification(QgmProjectionSpecification projSpec) throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [setProjectionSpecification] may not be called on a predicate");
	}

	@Override
	public QgmProjectionSpecification createAndGetProjectionSpecification() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [createAndGetProjectionSpecification] may not be called on a predicate");
	}

	@Override
	public QgmProjectionSpecification getProjectionSpecification() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [getProjectionSpecification] may not be called on a predicate");
	}

	@Override
	public void setSortingSpecification(QgmSortingSpecification sortSpec) throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [setSortingSpecification] may not be called on a predicate");
	}

	@Override
	public QgmSortingSpecification getSortingSpecification() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [getSortingSpecification] may not be called on a predicate");
	}

	@Override
	public void setPredicate(QgmOperator predicate) throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [setPredicate] may not be called on a predicate");
	}

	@Override
	public QgmExpression getPredicate() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [getPredicate] may not be called on a predicate");
	}

	@Override
	public void setCorrelatedInput(QgmTupleVariable variable) throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [setCorrelatedInput] may not be called on a predicate");
	}

	@Override
	public void setCorrelatedInput(QgmTupleVariable variable, int mask) throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [setCorrelatedInput] may not be called on a predicate");
	}

	@Override
	public QgmTupleVariable getCorrelatedInput() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [getCorrelatedInput] may not be called on a predicate");
	}

	@Override
	public int getCorrelatedInputMask() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [getCorrelatedInputMask] may not be called on a predicate");
	}

	/**
	 * Unlike the tuple-variable accessors above, which throw, this answers 0, so any node can be
	 * asked its count safely.
	 */
	@Override
	public int getNoOfTupleVariables() {
		return 0;
	}

	public boolean hasEmptyHead() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [hasEmptyHead] may not be called on a predicate");
	}
	
	public void detach() throws XQueryException {
		throw new XQueryException(this.getClass().getName()+" [unhinge] may not be called on a predicate");
	}
	
	/**
	 * Returns null rather than an empty list when a subclass does not override it.
	 */
	public ArrayList<Locator<?>> getReferencedDocuments() throws XQueryException{
		return null;
	}
	
	public void setReferencedDocuments(ArrayList<Integer> referencedDocuments) throws XQueryException{
		throw new XQueryException(this.getClass().getSimpleName()+" [setReferencedDocuments] may not be called on a predicate");
	}
	
	@Override
	public void detachFrom(QgmTupleVariable containingTupVar, boolean retainCorrelatedOperator) throws XQueryException{
		throw new XQueryException(this.getClass().getSimpleName() + " [detach] may not be called on a predicate");
	}
  

	/**
	 * PAL plan and tuple-generator access throw too, as the QGM operator methods do.
	 */
	@Override
	public ArrayList<PalOperator> getPlans() throws XQueryException{
		throw new XQueryException(this.getClass().getSimpleName() + " [getPlans] may not be called on a predicate");
	}

	@Override
	public ArrayList<PalTupleGenerator> getTupleGenerators() throws XQueryException{
		throw new XQueryException(this.getClass().getSimpleName() + " [getTupleGenerators] may not be called on a predicate");
	}	

	
	/**
	 * Both the XML and dot renderings return null unless a subclass overrides them.
	 */
	@Override
	public String toXmlString(String indent) {
		return null;
	}

	
	@Override
	public String toDotString(String indent, DotTranslationContext context) {
		return null;
	}
	
	/**
	 * Runtime evaluation has no default; each subclass that can be evaluated must override it.
	 */
	@Override
	public PalItem evaluate(XTCxqueryContext context, PalTuple tuple) throws XQueryException{
		throw new XQueryException(this.getClass().getSimpleName() + " [evaluate] has to be implemented");
	}
	
	@Override
	public boolean isEqual(Matchable matchable) throws XQueryException{
		 // super is Object here, so this is reference identity: two structurally equal expressions
		 // are not equal unless a subclass overrides this.
		 return super.equals(matchable);
	}

	@Override
	public int getId() {
		// -1 for every node that does not override it, so this id cannot tell such nodes apart.
		return -1;
	}

    @Override
    public void accept(MatchableVisitor v) throws XQueryException{
        // The visit overload is picked at compile time from this class's type, so a subclass that
        // needs its own overload must override accept.
        v.visit(this);
    }

}
